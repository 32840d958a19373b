/*
 * Single-method callback interface, invoked with no arguments when the account is switched.
 */
package com.example.mtsdk.Listner;

public interface SwitchListener {
    //切换账号
    public void switchLogin();
}
