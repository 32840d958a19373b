/*
 * Callback interface whose one method receives a UserInfo once login completes.
 */
package com.example.mtsdk.Listner;

import com.example.mtsdk.Fragment.UserInfo;

public interface LoginListener {
    //登录成功回调
    public void loginsuccess(UserInfo info);
}
