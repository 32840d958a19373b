/*
 * Adapter for the mitu channel that drives the MtSDK client through the shared base flow. Init
 * reads appId from the channel parameters and passes it, with the current activity, to the MtSDK
 * instance that the other methods use. Login hands the token from MtSDK to CheckLogin for server
 * verification, and Pay first creates a server order through StartPay, then opens the MtSDK
 * payment for that order. Logout and Exit both use MtSDK's exit prompt and differ only in text and
 * callback type. Login, Pay, Logout and Exit call MtSDK on the UI thread, and results reach Unity
 * through CallUnity.
 */
package com.pritevo.sdk.mitu;

import android.os.Bundle;

import com.example.mtsdk.Fragment.UserInfo;
import com.example.mtsdk.Listner.ExitListener;
import com.example.mtsdk.Listner.LoginListener;
import com.example.mtsdk.Listner.PayListener;
import com.example.mtsdk.Listner.SwitchListener;
import com.example.mtsdk.MtSDK;
import com.pritevo.sdk.CallBackData;
import com.pritevo.sdk.IPay;
import com.pritevo.sdk.SDKTool;
import com.pritevo.sdk.api.AndroidSDKBase;
import com.pritevo.sdk.api.IAndroidSDK;

import java.util.Dictionary;

import org.json.JSONException;
import org.json.JSONObject;

public class PritevoSDKmitu extends AndroidSDKBase implements IAndroidSDK {

    public String gameName;

    public PritevoSDKmitu(String channel) {
        super(channel);
    }

    @Override
    public void Init(Bundle params) {
        SDKTool.ShowLog("sdk init start");
        // Integer.parseInt throws NumberFormatException when appId is missing or not a whole
        // number.
        int app_id = Integer.parseInt(GetChannelParmeters().get("appId"));
        MtSDK.getInstance().setActivity(SDKTool.GetCurrentActivity());
        MtSDK.getInstance().setApp_id(app_id);
    }

    @Override
    public void Login(final String gameName) {
        SDKTool.ShowLog("sdk login start");
        this.gameName=gameName;
        SDKTool.GetCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only success is handled here; no callback is sent to Unity if MtSDK never
                // reports a login.
                MtSDK.getInstance().LoginListener(new LoginListener() {
                    @Override
                    public void loginsuccess(UserInfo userInfo) {
                        String Token=userInfo.getToken();
                        SDKTool.ShowLog("sdk login sucess");
                        JSONObject object = new JSONObject();
                        try {
                            object.put("token",Token);
                            // The token is sent as {"token": value}; CheckLogin does its network
                            // work on its own thread, so calling it from this listener does not
                            // block the UI.
                            CheckLogin(gameName,object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Registered after each successful login; an account switch is reported to
                        // Unity as a successful logout.
                        MtSDK.getInstance().SwitchListener(new SwitchListener() {
                            @Override
                            public void switchLogin() {
                                CallUnity(CallBackType.LogoutCallBack, new CallBackData(StateType.Success));
                            }
                        });
                    }
                });
            }
        });
    }
    /**
     * Role data is not passed on for this channel.
     */
    @Override
    public void UpdateRoleData(String roleID, String rolename, String roleLv, String ServerID, String ServerName, String vipLevel, String partyName, String roleCreateTime, String roleMoney, String userId, String gameLevel) {

    }

    @Override
    public void Pay(final String gameName,final String chyoAccount, final String uid, final String cpOrder,
                    final String currencyType,final String price, final String productId,
                    final String productName, final String productDes,final String productUnit,
                    final String roleId, final String roleName, final String roleLv,
                    final String logicId, final String logicName,
                    final String extra, String remark) {
        SDKTool.ShowLog("sdk pay start");
        // The server order is created first; MtSDK payment opens only once a non-empty order
        // number comes back.
        StartPay(gameId, chyoAccount,uid,  cpOrder,currencyType , price, productId, productName, productDes, productUnit,
                roleId, roleName,  roleLv, logicId, logicName, extra,  new IPay() {
            @Override
            public void StartPay(final String chyoOrder,Dictionary<String, String> extra) {
                // IPay.StartPay is called on the base class worker thread, hence the switch to the
                // UI thread for MtSDK.
                SDKTool.GetCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // price must be a whole number string, for example "6" becomes 6, while
                        // "6.00" throws NumberFormatException on the UI thread.
                        MtSDK.getInstance().PayListener(chyoOrder, Integer.parseInt(price), productName, logicName, logicId, "0", roleLv, "0",
                                roleName, roleName, new PayListener() {
                                    @Override
                                    public void pay_success() {
                                        SDKTool.ShowLog("sdk pay sucess");
                                        CallUnity(CallBackType.PayCallBack, new CallBackData(StateType.Success, "erroe=sucess"));
                                    }

                                    @Override
                                    public void pay_fail() {
                                        SDKTool.ShowLog("sdk pay fail");
                                        CallUnity(CallBackType.PayCallBack, new CallBackData(StateType.Fail, "erroe=fail"));
                                    }
                                });
                    }
                });

            }

        });
    }

    @Override
    public void Logout() {
        // Only a confirmed exit reaches Unity; dismissing the prompt sends no callback.
        SDKTool.GetCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MtSDK.getInstance().ExitListener(new ExitListener() {
                    @Override
                    public void exitLogin() {
                        CallUnity(CallBackType.LogoutCallBack, new CallBackData(StateType.Success));
                    }
                }, "退出登录？");
            }
        });
    }

    @Override
    public void Exit() {
        // Uses the same MtSDK prompt as Logout but reports ExitCallBack instead of LogoutCallBack.
        SDKTool.GetCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MtSDK.getInstance().ExitListener(new ExitListener() {
                    @Override
                    public void exitLogin() {
                        CallUnity(CallBackType.ExitCallBack, new CallBackData(StateType.Success, "sucess"));
                    }
                }, "退出游戏？");
            }
        });
    }

    @Override
    public void StartWebView(String url) {
        super.StartWebView(url);
    }
}
