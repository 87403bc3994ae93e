/*
 * Sends a WeChat pay request built from parameters the server has already signed. Callers fill a
 * WXPayBuilder with the seven fields, call build, then call toWXPayNotSign. The outcome does not
 * come back from this class: it arrives later through WXPayEntryActivity's broadcast.
 */
package com.velrevex.iexuetang.hd.xxwkt.pay.WeChat;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付: 把服务器已签名的支付参数交给微信SDK
 */
public class WXPayUtils {

    /**
     * Holds the builder itself, not a copy of its values, so setters called on the same builder
     * after build still show in the next request.
     */
    private final WXPayBuilder builder;

    private WXPayUtils(WXPayBuilder builder) {
        this.builder = builder;
    }

    /**
     * 使用服务器已签名的参数发起支付, 本地不再签名
     */
    public void toWXPayNotSign(Activity activity) {
        final IWXAPI api = WXAPIFactory.createWXAPI(activity, builder.appId);
        // The app id is registered with the SDK before sendReq, using the same id that was given
        // to createWXAPI.
        api.registerApp(builder.appId);
        final PayReq request = new PayReq();
        request.appId = builder.appId;
        request.partnerId = builder.partnerId;
        request.prepayId = builder.prepayId;
        request.packageValue = builder.packageValue;
        request.nonceStr = builder.nonceStr;
        request.timeStamp = builder.timeStamp;
        // The sign is passed through unchanged, so it must match the other six values exactly as
        // the server signed them; any field never set stays null in the request.
        request.sign = builder.sign;
        api.sendReq(request);
    }

    /**
     * Each setter returns this so calls can chain; build neither requires nor checks any field.
     */
    public static class WXPayBuilder {
        private String appId;
        private String partnerId;
        private String prepayId;
        private String packageValue;
        private String nonceStr;
        private String timeStamp;
        private String sign;

        public WXPayBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public WXPayBuilder setPartnerId(String partnerId) {
            this.partnerId = partnerId;
            return this;
        }

        public WXPayBuilder setPrepayId(String prepayId) {
            this.prepayId = prepayId;
            return this;
        }

        public WXPayBuilder setPackageValue(String packageValue) {
            this.packageValue = packageValue;
            return this;
        }

        public WXPayBuilder setNonceStr(String nonceStr) {
            this.nonceStr = nonceStr;
            return this;
        }

        public WXPayBuilder setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public WXPayBuilder setSign(String sign) {
            this.sign = sign;
            return this;
        }

        public WXPayUtils build() {
            return new WXPayUtils(this);
        }
    }
}
