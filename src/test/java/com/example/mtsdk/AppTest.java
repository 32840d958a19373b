package com.example.mtsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.mtsdk.Fragment.Utils;
import com.example.standin.StandInServer;
import com.pritevo.sdk.AndroidSDKManager;
import com.pritevo.sdk.SDKTool;
import com.reyun.sdk.ReYunGame;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in server for each test and clears what the SDK keeps in statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        Utils.sp = null;
        Utils.sp_userInfo = null;
        MtSDK.instance = null;
        MtSDK.myPopuWindow = null;
        PayActivity.callback = null;
        UnityPlayer.currentActivity = null;
        UnityPlayer.sent.clear();
        ReYunGame.calls.clear();
        reset(AndroidSDKManager.class, "sdkDic", new java.util.Hashtable<>());
        reset(AndroidSDKManager.class, "channelList", null);
        reset(SDKTool.class, "debug", "");
        reset(SDKTool.class, "islandscape", "");
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while worker threads talk to the server. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The demo app as its launcher starts it, once the OAID and IP lookups are stored. */
    public static MainActivity startDemo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> !Utils.getuserInfo(activity).getIp().isEmpty() && !Utils.getuserInfo(activity).getOaid().isEmpty());
        return activity;
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static View view(Dialog dialog, String id) {
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()));
    }

    public static void type(Dialog dialog, String id, String text) {
        ((TextView) view(dialog, id)).setText(text);
    }

    public static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
