/*
 * Callback interface with two no-argument methods, one for each payment outcome.
 */
package com.example.mtsdk.Listner;

public interface PayListener {
    //支付成功回调
    public void pay_success();
    //支付失败回调
    public void pay_fail();
}
