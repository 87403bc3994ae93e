/*
 * Turns the pay result broadcast into one of three listener calls. It matches the action that
 * WXPayEntryActivity sends, reads the integer error code, and maps the cancel, error and success
 * codes to onCancel, onError and onSuccess. The listener must be set through
 * setOnReceiveErrCodeListener before any broadcast arrives.
 */
package com.velrevex.iexuetang.hd.xxwkt.pay.WeChat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class ErrCodeReceiver extends BroadcastReceiver {

    private OnReceiveErrCodeListener onReceiveErrCodeListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.velrevex.wx.app.pay")){
            // A missing extra defaults to the cancel code, so it reports onCancel; any code other
            // than the three cases below falls through the switch and calls nothing.
            final int errCode = intent.getIntExtra("EXTRA_ERRCODE", BaseResp.ErrCode.ERR_USER_CANCEL);

            switch (errCode){
                case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                    onReceiveErrCodeListener.onCancel();
                    break;

                case BaseResp.ErrCode.ERR_COMM://支付错误
                    onReceiveErrCodeListener.onError();
                    break;

                case BaseResp.ErrCode.ERR_OK://支付成功
                    onReceiveErrCodeListener.onSuccess();
                    break;
            }
        }
    }

    /* ----------  设置回调监听 ---------- */

    public void setOnReceiveErrCodeListener(OnReceiveErrCodeListener onReceiveErrCodeListener) {
        this.onReceiveErrCodeListener = onReceiveErrCodeListener;
    }

    public interface OnReceiveErrCodeListener{
        void onCancel();
        void onSuccess();
        void onError();
    }
}
