package com.velrevex.iexuetang.hd.xxwkt.pay.WeChat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ErrCodeReciver extends BroadcastReceiver {

    private OnReciveErrCodeListener onReciveErrCodeListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.velrevex.wx.app.pay")){
            final int errCode = intent.getIntExtra("EXTRA_ERRCODE", -2);

            switch (errCode){
                case -2://用户取消
                    onReciveErrCodeListener.onCancel();
                    break;

                case -1://支付错误
                    onReciveErrCodeListener.onError();
                    break;

                case 0://支付成功
                    onReciveErrCodeListener.onSuccess();
                    break;
            }
        }
    }

    /* ----------  设置回调监听 ---------- */

    public void setOnReciveErrCodeListener(OnReciveErrCodeListener onReciveErrCodeListener) {
        this.onReciveErrCodeListener = onReciveErrCodeListener;
    }

    public interface OnReciveErrCodeListener{
        void onCancel();
        void onSuccess();
        void onError();
    }
}
