/*
 * Shared base for channel SDK adapters that connect a Unity game to a backend server and report
 * each outcome back to Unity. Login verification and order creation each post JSON on a new
 * background thread to an HTTPS URL built from SDKTool.getCheckUrl(). The reply becomes a
 * CallBackData for CallUnity, which serializes it and sends it to the Unity object
 * AndroidCallBack. A successful CheckLogin stores time, uid and the extra string, which
 * getLoginCallbackJson and GetExtra read later. StartPay passes the server's order to an IPay
 * supplied by the subclass, and the empty lifecycle hooks are there for subclasses to override.
 */
package com.pritevo.sdk.api;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.pritevo.sdk.CallBackData;
import com.pritevo.sdk.IPay;
import com.pritevo.sdk.SDKTool;
import com.pritevo.sdk.WebViewActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract  class AndroidSDKBase
{
    /**
     * Channel name used in every server URL and as the key for channel parameters and point.json;
     * time and uid are filled only by a successful CheckLogin.
     */
    protected String channel = "";
    protected Long time=0L;
    protected String uid="";
    /**
     * Written by CheckLogin and StartPay before their threads start, so GetBackUrl and the
     * callback log see the latest game.
     */
    protected String gameId="";

    /**
     * Maps product id to point string, loaded from point.json on first use by GetPointByProductId.
     */
    public Dictionary<String, String> pointDic;
    /**
     * Null until a successful login, and reset to null when that login reply has no extra field.
     */
    private String extra;//登陆返回的json
    /**
     * The three URLs below are cached on first build, so a gameId passed later does not change
     * them.
     */
    private String backUrl;
    private String checkLoginUrl;
    private String getOrderUrl;
    private Dictionary<String,String> channelParameters;

   public AndroidSDKBase(String channelName)
    {
        channel =channelName;
    }

    /**
     * Always returns an object: the parsed extra, or an empty JSONObject when extra is empty by
     * SDKTool.IsResultNull or fails to parse.
     */
    protected JSONObject getLoginCallbackJson()
    {
        SDKTool.ShowLog(extra);
        if(!SDKTool.IsResultNull(extra))
        {
            try {
                return new JSONObject(extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();

    }

    /**
     * Fetched from SDKTool once and reused; if the lookup yields null it is tried again on the
     * next call.
     */
    protected Dictionary<String, String> GetChannelParmeters() {
        if(channelParameters==null)
        {
            channelParameters =SDKTool.getChannelParameter(channel);
        }
        return channelParameters;
    }

    protected String GetBackUrl()
    {
        if (SDKTool.IsResultNull(backUrl))
        {
            backUrl = "https://" + SDKTool.getCheckUrl()+"/sdks/order/" + channel+"/"+gameId;
        }
        return backUrl;
    }

    /**
     * Unlike getLoginCallbackJson, this returns null when there is no extra.
     */
    protected Dictionary<String, String> GetExtra() {
        if(!SDKTool.IsResultNull(extra))
        {
            return SDKTool.getStringByJosn(extra);
        }
        return null;
    }


    /**
     * Returns null when the product has no usable point, so callers must handle null.
     */
    protected String GetPointByProductId(String productId)
    {
        String pointStr=null;
        // The load is repeated on every call while the map stays empty.
        if(pointDic==null||pointDic.size()==0)
        {
            pointDic = SDKTool.getStringByJosn(SDKTool.getConfig("point.json",channel));
            SDKTool.ShowLog("point size = "+pointDic.size());
        }
        // A missing entry, the text "null" and an empty string all count as no point.
        if(pointDic.get(productId)==null||pointDic.get(productId).equals("null")||pointDic.get(productId).equals(""))
        {
            SDKTool.ShowLog("cant find the point of productId="+productId);
        }else
        {
            pointStr=pointDic.get(productId);
        }
        return pointStr;
    }

    private String GetCheckLoginUrl(String gameId){
        if (SDKTool.IsResultNull(checkLoginUrl))
        {
            checkLoginUrl = "https://" + SDKTool.getCheckUrl()+"/login/check/" + channel + "/" + gameId;
        }
        return checkLoginUrl;
    }

    private String GetOrderUrl(String gameName)
    {
        if (SDKTool.IsResultNull(getOrderUrl))
        {
            // The path is the same for every game; only the host comes from SDKTool.
            getOrderUrl = "https://" + SDKTool.getCheckUrl()+"/order/add";
        }
        return getOrderUrl;
    }

    //登录前的验证流程
    protected void CheckLogin(final String gameId,final String dataJson){

        // Set before the thread starts so the stored value does not depend on when the request
        // finishes.
        this.gameId=gameId;
        new Thread(new Runnable() {
                @Override
                public void run() {
                    // The blocking HTTP post runs off the UI thread, and every LoginCallBack below
                    // is sent from this worker thread.
                    String result = SDKTool.sendPost(GetCheckLoginUrl(gameId), dataJson);

                    if(!SDKTool.IsResultNull(result)) {
                        Log.e("chyosdk", "result=" + result);
                        try {
                            JSONObject obj = new JSONObject(result);
                            CallBackData callback = new CallBackData();
                            // A missing errcode becomes "" and so takes the Fail branch; only the
                            // exact string "0" counts as success.
                            callback.errcode = obj.has("errcode") ? obj.getString("errcode") : "";

                            if ((callback.errcode).equals("0")) {
                                callback.stateType = StateType.Success;
                                callback.accountId = obj.has("account") ? obj.getString("account") : "";
                                callback.token = obj.has("token") ? obj.getString("token") : "";
                                callback.uid = obj.has("sdkuuid") ? obj.getString("sdkuuid") : "";
                                callback.error = obj.has("errinfo") ? obj.getString("errinfo") : "";
                                callback.errcode = obj.has("errcode") ? obj.getString("errcode") : "";
                                // getLong throws JSONException for a non-numeric time, which ends
                                // in a Fail callback from the catch block.
                                callback.time=obj.has("time") ? obj.getLong("time") : 0L;
                                time=callback.time;
                                uid=callback.uid;
                                extra = obj.has("extra") ? obj.getString("extra") : null;
                                CallUnity(CallBackType.LoginCallBack, callback);
                            } else {
                                // The server's errinfo is not passed on in this branch.
                                CallUnity(CallBackType.LoginCallBack, new CallBackData(StateType.Fail));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            CallUnity(CallBackType.LoginCallBack, new CallBackData(StateType.Fail, ex.toString()));
                        }
                    }else
                    {
                        CallUnity(CallBackType.LoginCallBack, new CallBackData(StateType.Fail, "返回结果为空"));
                    }
                }
            }).start();

    }


    /**
     * Each constant's name is used as the Unity method name in CallUnity, so renaming one changes
     * which Unity method receives the message.
     */
    public enum CallBackType {
        LoginCallBack,
        PayCallBack,
        LogoutCallBack,
        ExitCallBack,
    }

    protected  void StartPay(final String gameName,final String chyoAccount,final String uid,
                             final String cpOrder,final String currencyType,final String price,
                             final String productId,final String productName,final String productDes,
                             final String productUnit,final String roleId,final String roleName,
                             final String roleLv,final String logicId,final String logicName,
                             final String extra,final IPay pay)
    {
        this.gameId=gameName;
        Runnable orderTask = new Runnable() {
            @Override
            public void run() {
                // Field values are taken directly from the arguments; a null argument leaves its
                // key out, as org.json put removes a key for null.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sdkname",channel);
                    jsonObject.put("gameId",gameName);
                    jsonObject.put("chyoAccount",chyoAccount);
                    jsonObject.put("sdkuuid",uid);
                    jsonObject.put("cpOrder",cpOrder);
                    jsonObject.put("currencyType",currencyType);
                    jsonObject.put("price",price);
                    jsonObject.put("productId",productId);
                    jsonObject.put("productName",productName);
                    jsonObject.put("productDes",productDes);
                    jsonObject.put("productUnit",productUnit);
                    jsonObject.put("roleId",roleId);
                    jsonObject.put("roleName",roleName);
                    jsonObject.put("roleLv",roleLv);
                    jsonObject.put("logicId",logicId);
                    jsonObject.put("logicName",logicName);
                    jsonObject.put("extra",extra);
                    String result = SDKTool.sendPost(GetOrderUrl(gameName), jsonObject.toString());
                if(!SDKTool.IsResultNull(result))
                {
                    JSONObject obj=new JSONObject(result);
                    // getString throws when the reply has no order key, and the catch block
                    // reports that as a PayCallBack failure.
                    String chyoOrder=obj.getString("order");
                    // This local shadows the extra parameter, which has already gone into the
                    // request; an extra of the text "null" leaves it as an empty Hashtable.
                    Dictionary<String, String> extra= new Hashtable<>();
                    if(!obj.getString("extra").equals("null"))
                    {
                        extra=SDKTool.getStringByJosn(obj.getString("extra"));
                    }
                    if(!SDKTool.IsResultNull(chyoOrder))
                    {
                        // Runs on this worker thread, so the IPay implementation must switch to
                        // the UI thread itself if it needs it.
                        pay.StartPay(chyoOrder,extra);
                    }else
                    {
                        CallUnity(CallBackType.PayCallBack, new CallBackData(StateType.Fail, "get chyoorder faild" ));
                    }
                }else
                {
                    CallUnity(CallBackType.PayCallBack, new CallBackData(StateType.Fail, "get chyoorder faild" ));
                }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CallUnity(CallBackType.PayCallBack, new CallBackData(StateType.Fail, "get chyoorder faild:"+e));
                }

            }
        };
        new Thread(orderTask).start();


    }

    /**
     * A null data is sent as Fail with empty strings; errcode and time are not included in the
     * message.
     */
    public void CallUnity(CallBackType type,CallBackData data)
    {
        JSONObject callbackObj = new JSONObject();
        try {
                // stateType is sent as its ordinal: Success 0, Cancel 1, Fail 2.
                callbackObj.put("stateType", data == null ? StateType.Fail.ordinal() : data.stateType.ordinal());
                callbackObj.put("accountId", data == null ? "" : data.accountId);
                callbackObj.put("token", data == null ? "" : data.token);
                callbackObj.put("uid", data == null ? "" : data.uid);
                callbackObj.put("error", data == null ? "" : data.error);
                SDKTool.ShowLog("chyosdkcallback:channel="+channel+" gameId="+gameId+" data="+ callbackObj);
                UnityPlayer.UnitySendMessage("AndroidCallBack", type.toString(), callbackObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Unity receives the ordinal, so reordering or inserting constants changes the numbers it
     * sees.
     */
    public enum StateType {
        Success,
        Cancel,
        Fail
    }


    /**
     * Builds the dialog on the UI thread with texts from string.json; confirm reports ExitCallBack
     * Success and cancel reports ExitCallBack Cancel.
     */
    protected void showNormalDialog(){
        SDKTool.GetCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder normalDialog =
                        new AlertDialog.Builder(SDKTool.GetCurrentActivity());
                normalDialog.setTitle(SDKTool.getConfig("string.json","exitTitle"));
                normalDialog.setMessage(SDKTool.getConfig("string.json","exitDes"));
                normalDialog.setPositiveButton(SDKTool.getConfig("string.json","exitSure"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CallUnity(CallBackType.ExitCallBack, new CallBackData(StateType.Success ,"确定关闭" ));
                            }
                        });
                normalDialog.setNegativeButton(SDKTool.getConfig("string.json","exitCancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CallUnity(CallBackType.ExitCallBack, new CallBackData(StateType.Cancel ,"取消关闭" ));
                            }
                        });
                        normalDialog.show();
            }
        });
    }

    /**
     * WebViewActivity receives the page address under the intent extra key "URL".
     */
    public void StartWebView(String url) {
        Intent i = new Intent(SDKTool.GetCurrentActivity(), WebViewActivity.class);
        i.putExtra("URL",url);
        SDKTool.GetCurrentActivity().startActivity(i);
    }

    /**
     * The lifecycle hooks below do nothing here; subclasses override the ones their channel SDK
     * needs.
     */
    public void onBackPressed()
    {

    }

    public void onDestroy()
    {

    }

    public void onStart()
    {

    }
    public void onRestart()
    {

    }
    public void onStop()
    {

    }

    public void onResume()
    {

    }

    public void onPause()
    {

    }

    public void onActivityResult( int requestCode,  int resultCode,  Intent data)
    {

    }

    public void onNewIntent(Intent arg0)
    {

    }
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {

    }
}
