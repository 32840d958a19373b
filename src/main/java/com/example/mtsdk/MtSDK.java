/*
 * Singleton that a host activity uses for login, logout, account switching and payment.
 * setActivity must run first, because each method passes the stored activity to dialogs and to the
 * Utils user-info store. Each entry point saves the caller's listener in a static field, and that
 * field is read only when a dialog, logout task or PayActivity calls back, so a later call
 * replaces the earlier target. setApp_id stores the app id at once; the OAID and IP arrive later
 * as messages to handlers bound to the thread that first builds the singleton.
 */
package com.example.mtsdk;

import app.account.LoginDialog;
import app.account.LogoutConfirmDialog;
import app.account.LogoutTask;
import app.account.MobileBindDialog;
import app.account.RealNameDialog;
import app.sdk.account.device.DevicesIdsHelper;
import app.sdk.ui.FloatingBallPopup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.example.mtsdk.Fragment.UserInfo;
import com.example.mtsdk.Fragment.Utils;
import com.example.mtsdk.Listner.ExitListener;
import com.example.mtsdk.Listner.LoginListener;
import com.example.mtsdk.Listner.PayListener;
import com.example.mtsdk.Listner.SwitchListener;

public class MtSDK {
    public static MtSDK instance = null;

    public Activity activity;

    public DevicesIdsHelper mDevicesIDsHelper;


    /**
     * Created on each login success and used by the logout and switch flows; it is null before the
     * first login, hence the null checks.
     */
    public static FloatingBallPopup floatingBall;

    public static LoginListener loginListener1;
    public static SwitchListener switchListener1;
    public static ExitListener exitListener1;
    public static PayListener payListener1;

    public MtSDK() {
    }

    public static MtSDK getInstance() {
        if (instance != null) {
            return instance;
        } else {
            return instance = new MtSDK();
        }
    }


    /**
     * A Handler built with no looper binds to the constructing thread's looper, which is the main
     * thread when MainActivity calls getInstance. handleMessage therefore runs there, whichever
     * thread sent the OAID.
     */
    public Handler oaidHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String oaid = data.getString("oaid");
            UserInfo userInfo = new UserInfo();
            // Null and empty both become "". The record carries only this field and is stored with
            // 5 as the third argument; app id uses 0 and IP uses 8.
            if(oaid==null||oaid.isEmpty()){
                userInfo.setOaid("");
            }else
            {
                userInfo.setOaid(oaid);
            }
            Utils.setuserInfo(activity,userInfo,5);
        }
    };

    public Handler ipHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String ip = data.getString("IP");
            UserInfo userInfo = new UserInfo();
            if(ip==null||ip.isEmpty()){
                userInfo.setIp("");
            }else
            {
                userInfo.setIp(ip);
            }
            Utils.setuserInfo(activity,userInfo,8);
        }
    };

    public void PayListener(String order_uuid,
                            double total_fee,
                            String desc,
                            String game_zone,
                            String server_Id,
                            String vip_level,
                            String role_hierarchies,
                            String roletime,
                            String profession,
                            String user_nick,
                            PayListener listener) {
        payListener1 = listener;
        // A non-empty stored name counts as logged in. Otherwise only a toast shows and neither
        // pay callback fires, though payListener1 is already replaced.
        if (!TextUtils.isEmpty(Utils.getuserInfo(activity).getName())) {
            // The intent is filled before the real-name check, so the same intent serves both the
            // immediate launch and the delayed one in onSuccess.
            Intent intent = new Intent(activity, PayActivity.class);
//            物品单号 总价格 物品描述 服务器 角色id vip等级 角色等级 角色创建时间 角色职业 角色昵称
            intent.putExtra("order_uuid", order_uuid);
            intent.putExtra("total_fee", total_fee);
            intent.putExtra("desc", desc);
            intent.putExtra("game_zone",game_zone);
            intent.putExtra("server_id", server_Id);
            intent.putExtra("vip_level", vip_level);
            intent.putExtra("role_hierarchies", role_hierarchies);
            intent.putExtra("role_create_time",roletime);
            intent.putExtra("profession",profession);
            intent.putExtra("user_nick", user_nick);
            // Users without identity verification go through RealNameDialog first; closing it
            // reports pay_fail and PayActivity never opens.
            if(!Utils.getuserInfo(activity).getIdentify()){
                RealNameDialog realNameDialog = new RealNameDialog(activity);
                realNameDialog.show();
                realNameDialog.setListener(new RealNameDialog.RealNameCallback() {
                    @Override
                    public void onSuccess() {
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onClose() {
                        payListener1.pay_fail();
                    }
                });
            }else{
                activity.startActivity(intent);
            }
            // Installed on both branches, after the launch or dialog is shown; it forwards to
            // whatever payListener1 holds when payment ends.
            PayActivity.setCallback(new PayActivity.PayCallback() {
                @Override
                public void onPaySuccess() {
                    payListener1.pay_success();
                }

                @Override
                public void onPayFailed() {
                    Toast.makeText(activity,"支付失败",Toast.LENGTH_SHORT).show();
                    payListener1.pay_fail();
                }
            });
        } else {
            Toast.makeText(activity, "您还未登录",Toast.LENGTH_SHORT).show();
        }
    }

    public void ExitListener(ExitListener exitListener, String exitmsg) {
        exitListener1 = exitListener;
        // Same logged-in test as payment; with no name stored, exitLogin never runs.
        if(!TextUtils.isEmpty(Utils.getuserInfo(activity).getName())) {
            LogoutConfirmDialog logoutDialog = new LogoutConfirmDialog(activity, exitmsg);
            logoutDialog.show();
            logoutDialog.setListener(new LogoutConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // Logout starts only after confirmation. On success the ball is dismissed if a
                    // login created one, and then the caller is told.
                    new LogoutTask(activity).setListener(new LogoutTask.LogoutCallback() {
                        @Override
                        public void onSuccess() {
                            if (floatingBall != null) {
                                floatingBall.dismiss();
                            }
                            exitListener1.exitLogin();
                        }
                    });
                }
            });
        }else{
            Toast.makeText(activity, "您还未登录！",Toast.LENGTH_SHORT).show();
        }
    }


    public void LoginListener(LoginListener loginListener) {
        LoginDialog loginDialog = new LoginDialog(activity);
        loginDialog.show();
        loginDialog.setLoginListener(new LoginDialog.LoginCallback() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                // The ball is created before loginsuccess, so a SwitchListener call made inside
                // loginsuccess finds it non-null.
                floatingBall = new FloatingBallPopup<>(activity);
                floatingBall.toggle();
                loginListener1.loginsuccess(userInfo);
//                mobile_bandding
                if(!userInfo.getMobile_binding()){
                    MobileBindDialog mobileBindDialog = new MobileBindDialog(activity,0);
                    mobileBindDialog.show();
                }
            }
        });
        // Assigned after the dialog is shown. onLoginSuccess reads it only when the user logs in,
        // so a second call before then also redirects the first dialog's result.
        loginListener1 = loginListener;
    }

    public void SwitchListener(SwitchListener switchListener) {
        switchListener1 = switchListener;
        // With no ball yet, the listener is only stored and no click handler is attached to invoke
        // it.
        if (floatingBall != null) {
            floatingBall.setClickListener(new FloatingBallPopup.BallMenuListener() {
                @Override
                public void onClick() {
                    new LogoutTask(activity).setListener(new LogoutTask.LogoutCallback() {
                        @Override
                        public void onSuccess() {
                            // Dismissed before switchLogin, so the caller's next login can create
                            // a fresh ball.
                            floatingBall.dismiss();
                            switchListener1.switchLogin();
                        }
                    });
                }

            });
        }
    }

    /**
     * Must precede setApp_id and the listener methods, which all pass this activity to Utils and
     * to dialogs.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        Utils.imei(activity);
    }

    /**
     * Stores the app id now; the OAID and IP arrive later through oaidHandler and ipHandler, so
     * they may not yet be stored when read.
     */
    public void setApp_id(int app_id) {
//        存储app_id
        UserInfo userInfo = new UserInfo();
        userInfo.setApp_id(app_id);
        Utils.setuserInfo(activity, userInfo, 0);

//      oaid获取
        mDevicesIDsHelper = new DevicesIdsHelper( (value) -> {
            Message message = new Message();
            Bundle data = new Bundle();
            data.putString("oaid", value);
            message.setData(data);
            oaidHandler.sendMessage(message);
        });
        mDevicesIDsHelper.init(activity);

       // The IP lookup runs off the calling thread; storing happens back on ipHandler's thread.
       new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                Bundle data = new Bundle();
                // Utils.ip runs on this worker thread; the result goes to ipHandler under the key
                // "IP", which its handleMessage reads.
                String ip = Utils.ip();
                data.putString("IP",ip);
                message.setData(data);
                ipHandler.sendMessage(message);
            }
        }).start();

    }
}
