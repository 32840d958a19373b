/*
 * Every argument except Init's Bundle is a String, so levels, prices, ids and times arrive as text
 * for the channel to parse, and no method returns a value.
 */
package com.pritevo.sdk.api;

import android.os.Bundle;

/**
 * What the Unity game calls on a channel SDK that AndroidSDKManager.GetAndroidSDK returns.
 */
public interface IAndroidSDK {
    void Init(Bundle params);

    void Login(String gameName);

    void UpdateRoleData(String roleID, String rolename, String roleLv, String ServerID, String ServerName,
                        String vipLevel, String partyName, String roleCreateTime, String roleMoney,
                        String userId, String gameLevel);

    /**
     * Seventeen Strings in a fixed order; the compiler cannot catch a swapped pair, so callers and
     * implementations must keep exactly this order.
     */
    void Pay(String gameName, String chyoAccount, String uid, String cpOrder, String currencyType,
             String price, String productId, String productName, String productDes, String productUnit,
             String roleId, String roleName, String roleLv, String logicId, String logicName,
             String extra, String remark);

    void Logout();

    void Exit();

    void StartWebView(String url);
}
