/*
 * Single-method callback interface, invoked with no arguments once a logout completes.
 */
package com.example.mtsdk.Listner;

public interface ExitListener {
    //退出登录成功
    public void exitLogin();
}
