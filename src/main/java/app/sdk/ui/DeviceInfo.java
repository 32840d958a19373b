/*
 * Collects identifiers and environment details of the device and host app into one flat JSONObject
 * under fixed keys. Most values come from Utils helpers and from the user info Utils returns. A
 * null value leaves its key absent, because JSONObject.put with a null value removes the mapping.
 */
package app.sdk.ui;

import android.app.Activity;
import android.webkit.WebSettings;

import com.example.mtsdk.Fragment.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Builds a fresh object on every call. If a put throws JSONException, the stack trace is
     * printed and the partly filled object is still returned, with no keys after the one that
     * failed.
     */
    public static JSONObject buildDeviceInfo(Activity activity) {
        JSONObject jsonObject = new JSONObject();
        String imei = Utils.imei(activity);
        String oaid = Utils.getoaid(activity);
        String android_id = Utils.android_id();
        String sdk_platform = Utils.sdk_platform();
        String mac = Utils.mac();
        String phone_model = Utils.phone_model();
        String system_version = Utils.system_version();
        String manufacturer = Utils.manufacturer();
        String connection_type = Utils.connection_type(activity);
        String carrier = Utils.carrier(activity);
        try {
            // getuserInfo is called twice, once here for app_id and again for ip, and each call
            // reads Utils at that moment.
            jsonObject.put("app_id", Utils.getuserInfo(activity).getApp_id());
            jsonObject.put("channel_name", Utils.getchannel(activity));
            jsonObject.put("imei", imei);
            jsonObject.put("oaid", oaid);
            jsonObject.put("android_id", android_id);
            jsonObject.put("sdk_platform", sdk_platform);
            jsonObject.put("mac", mac);
            jsonObject.put("ip", Utils.getuserInfo(activity).getIp());
            jsonObject.put("phone_model", phone_model);
            jsonObject.put("system_version", system_version);
            jsonObject.put("manufacturer", manufacturer);
            jsonObject.put("connection_type", connection_type);
            jsonObject.put("carrier", carrier);
            // The same helper is called with selector 1 for the package name and 2 for the app
            // version, as the keys show.
            jsonObject.put("package_name", Utils.package_name(activity, 1));
            jsonObject.put("app_version", Utils.package_name(activity, 2));
            jsonObject.put("sdk_version", "1.0.1");
            // getDefaultUserAgent needs a Context, and the Activity serves as one.
            jsonObject.put("user_agent", WebSettings.getDefaultUserAgent(activity));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
