/*
 * Runs the two server steps around an SDK payment. preOrder creates an order and hands its fields
 * to onRequestOpenSDK; after paying, the caller passes the trade number to orderConfirm, which
 * reports onSuccess or onFailed. Each step makes a blocking request on its own thread and posts
 * every callback through a main-looper handler, so the callbacks run on the UI thread.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils.pay.DangBei;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 当贝支付操作类
 * 先向服务器下单, 再由当贝SDK付款, 最后向服务器确认订单
 */
public class DangBei {
    private final IPayDangBeiCallback callback;
    /**
     * One request helper serves both steps; its calls block, which is why each step starts its own
     * thread.
     */
    private final NetworkRequest networkRequest = new NetworkRequest(null);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DangBei(@NonNull IPayDangBeiCallback callback) {
        this.callback = callback;
    }

    /**
     * 向服务器下单, 成功后回调 onRequestOpenSDK
     */
    public void preOrder(final String UID, final String channelID, final String terminalID, final String months,
                         final String productID, final String name, final String desc) {
        new Thread(new Runnable() {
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
                // The response is parsed as JSON below; a null or unparsable response throws there
                // and ends in onPreOrderFailed.
                String result = networkRequest.newSyncRequest("http://www.service-host.example/api/order/dangbei_app", args);
                try {
                    JsonObject baseObject = new JsonParser().parse(result).getAsJsonObject();
                    // Any code other than 200 is turned into an exception so that it takes the
                    // same failure path; its msg text is not passed on to the callback.
                    if (baseObject.get("code").getAsInt() != 200) {
                        throw new IllegalStateException(baseObject.get("msg").getAsString());
                    }
                    // All five data fields are required: a missing one makes get return null and
                    // the next call throw, which also reports onPreOrderFailed.
                    final JsonObject data = baseObject.get("data").getAsJsonObject();
                    final String PID = data.get("pid").getAsString();
                    final String order = data.get("order").getAsString();
                    final String privateOrderNo = data.get("out_trade_no").getAsString();
                    final String price = data.get("price").getAsString();
                    final String channel = data.get("channel").getAsString();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // name and desc come from the caller, while the other five values come
                            // from the server response.
                            callback.onRequestOpenSDK(PID, order, privateOrderNo, name, price, desc, channel);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPreOrderFailed();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 向服务器确认订单是否已支付
     */
    public void orderConfirm(final String privateOrderNo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> args = new TreeMap<>();
                // A null or empty trade number is sent as an empty string rather than left out.
                args.put("out_trade_no", TextUtils.isEmpty(privateOrderNo) ? "" : privateOrderNo);
                String response = networkRequest.newSyncRequest("http://www.service-host.example/api/Order/get_order", args);
                boolean paid = false;
                try {
                    // Only a code of 200 counts as paid; a parse error or a missing code leaves
                    // paid false, so the callback gets onFailed instead of an exception.
                    paid = new JsonParser().parse(response).getAsJsonObject().get("code").getAsInt() == 200;
                } catch (Exception ignore) {
                }
                final boolean success = paid;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) callback.onSuccess();
                        else callback.onFailed();
                    }
                });
            }
        }).start();
    }
}
