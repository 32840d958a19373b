/*
 * Loads one SDK object per channel name by reflection, caches it, and forwards Activity lifecycle
 * callbacks to every loaded channel. The channel names come from SDKTool.getChannelLsit on first
 * use. Each GetChannelList call then drops names whose class cannot be loaded, so the lifecycle
 * loops only reach working SDKs. onCreate calls Init through IAndroidSDK, while every other hook
 * casts to AndroidSDKBase, so a channel class has to extend that base for those hooks to work. All
 * state is static and shared by every caller.
 */
package com.pritevo.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.pritevo.sdk.api.AndroidSDKBase;
import com.pritevo.sdk.api.IAndroidSDK;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class AndroidSDKManager {
    /**
     * Loaded SDKs keyed by channel name. A Hashtable rejects null keys, so a null channelName
     * throws NullPointerException at the first lookup.
     */
    private static Dictionary<String, IAndroidSDK> sdkDic = new Hashtable<>();
    /**
     * Stays null until the first GetChannelList call, then holds the same LinkedList, which is
     * pruned in place.
     */
    private static List<String> channelList;

    /**
     * Returns the cached instance, or loads and caches it. A failed load is not cached, so every
     * later call for that name repeats the reflection, logs again and returns null.
     */
    public static IAndroidSDK GetAndroidSDK(String channelName) {
        if (sdkDic.get(channelName) == null) {
            IAndroidSDK androidSDK = null;


            // For example, channel "abc" resolves to com.pritevo.sdk.abc.PritevoSDKabc. The class
            // needs a public constructor taking one String, the channel name.
            String className = "com.pritevo.sdk." + channelName + ".PritevoSDK" + channelName;
            try {
                Class<?> androidSDKClass = Class.forName(className);
                Constructor<?> androidSDKConstructor = androidSDKClass.getConstructor(String.class);

                androidSDK = (IAndroidSDK) androidSDKConstructor.newInstance(channelName);


                if (androidSDK != null) {
                    sdkDic.put(channelName, androidSDK);
                }

            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
                     NoSuchMethodException | IllegalArgumentException | InvocationTargetException e) {
                // For an InvocationTargetException, getCause gives the exception the channel
                // constructor itself threw, which is more useful than the wrapper.
                SDKTool.ShowLog("Not Find SDK Class : " + className + " " + (e.getCause() == null ? e : e.getCause()), true);
            }

            return androidSDK;

        } else {
            return sdkDic.get(channelName);
        }

    }

    /**
     * A loaded class that is not an AndroidSDKBase throws ClassCastException here, and the
     * exception is not caught.
     */
    private static AndroidSDKBase GetChannelAndroidSDK(String channelName) {
        return (AndroidSDKBase) GetAndroidSDK(channelName);
    }

    //得到渠道列表
    private static List<String> GetChannelList() {
        if (channelList == null) {
            // If channel.json is missing or invalid, getChannelLsit returns an empty list, and
            // every lifecycle call then does nothing.
            channelList = SDKTool.getChannelLsit();
        }
        // A channel whose SDK can't be loaded is taken off the list, so the lifecycle calls pass
        // over it.
        for (Iterator<String> it = channelList.iterator(); it.hasNext(); ) {
            if (GetAndroidSDK(it.next()) == null) {
                it.remove();
            }
        }

        return channelList;
    }

    public static void onCreate(Bundle savedInstanceState) {
        // The loop calls GetChannelList again on every pass, re-checking all channels each time.
        // Once the SDKs are cached, that check costs a map lookup per channel.
        for (int i = 0; i < GetChannelList().size(); i++) {
            IAndroidSDK sdk = GetAndroidSDK(GetChannelList().get(i));

            sdk.Init(savedInstanceState);
        }
    }

    public static void onResume() {
        for (int i = 0; i < GetChannelList().size(); i++) {
            GetChannelAndroidSDK(GetChannelList().get(i)).onResume();
        }
    }

    /**
     * Every channel receives the same request and result codes, so each SDK has to ignore codes it
     * did not start.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < GetChannelList().size(); i++) {
            GetChannelAndroidSDK(GetChannelList().get(i)).onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onPause() {
        for (int i = 0; i < GetChannelList().size(); i++) {
            GetChannelAndroidSDK(GetChannelList().get(i)).onPause();
        }
    }

    public static void onRestart() {
        for (int i = 0; i < GetChannelList().size(); i++) {
            GetChannelAndroidSDK(GetChannelList().get(i)).onRestart();
        }
    }

    public static void onBackPressed() {
        for (int i = 0; i < GetChannelList().size(); i++) {
            GetChannelAndroidSDK(GetChannelList().get(i)).onBackPressed();
        }
    }

    public static void onNewIntent(Intent intent) {
        for (int i = 0; i < GetChannelList().size(); i++) {
            GetChannelAndroidSDK(GetChannelList().get(i)).onNewIntent(intent);
        }
    }

    public static void onStop() {
        for (int i = 0; i < GetChannelList().size(); i++) {
            GetChannelAndroidSDK(GetChannelList().get(i)).onStop();
        }
    }

    public static void onDestroy() {
        for (int i = 0; i < GetChannelList().size(); i++) {
            GetChannelAndroidSDK(GetChannelList().get(i)).onDestroy();
        }
    }

    public static void onStart() {
        for (int i = 0; i < GetChannelList().size(); i++) {
            GetChannelAndroidSDK(GetChannelList().get(i)).onStart();
        }
    }

    /**
     * Every loaded channel sees every permission result, whichever channel asked.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < GetChannelList().size(); i++) {
            GetChannelAndroidSDK(GetChannelList().get(i)).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
