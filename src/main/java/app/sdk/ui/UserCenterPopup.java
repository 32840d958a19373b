/*
 * A full-height user center panel, 900 pixels wide, filled from the user info that Utils holds. It
 * shows the uid, the name, verification state and phone-binding state. It lets the user open
 * identity and phone dialogs, browse a page in an embedded WebView, or confirm logout. The panel
 * swaps between the scrolling profile and the web container by visibility, and the back button
 * returns to the profile. Logout is passed to the LogoutListener, which the caller must set before
 * logout is confirmed.
 */
package app.sdk.ui;

import app.account.LogoutConfirmDialog;
import app.account.MobileBindDialog;
import app.account.RealNameDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mtsdk.Fragment.UserInfo;
import com.example.mtsdk.Fragment.Utils;
import com.example.mtsdk.R;

/**
 * description: 悬浮球小窗口
 */
public class UserCenterPopup extends PopupWindow {
    private LayoutInflater inflater;
    private Activity activity;
    private View rootView;
    private Button backButton;
    private TextView uidText, nameText, idText, phoneText, newGameText, titleText;
    private RelativeLayout idButton, phoneButton, newGameButton;
    private LinearLayout logoutButton;
    private ScrollView pullUpScroll;
    private LinearLayout webContainer;
    private WebView webView;
    private UserInfo userInfo;
    private String newGameUrl;
    /**
     * Set through setListener and called only when the logout dialog is confirmed.
     */
    private LogoutListener listener;


    public UserCenterPopup(Activity activity) {
        super(activity);
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        init();
    }

    public void setListener(LogoutListener listener) {
        this.listener = listener;
    }

    /**
     * Runs once from the constructor. Views are found by fixed R ids inside a layout resolved by
     * name, so that layout must contain every one of them.
     */
    private void init() {
        rootView = inflater.inflate(ResourceUtil.getLayoutResId(activity, "pull_up_frame"), null);
        pullUpScroll = rootView.findViewById(R.id.pull_up);
        webContainer = rootView.findViewById(R.id.web);
        webView = rootView.findViewById(R.id.webView);
        backButton = rootView.findViewById(R.id.btn_goback);
        titleText = rootView.findViewById(R.id.text_title);
        uidText = rootView.findViewById(R.id.text_uid);
        nameText = rootView.findViewById(R.id.text_name);
        phoneText = rootView.findViewById(R.id.text_phone);
        phoneButton = rootView.findViewById(R.id.btn_phone);
        idText = rootView.findViewById(R.id.text_ID);
        idButton = rootView.findViewById(R.id.btn_ID);
        newGameButton = rootView.findViewById(R.id.btn_newgame);
        newGameText = rootView.findViewById(R.id.new_text);
        logoutButton = rootView.findViewById(R.id.btn_outgame);
        setContentView(rootView);
        setFocusable(true);
        // The width is a fixed 900 pixels, not scaled by density.
        setWidth(900);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        userInfo = Utils.getuserInfo(activity);
        uidText.setText("Uid:" + String.valueOf(userInfo.getUid()));
        nameText.setText(userInfo.getName());
        // A verified or bound state disables the row so its dialog can't be reopened; otherwise
        // the row stays enabled.
        if (userInfo.getIdentify()) {
            idText.setText("已认证");
            idButton.setEnabled(false);
        } else {
            idText.setText("立即认证");
        }
        if (userInfo.getMobile_binding()) {
            phoneText.setText("已绑定");
            phoneButton.setEnabled(false);
        } else {
            phoneText.setText("未绑定");
        }
        newGameUrl = userInfo.getNew_game_url();
        // A null or empty URL from user info switches the entry to a customer-service label and a
        // fixed support page, so newGameUrl is non-empty after init.
        if (TextUtils.isEmpty(newGameUrl)) {
            newGameText.setText("联系客服");
            newGameUrl = "https://www.support.example/lxkf.html";
        }

        phoneButton.setOnClickListener(new PhoneBindClickListener());
        idButton.setOnClickListener(new IdentityClickListener());
        newGameButton.setOnClickListener(new NewGameClickListener());
        logoutButton.setOnClickListener(new LogoutClickListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pullUpScroll.setVisibility(View.VISIBLE);
                webContainer.setVisibility(View.GONE);
            }
        });
    }

    public void toggle() {
        if (!isShowing()) {
            // Anchored at the window's top-left corner, and the height matches the parent.
            showAtLocation(getContentView(), Gravity.NO_GRAVITY, 0, 0);
        } else {
            dismiss();
        }
    }

    class PhoneBindClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The value 1 is passed to the dialog as given. On success the row updates in place,
            // without reloading user info.
            MobileBindDialog mobileBindDialog = new MobileBindDialog(activity, 1);
            mobileBindDialog.show();
            mobileBindDialog.setListener(new MobileBindDialog.MobileBindCallback() {
                @Override
                public void onSuccess() {
                    phoneText.setText("已绑定");
                    phoneButton.setEnabled(false);
                }
            });
        }
    }

    class IdentityClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // On success the label and button change in place; a close does nothing.
            final RealNameDialog realNameDialog = new RealNameDialog(activity);
            realNameDialog.show();
            realNameDialog.setListener(new RealNameDialog.RealNameCallback() {
                @Override
                public void onClose() {

                }

                @Override
                public void onSuccess() {
                    idText.setText("已认证");
                    idButton.setEnabled(false);
                }
            });
        }
    }

    class NewGameClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (TextUtils.isEmpty(newGameUrl)) {
                Toast.makeText(activity, "暂无新游，敬请期待", Toast.LENGTH_SHORT).show();
            } else {
                // Hides the profile and shows the web container. Each click installs the clients
                // again and reloads the URL.
                pullUpScroll.setVisibility(View.GONE);
                webContainer.setVisibility(View.VISIBLE);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(newGameUrl);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            if (url.startsWith("bytedance://")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                activity.startActivity(intent);
                                return true;
                            }
                        } catch (Exception e) {
                            return false;
                        }

                        view.loadUrl(url);
                        return true;
                    }
                });
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        // The loaded page's title replaces the panel's header text.
                        titleText.setText(title);
                    }
                });
                webView.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        // A download is handed to a browsable activity through its URL and is not
                        // saved by this WebView.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        activity.startActivity(intent);
                    }
                });
            }

        }
    }

    class LogoutClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            LogoutConfirmDialog dialog = new LogoutConfirmDialog(activity, "退出登录？");
            dialog.show();
            dialog.setListener(new LogoutConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // listener is read when the user confirms. The floating ball sets it right
                    // after it creates this popup.
                    listener.onLogout();
                }
            });
        }
    }

    @FunctionalInterface
    public interface LogoutListener {
        void onLogout();
    }
}
