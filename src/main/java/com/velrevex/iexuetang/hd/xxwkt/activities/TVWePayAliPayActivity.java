/*
 * Shows the purchase QR code for a VIP order and reports the payment outcome to the caller through
 * the activity result. Clicking or focusing the WeChat or Alipay button calls switchPayment, which
 * sends an async order request. onResponse parses the reply into paymentDatas, and
 * onRequestCompleted then shows the QR image and starts the polling task. That task repeatedly
 * queries the order state by its trade number until the server returns a final code. onPostExecute
 * maps that code to one of the RESULT_CODE_* values and closes the page.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvoro.playerlibrary.ijk.Utils.Logger;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.views.FocusAnimImageView;

import java.util.Map;
import java.util.TreeMap;

/**
 * 支付宝/微信 付款界面 (TV 版本)
 */
public final class TVWePayAliPayActivity extends BaseActivity implements View.OnClickListener , View.OnFocusChangeListener , NetworkRequest.RequestDataHandler {

    /**
     * Intent key for the Parcelable VipActivity.VIPOrderBean; onCreate closes the page if it is
     * missing.
     */
    public static final String EXTRA_PAY_OBJECT = "EXTRA_PAY_OBJECT";

    /**
     * 返回码定义
     */
    public static final int RESULT_CODE_NOT_PAID = RESULT_CANCELED; // 没有支付
    /**
     * The poller's onPostExecute maps server codes onto these: 200 gives PAID; 10001, 10002 and
     * 10006 give ERROR; -1 gives SERVER_ERROR; anything else gives UNKNOWN.
     */
    public static final int RESULT_CODE_PAID = 200;                 // 已支付
    public static final int RESULT_CODE_ERROR = -2;                 // 已付款但支付状态错误, 无法得到支付状态
    public static final int RESULT_CODE_SERVER_ERROR = -1;          // 已付款但发生错误, 有异常扣款请进行联系
    public static final int RESULT_CODE_UNKNOWN = -3;               // 返回结果码为未定义结果码


    /**
     * Holds at most one live poller; startSearchOrder replaces it and onDestroy cancels it.
     */
    private SearchingOrderStateThread searchingOrderStateThread = null; // 订单状态轮训线程
    private NetworkRequest networkRequest;                          // 网络请求实例
    private VipActivity.VIPOrderBean orderBean = null;
    /**
     * Slot 0 holds WeChat data and slot 1 holds Alipay data; onResponse fills them and
     * onRequestCompleted reads them.
     */
    private PaymentData[] paymentDatas = new PaymentData[]{null , null};    // 微信/支付宝订单数据


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle("");
        // Set before any early finish, so leaving the page without paying reports NOT_PAID; only
        // the poller's onPostExecute overwrites it.
        this.setResult(RESULT_CODE_NOT_PAID);
        this.setContentView(R.layout.activity_tv_wepay_alipay);

        // Closes the page when there is no order extra, because every later step reads orderBean.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().hasExtra(EXTRA_PAY_OBJECT)) {
            this.showToast("无效支付信息数据");
            this.finish();
            return;
        }
        this.orderBean = getIntent().getExtras().getParcelable(EXTRA_PAY_OBJECT);

        // The month count is sent as the "months" argument, so a count below 1 is rejected here.
        if (this.orderBean == null || this.orderBean.getMonthCount() < 1) {
            this.showToast("无效支付信息数据");
            this.finish();
            return;
        }

        // The activity is its own response handler, and this instance must exist before the
        // listeners are attached, since any click or focus sends a request.
        this.networkRequest = new NetworkRequest(this);
        this.initCallbacks();
        this.switchOrderType(this.orderBean.isRecommend());

        // Outside TV mode the WeChat QR code is loaded at once by a simulated click; in TV mode a
        // request only starts when a button is clicked or focused.
        if (!this.isTVMode()) {
            this.findViewById(R.id.pay_weChat).performClick();
        }
    }

    /**
     * 初始化回调
     */
    private void initCallbacks() {
        this.findViewById(R.id.pay_aliPay).setOnClickListener(this);
        this.findViewById(R.id.pay_weChat).setOnClickListener(this);

        this.findViewById(R.id.pay_aliPay).setOnFocusChangeListener(this);
        this.findViewById(R.id.pay_weChat).setOnFocusChangeListener(this);
    }

    /**
     * 设置订单类型显示
     *
     * @param isRecommend true , 属于系统推荐; false , 普通购买
     */
    private void switchOrderType(final boolean isRecommend) {
        ((ImageView) this.findViewById(R.id.pay_type_icon)).setImageResource(isRecommend ? R.drawable.pay_type_recommend : R.drawable.pay_type_normal);
    }


    /**
     * 切换支付方式显示
     *
     * @param type 1 为微信支付, 2 为支付宝支付
     */
    private void switchPayment(final int type) {

        // Not cancelable; it is dismissed by onRequestCompleted, onNetworkTimeout or onDataError.
        this.showWaitingDialog("正在更新支付数据" , false , null);

        //显示二维码与支付名称
        ((ImageView) this.findViewById(R.id.pay_qrCode)).setImageResource(0);
        ((TextView) this.findViewById(R.id.pay_name)).setText(type == 1 ? "微信支付" : "支付宝支付");

        //组装参数
        final Map<String, String> args = new TreeMap<>();

        //基本参数
        args.put("uid", SPHelper.getInstance().getUserID());            //用户ID
        args.put("months", String.valueOf(this.orderBean.getMonthCount())); //包月数量
        args.put("product_id", this.getProductID());                    //产品ID

        //通道与终端
        args.put("channel_id", "3");
        args.put("terminal_id", "4");

        //支付类型
        args.put("type", "1");

        String url;
        // Any type other than 2 takes the WeChat branch. The chosen URL also serves as the request
        // tag: onResponse and onRequestCompleted compare it against the same literals, so all
        // three places must change together.
        switch (type) {
            default: {
                url = "https://www.pay-portal.example/api/weixin_pay/index";
                args.put("type_id", "1");
                break;
            }

            case 2: {
                url = "https://www.pay-portal.example/api/Order/index";
                args.put("type_id", "2");
                break;
            }
        }

        //发起,获取二维码图片链接
        this.networkRequest.newAsyncRequest(url, args);
    }


    /**
     * 整个页面的按键点击回调
     *
     * @param v 按键View
     */
    @Override
    public void onClick(final View v) {

        // Clicks and focus changes lead to the same switchPayment call.
        switch (v.getId()) {

            //微信支付
            case R.id.pay_weChat: {
                switchPayment(1);
                break;
            }

            //支付宝支付
            case R.id.pay_aliPay: {
                switchPayment(2);
                break;
            }
        }

    }


    /**
     * 整个页面的按键焦点状态回调
     *
     * @param v        获得焦点的 View
     * @param hasFocus 是否获得焦点
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        if (v instanceof FocusAnimImageView) {
            ((FocusAnimImageView) v).playAnimation(hasFocus);
        }
        // Only gaining focus starts a request, so moving focus between the two buttons creates a
        // new order each time. The earlier poller is then replaced in startSearchOrder.
        if (hasFocus) {
            switch (v.getId()) {

                //微信支付
                case R.id.pay_weChat: {
                    switchPayment(1);
                    break;
                }

                //支付宝支付
                case R.id.pay_aliPay: {
                    switchPayment(2);
                    break;
                }
            }
        }
    }

    /**
     * 服务器最原始的返回结果
     *
     * @param url      网络请求的地址标记
     * @param response 返回的原始结果内容
     * @return null
     */
    @Override
    public Object onResponse(@NonNull final String url, @NonNull final String response) throws Exception {
        // A reply without "data" clears the slot of its method, so an older order is not shown
        // again. The parsed data travels through paymentDatas, not through the return value,
        // which is always null.
        final JsonObject baseObject = new JsonParser().parse(response).getAsJsonObject();
        if (baseObject.has("data")) {

            final JsonObject dataObject = baseObject.get("data").getAsJsonObject();
            switch (url) {

                // A missing field such as pay_url makes get() return null, and the call that
                // follows throws; the exception presumably ends in onDataError.
                case "https://www.pay-portal.example/api/weixin_pay/index": {
                    final PaymentData weChatData = new PaymentData();
                    weChatData.qrCodeUrl = dataObject.get("pay_url").getAsString();
                    weChatData.outTradeNo = dataObject.get("out_trade_no").getAsString();
                    weChatData.outPayNo = dataObject.get("out_pay_no").getAsString();
                    paymentDatas[0] = weChatData;
                    break;
                }

                case "https://www.pay-portal.example/api/Order/index": {
                    final PaymentData aliPayData = new PaymentData();
                    aliPayData.qrCodeUrl = dataObject.get("pay_url").getAsString();
                    aliPayData.outTradeNo = dataObject.get("out_trade_no").getAsString();
                    aliPayData.outPayNo = dataObject.get("out_pay_no").getAsString();
                    paymentDatas[1] = aliPayData;
                    break;
                }

            }

        } else {
            paymentDatas[url.equals("https://www.pay-portal.example/api/Order/index") ? 1 : 0] = null;
        }

        return null;
    }

    /**
     * 服务器已完成页面内请求任务结果回调,这里为UI线程状态
     *
     * @param url      网络请求的地址标记
     * @param response 返回的结果解析后的内容,可能为null
     */
    @Override
    public void onRequestCompleted(@NonNull final String url, @Nullable final Object response) {

        // Every completed request, whether it succeeded or not, closes the dialog opened in
        // switchPayment.
        this.dismissWaitingDialog();

        switch (url) {

            case "https://www.pay-portal.example/api/weixin_pay/index": {

                // A null slot means no reply for this method has ever been parsed, so there is no
                // QR code or trade number to use.
                if (paymentDatas[0] == null) {
                    this.showToast("微信支付 数据加载失败");
                    break;
                }

                this.showImage(paymentDatas[0].qrCodeUrl, ((ImageView) this.findViewById(R.id.pay_qrCode)));
                // The poller uses the same type to pick the matching order-query URL.
                this.startSearchOrder(1, paymentDatas[0].outTradeNo);
                break;
            }

            case "https://www.pay-portal.example/api/Order/index": {

                if (paymentDatas[1] == null) {
                    this.showToast("支付宝支付 数据加载失败");
                    break;
                }

                this.showImage(paymentDatas[1].qrCodeUrl, ((ImageView) this.findViewById(R.id.pay_qrCode)));
                this.startSearchOrder(2, paymentDatas[1].outTradeNo);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels polling, so no further query, result or finish comes from a task that outlived
        // the page.
        this.stopSearchOrder();
    }

    /**
     * 错误回调(服务器访问超时)
     *
     * @param url 网络请求地址
     */
    @Override
    public void onNetworkTimeout(@NonNull final String url) {
        this.dismissWaitingDialog();
        this.showToast("网络请求超时");
    }

    /**
     * 错误回调(数据处理错误)
     *
     * @param url       网页请求地址
     * @param exception 具体错误原因
     */
    @Override
    public void onDataError(@NonNull final String url, @NonNull final Exception exception) {
        this.dismissWaitingDialog();
        this.showToast("处理数据异常 " + exception);
    }


    /**
     * 创建并启动一个轮训线程,根据已经创建的订单号去轮训扫码后的结果状态
     * 需要注意的是,这个流程是基于用户可能会在生成付款二维码后一段时间才扫码和付款
     * 所以必须启动一个异步进程来不断检查用户扫码付款的状态,得到结果后设置返回码并关闭当前付款页面
     *
     * @param type       付款方式,由此来区分查询的地址
     * @param outTradeNo 已经创建的订单号
     */
    private void startSearchOrder(final int type, final String outTradeNo) {

        // Cancels any earlier poller first, so only the newest order is watched.
        this.stopSearchOrder();

        // With an empty trade number nothing is polled, and the page stays open showing the QR
        // code.
        if (!TextUtils.isEmpty(outTradeNo)) {
            this.searchingOrderStateThread = new SearchingOrderStateThread(type, outTradeNo);
            this.searchingOrderStateThread.execute();
        }
    }

    /**
     * 停止订单状态轮训线程
     */
    private void stopSearchOrder() {

        if (this.searchingOrderStateThread != null) {
            // cancel(true) interrupts the worker. A pending sleep throws, the exception is
            // ignored, and the loop ends at its next isCancelled check. AsyncTask then calls
            // onCancelled instead of onPostExecute.
            this.searchingOrderStateThread.cancel(true);
            this.searchingOrderStateThread = null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * 订单状态轮训线程
     */
    @SuppressLint("StaticFieldLeak")
    private class SearchingOrderStateThread extends AsyncTask<Void, Integer, Integer> {

        private String requestURL;
        private String outTradeNo;

        SearchingOrderStateThread(final int type, final String outTradeNo) {

            this.outTradeNo = outTradeNo;

            // Type 1 selects the WeChat order query and type 2 the Alipay one, matching the type
            // passed by onRequestCompleted.
            switch (type) {

                case 1: {
                    this.requestURL = "https://www.pay-portal.example/api/weixin_pay/queryorder";
                    break;
                }

                case 2: {
                    this.requestURL = "https://www.pay-portal.example/api/Order/get_order";
                    break;
                }

            }
        }

        /**
         * 执行耗时操作
         *
         * @param voids null
         * @return 返回判定的结果状态码
         */
        @Override
        protected Integer doInBackground(final Void... voids) {

            //用于轮询查询状态的独立网络请求实例
            final NetworkRequest networkRequest = new NetworkRequest(null);

            //需要发送的参数
            final Map<String, String> args = new TreeMap<>();
            args.put("out_trade_no", outTradeNo);

            //开始长订单状态轮训
            String response;
            JsonObject jsonObject;
            // Polls with no limit on the number of attempts; only cancellation or a final code
            // ends it.
            while (!this.isCancelled()) {

                //发送请求（同步）
                response = networkRequest.newSyncRequest(this.requestURL, args);

                //如果无法获取结果，那么跳过
                if (TextUtils.isEmpty(response)) {
                    try {
                        Logger.getInstance().error("PAY_INFO_MESSAGE", "No response message or server error");
                        Thread.sleep(3500);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }

                //将模型转化为json对象,拆解数据; 无法读出状态码时同样跳过
                try {
                    jsonObject = new JsonParser().parse(response).getAsJsonObject();
                    jsonObject.get("code").getAsInt();
                } catch (Exception e) {
                    try {
                        Thread.sleep(3500);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }

                Logger.getInstance().debug("订单轮询", "Code:" + jsonObject.get("code").getAsString() + " Url:" + this.requestURL);

                //判定状态机
                switch (jsonObject.get("code").getAsInt()) {
                    case 10005: { //用户未付款
                        try {
                            //用户未付款,停了一会再请求
                            Logger.getInstance().error("PAY_INFO_MESSAGE", "User not pay");
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    }

                    default: { //其余状态,返回结果码
                        return jsonObject.get("code").getAsInt();
                    }

                }

            }

            // Reached only after cancellation, and a cancelled task's result is never passed to
            // onPostExecute.
            return 0;
        }

        /**
         * 在执行完以后回调
         *
         * @param resultCode 返回的结果状态码
         */
        @Override
        protected void onPostExecute(final Integer resultCode) {
            super.onPostExecute(resultCode);

            // 10005 never arrives here, because the loop keeps polling on that code.
            switch (resultCode) {

                default: {
                    showToast("未定义结果码: " + resultCode);
                    setResult(RESULT_CODE_UNKNOWN);
                    break;
                }

                case 200: {
                    showToast("购买成功!");
                    setResult(RESULT_CODE_PAID);
                    break;
                }

                case 10002: {
                    showToast("缺少参数 如已扣款请联系客服!");
                    setResult(RESULT_CODE_ERROR);
                    break;
                }

                case 10006: {
                    showToast("订单不存在 如已扣款请联系客服!");
                    setResult(RESULT_CODE_ERROR);
                    break;
                }

                case 10001: {
                    showToast("签名校验失败 如已扣款请联系客服!");
                    setResult(RESULT_CODE_ERROR);
                    break;
                }

                case -1: {
                    showToast("服务器异常 如已扣款请联系客服!");
                    setResult(RESULT_CODE_SERVER_ERROR);
                    break;
                }
            }
            // The page closes for every final code, whether it means success or not.
            finish();
        }
    }

    /**
     * 内部使用模型
     */
    private class PaymentData {
        String qrCodeUrl;
        String outTradeNo;
        String outPayNo;
    }

}
