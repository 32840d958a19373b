/*
 * Defines a dialog that collects a real name and an 18-character ID card number. It submits them
 * with the stored uid, app_id and token. SubmitClickListener checks the input, fills params and
 * starts requestTask on a worker thread behind a spinner. resultHandler hides the spinner. On code
 * "0" it shows the server message, passes a new UserInfo to Utils.setuserInfo, calls
 * listener.onSuccess and closes the dialog. Other codes show a failure message and keep the dialog
 * open. The close button calls listener.onClose before dismissing.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameDialog extends Dialog {

    /**
     * Both RealNameCallback methods are called without a null check, so setListener must run
     * before the user can close or submit.
     */
    public RealNameCallback listener;
    public String authUrl = "https://pay.vendor.example/mp/real_name_auth";
    public EditText nameInput, idCardInput;
    public Button closeButton, submitButton;
    public Activity activity;
    /**
     * Reused across submits; put replaces the four keys each time.
     */
    public JSONObject params = new JSONObject();
    public LoadingDialog loadingDialog = new LoadingDialog();
    public String response;
    public String token;

    public RealNameDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setListener(RealNameCallback listener) {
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
        final int resID = ResourceUtil.getLayoutResId(activity,"authentication");
        View rootView = mLayoutInflater.inflate(resID, null);
        this.setContentView(rootView);
        WindowManager.LayoutParams mLayoutParams = this.getWindow().getAttributes();
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = Utils.dp2px(300);
        // The back key and outside taps cannot close the dialog, so the caller always gets onClose
        // or onSuccess before it goes away.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        closeButton = this.findViewById(ResourceUtil.getIdResId(activity, "close"));
        submitButton = this.findViewById(ResourceUtil.getIdResId(activity, "submit"));
        nameInput = this.findViewById(ResourceUtil.getIdResId(activity, "name"));
        idCardInput = this.findViewById(ResourceUtil.getIdResId(activity, "id_card"));
        closeButton.setOnClickListener(new CloseClickListener());
        submitButton.setOnClickListener(new SubmitClickListener());
    }

    public Runnable requestTask = new Runnable() {
        public void run() {
            // A null response is reported as a connection timeout.
            response = Utils.postOtherApi(activity,authUrl,params.toString(), token);
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("value",response);
            msg.setData(bundle);
            // The message carries the reply, or null, to resultHandler on the looper thread that
            // built this dialog.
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
            // The spinner is hidden first, so it goes away on every path, including a parse
            // failure.
            loadingDialog.hide();
            if (val==null){
                Toast.makeText(activity, "连接超时，认证失败！",Toast.LENGTH_SHORT).show();
            }else{
                try {
                    JSONObject jsonObject = new JSONObject(val);
                    String code = (String) jsonObject.get("code");
                    // A reply without "message" throws here and is only printed, with nothing
                    // shown to the user.
                    String message = (String)jsonObject.get("message");
                    if (code.equals("0"))
                    {
                        UserInfo userInfo = new UserInfo();
                        Toast.makeText(activity, message,Toast.LENGTH_SHORT).show();
                        Utils.setuserInfo(activity,userInfo,3);
                        // onSuccess runs before dismiss, while the dialog is still showing.
                        listener.onSuccess();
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

    public class CloseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // onClose runs before dismiss, so the caller sees the dialog still attached during the
            // callback.
            listener.onClose();
            dismiss();
        }
    }

    public class SubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String cardIds = idCardInput.getText().toString();
            int len = cardIds.length();
            // Only the length is checked here. Any 18 characters, such as 17 digits followed by
            // "X", go on to the server.
            if (len != 18)
            {
                Toast.makeText(activity, "请输入正确身份证",Toast.LENGTH_SHORT).show();
            }
            else {
                // The length check has already passed at this point, so only an empty name shows
                // this message.
                if (TextUtils.isEmpty(cardIds) || TextUtils.isEmpty(nameInput.getText().toString())) {
                    Toast.makeText(activity, "姓名或者身份证不能为空", Toast.LENGTH_SHORT).show();
                } else {

                    UserInfo userInfo = Utils.getuserInfo(activity);
                    // requestTask passes the stored token as the last argument of postOtherApi.
                    token = Utils.getuserInfo(activity).getToken();
                    try {
                        params.put("uid", userInfo.getUid());
                        params.put("app_id", userInfo.getApp_id());
                        params.put("real_name", nameInput.getText().toString());
                        params.put("certification", idCardInput.getText().toString());
                        // The thread is started before the spinner shows. The reply is handled in
                        // a later message, so the hide always comes after the show.
                        new Thread(requestTask).start();
                        loadingDialog.show("认证中...", activity);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    public interface RealNameCallback {

        void onClose();

        void onSuccess();
    }
}
