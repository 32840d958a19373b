/*
 * Reports this device's details to an activation endpoint, but only for a user whose stored
 * UserInfo is not yet active. The constructor builds a device-info JSON with
 * DeviceInfo.buildDeviceInfo and runs requestTask on a new thread. The reply is passed to
 * resultHandler through a Message. When the reply's code is "0", resultHandler hands a new
 * UserInfo with active set to Utils.setuserInfo.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.sdk.ui.DeviceInfo;

import com.example.mtsdk.Fragment.UserInfo;
import com.example.mtsdk.Fragment.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationTask {

    public String activeUrl = "https://pay.vendor.example/mp/client_active";
    /**
     * Holds an empty object until the constructor replaces it with the device-info JSON.
     */
    public JSONObject params = new JSONObject();
    public String response;
    public Activity activity;

    public ActivationTask(Activity activity) {
        this.activity = activity;
        UserInfo userInfo = Utils.getuserInfo(activity);
        // 仅在尚未激活时上报设备信息
        if (!userInfo.getActive()) {
            // If building the device info throws, the exception is dropped and no request is sent.
            try {
                JSONObject deviceInfo = DeviceInfo.buildDeviceInfo(this.activity);
                this.params = deviceInfo;
                // Field initializers run before the constructor body, so requestTask and
                // resultHandler already exist here even though they are declared below. The
                // no-argument Handler binds to the looper of the constructing thread, so the task
                // must be built on a thread that has a Looper.
                new Thread(this.requestTask).start();
            } catch (Exception e){}
        }
    }

    public Runnable requestTask = new Runnable() {
        public void run() {
            // An empty string goes as the token argument, where the other tasks in this package
            // pass the stored token.
            response = Utils.postOtherApi(activity,activeUrl,params.toString(), "");
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("value",response);
            msg.setData(bundle);
            // Sending through the handler moves parsing and any Toast off this worker thread and
            // onto the handler's looper thread.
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
            // A null reply is ignored here, with nothing shown to the user.
            if (val != null)
            {
                try {
                    JSONObject jsonObject = new JSONObject(val);
                    // String.valueOf accepts the code as a JSON number or a JSON string: both 0
                    // and "0" become "0".
                    String code = String.valueOf(jsonObject.get("code"));
                    // JSONObject.get throws JSONException for an absent key, so a reply without
                    // "message" reaches the catch even when its code is 0.
                    String message = (String)jsonObject.get("message");
                    if (code.equals("0"))
                    {
                        UserInfo userInfo = new UserInfo();
                        userInfo.setActive(true);
                        Utils.setuserInfo(activity,userInfo, 7);
                    }
                } catch (JSONException e) {
                    // A reply that fails to parse is shown to the user as the exception text.
                    Toast.makeText(activity, e.toString(),Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
        }

    };
}
