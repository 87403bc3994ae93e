/*
 * Runs an Alipay app payment on a background thread. The thread requests an order from the server,
 * passes its order string to the SDK's PayTask, and checks the SDK result. It then polls the
 * server until the order is confirmed or the retries run out. Each outcome is posted to the
 * IPayCallback on the main thread. An unparsable or incomplete order reports onPreOrderFailed, and
 * an empty order response or any later failure reports onFailed.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils.pay.AliPay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.utils.pay.IPayCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 支付宝支付操作类
 * 先获取订单申请实体再进行付款操作
 */

public class AliPay {
    /**
     * Only called from Runnables posted to the main looper.
     */
    private IPayCallback callback;

    public AliPay(@NonNull IPayCallback callback) {
        this.callback = callback;
    }

    /**
     * 支付宝支付操作
     */
    public void pay(Activity activity, String UID, String channelID, String terminalID
            , String months, String productID) {
        // payV2 blocks until the SDK returns, so the whole flow runs on a new thread; the PayTask
        // is still built here with the calling activity.
        new Thread(new PayThread(UID, channelID, terminalID, months, productID, new PayTask(activity))).start();
    }


    private class PayThread implements Runnable {
        /**
         * Limits the number of server polls; with a 3 s sleep after an empty reply and 1 s after a
         * non-200 code, 30 polls wait roughly 30 to 90 s plus request time.
         */
        private int retryCount = 30;
        private PayTask payTask;
        private String UID;
        private String channelID;
        private String terminalID;
        private String months;
        private String productID;
        private NetworkRequest networkRequest;

        PayThread(String UID, String channelID, String terminalID, String months, String productID, PayTask payTask) {
            this.UID = UID;
            this.channelID = channelID;
            this.terminalID = terminalID;
            this.months = months;
            this.productID = productID;
            this.payTask = payTask;
            // Built with no handler because only blocking newSyncRequest calls are made.
            this.networkRequest = new NetworkRequest(null);
        }

        @Override
        public void run() {
            Map<String, String> args = new HashMap<>();
            args.put("uid", UID);
            args.put("channel_id", channelID);
            args.put("terminal_id", terminalID);
            args.put("type", "1");
            args.put("type_id", "2");
            args.put("months", months);
            args.put("product_id", productID);
            // Blocking call on this worker thread; an empty result counts as a failed request.
            String result = networkRequest.newSyncRequest("http://www.service-host.example/api/order/alipay_app", args);
            if (TextUtils.isEmpty(result)) {
                onFailed();
                return;
            }
            Map<String, String> orderArgs = getOrderArgs(result);
            if (orderArgs == null) {
                onPreOrderFailed();
                return;
            }
            String orderInfo = orderArgs.get("orderInfo");
            String privateOrder = orderArgs.get("privateOrderNo");
            // The server's out_trade_no is kept for the later confirmation poll.
            if (TextUtils.isEmpty(orderInfo) || TextUtils.isEmpty(privateOrder) || payTask == null) {
                onPreOrderFailed();
                return;
            }
            // Blocks while the SDK takes the user through payment and then returns its result
            // fields.
            Map<String, String> resultData = payTask.payV2(orderInfo, true);
            PayResult payResult = new PayResult(resultData);
            if (TextUtils.isEmpty(payResult.getResult()) || TextUtils.isEmpty(payResult.getResultStatus())) {
                onFailed();
                return;
            }
            // Any status other than "9000" is reported as failure.
            if (!payResult.getResultStatus().equals("9000")) {
                onFailed();
                return;
            }
            JsonObject jsonObject;
            String publicOrder;
            try {
                // A missing field or bad JSON throws, and the catch reports onFailed.
                jsonObject = new JsonParser().parse(payResult.getResult()).getAsJsonObject();
                jsonObject = jsonObject.get("alipay_trade_app_pay_response").getAsJsonObject();
                publicOrder = jsonObject.get("out_trade_no").getAsString();
            } catch (Exception e) {
                onFailed();
                return;
            }
            // Only checked for presence; the confirmation poll uses the server-issued
            // privateOrder.
            if (TextUtils.isEmpty(publicOrder)) {
                onFailed();
                return;
            }
            if (!onCheckPayResult(privateOrder)) {
                onFailed();
                return;
            }
            onSuccess();
        }


        @Nullable
        private Map<String, String> getOrderArgs(String result) {
            Map<String, String> data = null;
            try {
                JsonObject baseObject = new JsonParser().parse(result).getAsJsonObject();
                data = new HashMap<>();
                data.put("orderInfo", baseObject.get("order_info").getAsString());
                data.put("privateOrderNo", baseObject.get("out_trade_no").getAsString());
            } catch (Exception e) {
                data = null;
            }
            return data;
        }

        /**
         * 支付宝支付成功后向服务器查询服务器返回支付结果
         */
        private boolean onCheckPayResult(String privateOrder) {
            Map<String, String> args = new TreeMap<>();
            args.put("out_trade_no", privateOrder);
            // retryCount is a field of this single-use Runnable, so each payment gets its own 30
            // polls.
            while (retryCount > 0) {
                String response = networkRequest.newSyncRequest("http://www.service-host.example/api/Order/get_order", args);
                if (TextUtils.isEmpty(response)) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // Only code 200 confirms the order; any other code sleeps and tries again.
                    int code = new JsonParser().parse(response).getAsJsonObject().get("code").getAsInt();
                    switch (code) {
                        case 200:
                            return true;
                        default:
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            break;
                    }
                }
                retryCount--;
            }
            // When every poll fails, the order number is stored under "P_ORDER" before failure is
            // reported.
            SPHelper.getInstance().save("P_ORDER", privateOrder);
            return false;
        }

        private void onPreOrderFailed() {
            // Posting to the main looper lets callbacks touch views even though they are raised on
            // the worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onPreOrderFailed();
                }
            });
        }

        private void onFailed() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed();
                }
            });
        }

        private void onSuccess() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }
}
