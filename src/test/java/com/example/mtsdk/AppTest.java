/*
 * Holds the helpers that every test here shares. Accounts and tokens are made by posting straight
 * to StandInServer. The demo is started only once the IP and OAID lookups are stored, logins and
 * binds run through the real dialogs, and views and windows are found by id name or id. idleUntil
 * is the way to wait for work on worker threads, because their results reach the main looper only
 * when a test idles it.
 */
package com.example.mtsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.example.mtsdk.Fragment.Utils;
import com.example.standin.StandInServer;
import com.pritevo.sdk.AndroidSDKManager;
import com.pritevo.sdk.SDKTool;
import com.reyun.sdk.ReYunGame;
import com.unity3d.player.UnityPlayer;

import app.account.LoginDialog;
import app.account.MobileBindDialog;
import app.account.RealNameDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the stand-in server for each test and clears what the SDK keeps in statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * SDK statics outlive a single test in the same run, so each one is cleared here before the
     * test touches it, and no instance, ball, callback or stored handle leaks from an earlier
     * test.
     */
    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        Utils.sp = null;
        Utils.sp_userInfo = null;
        MtSDK.instance = null;
        MtSDK.floatingBall = null;
        PayActivity.callback = null;
        UnityPlayer.currentActivity = null;
        UnityPlayer.sent.clear();
        ReYunGame.calls.clear();
        // Private statics go through reflection: the SDK map becomes an empty Hashtable, the
        // channel list null, and the two SDKTool flags empty strings.
        reset(AndroidSDKManager.class, "sdkDic", new java.util.Hashtable<>());
        reset(AndroidSDKManager.class, "channelList", null);
        reset(SDKTool.class, "debug", "");
        reset(SDKTool.class, "islandscape", "");
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * Works only for static fields, because it sets them with a null owner, and getDeclaredField
     * needs the field to be declared on owner itself and not inherited.
     */
    protected static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while worker threads talk to the server. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs whatever worker threads have posted back to the paused main looper
            // since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that is already
            // true never fails; the 10 ms sleep gives worker threads time between rounds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** An activity as its launcher starts it, once the OAID and IP lookups that it starts are stored. */
    public static <T extends Activity> T start(Class<T> type) {
        // setup() runs create, start and resume, but the activity's lookups finish on other
        // threads, so both stored values must be non-empty before the activity is returned.
        T activity = Robolectric.buildActivity(type).setup().get();
        idleUntil(() -> !Utils.getuserInfo(activity).getIp().isEmpty() && !Utils.getuserInfo(activity).getOaid().isEmpty());
        return activity;
    }

    public static MainActivity startDemo() {
        return start(MainActivity.class);
    }

    /** Passes the real-name check with a good name and ID. */
    public static void passRealName(RealNameDialog realName) {
        type(realName, "name", "张三");
        type(realName, "id_card", "11010119900307001X");
        click(realName, "submit");
        // The dialog closes only on success, so this wait times out if the check fails.
        idleUntil(() -> !realName.isShowing());
    }

    /** Binds a good mobile number and name. */
    public static void bindMobile(MobileBindDialog bind) {
        type(bind, "mobile", "13800138000");
        type(bind, "mobile_name", "张三");
        click(bind, "bind");
        idleUntil(() -> !bind.isShowing());
    }

    /** Posts to the stand-in server as another client would, e.g. to make an account. */
    public static HttpURLConnection post(String path, String name, String password) throws Exception {
        // The JSON body is built by concatenation, so name and password are sent exactly as given.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://pay.gamesdk.example" + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}")
                .getBytes(StandardCharsets.UTF_8));
        // Reading the response sends the request and waits for it, so the headers are ready on
        // return; HttpURLConnection throws on an error status, which fails the caller.
        connection.getInputStream().close();
        return connection;
    }

    public static void account(String name, String password) throws Exception {
        post("/mp/register", name, password);
    }

    public static String loginToken(String name, String password) throws Exception {
        // The server returns the token in the access_token response header, not in the body.
        return post("/mp/login", name, password).getHeaderField("access_token");
    }

    /** Opens the login dialog from the demo's Login button. */
    public static LoginDialog openLogin(MainActivity activity) {
        activity.loginButton.performClick();
        // Depends on the click opening the dialog synchronously, so that it is the latest dialog.
        return (LoginDialog) dialog();
    }

    /** Logs in through the login dialog and waits until it closes. */
    public static LoginDialog login(MainActivity activity, String name, String password) {
        LoginDialog login = openLogin(activity);
        type(login, "editUserName", name);
        type(login, "editPassword", password);
        click(login, "btnLogin");
        idleUntil(() -> !login.isShowing());
        return login;
    }

    /** The demo app with player01 logged in and the mobile-bind prompt closed. */
    public static MainActivity loggedIn() throws Exception {
        account("player01", "secret01");
        MainActivity activity = startDemo();
        login(activity, "player01", "secret01");
        // After a login the bind prompt is the latest dialog; mobile_close dismisses it without
        // binding.
        click(dialog(), "mobile_close");
        return activity;
    }

    /** The newest window (popup, dialog or activity) that holds a view with this id. */
    public static View window(int id) {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        // Scans from the end, where the newest window is, so a popup or dialog wins over the
        // activity beneath it.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).findViewById(id) != null) {
                return views.get(i);
            }
        }
        return null;
    }

    /** The next activity that this one started of that class (others are passed over), or null. */
    public static Intent started(Activity activity, Class<?> type) {
        // Each getNextStartedActivity call removes one intent from the queue, so intents skipped
        // here are gone for later calls.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    public static long requests(String path) {
        // Counts requests recorded in StandInServer whose path matches exactly.
        return StandInServer.requests.stream().filter(r -> r.path.equals(path)).count();
    }

    public static StandInServer.Request last(String path) {
        // Keeps overwriting so the last match wins, and returns null when nothing matched.
        StandInServer.Request found = null;
        for (StandInServer.Request request : StandInServer.requests) {
            if (request.path.equals(path)) {
                found = request;
            }
        }
        return found;
    }

    public static String toast() {
        // Returns the latest toast ever shown, so an old toast still matches until a newer one
        // replaces it.
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        // The latest dialog created, which may already be dismissed.
        return ShadowDialog.getLatestDialog();
    }

    public static View view(Dialog dialog, String id) {
        // The id is resolved by name in the dialog's own package; an unknown name resolves to 0,
        // so no view is found.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()));
    }

    public static void type(Dialog dialog, String id, String text) {
        ((TextView) view(dialog, id)).setText(text);
    }

    public static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        // Idling runs what the click posted to the main looper, but not work still waiting on
        // worker threads, which needs idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
