/*
 * Plays the game side of the bridge: it starts the game activity and calls the IAndroidSDK channel
 * from AndroidSDKManager as game code would. It then reads back the JSON messages that
 * UnityPlayer.sent records for each callback. A recording subclass of the channel checks that the
 * activity forwards every lifecycle event in order. Further tests cover login checked by the game
 * server, ordering and paying, logout, exit, the floating ball's logout, the web-view page and
 * SDKTool queries. loginThroughBridge is the shared setup that leaves a logged-in player with the
 * post-login dialog closed.
 */
package com.pritevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;

import app.account.LoginDialog;
import app.account.RealNameDialog;
import app.sdk.ui.FloatingBallTest;

import com.example.mtsdk.AppTest;
import com.example.mtsdk.Fragment.Utils;
import com.example.mtsdk.MtSDK;
import com.example.mtsdk.PayActivity;
import com.pritevo.sdk.api.IAndroidSDK;
import com.pritevo.sdk.mitu.PritevoSDKmitu;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Does Unity's part: starts the game's activity and calls the bridge as the game's C# would. */
public class BridgeTest extends AppTest {

    /**
     * Tests that read UnityPlayer.currentActivity need this to have run first, since starting the
     * activity is what sets it.
     */
    public static MainActivity startGame() {
        return start(MainActivity.class);
    }

    /** The last message Unity got for that callback, or null. */
    public static JSONObject unity(String method) {
        // Every message is scanned and the last match kept, so after several callbacks of one name
        // the newest wins; tests clear UnityPlayer.sent when they must wait for a fresh one.
        String found = null;
        for (String[] message : UnityPlayer.sent) {
            // Each recorded message holds the object name, the method and the JSON payload, in
            // that order.
            if (message[0].equals("AndroidCallBack") && message[1].equals(method)) {
                found = message[2];
            }
        }
        try {
            return found == null ? null : new JSONObject(found);
        } catch (JSONException e) {
            // A malformed payload fails the test at once instead of forcing callers to handle
            // JSONException.
            throw new AssertionError(e);
        }
    }

    public static IAndroidSDK loginThroughBridge() throws Exception {
        account("player01", "secret01");
        IAndroidSDK sdk = AndroidSDKManager.GetAndroidSDK("mitu");
        sdk.Login("sanguo");
        LoginDialog login = (LoginDialog) dialog();
        type(login, "editUserName", "player01");
        type(login, "editPassword", "secret01");
        click(login, "btnLogin");
        // Login counts as done only once Unity has the callback; the dialog shown after it is then
        // closed so later calls find no dialog in the way.
        idleUntil(() -> unity("LoginCallBack") != null);
        click(dialog(), "mobile_close");
        return sdk;
    }

    /** The mitu channel, noting each lifecycle call that reaches it. */
    static class RecordingChannel extends PritevoSDKmitu {
        /**
         * Calls are kept in arrival order, which the lifecycle test compares as one whole list.
         */
        final List<String> calls = new ArrayList<>();

        RecordingChannel() {
            super("mitu");
        }

        @Override public void onStart() { calls.add("start"); }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onStop() { calls.add("stop"); }
        @Override public void onRestart() { calls.add("restart"); }
        @Override public void onDestroy() { calls.add("destroy"); }
        @Override public void onBackPressed() { calls.add("back"); }
        @Override public void onNewIntent(Intent intent) { calls.add("intent " + intent.getAction()); }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // This expects a non-null intent; the test always passes one.
            calls.add("result " + requestCode + " " + resultCode + " " + data.getAction());
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            calls.add("permissions " + requestCode + " " + Arrays.toString(permissions) + Arrays.toString(grantResults));
        }
    }

    @Test
    public void startInitsTheChannelAndForwardsTheLifecycle() throws Exception {
        RecordingChannel channel = new RecordingChannel();
        Hashtable<String, IAndroidSDK> cache = new Hashtable<>();
        cache.put("mitu", channel);
        // Seeding the manager's cache means the activity receives the recording channel rather
        // than a freshly loaded one.
        reset(AndroidSDKManager.class, "sdkDic", cache);
        reset(AndroidSDKManager.class, "channelList", new ArrayList<>(Arrays.asList("nochannel", "mitu")));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = controller.get();
        assertSame(game, UnityPlayer.currentActivity);
        assertEquals(9, Utils.getuserInfo(game).getApp_id());
        assertSame(game, MtSDK.getInstance().activity);
        // Setup already recorded start and resume; this chain adds pause, stop, restart, start and
        // resume, matching the expected list.
        controller.pause().stop().restart().resume();
        controller.newIntent(new Intent("next"));
        shadowOf(game).callOnActivityResult(1, 2, new Intent("picked"));
        game.onRequestPermissionsResult(3, new String[] {"android.permission.READ_PHONE_STATE"}, new int[] {0});
        game.onBackPressed();
        // These steps account for the closing pause, stop and destroy in the expected list.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("start", "resume", "pause", "stop", "restart", "start", "resume",
                "intent next", "result 1 2 picked", "permissions 3 [android.permission.READ_PHONE_STATE][0]",
                "back", "pause", "stop", "destroy"), channel.calls);

        // With an empty cache an unknown name yields null, while "mitu" is loaded once and then
        // served from the cache, so both calls return the same instance.
        reset(AndroidSDKManager.class, "sdkDic", new Hashtable<>());
        assertNull(AndroidSDKManager.GetAndroidSDK("nochannel"));
        IAndroidSDK loaded = AndroidSDKManager.GetAndroidSDK("mitu");
        assertTrue(loaded instanceof PritevoSDKmitu);
        assertSame(loaded, AndroidSDKManager.GetAndroidSDK("mitu"));
    }

    @Test
    public void loginIsCheckedByTheGameServer() throws Exception {
        startGame();
        loginThroughBridge();
        JSONObject answer = unity("LoginCallBack");
        // A stateType of 0 marks success; the token in the callback must match both the stored
        // token and the one the game server was asked to check.
        assertEquals(0, answer.getInt("stateType"));
        assertEquals("player01", answer.getString("accountId"));
        assertEquals("10001", answer.getString("uid"));
        assertEquals(Utils.getuserInfo(UnityPlayer.currentActivity).getToken(), answer.getString("token"));
        assertEquals(answer.getString("token"), last("/login/check/mitu/sanguo").body.getString("token"));
    }

    @Test
    public void payMakesAnOrderAndReportsThePagesAnswer() throws Exception {
        MainActivity game = startGame();
        IAndroidSDK sdk = loginThroughBridge();
        // The player has not passed the real-name check yet, so Pay leads to that dialog before
        // the order page opens.
        sdk.Pay("sanguo", "player01", "10001", "cp-1", "CNY", "6", "gold60", "60 gold", "gold", "1",
                "r1", "Hero", "12", "s1", "Server 1", "", "");
        idleUntil(() -> dialog() instanceof RealNameDialog);
        passRealName((RealNameDialog) dialog());
        Intent intent = started(game, PayActivity.class);
        // The order id is built from the game id, here "sanguo-1", and the fee "6" arrives as the
        // double 6.0.
        assertEquals("sanguo-1", intent.getStringExtra("order_uuid"));
        assertEquals(6.0, intent.getDoubleExtra("total_fee", 0), 0);
        assertEquals("cp-1", last("/order/add").body.getString("cpOrder"));

        PayActivity page = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        page.backButton.performClick();
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"支付成功\"");
        idleUntil(() -> unity("PayCallBack") != null);
        assertEquals(0, unity("PayCallBack").getInt("stateType"));

        page = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        page.backButton.performClick();
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"支付失败\"");
        // A failure answer from the page is reported to Unity as stateType 2.
        assertEquals(2, unity("PayCallBack").getInt("stateType"));

        UnityPlayer.sent.clear();
        // An unknown player gets no order, and Unity receives stateType 2 with an error text.
        sdk.Pay("sanguo", "nobody", "999", "cp-2", "CNY", "6", "gold60", "60 gold", "gold", "1",
                "r1", "Hero", "12", "s1", "Server 1", "", "");
        idleUntil(() -> unity("PayCallBack") != null);
        assertEquals(2, unity("PayCallBack").getInt("stateType"));
        assertTrue(unity("PayCallBack").getString("error").startsWith("get chyoorder faild"));
    }

    @Test
    public void logoutExitAndAccountSwitchReachUnity() throws Exception {
        startGame();
        IAndroidSDK sdk = loginThroughBridge();
        // The bridge's Logout shows the same confirm dialog as the demo, and confirming reports
        // stateType 0.
        sdk.Logout();
        click(dialog(), "out_confirm");
        idleUntil(() -> unity("LogoutCallBack") != null);
        assertEquals(0, unity("LogoutCallBack").getInt("stateType"));

        UnityPlayer.sent.clear();
        sdk.Login("sanguo");
        LoginDialog login = (LoginDialog) dialog();
        // The login callback is expected here without typing the credentials again.
        click(login, "btnLogin");
        idleUntil(() -> unity("LoginCallBack") != null);
        // Exit also asks for confirmation before it reports to Unity.
        sdk.Exit();
        click(dialog(), "out_confirm");
        idleUntil(() -> unity("ExitCallBack") != null);
        assertEquals(0, unity("ExitCallBack").getInt("stateType"));

        UnityPlayer.sent.clear();
        sdk.Login("sanguo");
        click(dialog(), "btnLogin");
        idleUntil(() -> unity("LoginCallBack") != null);
        // A fresh login must not by itself produce a logout callback, so the one awaited below can
        // only come from the floating ball.
        assertNull(unity("LogoutCallBack"));
        // A tap 20 pixels inside the right edge at height 300 is expected to open the floating
        // ball's window, whose exit button leads to the logout confirm.
        FloatingBallTest.tap(UnityPlayer.currentActivity.getResources().getDisplayMetrics().widthPixels - 20, 300);
        window(com.example.mtsdk.R.id.btn_outgame).findViewById(com.example.mtsdk.R.id.btn_outgame).performClick();
        click(dialog(), "out_confirm");
        idleUntil(() -> unity("LogoutCallBack") != null);
        assertEquals(0, unity("LogoutCallBack").getInt("stateType"));
    }

    @Test
    public void startWebViewOpensThePage() {
        MainActivity game = startGame();
        // The URL travels in the intent to WebViewActivity, which loads it; the page's button
        // closes it.
        AndroidSDKManager.GetAndroidSDK("mitu").StartWebView("https://www.sdk-portal.example/notice.html");
        Intent intent = started(game, WebViewActivity.class);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("https://www.sdk-portal.example/notice.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.findViewById(R.id.button).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void sdkToolQueries() throws Exception {
        MainActivity game = startGame();
        assertEquals("{\"channels\":[\"mitu\"]}", SDKTool.getChannelString());
        assertEquals("game.server.example", SDKTool.getConfig("config.json", "url"));
        // A missing key gives "" while a missing file gives null.
        assertEquals("", SDKTool.getConfig("config.json", "missing"));
        assertNull(SDKTool.getConfig("missing.json", "url"));
        assertTrue(SDKTool.Islandscape());
        assertEquals("mitu", SDKTool.getChannel());
        // A preference that was never set reads as 0.
        assertEquals(0, SDKTool.GetPreferencesInt("level"));
        SDKTool.SetPreferencesInt("level", 7);
        assertEquals(7, SDKTool.GetPreferencesInt("level"));
        assertSame(game, SDKTool.getNowActivity());
        // A post to a path the server does not serve returns "".
        assertEquals("", SDKTool.sendPost("https://game.server.example/nothing", "{}"));
        assertSame(game.getApplication(), SDKTool.GetApplication());

        // Without application metadata the channel is reported as the text "null".
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = null;
        assertEquals("null", SDKTool.getChannel());
        // The current activity is swapped for one that reads the system's assets instead of the
        // app's.
        UnityPlayer.currentActivity = new android.app.Activity() {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        // Clearing the stored islandscape value makes the next query look it up again; that query
        // and a repeat call are both expected to give false.
        reset(SDKTool.class, "islandscape", "");
        assertFalse(SDKTool.Islandscape());
        assertFalse(SDKTool.Islandscape());
    }
}
