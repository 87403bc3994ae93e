/*
 * Adds onRequestOpenSDK to the inherited callbacks; DangBei.preOrder calls it on the main thread
 * with the server's order fields plus the caller's name and description.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils.pay.DangBei;

import android.support.annotation.NonNull;

import com.velrevex.iexuetang.hd.xxwkt.utils.pay.IPayCallback;

/**
 * 当贝支付回调接口: 后台下单成功后请求打开当贝SDK
 */
public interface IPayDangBeiCallback extends IPayCallback {

    void onRequestOpenSDK(@NonNull String PID, @NonNull String order, @NonNull String privateOrderNo, @NonNull String Pname,
                          @NonNull String Pprice, @NonNull String Pdesc, @NonNull String Pchannel);
}
