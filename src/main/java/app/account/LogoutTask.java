/*
 * Sends a logout request for the stored user and reports success through LogoutCallback. The
 * constructor reads UserInfo. Only when a name is stored does it fill params with uid, app_id,
 * username and logout_time, start requestTask on a worker thread and show a spinner. resultHandler
 * hides the spinner. It shows a Toast on a null reply or on a nonzero code. On code "0" it passes
 * a new UserInfo to Utils.setuserInfo and calls listener.onSuccess.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.example.mtsdk.Fragment.UserInfo;
import com.example.mtsdk.Fragment.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutTask {

    public String logoutUrl = "https://pay.vendor.example/mp/login_out";
    public JSONObject params = new JSONObject();
    public String token;
    public String response;
    public Activity activity;
    public LogoutCallback listener;
    /**
     * Only one spinner is used per task, shown in the constructor and hidden in resultHandler.
     */
    public LoadingDialog loadingDialog = new LoadingDialog();

    public LogoutTask(Activity activity) {
        this.activity = activity;
        UserInfo userInfo = Utils.getuserInfo(activity);
        this.token = userInfo.getToken();
        String name = userInfo.getName();
        // A null or empty name ends the constructor early: no request and no spinner are started,
        // and the listener is never called.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        try {
            params.put("uid", userInfo.getUid());
            params.put("app_id", userInfo.getApp_id());
            params.put("username", userInfo.getName());
            params.put("logout_time", Utils.time());
            new Thread(requestTask).start();
            // The spinner is shown after the thread starts. It still comes before the hide,
            // because the reply is handled as a later message on this thread's looper.
            loadingDialog.show("退出中.....", activity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener can be set right after construction, because the reply is handled in a later
     * message on the constructing thread's looper. It must be set before that, since onSuccess is
     * called without a null check.
     */
    public void setListener(LogoutCallback listener) {
        this.listener = listener;
    }

    public Runnable requestTask = new Runnable() {
        public void run() {
            // The stored token read in the constructor travels as the last argument.
            response = Utils.postOtherApi(activity,logoutUrl,params.toString(), token);
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("value",response);
            msg.setData(bundle);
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
            // A null reply is reported to the user as a connection timeout.
            if (val==null){
                Toast.makeText(activity, "连接超时，退出失败！", Toast.LENGTH_SHORT).show();
            }else{
                try {
                    JSONObject jsonObject = new JSONObject(val);
                    // String.valueOf treats a numeric 0 and a string "0" alike.
                    String code = String.valueOf(jsonObject.get("code"));
                    // A reply that lacks "message" throws here, lands in the catch, and skips both
                    // the success path and the Toast.
                    String message = (String)jsonObject.get("message");
                    if (code.equals("0"))
                    {
                        UserInfo userInfo = new UserInfo();
                        Utils.setuserInfo(activity,userInfo,2);
                        listener.onSuccess();
                    }else {
                        // A nonzero code shows the server's own message. The listener is not
                        // called.
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    };

    public interface LogoutCallback {

        void onSuccess();
    }
}
