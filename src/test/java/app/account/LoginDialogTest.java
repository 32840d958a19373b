/*
 * Drives the login dialog against StandInServer across startup storage, login, registration,
 * password reset by SMS code, the saved-accounts drop-down, the contact panel, the agreement page
 * and the one-time activation post. Each test starts the demo activity through AppTest, creates
 * server accounts by posting directly, then types into and clicks views by id name. Server work
 * runs on worker threads, so results are awaited with idleUntil on a toast, a stored value or a
 * dialog closing, and are not asserted right after a click.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mtsdk.AppTest;
import com.example.mtsdk.Fragment.UserInfo;
import com.example.mtsdk.Fragment.Utils;
import com.example.mtsdk.MainActivity;
import com.example.mtsdk.MtSDK;
import com.example.mtsdk.R;
import com.example.standin.StandInServer;
import com.oaid.service.OaidService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

public class LoginDialogTest extends AppTest {

    @Test
    public void startStoresAppIdOaidAndIp() {
        MainActivity activity = startDemo();
        UserInfo stored = Utils.getuserInfo(activity);
        // Startup has stored the app id, the OAID the service gives for this context, and the
        // loopback IP, before any login.
        assertEquals(9, stored.getApp_id());
        assertEquals(OaidService.getOaid(activity), stored.getOaid());
        assertEquals("127.0.0.1", stored.getIp());
        assertEquals("Login", ((Button) activity.findViewById(R.id.btn_login)).getText().toString());
        assertEquals("Pay", ((Button) activity.findViewById(R.id.btn_pay)).getText().toString());
        activity.loginButton.performClick();
        assertTrue(dialog() instanceof LoginDialog);
        assertTrue(dialog().isShowing());

        // recreate() rebuilds the activity as a configuration change would; the dialog opened
        // afterwards must belong to the new activity and not the destroyed one.
        MainActivity turned = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        turned.loginButton.performClick();
        assertSame(turned, ((LoginDialog) dialog()).ownerActivity);
    }

    @Test
    public void loginStoresTheUserAndShowsBallAndBindPrompt() throws Exception {
        account("player01", "secret01");
        MainActivity activity = startDemo();
        login(activity, "player01", "secret01");
        assertEquals("登录成功", toast());
        // The saved-accounts list under key userInfo gains the name, separately from the current
        // user.
        assertEquals("player01", Utils.getSelectBean(activity, "userInfo").get(0).getName());
        UserInfo user = Utils.getuserInfo(activity);
        assertEquals("player01", user.getName());
        assertEquals(10001, user.getUid());
        // A new account is neither identified nor mobile-bound, which is why the bind prompt is
        // the latest dialog afterwards.
        assertFalse(user.getIdentify());
        assertFalse(user.getMobile_binding());
        assertTrue(activity.infoText.getText().toString().contains("player01"));
        assertTrue(activity.infoText.getText().toString().contains(user.getToken()));
        // A successful login also shows the floating ball.
        assertTrue(MtSDK.floatingBall.isShowing());
        assertTrue(dialog() instanceof MobileBindDialog);
    }

    @Test
    public void loginErrors() throws Exception {
        account("player01", "secret01");
        MainActivity activity = startDemo();
        LoginDialog login = openLogin(activity);
        // Only the name is filled in, so the empty-field check fires and no login request is sent.
        type(login, "editUserName", "player01");
        click(login, "btnLogin");
        assertEquals("账号或者密码不能为空!", toast());
        assertEquals(0, requests("/mp/login"));

        type(login, "editPassword", "wrong000");
        click(login, "btnLogin");
        // The wrong password does reach the server, exactly once, and the dialog stays open for
        // another try.
        idleUntil(() -> requests("/mp/login") == 1 && "账号或密码错误".equals(toast()));
        assertTrue(login.isShowing());

        // With the server stopped, the same click fails at the connection and the dialog still
        // stays open.
        StandInServer.stop();
        click(login, "btnLogin");
        idleUntil(() -> "连接超时，登录失败！".equals(toast()));
        assertTrue(login.isShowing());
    }

    @Test
    public void registerLogsTheNewAccountIn() {
        MainActivity activity = startDemo();
        LoginDialog login = openLogin(activity);
        click(login, "btn_go_reg");
        assertEquals(View.VISIBLE, view(login, "reg").getVisibility());
        type(login, "userName", "newbie01");
        type(login, "password", "secret01");
        type(login, "cfpassword", "secret01");
        click(login, "complete");
        idleUntil(() -> !login.isShowing());
        assertEquals("注册成功", toast());
        assertEquals("newbie01", Utils.getuserInfo(activity).getName());
        assertEquals("newbie01", Utils.getSelectBean(activity, "userInfo").get(0).getName());
        assertTrue(MtSDK.floatingBall.isShowing());
    }

    @Test
    public void registerChecksItsFieldsAndTheServerRefusesATakenName() throws Exception {
        account("taken001", "secret01");
        MainActivity activity = startDemo();
        LoginDialog login = openLogin(activity);
        click(login, "btn_go_reg");
        // Each row holds the name, password, confirmation and expected toast: an empty name,
        // mismatched passwords, an underscore in the name, then a 5-character and a 16-character
        // password on either side of the allowed 6 to 15.
        String[][] cases = {
                {"", "secret01", "secret01", "账号、密码、确认密码不能为空"},
                {"newbie01", "secret01", "secret02", "输入的两个密码不一致"},
                {"newbie_1", "secret01", "secret01", "输入的账号密码含有特殊字符,请重新设置！"},
                {"newbie01", "short", "short", "请输入6至15位的账号或密码！"},
                {"newbie01", "secret01secret01", "secret01secret01", "请输入6至15位的账号或密码！"},
        };
        for (String[] c : cases) {
            type(login, "userName", c[0]);
            type(login, "password", c[1]);
            type(login, "cfpassword", c[2]);
            click(login, "complete");
            assertEquals(c[3], toast());
        }
        // The name is still newbie01 from the last case; the tick starts checked, so clicking it
        // clears agreement and the agreement toast blocks the request.
        type(login, "password", "secret01");
        type(login, "cfpassword", "secret01");
        click(login, "select");
        click(login, "complete");
        assertEquals("请阅读用户注册协议并同意!", toast());
        // The one register request is the one account() made in setup, so no rejected attempt from
        // the dialog reached the server.
        assertEquals(0, requests("/mp/register") - 1);

        // Re-ticking and using the taken name lets the request go out; the server refuses it and
        // the dialog stays open.
        click(login, "select");
        type(login, "userName", "taken001");
        click(login, "complete");
        idleUntil(() -> "该账号已被注册".equals(toast()));
        assertTrue(login.isShowing());
    }

    @Test
    public void resetPasswordWithTheSmsCode() throws Exception {
        account("player01", "secret01");
        MainActivity activity = startDemo();
        LoginDialog login = openLogin(activity);
        click(login, "Forget_Password");
        assertEquals(View.VISIBLE, view(login, "forever").getVisibility());
        type(login, "userName1", "player01");
        // A ten-digit number is rejected before any code is requested.
        type(login, "phone1", "1380013800");
        click(login, "btn_Code");
        assertEquals("请输入正确的手机号码&格式", toast());

        type(login, "phone1", "13800138000");
        click(login, "btn_Code");
        Button codeButton = (Button) view(login, "btn_Code");
        // The code button disables itself at once, before the server answers.
        assertFalse(codeButton.isClickable());
        idleUntil(() -> "验证码已发送".equals(toast()));
        // Ten seconds after sending, the button text shows the countdown suffix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(codeButton.getText().toString().endsWith("秒后可重新发送"));

        // Picks a code that differs from whatever StandInServer sent to this number, so the
        // wrong-code path runs every time.
        type(login, "code", "000000".equals(StandInServer.smsOutbox.get("13800138000")) ? "111111" : "000000");
        type(login, "new_password", "changed1");
        click(login, "determine");
        idleUntil(() -> "验证码错误".equals(toast()));

        // smsOutbox maps each number to the code the server sent, so the real code is typed here.
        type(login, "code", StandInServer.smsOutbox.get("13800138000"));
        click(login, "determine");
        idleUntil(() -> "密码修改成功".equals(toast()));
        // Success clears the reset form and switches back from the forever panel to the login1
        // panel.
        assertEquals("", ((TextView) view(login, "userName1")).getText().toString());
        assertEquals(View.VISIBLE, view(login, "login1").getVisibility());
        assertEquals(View.GONE, view(login, "forever").getVisibility());

        // By seventy seconds after sending, the countdown has ended and the button is clickable
        // again with its retry text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取", codeButton.getText().toString());
        assertTrue(codeButton.isClickable());

        // Only the phone is refilled; the user name that success cleared is enough on its own to
        // trip the empty-field toast.
        type(login, "phone1", "13800138000");
        click(login, "determine");
        assertEquals("账号、验证码、新密码不能为空", toast());
        // The new password now logs player01 in, which proves the reset reached the server.
        type(login, "editUserName", "player01");
        type(login, "editPassword", "changed1");
        click(login, "btnLogin");
        idleUntil(() -> !login.isShowing());
        assertEquals("player01", Utils.getuserInfo(activity).getName());
    }

    @Test
    public void savedAccountsDropdownPicksAndDeletes() throws Exception {
        account("player01", "secret01");
        account("player02", "secret02");
        MainActivity activity = startDemo();
        login(activity, "player01", "secret01");
        login(activity, "player02", "secret02");
        LoginDialog login = openLogin(activity);
        // The most recent login, player02, is prefilled.
        assertEquals("player02", login.loginUserNameInput.getText().toString());
        ImageButton arrow = (ImageButton) view(login, "btndown");
        click(login, "btndown");
        assertTrue(login.accountPopup.isShowing());
        // Opening the list swaps the arrow to the up drawable; picking a row closes the list and
        // swaps it back.
        assertEquals(R.drawable.up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        ListView rows = (ListView) login.accountPopup.getContentView();
        // Rows run newest first, so player02 is row 0 and player01 is row 1.
        assertEquals(2, rows.getAdapter().getCount());
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("player01", ((TextView) second.findViewById(R.id.account_name)).getText().toString());

        // Picking a row fills in both the name and that account's saved password.
        rows.performItemClick(second, 1, 1);
        assertEquals("player01", login.loginUserNameInput.getText().toString());
        assertEquals("secret01", login.loginPasswordInput.getText().toString());
        assertFalse(login.accountPopup.isShowing());
        assertEquals(R.drawable.down, shadowOf(arrow.getDrawable()).getCreatedFromResId());

        // Deleting row 0 removes player02 from storage and, through the list shared with the
        // adapter, from the rows; the name field keeps player01, which was not deleted.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.account_delete).performClick();
        List<UserInfo> saved = Utils.getSelectBean(activity, "userInfo");
        assertEquals(1, saved.size());
        assertEquals("player01", saved.get(0).getName());
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("player01", login.loginUserNameInput.getText().toString());
    }

    @Test
    public void contactPanel() {
        MainActivity activity = startDemo();
        LoginDialog login = openLogin(activity);
        click(login, "btnlx");
        assertEquals(View.VISIBLE, view(login, "contact").getVisibility());
        // With the chat app's package missing, the button only shows a toast; once the package is
        // installed, the same click starts an intent with the chat URI.
        click(login, "btn_QQ");
        assertEquals("本机未安装QQ应用", toast());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(activity.getPackageManager()).installPackage(qq);
        click(login, "btn_QQ");
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800012345&version=1", chat.getDataString());

        // btn_WX copies an id to the clipboard and launches nothing.
        click(login, "btn_WX");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("mtsdk_kefu", clipboard.getText().toString());
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        click(login, "btn_phone");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
        // retlogin1 leaves the contact panel for the login panel.
        click(login, "retlogin1");
        assertEquals(View.VISIBLE, view(login, "login1").getVisibility());
    }

    @Test
    public void agreementPageAndTickBox() {
        MainActivity activity = startDemo();
        LoginDialog login = openLogin(activity);
        click(login, "btn_go_reg");
        // GVRP opens a WebPageDialog whose WebView loads a fixed page, and goback closes that
        // dialog.
        click(login, "GVRP");
        WebPageDialog page = (WebPageDialog) dialog();
        assertEquals("https://www.publisher.example/ystk.html", ((ShadowWebView) shadowOf(page.webView)).getLastLoadedUrl());
        click(page, "goback");
        assertFalse(page.isShowing());

        ImageButton tick = (ImageButton) view(login, "select");
        // The tick starts checked: the first click clears agreed and shows the default drawable,
        // and the second click sets agreed and shows the checked one again.
        click(login, "select");
        assertFalse(login.agreed);
        assertEquals(R.drawable.select_default, shadowOf(tick.getDrawable()).getCreatedFromResId());
        click(login, "select");
        assertTrue(login.agreed);
        assertEquals(R.drawable.select_checked, shadowOf(tick.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void activationPostsDeviceInfoOnce() throws Exception {
        // Wi-Fi is marked disconnected and an LTE mobile network is made active, so the activation
        // body should report 4G.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        network.setActiveNetworkInfo(mobile);
        MainActivity activity = startDemo();
        openLogin(activity);
        // Activation finishes on a worker thread; the stored user info is flagged active only
        // after the post succeeds.
        idleUntil(() -> Utils.getuserInfo(activity).getActive());
        StandInServer.Request active = last("/mp/client_active");
        // The body carries app id, channel, package and version read from the installed app, plus
        // the network type.
        assertEquals(9, active.body.getInt("app_id"));
        assertEquals("mitu", active.body.getString("channel_name"));
        assertEquals("com.wanka.sanguo.mitu", active.body.getString("package_name"));
        assertEquals("2.7.0", active.body.getString("app_version"));
        assertEquals("4G", active.body.getString("connection_type"));
        // A new ActivationTask built after activation has an empty params object, and the server
        // saw exactly one activation post.
        assertEquals(0, new ActivationTask(activity).params.length());
        assertEquals(1, requests("/mp/client_active"));

        // With the application metadata removed, buildDeviceInfo reports channel_name as "0".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        assertEquals("0", app.sdk.ui.DeviceInfo.buildDeviceInfo(activity).getString("channel_name"));
    }
}
