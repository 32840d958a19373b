/*
 * Covers the pay flow from the demo's Pay button: the real-name check, the PayActivity WebView
 * that loads the order page with query parameters and a Bearer header, and the script answer the
 * page returns on back. It then checks the resulting toasts and the paid orders that StandInServer
 * records. A custom WebView shadow captures the loaded URL and headers in static fields, which
 * tests read after the page is built. Helper methods open the page and feed it an answer. Further
 * checks cover how the page's WebViewClient handles payment-app links and how extractPayUrl pulls
 * values out of gateway URLs.
 */
package com.example.mtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.account.LogoutConfirmDialog;
import app.account.RealNameDialog;

import com.example.mtsdk.Fragment.Utils;
import com.example.standin.StandInServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = PayTest.HeaderWebView.class)
public class PayTest extends AppTest {

    /** Keeps the headers that the page was loaded with, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class HeaderWebView extends ShadowWebView {
        /**
         * These fields are static so the test can read them after Robolectric builds the page;
         * each header-bearing load overwrites the previous values.
         */
        static String url;
        static Map<String, String> headers;

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // Loads without headers leave the fields alone, so a later plain load cannot erase the
            // order page's URL and header.
            if (headers != null) {
                HeaderWebView.url = url;
                HeaderWebView.headers = headers;
            }
            // Passing the call on to ShadowWebView keeps its own record of the last loaded URL.
            super.loadUrl(url, headers);
        }
    }

    /** The Pay button's page, after the real-name check when the player has none yet. */
    static PayActivity openPayPage(MainActivity activity) {
        // The flag is read before the click, because passing the real-name check changes it, and
        // the dialog only appears when it was false.
        boolean identified = Utils.getuserInfo(activity).getIdentify();
        activity.payButton.performClick();
        if (!identified) {
            passRealName((RealNameDialog) dialog());
        }
        // The page is built from the intent the main activity started, so its extras are the ones
        // the Pay button produced.
        return Robolectric.buildActivity(PayActivity.class, started(activity, PayActivity.class)).setup().get();
    }

    /**
     * Presses the page's back button, which must evaluate the JsResultJava call, then hands the
     * callback the given result as the page's script would; string results arrive JSON-quoted.
     */
    static void answer(PayActivity page, String result) {
        page.backButton.performClick();
        ShadowWebView web = shadowOf(page.webView);
        assertEquals("javascript:JsResultJava()", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        idleUntil(() -> true);
    }

    @Test
    public void paySucceedsAndReportsTheOrder() throws Exception {
        MainActivity activity = loggedIn();
        PayActivity page = openPayPage(activity);
        // After the real-name check the stored user is expected to be identified.
        assertTrue(Utils.getuserInfo(activity).getIdentify());
        Uri url = Uri.parse(HeaderWebView.url);
        assertTrue(HeaderWebView.url.startsWith("https://pay.vendor.example/mp/order_info?"));
        assertEquals("10个元宝", url.getQueryParameter("desc"));
        assertEquals("0.01", url.getQueryParameter("total_fee"));
        assertEquals("10001", url.getQueryParameter("uid"));
        assertEquals("9", url.getQueryParameter("app_id"));
        assertEquals("mitu", url.getQueryParameter("channel_name"));
        assertEquals("Bearer " + Utils.getuserInfo(activity).getToken(), HeaderWebView.headers.get("Authorization"));

        answer(page, "\"支付成功\"");
        assertTrue(page.isFinishing());
        assertEquals("支付成功", toast());
        idleUntil(() -> StandInServer.paidOrders.size() == 1);
        JSONObject order = StandInServer.paidOrders.get(0);
        // The reported order must carry the same order_uuid the order page was loaded with.
        assertEquals(url.getQueryParameter("order_uuid"), order.getString("order_uuid"));
        assertEquals("最强加班佬", order.getString("profession"));

        // A second Pay by an identified player goes straight to the page with no real-name dialog.
        activity.payButton.performClick();
        assertTrue(started(activity, PayActivity.class) != null);

        // Values with ampersands and hash signs must survive the trip into the query string, as
        // the decoded desc and user_nick below show.
        MtSDK.getInstance().PayListener("o-2", 6, "60元宝 & 礼包#1", "一服", "996", "V8", "43", "1609151749", "剑客", "我 & 你", null);
        Robolectric.buildActivity(PayActivity.class, started(activity, PayActivity.class)).setup();
        assertEquals("60元宝 & 礼包#1", Uri.parse(HeaderWebView.url).getQueryParameter("desc"));
        assertEquals("我 & 你", Uri.parse(HeaderWebView.url).getQueryParameter("user_nick"));
    }

    @Test
    public void payFailsWithoutLoginOrRealNameAndOnThePagesAnswer() throws Exception {
        MainActivity first = startDemo();
        first.payButton.performClick();
        assertEquals("您还未登录", toast());
        assertNull(started(first, PayActivity.class));

        MainActivity activity = loggedIn();
        activity.payButton.performClick();
        RealNameDialog realName = (RealNameDialog) dialog();
        // A too-short ID is refused on the client, and a well-formed ID with an empty name is
        // refused next; neither sends a real-name request.
        type(realName, "id_card", "110101");
        click(realName, "submit");
        assertEquals("请输入正确身份证", toast());
        type(realName, "id_card", "11010119900307001X");
        click(realName, "submit");
        assertEquals("姓名或者身份证不能为空", toast());
        assertEquals(0, requests("/mp/real_name_auth"));
        // Closing the dialog without passing the check counts as a failed payment.
        click(realName, "close");
        assertFalse(realName.isShowing());
        assertEquals("支付失败", toast());

        PayActivity page = openPayPage(activity);
        // The hardware back key must trigger the same script evaluation as the back button.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"支付失败\"");
        assertTrue(page.isFinishing());
        assertEquals("支付失败", toast());

        page = openPayPage(activity);
        // Toasts are cleared so that the null check below proves this answer shows none.
        org.robolectric.shadows.ShadowToast.reset();
        // A null answer neither succeeds nor fails: it asks the player to confirm leaving, and
        // only confirming finishes the page with a failure toast.
        answer(page, "null");
        LogoutConfirmDialog confirm = (LogoutConfirmDialog) dialog();
        assertEquals("退出支付？", confirm.textView.getText().toString());
        assertNull(toast());
        click(confirm, "out_confirm");
        assertTrue(page.isFinishing());
        assertEquals("支付失败", toast());
        assertEquals(0, StandInServer.paidOrders.size());
    }

    @Test
    public void wechatLinkWithoutWechatAndPayUrls() throws Exception {
        PayActivity page = openPayPage(loggedIn());
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("weixin://wap/pay?prepayid=wx1"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // Returning true means the client handles the link itself; with no app able to open it,
        // the client shows an install prompt instead.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, request));
        assertEquals("没有安装微信客户端，请安装后再进行支付！", toast());
        // Makes Robolectric check that started activities resolve, so the second link also finds
        // no app to open it.
        shadowOf(page.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "alipays://platformapi/startApp?appId=20000067"));
        assertEquals("没有支付宝安装客户端，请安装后再进行支付！", toast());

        // For the first gateway the result is the decoded redirect_url parameter, so its %3F and
        // %26 come back as ? and &.
        assertEquals("https://pay.vendor.example/done?order=1&server=996", page.extractPayUrl(
                "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=wx1&redirect_url=https%3A%2F%2Fpay.vendor.example%2Fdone%3Forder%3D1%26server%3D996"));
        // For the second gateway the result is out_trade_no, read from the JSON in biz_content;
        // URLs matching neither gateway give null.
        assertEquals("T2026", page.extractPayUrl("https://openapi.alipay.com/gateway.do?biz_content="
                + Uri.encode("{\"out_trade_no\":\"T2026\"}")));
        assertNull(page.extractPayUrl("https://pay.vendor.example/other"));
    }
}
