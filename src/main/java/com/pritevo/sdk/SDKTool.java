/*
 * Static helpers shared by the SDK layer. They read JSON assets: channel.json for channel names
 * and per-channel parameters, and config.json for the debug, screen and url keys. They also send a
 * blocking HTTP POST, reach the current Unity Activity, store ints in SharedPreferences and read
 * the manifest CHANNEL meta-data. Asset and preference access goes through
 * UnityPlayer.currentActivity, so Unity must have set it first. Most failures are logged and
 * turned into empty results rather than thrown. Logging is switched on by config.json's debug
 * value.
 */
package com.pritevo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKTool {
    private final static String channelFileName = "channel.json";
    private final static String debugName = "debug";
    private final static String screenName = "screen";
    private final static String configFileName = "config.json";
    /**
     * Cache for the screen value of config.json; empty means not yet read.
     */
    private static String islandscape = "";

    private final static String debugTag = "TBLOG";
    /**
     * Cache for config.json's debug value; empty means not read yet, or the key is missing.
     */
    private static String debug = "";

    //判断是否为空 传入的参数是字符串
    public static Boolean IsResultNull(String result) {
        // The literal text "null" also counts as empty, so String.valueOf(null) and a JSON null
        // rendered as text are treated as no result.
        if (result == null || result.equals("") || result.equals("null")) {
            return true;
        }


        return false;

    }

    //发起POST请求
    public static String sendPost(String url, String param) {
        // Stays empty on any failure. If reading fails midway, the lines read so far are kept.
        String result = "";
        ShowLog("URL=" + url + "  POST param=" + param);
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            // Blocking network I/O, which on Android has to run off the main thread.
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // The body is sent as JSON, so param is expected to already be JSON text.
            conn.setRequestProperty("Content-Type", "application/json");

            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());

            // 发送请求参数
            out.print(param);
            // flush输出流的缓冲
            out.flush();

            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));


            String line;
            // readLine strips line breaks, so a multi-line response is joined with no separators,
            // e.g. "a\nb" becomes "ab".
            while ((line = in.readLine()) != null) {
                result += line;
            }


        } catch (Exception e) {

            // Only a fixed message is logged; the exception itself is dropped and the method
            // returns what it had read.
            ShowLog("send post exception", true);

        }
        //使用finally块来关闭输出流、输入流
        finally {
            // PrintWriter.close does not throw IOException, so only in.close can reach this catch.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ShowLog("send post io exception", true);
            }
        }

        ShowLog("POST result=" + result);

        return result;
    }

    //得到当前Activity

    public static Activity GetCurrentActivity() {
        // Null until Unity sets it. In that case the asset helpers below throw
        // NullPointerException, which they do not catch.
        Activity activity = UnityPlayer.currentActivity;

        return activity;
    }


    public static Application GetApplication() {
        return GetCurrentActivity().getApplication();
    }

    //得到渠道配置参数
    public static Dictionary<String, String> getChannelParameter(String channelName) {
        // Stays empty if the asset cannot be read, the JSON is invalid, or channelName is not a
        // top-level object in it.
        Dictionary<String, String> dic = new Hashtable<String, String>();

        StringBuilder result = new StringBuilder();
        try {
            AssetManager assetManager = GetCurrentActivity().getAssets();

            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(channelFileName)));

            String line;
            while ((line = bf.readLine()) != null) {
                result.append(line);
            }
            bf.close();

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result.toString());
                // getJSONObject throws when the key is missing or does not hold an object, and the
                // outer catch then returns the empty map.
                jsonObject = jsonObject.getJSONObject(channelName);

                Iterator<String> tempIt = jsonObject.keys();
                while (tempIt.hasNext()) {
                    String key = tempIt.next();


                    try {
                        // A key whose value getString cannot read is logged and skipped, while the
                        // other keys are still copied.
                        dic.put(key, jsonObject.getString(key));
                    } catch (JSONException e) {
                        ShowLog("getChannelParameter json exception", true);
                    }


                }
            } catch (JSONException e) {
                ShowLog("getChannelParameter json exception 2", true);
            }


        } catch (IOException e) {//捕获异常
            ShowLog("getChannelParameter io exception", true);
        }

        // When debug is on, this logs the whole parameter map, values included.
        ShowLog(dic.toString());

        return dic;
    }

    //把json转换成String的dic
    public static Dictionary<String, String> getStringByJosn(String str) {

        Dictionary<String, String> dic = new Hashtable<String, String>();

        // Null, empty or "null" input returns an empty map without logging. Invalid JSON also
        // gives an empty map, and unreadable values are skipped one key at a time.
        if (IsResultNull(str)) {
            return dic;
        }

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(str);

            Iterator<String> tempIt = jsonObject.keys();
            while (tempIt.hasNext()) {
                String key = tempIt.next();

                try {
                    dic.put(key, jsonObject.getString(key));
                } catch (JSONException e) {
                    ShowLog("getStringByJosn json exception 1", true);
                }


            }
        } catch (JSONException e) {
            ShowLog("getStringByJosn json exception 2", true);
        }


        return dic;
    }

    //得到渠道列表
    public static List<String> getChannelLsit() {
        // Each top-level key of channel.json is one channel name, in JSONObject's key order, e.g.
        // {"abc":{...},"xyz":{...}} gives [abc, xyz]. The result is a LinkedList, which
        // AndroidSDKManager prunes with Iterator.remove.
        List<String> list = new LinkedList<String>();

        StringBuilder result = new StringBuilder();
        try {
            AssetManager assetManager = GetCurrentActivity().getAssets();

            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(channelFileName)));

            String line;
            while ((line = bf.readLine()) != null) {
                result.append(line);
            }
            bf.close();

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result.toString());

                list = getKeys(jsonObject);

            } catch (JSONException e) {
                ShowLog("getChannelLsit json exception", true);
            }


        } catch (IOException e) {//捕获异常
            ShowLog("getChannelLsit io exception", true);
        }

        return list;
    }


    //得到渠道列表字符串
    public static String getChannelString() {
        // Wraps the names as {"channels":["abc","xyz"]}. It returns "" when there are no channels
        // or building the JSON fails.
        ShowLog("javastartgetchannel");
        String channels = "";

        //取得渠道列表
        List<String> channelList = getChannelLsit();


        if (channelList.size() > 0) {

            try {
                JSONObject jsonObject = new JSONObject();

                JSONArray jsonAry = new JSONArray();

                for (int i = 0; i < channelList.size(); i++) {
                    jsonAry.put(channelList.get(i));
                }


                jsonObject.put("channels", jsonAry);

                channels = jsonObject.toString();

            } catch (JSONException e) {
                ShowLog("getChannelString json exception", true);
            }

        }
        ShowLog("endgetchannel=" + channels);
        return channels;
    }


    private static List<String> getKeys(JSONObject jsonObject) {
        List<String> list = new LinkedList<String>();

        Iterator<String> tempIt = jsonObject.keys();
        while (tempIt.hasNext()) {
            list.add(tempIt.next());
        }

        return list;
    }

    //0 不是 1 object 2 array
    private static int testIsArrayORObject(String jsonString) {
        try {
            final JSONArray jsonArray = new JSONArray(jsonString);
            return 2;
        } catch (final JSONException e1) {

        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return 1;
        } catch (final JSONException e1) {

        }


        return 0;
    }

    //获取配置文件
    public static String getConfig(String configFileName, String configName) {

        // Returns the key's text, or "" when the key is missing or the JSON is invalid. It returns
        // null only when the asset cannot be opened or read, and ShowLog relies on that null to
        // detect a missing file.
        StringBuilder result = new StringBuilder();
        try {
            AssetManager assetManager = GetCurrentActivity().getAssets();

            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(configFileName)));

            String line;
            while ((line = bf.readLine()) != null) {
                result.append(line);
            }
            bf.close();

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result.toString());
                return jsonObject.getString(configName);
            } catch (JSONException e) {
                Log.e(debugTag, "getConfig JSONException");
            }

            return "";
        } catch (IOException e) {
            Log.e(debugTag, "getConfig IOException");
            return null;
        }
    }

    /**
     * Reads the ActivityThread.mActivities map by reflection and returns the activity of the first
     * record not flagged paused, in the map's iteration order. It returns null if every record is
     * paused or a reflected member is missing.
     */
    public static Activity getNowActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
        } catch (ClassNotFoundException e) {
            ShowLog("getNowActivity ClassNotFoundException", true);
        } catch (InvocationTargetException e) {
            ShowLog("getNowActivity InvocationTargetException", true);
        } catch (NoSuchMethodException e) {
            ShowLog("getNowActivity NoSuchMethodException", true);
        } catch (NoSuchFieldException e) {
            ShowLog("getNowActivity NoSuchFieldException", true);
        } catch (IllegalAccessException e) {
            ShowLog("getNowActivity IllegalAccessException", true);
        }

        return null;
    }

    public static String getCheckUrl() {

        // Same contract as getConfig: "" when the url key is absent, null when config.json cannot
        // be read.
        return getConfig(configFileName, "url");


    }


    //打印日志
    public static void ShowLog(Object str) {
        ShowLog(str, false);
    }

    public static void ShowLog(Object str, boolean isError) {
        // config.json is read on every call to confirm it exists, even after debug is cached. A
        // missing file logs an error on every ShowLog call.
        boolean isDebug = false;
        //如果找不到配置表 打印错误日志
        if (getConfig(configFileName, debugName) != null) {
            //从配置表取得debug值，true为显示日志
            if (debug.isEmpty()) {
                // Only a non-empty value is cached. When the key is absent, getConfig returns ""
                // and the read repeats on the next call.
                debug = getConfig(configFileName, debugName);
            }

            // Only the exact text "true" turns logging on; "TRUE" or "1" leave it off.
            isDebug = debug.equals("true");
        } else {
            Log.e(debugTag, "getConfig is null, configFileName=" + configFileName + " debugName=" + debugName);
        }

        //显示日志
        if (isDebug) {
            if (isError) {
                Log.e(debugTag, String.valueOf(str));
            } else {
                Log.i(debugTag, String.valueOf(str));
            }
        }
    }

    public static Boolean Islandscape() {

        // The value is cached after the first non-empty read. Only "landscape" counts as
        // landscape; an unreadable config.json counts as portrait and is read again next time.
        if (islandscape == null || islandscape.isEmpty()) {
            islandscape = getConfig(configFileName, screenName);
        }


        return "landscape".equals(islandscape);
    }

    public static void SetPreferencesInt(String key, int value) {
        // Private preferences file "TBSDK", which GetPreferencesInt shares.
        SharedPreferences mySharedPreferences = GetCurrentActivity().getSharedPreferences("TBSDK",
                Activity.MODE_PRIVATE);

        //设置初始值，如果找不到name节点，就返回这个值。
        mySharedPreferences.getInt(key, 0);

        SharedPreferences.Editor editor = mySharedPreferences.edit();

        editor.putInt(key, value);

        // commit writes synchronously and blocks until the value is stored.
        editor.commit();

    }

    public static int GetPreferencesInt(String key) {
        SharedPreferences mySharedPreferences = GetCurrentActivity().getSharedPreferences("TBSDK",
                Activity.MODE_PRIVATE);

        // Returns 0 when the key was never set, so a stored 0 and a missing key look the same.
        return mySharedPreferences.getInt(key, 0);
    }


    //得到渠道
    public static String getChannel() {

        // Returns null only when the app's own package cannot be found.
        try {
            Context context = GetCurrentActivity();

            // GET_META_DATA is needed for appInfo.metaData to be filled in.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the CHANNEL meta-data of the manifest; String.valueOf turns a missing value, or
            // no meta-data at all, into "null", which IsResultNull treats as empty.
            String channel = String.valueOf(appInfo.metaData == null ? null : appInfo.metaData.get("CHANNEL"));

            return channel;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return null;
    }


}
