/*
 * Drives a modal login dialog with four panels (login, register, contact and password reset) that
 * take turns being visible inside one inflated layout. Click listeners validate input, build the
 * shared requestParams JSON, and start a background Thread running one of four Runnables. Each
 * Runnable posts the server reply to its paired Handler, which parses it on the thread that built
 * the dialog. Successful login and register replies update the saved account list, hand a UserInfo
 * to loginListener and dismiss the dialog. onCreate must run before any listener fires, since it
 * inflates the layout and calls initViews to bind every view.
 */
package app.account;

import app.sdk.ui.AccountPopupWindow;
import app.sdk.ui.CodeCountDownTimer;
import app.sdk.ui.DeviceInfo;
import app.sdk.ui.ResourceUtil;
import app.account.callback.AccountDeleteCallback;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mtsdk.Fragment.UserInfo;
import com.example.mtsdk.Fragment.Utils;
import com.example.mtsdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is public and mutable, and the nested click classes and anonymous handlers all read
 * and write them directly, so state such as requestParams and the typed credentials is shared
 * across the panels rather than passed as arguments.
 */
public class LoginDialog extends Dialog {
    /**
     * Called on every successful login or register reply without a null check, so setLoginListener
     * must be called before the user can submit either form.
     */
    public LoginCallback loginListener = null;
    /**
     * Read once in initViews. It is also the list handed to accountPopup, so accountItemListener's
     * position indexes into it.
     */
    public List<UserInfo> savedAccounts = null;
    /**
     * Only used when no accounts are stored yet: the new account is appended here and this list is
     * what gets saved.
     */
    public List<UserInfo> loginAccountList = new ArrayList<>();
    public Activity ownerActivity;
    /**
     * Tracks whether accountPopup is open so DropdownClick can toggle it. Both popup listeners
     * reset it to false.
     */
    public Boolean dropdownShowing = false;
    public View loginPanel;
    public View registerPanel;
    public EditText loginUserNameInput;
    public EditText loginPasswordInput;
    public Button loginButton;
    public String loginUsername;
    public String loginPassword;
    public ImageButton dropdownButton;
    public Button goRegisterButton;
    public Button contactButton;
    public Button forgetPasswordButton;
    public String savedUsername;
    public String savedPassword;
    /**
     * Rebuilt by each submit click and then serialized by whichever Runnable runs next. Every
     * request type uses this one object, so its contents are always those of the most recent
     * click.
     */
    public JSONObject requestParams;
    public String loginUrl;
    public LinearLayout accountLayout;
    public AccountPopupWindow<UserInfo> accountPopup;
    public EditText registerUserNameInput;
    public EditText registerPasswordInput;
    public EditText confirmPasswordInput;
    public Button registerButton;
    public Button backToLoginButton;
    public ImageButton agreeToggleButton;
    public Button agreementButton;
    public Button backButton;
    public LinearLayout qqButton;
    public TextView qqText;
    public LinearLayout wxButton;
    public TextView wxText;
    public LinearLayout phoneButton;
    public TextView phoneText;
    public EditText resetUsernameInput;
    public EditText resetPhoneInput;
    public EditText smsCodeInput;
    public Button sendSmsButton;
    public EditText newPasswordInput;
    public Button resetBackButton;
    public Button confirmResetButton;
    public String loginResponse;
    public String registerUsername;
    public String registerPassword;
    public String confirmPassword;
    /**
     * Plays the same role for registration that loginAccountList plays for login: it holds the
     * first saved account when storage is empty.
     */
    public List<UserInfo> registerAccountList;
    /**
     * Starts true in the constructor and is flipped by AgreeToggleClick. RegisterSubmitClick
     * refuses to send while it is false.
     */
    public Boolean agreed;
    public String registerResponse;
    public String registerUrl;
    public String smsCodeResponse;
    public String smsUrl;
    public String resetPwdResponse;
    public String resetPwdUrl;
    /**
     * Three LoadingDialog instances are shown when a request starts and hidden by the handler that
     * receives the reply. The password reset flow reuses smsProgress.
     */
    public LoadingDialog loginProgress;
    public LoadingDialog registerProgress;
    public LoadingDialog smsProgress;
    public View contactPanel;
    public View resetPanel;
    public PopupWindow.OnDismissListener popupDismissListener;
    /**
     * Each Handler is created in the constructor with the no-argument form, so it delivers
     * messages on the Looper of the constructing thread. That thread must have a Looper, and it is
     * where the UI updates in handleMessage run.
     */
    public Handler loginHandler;
    public Runnable loginRunnable;
    public Handler registerHandler;
    public Runnable registerRunnable;

    /**
     * Passed to accountPopup so that deleting a row both persists the shortened list and refills
     * the login fields.
     */
    public AccountDeleteCallback accountDeleteListener;
    public Runnable smsRunnable;
    public Handler smsHandler;
    public Runnable resetRunnable;
    public Handler resetHandler;

    /**
     * Passed to accountPopup. Picking a row closes the popup and copies that account's name and
     * password into the login fields.
     */
    public AdapterView.OnItemClickListener accountItemListener;



    /**
     * Only wires up listeners, handlers, runnables, URLs and progress dialogs; no view exists yet.
     * ownerActivity is assigned last, which is fine because every anonymous class reads it only
     * when it runs, long after construction.
     */
    public LoginDialog(Activity ownerActivity) {
        super(ownerActivity);
        this.accountItemListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View popupView, int position, long id) {
                LoginDialog.this.accountPopup.dismiss();
                LoginDialog.this.dropdownShowing = false;
                // position comes from the popup, which was built over savedAccounts, so the two
                // must stay the same list.
                UserInfo userInfo = LoginDialog.this.savedAccounts.get(position);
                String username = userInfo.getName();
                String password = userInfo.getPassword();
                LoginDialog.this.loginUserNameInput.setText(username);
                LoginDialog.this.loginPasswordInput.setText(password);
            }
        };
        // Removes the row from the list the popup passes in, saves it under the "userInfo" key,
        // then reads the key back and fills the fields from the new first entry. For example,
        // deleting row 0 of [a, b] leaves [b], and b's credentials are shown.
        this.accountDeleteListener = new AccountDeleteCallback() {
            public void onDelete(int position, List<UserInfo> accounts) {
                // An empty or null list skips everything, including the save and the field
                // refresh.
                if (accounts != null && accounts.size() > 0) {
                    accounts.remove(position);
                    Utils.putSelectBean(LoginDialog.this.ownerActivity, accounts, "userInfo");
                    LoginDialog.this.dropdownShowing = false;
                    // Reading the list back instead of reusing accounts means the fields show
                    // whatever storage now holds.
                    List<UserInfo> new_accounts = Utils.getSelectBean(LoginDialog.this.ownerActivity, "userInfo");
                    if (new_accounts != null && new_accounts.size() > 0) {
                        UserInfo mInfo = new_accounts.get(0);
                        LoginDialog.this.loginUserNameInput.setText(mInfo.getName());
                        LoginDialog.this.loginPasswordInput.setText(mInfo.getPassword());
                    } else {
                        // When no saved account remains, both login fields are emptied.
                        LoginDialog.this.loginUserNameInput.setText(null);
                        LoginDialog.this.loginPasswordInput.setText(null);
                    }
                }

            }
        };
        // Fires however the popup closes, whether by an item click, by DropdownClick or by
        // touching outside it. It restores the down arrow that DropdownClick swapped to up.
        this.popupDismissListener = new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                LoginDialog.this.dropdownShowing = false;
                LoginDialog.this.dropdownButton.setImageDrawable(LoginDialog.this.ownerActivity.getResources().getDrawable(R.drawable.down));
            }
        };
        // Handles the login reply. A null value means postOtherApi returned nothing and is
        // reported as a connection timeout. Otherwise the body must hold string code and message
        // fields. Code "0" with data.state 1 is a full login; any other state only shows the
        // message.
        this.loginHandler = new Handler() {
            public void handleMessage(Message msgs) {
                super.handleMessage(msgs);
                Bundle data = msgs.getData();
                String val = data.getString("value");
                LoginDialog.this.loginProgress.hide();
                // The progress dialog is hidden before this branch, so it closes on every outcome,
                // including a parse failure.
                if (val == null) {
                    Toast.makeText(LoginDialog.this.ownerActivity, "连接超时，登录失败！", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject userJson = new JSONObject(val);
                        // The casts assume the server sends code and message as JSON strings and
                        // state and uid as integers. A different type throws ClassCastException,
                        // which the catch below does not handle.
                        String code = (String)userJson.get("code");
                        String message = (String)userJson.get("message");
                        if (code.equals("0")) {
                            int state = (Integer)userJson.getJSONObject("data").get("state");
                            // Only state 1 saves the account and dismisses the dialog. Other
                            // states fall through to the toast with the dialog still open.
                            if (state == 1) {
                                int uid = (Integer)userJson.getJSONObject("data").get("uid");
                                Boolean identify = (Boolean)userJson.getJSONObject("data").get("identify");
                                Boolean mobile_binding = (Boolean)userJson.getJSONObject("data").get("mobile_binding");
                                String new_game_url = userJson.getJSONObject("data").isNull("new_game_url") ? null : (String)userJson.getJSONObject("data").get("new_game_url");
                                UserInfo mInfo = new UserInfo();
                                mInfo.setName(LoginDialog.this.loginUsername);
                                mInfo.setPassword(LoginDialog.this.loginPassword);
                                Boolean flag = true;
                                
                                // Keeps the saved account list with the most recent new account
                                // first. For example, stored [a, b] plus a login as c gives [c, a,
                                // b]. A login as b with a new password updates b's password in
                                // place and keeps the order [a, b].
                                List<UserInfo> lists_account = Utils.getSelectBean(LoginDialog.this.ownerActivity, "userInfo");
                                if (lists_account == null || lists_account.size() <= 0) {
                                    LoginDialog.this.loginAccountList.add(mInfo);
                                    Utils.putSelectBean(LoginDialog.this.ownerActivity, LoginDialog.this.loginAccountList, "userInfo");
                                } else {
                                    // The loop does not break, so every entry with a matching name
                                    // gets the new password and flag is set to false.
                                    for(int i = 0; i < lists_account.size(); ++i) {
                                        if (mInfo.getName().equals(lists_account.get(i).getName())) {
                                            flag = false;
                                            lists_account.get(i).setPassword(mInfo.getPassword());
                                        }
                                    }

                                    if (flag) {
                                        lists_account.add(0, mInfo);
                                    }
                                    Utils.putSelectBean(LoginDialog.this.ownerActivity, lists_account, "userInfo");
                                }

                                // The token comes from the stored user record read through
                                // Utils.getuserInfo, not from this response. It is copied onto the
                                // new UserInfo together with the fields parsed above.
                                UserInfo userInfo = Utils.getuserInfo(LoginDialog.this.ownerActivity);
                                String token = userInfo.getToken();
                                mInfo.setToken(token);
                                mInfo.setUid(uid);
                                mInfo.setState(state);
                                mInfo.setIdentify(identify);
                                mInfo.setMobile_binding(mobile_binding);
                                // A missing or JSON-null new_game_url is stored as an empty
                                // string, so consumers never see null here.
                                mInfo.setNew_game_url(new_game_url == null ? "":new_game_url);
                                // The password is blanked only after the account list has been
                                // written. The copy passed to setuserInfo and to the callback
                                // carries no password.
                                mInfo.setPassword("");
                                Utils.setuserInfo(LoginDialog.this.ownerActivity, mInfo, 1);
                                // Notifies the caller and then closes the dialog. The toast after
                                // this block still shows the server message, because it sits
                                // outside the state check.
                                LoginDialog.this.loginListener.onLoginSuccess(mInfo);
                                LoginDialog.this.dismiss();
                            }

                            Toast.makeText(LoginDialog.this.ownerActivity, message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginDialog.this.ownerActivity, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        // Runs on a worker Thread started by LoginClick: posts requestParams to loginUrl and hands
        // the reply string, possibly null, to loginHandler under the key "value".
        this.loginRunnable = new Runnable() {
            public void run() {
                LoginDialog.this.loginResponse = Utils.postOtherApi(LoginDialog.this.ownerActivity, LoginDialog.this.loginUrl, LoginDialog.this.requestParams.toString(), null);
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("value", LoginDialog.this.loginResponse);
                msg.setData(data);
                LoginDialog.this.loginHandler.sendMessage(msg);
            }
        };
        // An empty placeholder, replaced by each click handler before a request is sent.
        this.requestParams = new JSONObject();
        this.loginUrl = "https://pay.gamesdk.example/mp/login";
        this.registerAccountList = new ArrayList<>();
        this.agreed = true;
        this.registerUrl = "https://pay.gamesdk.example/mp/register";
        // Handles the register reply with the same code/state rules as loginHandler. The one
        // difference is in saving the account: an existing name leaves storage untouched.
        this.registerHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                String val = data.getString("value");
                LoginDialog.this.registerProgress.hide();

                try {
                    // Unlike loginHandler, the null check sits inside the try, but the result is
                    // the same: a timeout toast and nothing else.
                    if (val == null) {
                        Toast.makeText(LoginDialog.this.ownerActivity, "连接超时，注册失败！", Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject userJson = new JSONObject(val);
                        String code = (String)userJson.get("code");
                        String message = (String)userJson.get("message");
                        if (code.equals("0")) {
                            int state = (Integer)userJson.getJSONObject("data").get("state");
                            if (state == 1) {
                                int uid = (Integer)userJson.getJSONObject("data").get("uid");
                                Boolean identify = (Boolean)userJson.getJSONObject("data").get("identify");
                                Boolean mobile_binding = (Boolean)userJson.getJSONObject("data").get("mobile_binding");
                                String new_game_url = userJson.getJSONObject("data").isNull("new_game_url") ? null : (String)userJson.getJSONObject("data").get("new_game_url");
                                UserInfo mInfo = new UserInfo();
                                mInfo.setName(LoginDialog.this.registerUsername);
                                mInfo.setPassword(LoginDialog.this.registerPassword);
                                Boolean flag = true;
                                List<UserInfo> lists_account = Utils.getSelectBean(LoginDialog.this.ownerActivity, "userInfo");
                                
                                // With nothing stored, the new account becomes the only entry via
                                // registerAccountList.
                                if (lists_account == null || lists_account.size() <= 0) {
                                    LoginDialog.this.registerAccountList.add(mInfo);
                                    Utils.putSelectBean(LoginDialog.this.ownerActivity, LoginDialog.this.registerAccountList, "userInfo");
                                } else {
                                    // A name that is already saved sets flag to false. Its stored
                                    // password is not changed and no save happens.
                                    for(int i = 0; i < lists_account.size(); ++i) {
                                        if (mInfo.getName().equals(lists_account.get(i).getName())) {
                                            flag = false;
                                        }
                                    }

                                    // A new name is inserted at the front and saved. For example,
                                    // stored [a] plus registering b gives [b, a].
                                    if (flag) {
                                        lists_account.add(0, mInfo);
                                        Utils.putSelectBean(LoginDialog.this.ownerActivity, lists_account, "userInfo");
                                    }
                                }



                                // From here on this is identical to the login success path: copy
                                // the stored token, attach the parsed fields, blank the password,
                                // persist, notify loginListener and dismiss.
                                UserInfo userInfo = Utils.getuserInfo(LoginDialog.this.ownerActivity);
                                String token = userInfo.getToken();
                                mInfo.setToken(token);
                                mInfo.setUid(uid);
                                mInfo.setState(state);
                                mInfo.setIdentify(identify);
                                mInfo.setMobile_binding(mobile_binding);
                                mInfo.setNew_game_url(new_game_url == null ? "" : new_game_url);
                                mInfo.setPassword("");
                                Utils.setuserInfo(LoginDialog.this.ownerActivity, mInfo, 1);
                                LoginDialog.this.loginListener.onLoginSuccess(mInfo);
                                LoginDialog.this.dismiss();
                            }

                            Toast.makeText(LoginDialog.this.ownerActivity, message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginDialog.this.ownerActivity, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        // Worker-thread body for registration, started by RegisterSubmitClick after it has filled
        // requestParams.
        this.registerRunnable = new Runnable() {
            public void run() {
                LoginDialog.this.registerResponse = Utils.postOtherApi(LoginDialog.this.ownerActivity, LoginDialog.this.registerUrl, LoginDialog.this.requestParams.toString(), null);
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("value", LoginDialog.this.registerResponse);
                msg.setData(data);
                LoginDialog.this.registerHandler.sendMessage(msg);
            }
        };
        this.smsUrl = "https://pay.gamesdk.example/mp/sms_code";
        this.resetPwdUrl = "https://pay.gamesdk.example/mp/reset_pwd";
        this.loginProgress = new LoadingDialog();
        this.registerProgress = new LoadingDialog();
        this.smsProgress = new LoadingDialog();
        // Worker-thread body for requesting an SMS code. It reads smsHandler when it runs, so
        // declaring the handler after it is harmless.
        this.smsRunnable = new Runnable() {
            public void run() {
                LoginDialog.this.smsCodeResponse = Utils.postOtherApi(LoginDialog.this.ownerActivity, LoginDialog.this.smsUrl, LoginDialog.this.requestParams.toString(), null);
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("value", LoginDialog.this.smsCodeResponse);
                msg.setData(data);
                LoginDialog.this.smsHandler.sendMessage(msg);
            }
        };
        // The SMS reply only produces a toast. Code "0" and any other code both show the server
        // message, and the panel stays as it is.
        this.smsHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                String val = data.getString("value");
                LoginDialog.this.smsProgress.hide();
                // Null means the post returned nothing, so a connection failure toast is shown
                // instead of parsing.
                if (val == null) {
                    Toast.makeText(LoginDialog.this.ownerActivity, "连接失败，请重新登录！", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject userJson = new JSONObject(val);
                        Log.e("json", String.valueOf(userJson));
                        String code = (String)userJson.get("code");
                        Log.e("code", code);
                        String message = (String)userJson.get("message");
                        if (code.equals("0")) {
                            Toast.makeText(LoginDialog.this.ownerActivity, message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginDialog.this.ownerActivity, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        // Worker-thread body for the password reset, started by ConfirmResetClick.
        this.resetRunnable = new Runnable() {
            public void run() {
                LoginDialog.this.resetPwdResponse = Utils.postOtherApi(LoginDialog.this.ownerActivity, LoginDialog.this.resetPwdUrl, LoginDialog.this.requestParams.toString(), null);
                Log.e("TAGresult3", "22" + LoginDialog.this.resetPwdResponse);
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("value", LoginDialog.this.resetPwdResponse);
                msg.setData(data);
                LoginDialog.this.resetHandler.sendMessage(msg);
            }
        };
        // Handles the reset reply and hides smsProgress, which ConfirmResetClick showed.
        this.resetHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                String val = data.getString("value");
                LoginDialog.this.smsProgress.hide();
                if (val == null) {
                    Toast.makeText(LoginDialog.this.ownerActivity, "连接失败，请重新登录！", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject userJson = new JSONObject(val);
                        Log.e("json", String.valueOf(userJson));
                        String code = (String)userJson.get("code");
                        Log.e("code", code);
                        String message = (String)userJson.get("message");
                        // On success the four reset fields are cleared and the login panel is
                        // shown again. On failure the reset panel stays open with its input
                        // intact.
                        if (code.equals("0")) {
                            Toast.makeText(LoginDialog.this.ownerActivity, message, Toast.LENGTH_SHORT).show();
                            LoginDialog.this.resetUsernameInput.setText("");
                            LoginDialog.this.newPasswordInput.setText("");
                            LoginDialog.this.resetPhoneInput.setText("");
                            LoginDialog.this.smsCodeInput.setText("");
                            LoginDialog.this.loginPanel.setVisibility(View.VISIBLE);
                            LoginDialog.this.resetPanel.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(LoginDialog.this.ownerActivity, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        this.ownerActivity = ownerActivity;
    }

    /**
     * Must run after setContentView, because every findViewById here searches the inflated layout.
     * Most ids are resolved by name through ResourceUtil, while resetPanel uses a generated R id.
     * It then prefills the login fields from the first saved account, builds the account popup,
     * makes the dialog non-cancellable and attaches every click listener.
     */
    public final void initViews() {
        this.loginPanel = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "login1"));
        this.registerPanel = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "reg"));
        this.contactPanel = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "contact"));
        this.resetPanel = this.findViewById(R.id.forever);
        this.accountLayout = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "line0"));
        this.loginUserNameInput = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "editUserName"));
        this.loginPasswordInput = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "editPassword"));
        this.loginButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "btnLogin"));
        this.dropdownButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "btndown"));
        this.goRegisterButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "btn_go_reg"));
        this.contactButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "btnlx"));
        this.forgetPasswordButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "Forget_Password"));
        this.registerUserNameInput = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "userName"));
        this.registerPasswordInput = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "password"));
        this.confirmPasswordInput = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "cfpassword"));
        this.registerButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "complete"));
        this.backToLoginButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "retlogin"));
        this.agreeToggleButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "select"));
        this.agreementButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "GVRP"));
        this.backButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "retlogin1"));
        this.qqButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "btn_QQ"));
        this.qqText = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "text_QQ"));
        this.wxButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "btn_WX"));
        this.wxText = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "text_WX"));
        this.phoneButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "btn_phone"));
        this.phoneText = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "text_phone"));
        this.resetBackButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "retlogin2"));
        this.resetUsernameInput = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "userName1"));
        this.resetPhoneInput = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "phone1"));
        this.smsCodeInput = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "code"));
        this.sendSmsButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "btn_Code"));
        this.newPasswordInput = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "new_password"));
        this.confirmResetButton = this.findViewById(ResourceUtil.getIdResId(this.ownerActivity, "determine"));
        // Read once. Accounts saved later by the handlers go to storage, not into this field.
        this.savedAccounts = Utils.getSelectBean(this.ownerActivity, "userInfo");
        if (this.savedAccounts != null && this.savedAccounts.size() > 0) {
            UserInfo userInfo = this.savedAccounts.get(0);
            this.savedUsername = userInfo.getName();
            this.savedPassword = userInfo.getPassword();
            // Only a non-empty stored name fills the fields; with no stored accounts the fields
            // keep their layout defaults.
            if (!TextUtils.isEmpty(this.savedUsername)) {
                this.loginUserNameInput.setText(this.savedUsername);
                this.loginPasswordInput.setText(this.savedPassword);
            } else {
                this.loginUserNameInput.setText(null);
                this.loginUserNameInput.setText(null);
            }
        }

        // savedAccounts may be null here when nothing is stored. DropdownClick still opens this
        // popup.
        this.accountPopup = new AccountPopupWindow<>(this.ownerActivity, this.savedAccounts, this.accountItemListener, this.accountDeleteListener);
        this.accountPopup.setOnDismissListener(this.popupDismissListener);
        // With both flags off, neither a touch outside nor the back key closes the dialog. It
        // closes only through dismiss() after a successful login or registration.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        this.goRegisterButton.setOnClickListener(new ShowRegisterPanelClick());
        this.dropdownButton.setOnClickListener(new DropdownClick());
        this.loginButton.setOnClickListener(new LoginClick());
        this.contactButton.setOnClickListener(new ShowContactClick());
        this.forgetPasswordButton.setOnClickListener(new ShowResetPanelClick());
        this.registerButton.setOnClickListener(new RegisterSubmitClick());
        this.backToLoginButton.setOnClickListener(new ShowLoginPanelClick());
        this.agreeToggleButton.setOnClickListener(new AgreeToggleClick());
        this.agreementButton.setOnClickListener(new AgreementClick());
        this.backButton.setOnClickListener(new HideContactClick());
        this.qqButton.setOnClickListener(new QqChatClick());
        this.wxButton.setOnClickListener(new CopyWxClick());
        this.phoneButton.setOnClickListener(new DialPhoneClick());
        this.resetBackButton.setOnClickListener(new ResetBackClick());
        this.sendSmsButton.setOnClickListener(new SendSmsCodeClick());
        this.confirmResetButton.setOnClickListener(new ConfirmResetClick());
        new ActivationTask(this.ownerActivity);
    }

    /**
     * Must be set before the first successful reply arrives, since both handlers call it
     * unguarded.
     */
    public void setLoginListener(LoginCallback loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * Inflates the layout named "login" into a title-less window with a transparent background,
     * fixes the width, then binds views.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Android requires requestFeature before setContentView; calling it afterwards throws.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View layout = ((LayoutInflater)this.ownerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                ResourceUtil.getLayoutResId(this.ownerActivity, "login"), null);
        this.setContentView(layout);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width is fixed at 300 dp converted to pixels, and the height follows the content.
        params.width = Utils.dp2px(300);
        this.getWindow().setAttributes(params);
        // The views exist only from this point, so initViews cannot be called earlier.
        this.initViews();
    }

    /**
     * Validates the reset form, then sends username, mobile, sms_code, new password and the stored
     * app_id to the reset endpoint.
     */
    public class ConfirmResetClick implements View.OnClickListener {
        public void onClick(View view) {
            String name = LoginDialog.this.resetUsernameInput.getText().toString();
            String phone = LoginDialog.this.resetPhoneInput.getText().toString();
            String sms = LoginDialog.this.smsCodeInput.getText().toString();
            String newPwd = LoginDialog.this.newPasswordInput.getText().toString();
            // Requires the phone to be exactly 11 characters, all digits. For example, "1380000"
            // (7 digits) or an 11-character value containing a letter fails.
            Pattern pattern = Pattern.compile("^[0-9]+$");
            Matcher isNum = pattern.matcher(phone);
            // All conditions must hold at once. When one fails, the else-if below reports a bad
            // phone first and only otherwise reports empty fields.
            if (!name.isEmpty() && phone.length() == 11 && isNum.matches() && !sms.isEmpty() && !newPwd.isEmpty()) {
                try {
                    // A fresh object, so no keys from an earlier login or register request are
                    // sent along.
                    LoginDialog.this.requestParams = new JSONObject();
                    LoginDialog.this.requestParams.put("sms_code", sms);
                    UserInfo userInfo = Utils.getuserInfo(LoginDialog.this.ownerActivity);
                    int mApp_id = userInfo.getApp_id();
                    LoginDialog.this.requestParams.put("app_id", mApp_id);
                    LoginDialog.this.requestParams.put("username", name);
                    LoginDialog.this.requestParams.put("mobile", phone);
                    LoginDialog.this.requestParams.put("password", newPwd);
                    // The thread starts before the progress dialog is shown. resetHandler hides
                    // smsProgress when the reply is posted.
                    new Thread(LoginDialog.this.resetRunnable).start();
                    LoginDialog.this.smsProgress.show("发送中.....", LoginDialog.this.ownerActivity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (phone.length() != 11 || !isNum.matches()) {
                Toast.makeText(LoginDialog.this.ownerActivity, "请输入正确的手机号码&格式", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(LoginDialog.this.ownerActivity, "账号、验证码、新密码不能为空", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Checks the phone number with the same 11-digit rule, then starts a 60-second countdown on
     * the send button with 1-second ticks, and requests a code for the typed username and phone.
     */
    public class SendSmsCodeClick implements View.OnClickListener {
        public void onClick(View view) {
            String phone = LoginDialog.this.resetPhoneInput.getText().toString();
            Pattern pattern = Pattern.compile("^[0-9]+$");
            Matcher isNum = pattern.matcher(phone);
            if (phone.length() != 11 || !isNum.matches()) {
                Toast.makeText(LoginDialog.this.ownerActivity, "请输入正确的手机号码&格式", Toast.LENGTH_SHORT).show();
            } else {
                // The countdown starts before the request is built, so it runs even if building
                // the JSON throws.
                new CodeCountDownTimer(LoginDialog.this.sendSmsButton, 60000L, 1000L).start();

                try {
                    LoginDialog.this.requestParams = new JSONObject();
                    UserInfo userInfo = Utils.getuserInfo(LoginDialog.this.ownerActivity);
                    int mApp_id = userInfo.getApp_id();
                    LoginDialog.this.requestParams.put("app_id", mApp_id);
                    // The username is sent as typed, even when empty; only the phone is validated.
                    LoginDialog.this.requestParams.put("username", LoginDialog.this.resetUsernameInput.getText().toString());
                    LoginDialog.this.requestParams.put("mobile", phone);
                    new Thread(LoginDialog.this.smsRunnable).start();
                    LoginDialog.this.smsProgress.show("发送中.....", LoginDialog.this.ownerActivity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns to the login panel and clears the name and new-password fields. The phone and code
     * fields keep their text.
     */
    public class ResetBackClick implements View.OnClickListener {
        public void onClick(View view) {
            LoginDialog.this.resetUsernameInput.setText("");
            LoginDialog.this.newPasswordInput.setText("");
            LoginDialog.this.loginPanel.setVisibility(View.VISIBLE);
            LoginDialog.this.resetPanel.setVisibility(View.GONE);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number from phoneText filled in; it does not place the
     * call.
     */
    public class DialPhoneClick implements View.OnClickListener {
        public void onClick(View view) {
            Intent phone_intent = new Intent(Intent.ACTION_DIAL);
            phone_intent.setData(Uri.parse("tel:" + LoginDialog.this.phoneText.getText()));
            LoginDialog.this.ownerActivity.startActivity(phone_intent);
        }
    }

    /**
     * Puts wxText's text on the system clipboard and confirms with a toast.
     */
    public class CopyWxClick implements View.OnClickListener {
        public void onClick(View view) {
            ClipboardManager cmb = (ClipboardManager)LoginDialog.this.ownerActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(LoginDialog.this.wxText.getText());

            Toast.makeText(LoginDialog.this.ownerActivity, "复制成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a chat deep link built from qqText's number, but only if the package checked by
     * Utils.checkApkExist is installed; otherwise it shows a toast.
     */
    public class QqChatClick implements View.OnClickListener {
        public void onClick(View view) {
            boolean installed = Utils.checkApkExist(LoginDialog.this.ownerActivity, "com.tencent.mobileqq");
            if (installed) {
                LoginDialog.this.ownerActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + LoginDialog.this.qqText.getText() + "&version=1")));
            } else {
                Toast.makeText(LoginDialog.this.ownerActivity, "本机未安装QQ应用", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Closes the contact panel and shows the login panel again.
     */
    public class HideContactClick implements View.OnClickListener {
        public void onClick(View view) {
            LoginDialog.this.loginPanel.setVisibility(View.VISIBLE);
            LoginDialog.this.contactPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a new WebPageDialog over this dialog on each click.
     */
    public class AgreementClick implements View.OnClickListener {
        public void onClick(View view) {
            WebPageDialog webPageDialog = new WebPageDialog(LoginDialog.this.ownerActivity);
            webPageDialog.show();
        }
    }

    /**
     * Flips agreed and swaps the toggle's image to match. RegisterSubmitClick reads the flag at
     * submit time.
     */
    public class AgreeToggleClick implements View.OnClickListener {
        public void onClick(View view) {
            if (LoginDialog.this.agreed) {
                ((ImageButton)view).setImageDrawable(LoginDialog.this.ownerActivity.getResources().getDrawable(R.drawable.select_default));
                LoginDialog.this.agreed = false;
            } else {
                ((ImageButton)view).setImageDrawable(LoginDialog.this.ownerActivity.getResources().getDrawable(R.drawable.select_checked));
                LoginDialog.this.agreed = true;
            }

        }
    }

    /**
     * Validates the registration form in a fixed order: empty fields, password mismatch,
     * characters outside letters and digits, agreement, then length. Only the first failure is
     * reported. If every check passes, it sends device info plus credentials and a register_time
     * to the register endpoint.
     */
    public class RegisterSubmitClick implements View.OnClickListener {
        public void onClick(View view) {
            LoginDialog.this.registerUsername = LoginDialog.this.registerUserNameInput.getText().toString();
            LoginDialog.this.registerPassword = LoginDialog.this.registerPasswordInput.getText().toString();
            LoginDialog.this.confirmPassword = LoginDialog.this.confirmPasswordInput.getText().toString();
            String regexStr = "^[0-9a-zA-Z]+$";
            Pattern pattern = Pattern.compile(regexStr);
            // The pattern is matched against username and password joined together. For example,
            // "player1" + "pass_12" fails because of the underscore in the password.
            Matcher isNumAndEn = pattern.matcher(LoginDialog.this.registerUsername + LoginDialog.this.registerPassword);
            // Only the username and password are checked for emptiness. An empty confirmation is
            // caught by the mismatch check below.
            if (!TextUtils.isEmpty(LoginDialog.this.registerUsername) && !TextUtils.isEmpty(LoginDialog.this.registerPassword)) {
                if (!LoginDialog.this.registerPassword.equals(LoginDialog.this.confirmPassword)) {
                    Toast.makeText(LoginDialog.this.ownerActivity, "输入的两个密码不一致", Toast.LENGTH_SHORT).show();
                } else if (!isNumAndEn.matches()) {
                    Toast.makeText(LoginDialog.this.ownerActivity, "输入的账号密码含有特殊字符,请重新设置！", Toast.LENGTH_SHORT).show();
                } else if (!LoginDialog.this.agreed) {
                    Toast.makeText(LoginDialog.this.ownerActivity, "请阅读用户注册协议并同意!", Toast.LENGTH_SHORT).show();
                } else if (LoginDialog.this.registerPassword.length() >= 6 && LoginDialog.this.registerPassword.length() <= 15 && LoginDialog.this.registerUsername.length() >= 6 && LoginDialog.this.registerUsername.length() <= 15) {
                    try {
                        // DeviceInfo.buildDeviceInfo supplies the base object, and the credentials
                        // are added on top of it.
                        LoginDialog.this.requestParams = DeviceInfo.buildDeviceInfo(LoginDialog.this.ownerActivity);
                        LoginDialog.this.requestParams.put("username", LoginDialog.this.registerUsername);
                        LoginDialog.this.requestParams.put("password", LoginDialog.this.registerPassword);
                        LoginDialog.this.requestParams.put("register_time", Utils.time());
                        new Thread(LoginDialog.this.registerRunnable).start();
                        LoginDialog.this.registerProgress.show("注册中....", LoginDialog.this.ownerActivity);
                    } catch (JSONException e) {
                        Log.e("Login_reg", String.valueOf(e));
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(LoginDialog.this.ownerActivity, "请输入6至15位的账号或密码！", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(LoginDialog.this.ownerActivity, "账号、密码、确认密码不能为空", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Switches back from the register panel to the login panel without clearing the register
     * fields.
     */
    public class ShowLoginPanelClick implements View.OnClickListener {
        public void onClick(View view) {
            LoginDialog.this.loginPanel.setVisibility(View.VISIBLE);
            LoginDialog.this.registerPanel.setVisibility(View.GONE);
        }
    }

    public class ShowResetPanelClick implements View.OnClickListener {
        public void onClick(View view) {
            LoginDialog.this.loginPanel.setVisibility(View.GONE);
            LoginDialog.this.resetPanel.setVisibility(View.VISIBLE);
        }
    }

    public class ShowContactClick implements View.OnClickListener {
        public void onClick(View view) {
            LoginDialog.this.loginPanel.setVisibility(View.GONE);
            LoginDialog.this.contactPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the login fields into loginUsername and loginPassword. loginHandler later saves those
     * same fields, so they must still hold the submitted values when the reply arrives.
     */
    public class LoginClick implements View.OnClickListener {
        public void onClick(View view) {
            LoginDialog.this.loginUsername = LoginDialog.this.loginUserNameInput.getText().toString();
            LoginDialog.this.loginPassword = LoginDialog.this.loginPasswordInput.getText().toString();
            // Both fields must be non-empty. No length or character rules apply to login.
            if (!TextUtils.isEmpty(LoginDialog.this.loginUsername) && !TextUtils.isEmpty(LoginDialog.this.loginPassword)) {
                try {
                    // The request is the device info from DeviceInfo plus username and password.
                    LoginDialog.this.requestParams = DeviceInfo.buildDeviceInfo(LoginDialog.this.ownerActivity);
                    LoginDialog.this.requestParams.put("username", LoginDialog.this.loginUsername);
                    LoginDialog.this.requestParams.put("password", LoginDialog.this.loginPassword);
                    new Thread(LoginDialog.this.loginRunnable).start();
                    LoginDialog.this.loginProgress.show("登录中.....", LoginDialog.this.ownerActivity);
                } catch (JSONException e) {
                    Log.e("Login_btn", String.valueOf(e));
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(LoginDialog.this.ownerActivity, "账号或者密码不能为空!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Toggles the saved-account popup below accountLayout and sets the arrow to up on every click.
     * When the popup closes, popupDismissListener resets both the arrow and dropdownShowing.
     */
    public class DropdownClick implements View.OnClickListener {
        public void onClick(View view) {
            ((ImageButton)view).setImageDrawable(LoginDialog.this.ownerActivity.getResources().getDrawable(R.drawable.up));
            // If the popup is open, the flag is cleared and the popup dismissed. If it is closed,
            // the flag is set and the popup shown. A null popup only flips the flag.
            if(LoginDialog.this.dropdownShowing){
                LoginDialog.this.dropdownShowing = false;
                if(LoginDialog.this.accountPopup != null) {
                    LoginDialog.this.accountPopup.dismiss();
                }
            }else{
                LoginDialog.this.dropdownShowing = true;
                if(LoginDialog.this.accountPopup != null) {
                    LoginDialog.this.accountPopup.showAsDropDown(LoginDialog.this.accountLayout);
                }
            }
        }
    }

    /**
     * Hides the login panel and shows the register panel, the reverse of ShowLoginPanelClick.
     */
    public class ShowRegisterPanelClick implements View.OnClickListener {
        public void onClick(View view) {
            LoginDialog.this.loginPanel.setVisibility(View.GONE);
            LoginDialog.this.registerPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the UserInfo built by either handler after a state-1 reply. Its password has been
     * blanked, and it carries the stored token plus uid, state, identify, mobile_binding and
     * new_game_url.
     */
    public interface LoginCallback {
        void onLoginSuccess(UserInfo userInfo);
    }
}
