/*
 * Static helpers that read device and app facts (package name and version, wlan0 MAC, public IP,
 * build fields, network type, IMEI, carrier, channel), send blocking JSON POSTs, and keep account
 * state in two SharedPreferences files. The shared handles sp ("config", lists of UserInfo stored
 * as Gson JSON) and sp_userInfo ("userInfo", one key per field) are opened lazily by whichever
 * method needs them first and reused afterwards. postOtherApi links network and storage: an
 * access_token response header is saved through setuserInfo with tag 6, and getuserInfo reads it
 * back later. Many helpers catch their exceptions and return null, "" or a fallback value.
 */
package com.example.mtsdk.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.core.app.ActivityCompat;

import com.bytedance.hume.readapk.HumeSDK;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Handle on the "config" file, opened by getSelectBean or putSelectBean with the first Context
     * passed in and kept for the rest of the process.
     */
    public static SharedPreferences sp;
    /**
     * Handle on the "userInfo" file, opened by getuserInfo or setuserInfo on first use and then
     * reused.
     */
    public static SharedPreferences sp_userInfo;
    public static final String TAG = "SharedPreferencesUtils";

    /**
     * type 1 returns the package name and type 2 the versionName; any other type, or a failed
     * lookup, returns null. The version is fetched even when only the name is asked for, so a
     * failed package lookup makes type 1 return null as well.
     */
    public static String package_name(Activity activity, int type) {
        try {
            String packagename = activity.getPackageName();
            String versionName = activity.getPackageManager().getPackageInfo(packagename, 0).versionName;
            if(type == 1) {
                return packagename;
            }

            if(type == 2)
            {
                return versionName;
            }

        } catch (Exception e) {
        }

        return null;
    }


    /**
     * Looks for an interface named wlan0, ignoring case, and formats its hardware address as
     * upper-case hex pairs joined by colons, e.g. bytes 0x0A,0x1B give "0A:1B". Returns "" when
     * there is no such interface, it has no address, or enumeration throws.
     */
    public static String mac() {
        try {
            List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : networkInterfaceList) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:",b));
                    }

                    // The loop adds a colon after every byte, so the trailing one is dropped here.
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Blocking GET to a public lookup page whose body wraps a JSON object; on status 200 it
     * returns that object's "cip" value. The network I/O runs on the calling thread.
     */
    public static String ip() {
        StringBuilder sb = null;
        String result = null;
        InputStream is = null;
        BufferedReader br = null;
        HttpURLConnection httpUrlConnection = null;

        try {
            String strURL = "https://pv.sohu.com/cityjson?ie=utf-8";

            URL url = new URL(strURL);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            int code = httpUrlConnection.getResponseCode();

            if(code == HttpURLConnection.HTTP_OK){
                is = httpUrlConnection.getInputStream();
                br = new BufferedReader(new InputStreamReader(is, "utf-8"));
                sb = new StringBuilder();
                while ((result = br.readLine()) != null) {
                    sb.append(result + "\n");
                }

                is.close();
                // Takes the text from the first '{' through the first '}', so nested braces would
                // cut the object short; if '{' is missing, substring throws into the outer catch.
                String json = sb.substring(sb.indexOf("{"), sb.indexOf("}") +1);
                String ip = null;
                if(json != null){
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // optString gives "" rather than null when "cip" is absent; ip stays null
                        // only if parsing threw.
                        ip = jsonObject.optString("cip");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Log.e("TAGip", "ip="+ip);
                return ip;
            }

        } catch (Exception e) {
            Log.e("TAGip", "出错了："+e.toString());
            e.printStackTrace();
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }

        // Reached on a non-200 status or after an exception. result is null unless an exception
        // broke off the read loop, in which case it holds the last line read.
        return result;

    }


    public static long time() {
        return System.currentTimeMillis();
    }


    public static String phone_model() {
        return Build.MODEL;
    }

    public static String system_version() {
        return Build.VERSION.RELEASE;
    }


    /**
     * Returns Build.BRAND, the brand name, not Build.MANUFACTURER.
     */
    public static String manufacturer() {
        return Build.BRAND;
    }

    public static String sdk_platform() {
        return "android";
    }

    /**
     * Always returns the fixed text "0"; no device id is read.
     */
    public static String android_id() {
        return "0";
    }


    /**
     * Charset name built from a byte array at class load. postOtherApi uses it both to encode the
     * request body and to decode the response.
     */
    public static String responseCharset = new String(new byte[]{117, 116, 102, 45, 56});

    
    /**
     * Blocking POST of a JSON body, with a bearer token only when bearerToken is non-null. Only
     * 200 and 400 statuses attempt to read a body. Every other path returns null.
     */
    public static String postOtherApi(Activity activity, String urls, String postMessage, String bearerToken) {
        String responseMessage = null;
        URL url = null;
        HttpURLConnection con = null;
        ByteArrayOutputStream output = null;
        InputStream inputStream = null;

        try {


            url = new URL(urls);
            con = (HttpURLConnection) url.openConnection();

            con.setDoInput(true);
            con.setDoOutput(true);

            con.setRequestProperty("Connection", "keep-alive");
            // Both timeouts are 100000 ms, so a stalled server can hold the caller for up to 100
            // seconds per phase.
            con.setConnectTimeout(100000);
            con.setReadTimeout(100000);

            if(bearerToken != null) {
                con.addRequestProperty("Authorization", "Bearer " + bearerToken);
            }

            con.addRequestProperty("Content-type","application/json");
            // getDefaultUserAgent needs a Context, which is one reason the Activity is passed in.
            con.addRequestProperty("User-Agent", WebSettings.getDefaultUserAgent(activity));
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            // Method and headers must all be set before connect(); HttpURLConnection refuses
            // header changes once connected.
            con.connect();


            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            // A null postMessage throws here, and the catch turns that into a null return.
            out.write(postMessage.getBytes(responseCharset));
            out.flush();
            out.close();

            int code = con.getResponseCode();
            // An access_token header is saved whatever the status, via setuserInfo tag 6, which
            // writes only the Token key and leaves the other stored fields as they were.
            String token = con.getHeaderField("access_token");
            if(token != null) {
                UserInfo user_info = new UserInfo();
                user_info.setToken(token);
                setuserInfo(activity, user_info, 6);
            }
            if(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_BAD_REQUEST){
                // getInputStream throws for error statuses, so the 400 body is read from
                // getErrorStream; callers get the server's text for 400 but null for any other
                // non-200 code.
                inputStream = code == HttpURLConnection.HTTP_BAD_REQUEST ? con.getErrorStream() : con.getInputStream();
                output = new ByteArrayOutputStream();
                int ch = 0;
                // Copies the body one byte at a time into memory until end of stream, then decodes
                // it in one step.
                while ((ch = inputStream.read()) != -1) {
                    output.write(ch);
                }

                byte[] responseBytes = output.toByteArray();
                responseMessage = new String(responseBytes, responseCharset);
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseMessage = null;
        } finally {
            // Disconnect runs before the streams are closed; an IOException while closing is only
            // printed and does not change the return value.
            try {
                if(con != null) {
                    con.disconnect();
                }
                if(output != null) {
                    output.flush();
                    output.close();
                }
                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return responseMessage;
    }


    /**
     * Reads the JSON array stored under the key HISTORY in "config" and rebuilds it as a list of
     * UserInfo. A missing key makes getString return null, and Gson returns null for null input,
     * so callers get null rather than an empty list.
     */
    public static List<UserInfo> getSelectBean(Context context, String HISTORY) {
        if (sp == null) {
            sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the List<UserInfo> element type, which List.class
        // alone would lose.
        List<UserInfo> userinfo = gson.fromJson(sp.getString(HISTORY, null), new TypeToken<List<UserInfo>>(){}.getType());
        return userinfo;
    }

    /**
     * Replaces the whole list under HISTORY with its JSON form; commit() writes synchronously and
     * blocks until the write finishes.
     */
    public static void putSelectBean(Context context, List<UserInfo> userinfo, String HISTORY) {
        if (sp == null) {
            sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor et = sp.edit();
        Gson gson = new Gson();
        et.putString(HISTORY, gson.toJson(userinfo));
        et.commit();
    }

    //用户信息存储
    public static UserInfo getuserInfo(Context context) {
        UserInfo userInfo = new UserInfo();
        if (sp_userInfo == null) {
            sp_userInfo = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        }
        userInfo.setActive(sp_userInfo.getBoolean("Active", false));
        userInfo.setApp_id(sp_userInfo.getInt("App_id", 0));
        userInfo.setName(sp_userInfo.getString("Name", ""));
        userInfo.setUid(sp_userInfo.getInt("Uid", 0));
        userInfo.setToken(sp_userInfo.getString("Token", ""));
        userInfo.setState(sp_userInfo.getInt("State", 0));
        userInfo.setIdentify(sp_userInfo.getBoolean("Identify", false));
        userInfo.setMobile_binding(sp_userInfo.getBoolean("Mobile_binding", false));
        userInfo.setNew_game_url(sp_userInfo.getString("New_game_url", ""));
        userInfo.setOaid(sp_userInfo.getString("Oaid", ""));
        userInfo.setToken(sp_userInfo.getString("Token", ""));
        // The key here is "IP", the same key setuserInfo writes with tag 8.
        userInfo.setIp(sp_userInfo.getString("IP",""));
        return userInfo;
    }

    /**
     * tag chooses the keys written: 0 app id; 1 name, uid, state, identify, mobile binding and
     * game url; 2 removes Token and the tag-1 keys, keeping App_id, Oaid, Active and IP; 3 and 4
     * set Identify or Mobile_binding to true and ignore user_Info; 5 oaid; 6 token; 7 active; 8
     * IP. Any other tag commits an empty edit.
     */
    public static void setuserInfo(Context context, UserInfo user_Info, int tag) {
        if (sp_userInfo == null) {
            sp_userInfo = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor et = sp_userInfo.edit();
        if (tag == 0) {
            et.putInt("App_id", user_Info.getApp_id());
        } else if (tag == 1) {
            et.putString("Name", user_Info.getName());
            et.putInt("Uid", user_Info.getUid());
            et.putInt("State", user_Info.getState());
            // putBoolean takes a primitive, so tag 1 needs identify and mobile_binding non-null;
            // tag 7 likewise needs active set.
            et.putBoolean("Identify", user_Info.getIdentify());
            et.putBoolean("Mobile_binding", user_Info.getMobile_binding());
            et.putString("New_game_url", user_Info.getNew_game_url());
        } else if (tag == 2) {
            et.remove("Token");
            et.remove("Name");
            et.remove("Uid");
            et.remove("State");
            et.remove("Identify");
            et.remove("Mobile_binding");
            et.remove("New_game_url");
        } else if (tag == 3) {
            et.putBoolean("Identify", true);
        } else if (tag == 4) {
            et.putBoolean("Mobile_binding", true);
        } else if (tag == 5) {
            et.putString("Oaid", user_Info.getOaid());
        } else if (tag == 6) {
            et.putString("Token", user_Info.getToken());
        } else if (tag == 7) {
            et.putBoolean("Active", user_Info.getActive());
        } else if (tag == 8) {
            et.putString("IP", user_Info.getIp());
        }
        // Every tag ends in this one commit, so each call is a single synchronous edit of the
        // file.
        et.commit();
    }

    /**
     * Multiplies by the system display density and adds 0.5 before truncating, which rounds to
     * nearest, e.g. 10 dp at density 2.75 gives 27.5 + 0.5, so 28 px.
     */
    public static int dp2px(int dp) {
        int pixels = (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
        return pixels;
    }

    /**
     * Same rounding in the other direction, e.g. 28 px at density 2.75 gives 10.18 + 0.5,
     * truncated to 10 dp.
     */
    public static int px2dp(int px) {
        int dp = (int) (px / Resources.getSystem().getDisplayMetrics().density + 0.5f);
        return dp;
    }

    /**
     * Reads the "channel" meta-data, first as a String and, if that is null, as an int (0 when
     * absent, so "0"). A value containing "TT" is replaced by what HumeSDK.getChannel returns, and
     * an empty result becomes "TT".
     */
    public static String getchannel(Activity activity) {

        String msg = null;
        ApplicationInfo appInfo = null;
        try {
            appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Bundle.EMPTY stands in when the app declares no meta-data, so the lookups below return
        // null or 0 instead of failing.
        Bundle metaData = appInfo.metaData == null ? Bundle.EMPTY : appInfo.metaData;
        msg = metaData.getString("channel");
        if (msg == null) {
            // A numeric manifest value is held as an Integer, which getString does not return, so
            // it is read again as an int.
            msg = String.valueOf(metaData.getInt("channel"));
        }

        if(msg.indexOf("TT") != -1) {
            msg = HumeSDK.getChannel(activity);
        }

        if(msg.isEmpty())
        {
            msg = "TT";
        }
        return msg;

    }


    /**
     * Returns the OAID last saved with setuserInfo tag 5, or "" when none was saved.
     */
    public static String getoaid(Activity activity) {
        String oaid = getuserInfo(activity).getOaid();
        return oaid;
    }


    /**
     * Calls ConnectivityManager's hidden getMobileDataEnabled by reflection; any Throwable, such
     * as the method being missing or inaccessible, gives false.
     */
    public static boolean isMobileDataEnabled(Context context) {
        boolean ret = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            ret = (Boolean) method.invoke(manager);
        } catch (Throwable e) {
            Log.d("isMobileDataEnabled","Check mobile data encountered exception");
        }
        return ret;
    }

    /**
     * Labels returned by connection_type. The mobile and Ethernet fallbacks hold the same text,
     * and UnCon_WIFI equals NETWORN_WIFI, so those pairs can't be told apart by value.
     */
    public static final String NETWORN_NONE = "0";
    public static final String NETWORN_WIFI = "wifi";
    public static final String UnCon_WIFI = "wifi";
    public static final String NETWORN_2G = "2G";
    public static final String NETWORN_3G = "3G";
    public static final String NETWORN_4G = "4G";
    public static final String NETWORN_MOBILE = "未知";
    public static final String NETWORN_ETHERNET = "未知";

    /**
     * Checks in order: no manager, or no available active network, gives "0"; Wi-Fi connected or
     * connecting gives wifi; then a mobile network graded by subtype; then Ethernet; otherwise
     * "0". Wi-Fi wins even when mobile data is also up.
     */
    public static String connection_type(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectMgr == null) {
            return NETWORN_NONE;
        }
        NetworkInfo info = connectMgr.getActiveNetworkInfo();

        if (info == null || !info.isAvailable()) {
            return NETWORN_NONE;
        }
        NetworkInfo wifiInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            NetworkInfo.State state = wifiInfo.getState();
            if (state != null) {
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return NETWORN_WIFI;
                }
            }
        }

        NetworkInfo networkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            String strSubTypeName = networkInfo.getSubtypeName();
            if (state != null) {
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    // The generation comes from the active network's subtype, not from the mobile
                    // entry fetched above; only the name fallback below uses that entry.
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            return NETWORN_2G;

                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return NETWORN_3G;

                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return NETWORN_4G;

                        default:
                            // Subtypes not listed fall back to matching the mobile subtype name
                            // against three 3G standard names; anything else gets the generic
                            // mobile label.
                            if (strSubTypeName.equalsIgnoreCase("TD-SCDMA")
                                    || strSubTypeName.equalsIgnoreCase("WCDMA")
                                    || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                                return NETWORN_3G;
                            } else {
                                return NETWORN_MOBILE;
                            }
                    }
                }
            }
        }

        NetworkInfo ethernetInfo = connectMgr
                .getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if (ethernetInfo != null) {
            NetworkInfo.State state = ethernetInfo.getState();
            if (state != null) {
                if (state == NetworkInfo.State.CONNECTED
                        || state == NetworkInfo.State.CONNECTING) {
                    return NETWORN_ETHERNET;
                }
            }
        }

        return NETWORN_NONE;
    }


    public static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }


    /**
     * Returns the telephony device id. From API 23, a missing READ_PHONE_STATE grant starts an
     * asynchronous permission request with request code 1, and the call still tries getDeviceId;
     * an exception there leaves "". Before API 23 nothing is caught.
     */
    public static String imei(Activity activity) {
        String deviceId;
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceId = "";
            try {
                if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                }
                deviceId = tm.getDeviceId();
            }catch(Exception e){
                // without the permission the id stays empty
            }

        } else {
            deviceId = tm.getDeviceId();
        }

        return deviceId;
    }


    /**
     * A SIM counts as present when getSimOperator returns a non-empty code.
     */
    public static boolean hasSim(Context context){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(            Context. TELEPHONY_SERVICE);
        String operator = telephonyManager.getSimOperator();
        if( TextUtils.isEmpty(operator)){
            return false ;
        }
        return true;
    }


    /**
     * Maps the network operator code (MCC plus MNC) to one of three fixed carrier names, one for
     * each code group below. Any other code, including an empty one, returns null.
     */
    public static String carrier(Context ctx) {

        String phone_carrier = "";
        int operator = -1;
        TelephonyManager telephonyManager = ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE));
        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator != null)
        {
            if (networkOperator.equals("46001") || networkOperator.equals("46006") || networkOperator.equals("46009"))
            {
                operator = 2;//中国联通
            }

            else if (networkOperator.equals("46000") || networkOperator.equals("46002") || networkOperator.equals("46004") || networkOperator.equals("46007"))
            {
                operator = 1;//中国移动
            }

            else if (networkOperator.equals("46003")|| networkOperator.equals("46005") || networkOperator.equals("46011"))
            {
                operator = 3;//中国电信
            }
            else if (hasSim(ctx)) {

                // Operator 0 (an unknown code with a SIM present) falls to the final else below,
                // like -1, so both give null.
                operator = 0;
            }
        }

        if(operator == 1)
        {
            phone_carrier = "中国移动";
        }
        else if (operator == 2)
        {
            phone_carrier = "中国联通";
        }
        else if (operator == 3)
        {
            phone_carrier = "中国电信";
        }
        else {
            phone_carrier = null;
        }

        return phone_carrier;
    }

    /**
     * Returns true when PackageManager finds packageName; GET_UNINSTALLED_PACKAGES also matches
     * apps removed with their data kept. Null or empty names return false without a lookup.
     */
    public static boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
