/*
 * Fetches the signed-in user's membership status from the server and writes a tip message into a
 * TextView, worded for either the main screen or the user center. The singleton keeps the target
 * view and the screen type in shared fields. The two show methods set these fields and then call
 * requestUserInfo, which sends an async request through the NetworkRequest that init builds, so
 * init must run first. The response handler turns the JSON "data" object into a string map, and
 * the completion callback picks a formatter by the stored type before releasing the view.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrevex.iexuetang.hd.xxwkt.bean.ValueConfig;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;

import java.util.Map;
import java.util.TreeMap;

/**
 * 用户数据一些逻辑操作
 */

public class UserUtils {
    /**
     * 86400 seconds, used to turn a difference in epoch seconds into whole days.
     */
    private static final long SECONDS_IN_A_DAY = 24 * 60 * 60;
    /**
     * Stays null until init creates it, and requestUserInfo needs it.
     */
    private NetworkRequest networkRequest;
    /**
     * Target of the pending request; a second show call before the first completes replaces both
     * this view and the type, so only the last caller's view is updated.
     */
    private TextView textView;
    private TYPE type;

    /**
     * The holder class is initialized by the JVM only on the first getInstance call, which creates
     * the single instance lazily and once.
     */
    private static class Instance {
        private static UserUtils instance = new UserUtils();
    }

    public static UserUtils getInstance() {
        return Instance.instance;
    }

    private UserUtils() {
    }

    /**
     * 计算 指定时间戳 与 当前时间的时差（天）
     *
     * @param endTime 指定时间戳
     * @return 时差
     */
    public int getDaySpanByNow(long endTime) {
        // endTime must be in seconds, not milliseconds, because it is compared with this value.
        long nowSeconds = System.currentTimeMillis() / 1000; // 当前秒
        int dayCount = 0;
        // Gives the absolute distance truncated to whole days, so past and future dates give the
        // same count; e.g. 100000 seconds either way gives 100000 / 86400 = 1.
        if (endTime > nowSeconds) {
            dayCount = (int) ((endTime - nowSeconds) / SECONDS_IN_A_DAY);
        } else {
            dayCount = (int) ((nowSeconds - endTime) / SECONDS_IN_A_DAY);
        }
        return dayCount;
    }

    /**
     * 时间戳距离当前时间是否不到指定天数
     *
     * @param endTime 指定时间戳
     * @param day     天数
     * @return 是否不到指定天数
     */
    private boolean isOverduelessByDay(long endTime, long day) {
        // True when the date lies no more than the given days away in either direction; e.g. 3
        // days past with day = 7 gives true.
        long days = getDaySpanByNow(endTime);
        return days <= day;
    }

    protected enum TYPE {
        MAIN, USERINFO
    }

    public void showVipInfoTipInMain(TextView textView) {
        type = TYPE.MAIN;
        this.textView = textView;
        requestUserInfo();
    }

    public void showVipInfoTipInUserCenter(TextView textView) {
        type = TYPE.USERINFO;
        this.textView = textView;
        requestUserInfo();
    }

    /**
     * Builds the request only on the first call and returns this so calls can be chained, as in
     * getInstance().init().showVipInfoTipInMain(view).
     */
    public UserUtils init() {
        if (networkRequest == null)
            networkRequest = new NetworkRequest(new NetworkRequest.RequestDataHandler() {
                @Override
                public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {
                    // Turns the response into a map of strings, with is_vip stored as "1" or "0";
                    // a missing field throws out of onResponse.
                    JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject().get("data").getAsJsonObject();
                    Map<String, String> result = new TreeMap<>();
                    result.put("isVIP", jsonObject.get("is_vip").getAsBoolean() ? "1" : "0");
                    result.put("endTime", jsonObject.get("end_time").getAsString());
                    result.put("end_time_str", jsonObject.get("end_time_str").getAsString());
                    return result;
                }

                @Override
                public void onRequestCompleted(@NonNull String url, @Nullable Object object) {
                    // Uses the type that the last show call stored.
                    switch (type) {
                        case MAIN:
                            handleInMain(object, textView);
                            break;
                        case USERINFO:
                            handleInUserInfo(object, textView);
                            break;
                    }
                    //请求结束后不再持有界面的View
                    textView = null;
                }

                @Override
                public void onNetworkTimeout(@NonNull String url) {
                    // Timeouts and data errors leave the text unchanged but still release the
                    // view.
                    textView = null;
                }

                @Override
                public void onDataError(@NonNull String url, @NonNull Exception exception) {
                    textView = null;
                }
            });
        return this;
    }

    /**
     * A null object shows the default tip; for a member only the server's end_time_str is shown,
     * without counting days.
     */
    public void handleInUserInfo(Object object, TextView textView) {
        if (object == null) {
            textView.setText("温馨提示：打赏买个会员呗，您的鼓励是我们前进的动力。");
        } else {
            Map<String, String> args = (Map) object;
            boolean isVIP = args.get("isVIP").equals("1");
            String message;
            if (isVIP) {
                String endTimeStr = args.get("end_time_str");
                message = "会员截止时间：" + endTimeStr;
            } else {
                message = "温馨提示：打赏买个会员呗，您的鼓励是我们前进的动力。";
            }
            textView.setText(message);
        }
    }

    /**
     * 在主界面显示VIP会员状态
     */
    private void handleInMain(Object object, TextView textView) {
        if (object == null) {
            textView.setText("温馨提示：打赏买个会员呗，您的鼓励是我们前进的动力。");
        } else {
            Map<String, String> args = (Map) object;
            boolean isVIP = args.get("isVIP").equals("1");
            String message;
            if (isVIP) {
                // end_time arrives as a string and must be numeric, or Long.valueOf throws
                // NumberFormatException.
                Long endTime = Long.valueOf(args.get("endTime"));
                String endTimeStr = args.get("end_time_str");
                int day = getDaySpanByNow(endTime);
                // Picks a message by days left; e.g. 20 days takes the second branch, while 1 or 0
                // days takes the last, "expires today" message.
                if (day > 30) {
                    message = "温馨提示：您的会员于" + endTimeStr + "截止，享受更多服务和优惠赶紧关注我们的公众号吧。";
                } else if (day > 15) {
                    message = "温馨提示：你的会员" + day + "天后到期，请及时续费哟。";
                } else if (day > 1) {
                    message = "温馨提示：你的会员" + day + "天后到期，请及时续费以免影响使用。";
                } else {
                    message = "温馨提示：你的会员今天就要到期了，你要离开我们了吗？";
                }
            } else {
                message = "温馨提示：打赏买个会员呗，您的鼓励是我们前进的动力。";
            }
            textView.setText(message);
        }
    }

    private void requestUserInfo() {
        // A stored user ID of "0" skips the network call and shows the default tip at once.
        if (!SPHelper.getInstance().getUserID().equals("0")) {
            Map<String, String> args = new TreeMap<>();
            args.put("uid", SPHelper.getInstance().getUserID());
            args.put("product_id", ValueConfig.getProductID());
            // The result arrives later through the handler built in init.
            networkRequest.newAsyncRequest("http://www.service-host.example/api/user/get_user_data", args);
        } else {
            textView.setText("温馨提示：打赏买个会员呗，您的鼓励是我们前进的动力。");
        }
    }
}
