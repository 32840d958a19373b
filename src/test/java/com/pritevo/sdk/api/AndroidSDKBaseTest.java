/*
 * Exercises the helpers of AndroidSDKBase the way a channel subclass uses them. These helpers
 * check a login token with the game server, look up product points, build the order back URL and
 * show the exit dialog. Each of them answers Unity through the messages that BridgeTest.unity
 * reads.
 */
package com.pritevo.sdk.api;

import static com.pritevo.sdk.BridgeTest.startGame;
import static com.pritevo.sdk.BridgeTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.example.mtsdk.AppTest;
import com.example.standin.StandInServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The helpers as a channel class calls them. */
public class AndroidSDKBaseTest extends AppTest {

    /**
     * Each call returns a new empty anonymous subclass, so no state carries over from one use to
     * the next.
     */
    static AndroidSDKBase channel() {
        return new AndroidSDKBase("mitu") {
        };
    }

    @Test
    public void checkLoginAnswersUnityOnEveryOutcome() throws Exception {
        startGame();
        // A token the server does not know is reported as stateType 2.
        channel().CheckLogin("sanguo", "{\"token\":\"unknown\"}");
        idleUntil(() -> unity("LoginCallBack") != null);
        assertEquals(2, unity("LoginCallBack").getInt("stateType"));

        UnityPlayer.sent.clear();
        // With the server stopped the callback still arrives, carrying an error text that reports
        // an empty result.
        StandInServer.stop();
        channel().CheckLogin("sanguo", "{\"token\":\"unknown\"}");
        idleUntil(() -> unity("LoginCallBack") != null);
        assertEquals("返回结果为空", unity("LoginCallBack").getString("error"));
    }

    @Test
    public void pointBackUrlAndLoginExtra() throws Exception {
        startGame();
        AndroidSDKBase channel = channel();
        // Only gold60 maps to a point value; the other ids give null.
        assertEquals("600", channel.GetPointByProductId("gold60"));
        assertNull(channel.GetPointByProductId("gold300"));
        assertNull(channel.GetPointByProductId("gold999"));
        // The extras and the login JSON stay empty until a login has been checked.
        assertNull(channel.GetExtra());
        assertEquals(0, channel.getLoginCallbackJson().length());

        account("player01", "secret01");
        channel.CheckLogin("sanguo", "{\"token\":\"" + loginToken("player01", "secret01") + "\"}");
        idleUntil(() -> unity("LoginCallBack") != null);
        assertEquals(0, unity("LoginCallBack").getInt("stateType"));
        assertEquals("sanguo", channel.GetExtra().get("game"));
        assertEquals("mitu", channel.getLoginCallbackJson().getString("channel"));
        // The back URL is built from the server, channel and game ids, so mitu and sanguo give a
        // path ending in sdks/order/mitu/sanguo.
        assertEquals("https://game.server.example/sdks/order/mitu/sanguo", channel.GetBackUrl());
    }

    @Test
    public void exitDialogShowsStringJsonAndAnswersUnity() throws Exception {
        startGame();
        channel().showNormalDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
        assertEquals("退出游戏", shadow.getTitle().toString());
        assertEquals("确定要退出游戏吗？", shadow.getMessage().toString());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> unity("ExitCallBack") != null);
        assertEquals(0, unity("ExitCallBack").getInt("stateType"));

        channel().showNormalDialog();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The earlier ExitCallBack with stateType 0 is still in UnityPlayer.sent, so waiting for
        // any non-null answer would return at once; the wait is for the cancel answer 1 instead.
        idleUntil(() -> unity("ExitCallBack").optInt("stateType") == 1);
        assertEquals(1, unity("ExitCallBack").getInt("stateType"));
    }
}
