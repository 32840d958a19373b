/*
 * Hosts a payment page in a WebView. onCreate reads order and role fields from the launching
 * Intent and from stored user info, then loadPayPage requests the order page with a bearer token.
 * The WebViewClient watches each navigation. It records a returnUrl from WeChat Pay and Alipay
 * gateway URLs and hands their app-scheme links to the installed wallet app; every other link is
 * reloaded with a Referer header. On a back press the page is asked for its result through
 * JavaScript, and that result goes to the static PayCallback. On success the order fields are also
 * posted to the role-info endpoint on a background thread.
 */
package com.example.mtsdk;

import app.account.LogoutConfirmDialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.mtsdk.Fragment.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends AppCompatActivity {

    /**
     * Receives the outcome chosen by handleBackPress; onPayFailed also fires when the user
     * confirms leaving a page that has reported no result yet.
     */
    public interface PayCallback {
        void onPaySuccess();
        void onPayFailed();
    }

    /**
     * Static, so it is shared by every PayActivity instance and outlives them; handleBackPress
     * calls it directly, so setCallback must run before a result is reported.
     */
    public static PayCallback callback;
    public static void setCallback(PayCallback cb) {
        callback = cb;
    }

    /**
     * Base of the pay page address; loadPayPage appends every order field to it as a query
     * parameter.
     */
    public String orderInfoUrl = "https://pay.vendor.example/mp/order_info";
    /**
     * Sent as the Referer header on every link the WebView client reloads, and also the prefix of
     * the Alipay return address.
     */
    public static String baseUrl="https://pay.vendor.example";
    public WebView webView;
    public WebSettings webSettings;
    public String CurrentUrl = null;
    /**
     * Raw response of the role-info post, written on the worker thread that handleBackPress
     * starts.
     */
    public String postResult = null;
    public Button backButton;
    public String payUrl;
    // 完成支付后跳转的页面
    public String returnUrl;
    /**
     * Filled only when the page reports success, then serialized by postTask.
     */
    public JSONObject orderJson = new JSONObject();


    public String orderUuid;
    /**
     * Defaults to 0 when the Intent has no total_fee; loadPayPage writes it with Double's text
     * form, e.g. 6.0 for six.
     */
    public Double totalFee;
    public String desc;
    public String gameZone;
    public String serverId;
    public String vipLevel;
    public String roleHierarchies;
    public String roleCreateTime;
    public String profession;
    public String userNick;
    /**
     * appId, uid and channelName come from stored user info and the channel lookup, not from the
     * Intent.
     */
    public int appId;
    public int uid;
    public String channelName;
    public String roleInfoUrl = "https://pay.vendor.example/mp/role_info";

    /**
     * Runs on its own thread, started by handleBackPress after a success, so the post to
     * roleInfoUrl with the user's token stays off the UI thread.
     */
    public Runnable postTask = new Runnable() {
        @Override
        public void run() {
            postResult = Utils.postOtherApi(PayActivity.this, roleInfoUrl, orderJson.toString(),Utils.getuserInfo(PayActivity.this).getToken());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("value",postResult);
            msg.setData(data);
        }
    };

    /**
     * Returns a different value for each gateway. For a WeChat Pay URL it returns the redirect_url
     * query parameter. For an Alipay gateway URL it returns out_trade_no from the JSON in
     * biz_content, so biz_content {"out_trade_no":"A1"} yields A1. Any other URL gives null, and
     * so does any exception, which is logged.
     */
    public final String extractPayUrl(String url) {
        try {
            if (url.startsWith("https://wx.tenpay.com/")) {
                Uri uri=Uri.parse(url);
                return uri.getQueryParameter("redirect_url");
            }
            if (url.startsWith("https://openapi.alipay.com/gateway.do?")) {
                Uri uri = Uri.parse(url);
                String bizContent = uri.getQueryParameter("biz_content");
                JSONObject jsonObject = new JSONObject(bizContent);
                // A non-string out_trade_no makes this cast throw, which the catch below also
                // turns into null.
                String orderId = (String) jsonObject.get("out_trade_no");
                return orderId;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PayActivity_Order_number", String.valueOf(e));
        }
        return null;
    }

    /**
     * Calls JsResultJava() in the page and acts on the text it returns; below KITKAT nothing
     * happens. evaluateJavascript returns the value JSON-encoded, so a page that returns nothing
     * yields the text null.
     */
    public final void handleBackPress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:JsResultJava()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // The null check comes first, so a value containing null is treated as
                    // undecided even if it also holds a result text.
                    if (s.contains("null")) {
                        // Failure is reported only when the user confirms this dialog; dismissing
                        // it keeps the payment page open.
                        final LogoutConfirmDialog logoutConfirmDialog = new LogoutConfirmDialog(PayActivity.this,"退出支付？");
                        logoutConfirmDialog.show();
                        logoutConfirmDialog.setListener(new LogoutConfirmDialog.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                PayActivity.getCallback().onPayFailed();
                              finish();
                            }
                        });
                    } else if (s.contains("支付失败")) {
                         // finish only schedules the close, so the callback still runs within this
                         // same call.
                         finish();
                         PayActivity.getCallback().onPayFailed();
                    } else if (s.contains("支付成功")) {
                        finish();
                        PayActivity.getCallback().onPaySuccess();
                        try {
                            // Copies the order fields into the shared orderJson before the thread
                            // starts, so postTask sends this order's details.
                            orderJson.put("app_id", appId);
                            orderJson.put("uid", uid);
                            orderJson.put("channel_name", channelName);
                            orderJson.put("order_uuid", orderUuid);
                            orderJson.put("total_fee", totalFee);
                            orderJson.put("desc", desc);
                            orderJson.put("game_zone", gameZone);
                            orderJson.put("server_id", serverId);
                            orderJson.put("vip_level", vipLevel);
                            orderJson.put("role_hierarchies", roleHierarchies);
                            orderJson.put("role_create_time", roleCreateTime);
                            orderJson.put("profession", profession);
                            orderJson.put("user_nick", userNick);
                            new Thread(postTask).start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Must run before loadPayPage, because the pay URL is built from these fields; string extras
     * that are missing stay null.
     */
    public final void readIntentExtras() {
        Intent intent = getIntent();
        orderUuid = intent.getStringExtra("order_uuid");
        totalFee = intent.getDoubleExtra("total_fee", 0);
        desc = intent.getStringExtra("desc");
        gameZone = intent.getStringExtra("game_zone");
        serverId = intent.getStringExtra("server_id");
        vipLevel = intent.getStringExtra("vip_level");
        roleHierarchies = intent.getStringExtra("role_hierarchies");
        roleCreateTime = intent.getStringExtra("role_create_time");
        profession = intent.getStringExtra("profession");
        userNick = intent.getStringExtra("user_nick");
        appId=Utils.getuserInfo(PayActivity.this).getApp_id();
        uid=Utils.getuserInfo(PayActivity.this).getUid();
        channelName=Utils.getchannel(PayActivity.this);
    }

    /**
     * 跳转第三方应用（微信支付宝）
     */
    public final void openExternal(String url) {
        // startActivity fails when no app handles the scheme, which is why callers check for the
        // wallet app before calling this.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        this.startActivity(intent);
    }

    /**
     * 打开支付链接
     */
    public final void loadPayPage() {
        // The bearer token goes only on this first request; later navigations are reloaded with
        // just a Referer header.
        Map<String, String> header=new HashMap<>();
        header.put("Authorization","Bearer "+Utils.getuserInfo(PayActivity.this).getToken());
        // String fields pass through Uri.encode, while totalFee, uid and appId are appended as
        // their number text.
        payUrl = orderInfoUrl + "?" + "order_uuid=" +
                Uri.encode(orderUuid) + "&total_fee=" + totalFee + "&desc=" + Uri.encode(desc) +
                "&game_zone=" + Uri.encode(gameZone) + "&server_id=" + Uri.encode(serverId) + "&vip_level=" +
                Uri.encode(vipLevel) + "&role_hierarchies=" + Uri.encode(roleHierarchies) + "&role_create_time=" +
                Uri.encode(roleCreateTime) + "&profession=" + Uri.encode(profession) + "&user_nick=" +
                Uri.encode(userNick)+"&uid="+uid+"&app_id="+appId+"&channel_name="+Uri.encode(Utils.getchannel(PayActivity.this));
        Log.e("comURL",payUrl);
        webView.loadUrl(payUrl,header);
    }

    /**
     * Gives the on-screen back button the same behavior as the hardware back key.
     */
    public class BackGameClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            handleBackPress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // The extras are read before the views are looked up; loadPayPage at the end needs both.
        readIntentExtras();
        webView=findViewById(R.id.pay_webView);
        backButton=findViewById(R.id.back_game);
        backButton.setOnClickListener(new BackGameClickListener());
        webSettings=webView.getSettings();
        // JavaScript must be enabled for the pay page's scripts and for the evaluateJavascript
        // call in handleBackPress.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuse pages whose certificate cannot be verified
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                CurrentUrl = request.getUrl().toString();
                // For WeChat Pay, returnUrl is the redirect_url taken from the checkout URL.
                if (CurrentUrl.startsWith("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?")){
                    returnUrl = extractPayUrl(CurrentUrl);
                } else if (CurrentUrl.startsWith("https://openapi.alipay.com/gateway.do?")) {
                    String returnUrlPart = extractPayUrl(CurrentUrl);
                    // For Alipay, returnUrl is built from the trade number and serverId; trade A1
                    // on server 3 gives baseUrl plus /aliredirect/A1/3.
                    returnUrl = "https://pay.vendor.example/aliredirect/" + returnUrlPart + "/" + serverId;
                }
                if (CurrentUrl.startsWith("weixin://wap/pay?")) {
                      // Both branches return true, so the WebView never tries to load the weixin
                      // scheme itself.
                      if (checkWeChatInstalled(PayActivity.this)) {
                          openExternal(CurrentUrl);
                          return true;
                      } else {
                          Toast.makeText(PayActivity.this,
                                  "没有安装微信客户端，请安装后再进行支付！", Toast.LENGTH_SHORT).show();
                      }
                      return true;
                } else if (CurrentUrl.startsWith("alipays://platformapi/startApp?")) {
                    if (isAlipayInstalled(PayActivity.this)) {
                        openExternal(CurrentUrl);
                    } else {
                        Toast.makeText(PayActivity.this,
                                "没有支付宝安装客户端，请安装后再进行支付！", Toast.LENGTH_SHORT).show();
                        // Without Alipay installed, the WebView moves on to the returnUrl recorded
                        // from the earlier gateway URL.
                        webView.loadUrl(returnUrl);

                    }
                    return true;
                }
                // Every other link is loaded here with baseUrl as the Referer, and returning true
                // stops the WebView from loading it a second time.
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", baseUrl);
                view.loadUrl(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP? CurrentUrl : request.toString(),
                        extraHeaders);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://wap/pay?")) {
                    if (checkWeChatInstalled(PayActivity.this)) {
                        openExternal(url);
                        return true;
                    } else {
                        Toast.makeText(PayActivity.this,
                                "您还没有安装微信客户端！！！",
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (url.startsWith("alipays://")) {
                    if (isAlipayInstalled(PayActivity.this)) {
                        openExternal(url);
                    } else {
                        Toast.makeText(PayActivity.this,
                                "没有支付宝安装客户端，请安装后再进行支付！", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", baseUrl);
                view.loadUrl(url, extraHeaders);
                extractPayUrl(url);
                return true;
            }

        });
        // The first load starts only after the client is installed, so its overrides see every
        // redirect.
        loadPayPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first event of a held key, so one press opens at
        // most one dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onResume() {
        super.onResume();
        // This runs on first show and again when the user returns from a wallet app; returnUrl is
        // loaded after the reload.
        webView.reload();
        webView.loadUrl(returnUrl);
    }

    public static boolean isAlipayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    public static boolean checkWeChatInstalled(Context context) {
        return isWeChatInstalled(context);
    }

    /**
     * 判斷是否安裝wechat客戶端
     *
     * @param context 上下文
     * @return 安裝true ，沒安裝false
     */
    public static boolean isWeChatInstalled(Context context) {
        // Scans all installed packages for com.tencent.mm; a null list or no match gives false.
        List<PackageInfo> pinfoList = context.getPackageManager().getInstalledPackages(0);
        if (pinfoList != null) {
            for (int i = 0; i < pinfoList.size(); i++) {
                String pn = pinfoList.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null if setCallback has not been called.
     */
    public static PayCallback getCallback() {
        return callback;
    }

}
