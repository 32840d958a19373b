// Stand-in for the ByteDance ad channel reader (an ad service, not rebuilt here): it answers as
// for an APK that carries no ad channel.
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {
    public static String getChannel(Context context) {
        return "";
    }
}
