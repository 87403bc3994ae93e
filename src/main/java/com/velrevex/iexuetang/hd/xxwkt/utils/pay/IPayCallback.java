/*
 * Receives payment outcomes, which AliPay delivers on the main thread.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils.pay;

/**
 * 支付回调接口
 */

public interface IPayCallback {

    void onSuccess();

    void onFailed();

    void onPreOrderFailed();

}
