/*
 * Defines a dialog that collects an 11-digit phone number and a name made only of CJK characters.
 * It submits them with the stored uid, app_id and token. BindClickListener validates the input,
 * fills params and starts requestTask on a worker thread behind a spinner. resultHandler hides the
 * spinner. On code "0" it shows the server message, passes a new UserInfo to Utils.setuserInfo,
 * calls the listener only when type is 1, and dismisses. Any other code leaves the dialog open so
 * the user can retry.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.sdk.ui.ResourceUtil;

import com.example.mtsdk.Fragment.UserInfo;
import com.example.mtsdk.Fragment.Utils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileBindDialog extends Dialog {

    public MobileBindCallback listener;
    public String mobileBindUrl = "https://pay.vendor.example/mp/mobile_auth";
    public EditText mobileInput, nameInput;
    public Button closeButton, bindButton;
    public Activity activity;
    /**
     * This object is reused across taps; each submit overwrites the same four keys with the latest
     * input.
     */
    public JSONObject params = new JSONObject();
    public LoadingDialog loadingDialog = new LoadingDialog();
    public String response;
    /**
     * Only the value 1 makes a successful bind call listener.onSuccess. Any other value closes the
     * dialog without a callback.
     */
    public int type;
    /**
     * Set on the UI thread when bind is tapped and then read by requestTask on the worker thread.
     */
    public String token;

    public MobileBindDialog(Activity activity, int type) {
        super(activity);
        this.activity = activity;
        this.type = type;
    }

    public void setListener(MobileBindCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final int resID = ResourceUtil.getLayoutResId(activity,"mobile");
        View rootView = mLayoutInflater.inflate(resID, null);
        this.setContentView(rootView);
        WindowManager.LayoutParams mLayoutParams = this.getWindow().getAttributes();
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = Utils.dp2px(300);
        // With both flags off, neither an outside tap nor the back key closes the dialog. Only the
        // close button or a successful bind does.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        closeButton = this.findViewById(ResourceUtil.getIdResId(activity, "mobile_close"));
        mobileInput = this.findViewById(ResourceUtil.getIdResId(activity, "mobile"));
        nameInput = this.findViewById(ResourceUtil.getIdResId(activity, "mobile_name"));
        bindButton = this.findViewById(ResourceUtil.getIdResId(activity, "bind"));
        // Closing does not call the listener, so the caller is not told the user gave up.
        closeButton.setOnClickListener(new CancelClickListener());
        bindButton.setOnClickListener(new BindClickListener());
        }

    public class CancelClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            dismiss();
        }
    }


    public class BindClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String mobile = mobileInput.getText().toString();
            String uName = nameInput.getText().toString();
            // Matches one or more ASCII digits only. Together with the length check, "12345678901"
            // passes, while "1234567890a" or a 10-digit entry fails.
            Pattern pattern = Pattern.compile("^[0-9]+$");
            int len = mobile.length();
            boolean isNum = pattern.matcher(mobile).matches();
            // A valid number with a non-CJK name gets the same error message.
            boolean isName = isChineseName(uName);
            if (len != 11 || !isNum || !isName || uName.isEmpty())
            {
                Toast.makeText(activity, "请输入正确的手机号码&格式",Toast.LENGTH_SHORT).show();
            }
            else {
                UserInfo userInfo = Utils.getuserInfo(activity);
                Log.e("uid",String.valueOf(userInfo.getUid()));
                // The token is read here and used as the last argument of postOtherApi in
                // requestTask.
                token = Utils.getuserInfo(activity).getToken();
                try {
                    params.put("uid", userInfo.getUid());
                    params.put("app_id", userInfo.getApp_id());
                    params.put("real_name", uName);
                    params.put("mobile", mobile);
                    // The spinner shows after the thread starts. The reply is still
                    // hidden-after-shown, because resultHandler runs later on this looper.
                    new Thread(requestTask).start();
                    loadingDialog.show("绑定中...", activity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 每个字符都须在汉字区间 \u4e00 至 \u9fa5（不含）内
    public static boolean isChineseName (String str) {
        // An empty string returns true because the loop never runs; the caller refuses an empty name.
        for (int i = 0; i < str.length(); i++) {
            char it = str.charAt(i);
            // 19968 and 40869 are the decimal values of the bounds named above. "A" (65) fails on
            // the first character and returns false. A name with a space or a middle dot between
            // its parts is rejected too.
            if (!(it >= 19968 && it < 40869)) {
                return false;
            }
        }
        return true;
    }

    public Runnable requestTask = new Runnable() {
        public void run() {
            Log.e("req",params.toString());
            response = Utils.postOtherApi(activity,mobileBindUrl,params.toString(), token);
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("value",response);
            msg.setData(bundle);
            // Even a null reply is sent on, so resultHandler can hide the spinner and report a
            // timeout.
            resultHandler.sendMessage(msg);
        }
    };
    //用于接收子线程发回消息
    @SuppressLint("HandlerLeak")
    public Handler resultHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data=msg.getData();
            String val=data.getString("value");
            loadingDialog.hide();
            if (val==null){
                Toast.makeText(activity, "连接超时，实名失败！",Toast.LENGTH_SHORT).show();
            }else{
                try {
                    JSONObject jsonObject = new JSONObject(val);
                    Log.e("json",String.valueOf(jsonObject));
                    String code = (String) jsonObject.get("code");
                    Log.e("code",code);
                    // An absent "message" key throws JSONException, which is caught and only
                    // printed; the spinner is already hidden by then.
                    String message = (String)jsonObject.get("message");
                    if (code.equals("0"))
                    {
                        UserInfo userInfo = new UserInfo();
                        Toast.makeText(activity, message,Toast.LENGTH_SHORT).show();
                        Utils.setuserInfo(activity,userInfo,4);
                        // The callback runs before dismiss, while the dialog is still on screen.
                        if (type == 1)
                        {
                            listener.onSuccess();
                        }
                        // Dismissed only on success; a failure leaves the input in place so the
                        // user can edit it and submit again.
                        dismiss();
                    }else {
                        Toast.makeText(activity, "认证失败，请输入正确的姓名跟身份证。",Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    };

    public interface MobileBindCallback {

        void onSuccess();
    }

}
