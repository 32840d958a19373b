package com.example.mtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.account.LoginDialog;
import app.account.LogoutConfirmDialog;

import com.example.mtsdk.Fragment.UserInfo;
import com.example.mtsdk.Fragment.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class ExitTest extends AppTest {

    @Test
    public void exitConfirmedLogsOutAndFinishes() throws Exception {
        MainActivity activity = loggedIn();
        // The oaid is read before exiting because it must survive the logout, while name, token
        // and uid are cleared.
        String oaid = Utils.getuserInfo(activity).getOaid();
        activity.exitButton.performClick();
        LogoutConfirmDialog confirm = (LogoutConfirmDialog) dialog();
        assertEquals("退出游戏？", confirm.textView.getText().toString());
        // Cancelling must close the dialog without sending any logout request, so the request
        // count stays 0.
        click(confirm, "out_cancel");
        assertFalse(confirm.isShowing());
        assertEquals(0, requests("/mp/login_out"));

        activity.exitButton.performClick();
        // The token is captured before confirming, since the logout clears it yet the request must
        // still carry it as a Bearer header.
        String token = Utils.getuserInfo(activity).getToken();
        click(dialog(), "out_confirm");
        idleUntil(activity::isFinishing);
        assertEquals("Bearer " + token, last("/mp/login_out").authorization);
        UserInfo user = Utils.getuserInfo(activity);
        assertEquals("", user.getName());
        assertEquals("", user.getToken());
        assertEquals(0, user.getUid());
        // Only app_id, oaid, ip and the active flag are expected to keep their values after exit.
        assertEquals(9, user.getApp_id());
        assertEquals(oaid, user.getOaid());
        assertEquals("127.0.0.1", user.getIp());
        assertTrue(user.getActive());
        assertFalse(MtSDK.floatingBall.isShowing());
    }

    @Test
    public void logoutConfirmedOpensTheLoginDialog() throws Exception {
        MainActivity activity = loggedIn();
        activity.logoutButton.performClick();
        assertEquals("退出登录？", ((LogoutConfirmDialog) dialog()).textView.getText().toString());
        click(dialog(), "out_confirm");
        // Logout, unlike Exit, keeps the activity alive and reopens the login dialog.
        idleUntil(() -> dialog() instanceof LoginDialog);
        assertFalse(activity.isFinishing());
        assertEquals("退出成功。", toast());
    }

    @Test
    public void exitNeedsALoginAndShowsARefusal() throws Exception {
        MainActivity first = startDemo();
        first.exitButton.performClick();
        assertEquals("您还未登录！", toast());
        first.logoutButton.performClick();
        assertEquals("您还未登录！", toast());

        MainActivity activity = loggedIn();
        // Ending the session on the server first makes the later confirmed exit get a rejection,
        // so the activity stays open, the floating ball stays shown and the local record keeps the
        // player's name.
        Utils.postOtherApi(activity, "https://pay.vendor.example/mp/login_out", "{}", Utils.getuserInfo(activity).getToken());
        activity.exitButton.performClick();
        click(dialog(), "out_confirm");
        idleUntil(() -> "登录已失效".equals(toast()));
        assertFalse(activity.isFinishing());
        assertTrue(MtSDK.floatingBall.isShowing());
        assertEquals("player01", Utils.getuserInfo(activity).getName());
    }

    @Test
    public void privacyPageLoadsWithScriptsAndCloses() {
        GVRPActivity page = Robolectric.buildActivity(GVRPActivity.class).setup().get();
        ShadowWebView web = shadowOf(page.webView);
        // Building the activity must load the policy page in its WebView with JavaScript turned
        // on.
        assertEquals("https://www.sdk-portal.example/ystk.html", web.getLastLoadedUrl());
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        page.backButton.performClick();
        assertTrue(page.isFinishing());
    }
}
