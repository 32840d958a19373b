// Stand-in for the phone maker's OAID service, a device part that no registry serves: it answers
// for this device with an anonymous id that it makes once and keeps.
package com.oaid.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OaidService {
    public static synchronized String getOaid(Context context) {
        // Kept in this app's private preferences, unlike a device-wide OAID, so clearing app data
        // makes a new one.
        SharedPreferences device = context.getSharedPreferences("oaid_service", Context.MODE_PRIVATE);
        String oaid = device.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            device.edit().putString("oaid", oaid).commit();
        }
        return oaid;
    }
}
