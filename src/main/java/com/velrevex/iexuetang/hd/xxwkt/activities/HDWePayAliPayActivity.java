/*
 * Runs a payment screen for a VIP order that offers WeChat Pay and Alipay and reports the outcome
 * to the caller through the activity result codes. onCreate checks the order passed in the intent,
 * wires the two buttons, builds the network handler and registers a broadcast receiver for the
 * WeChat outcome. WeChat goes through a server pre-order, launches the WeChat client, and after
 * its success broadcast queries the server for the order state. Alipay is delegated to AliPay,
 * which reports back through the IPayCallback methods. The WeChat trade number is kept in a field
 * between the pre-order response and the later query.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.bean.ValueConfig;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.pay.WeChat.ErrCodeReceiver;
import com.velrevex.iexuetang.hd.xxwkt.pay.WeChat.WXPayUtils;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.utils.pay.AliPay.AliPay;
import com.velrevex.iexuetang.hd.xxwkt.utils.pay.IPayCallback;

import java.util.Hashtable;
import java.util.Map;

/**
 * Desc  : 支付宝微信支付页
 * <p/>
 */
public final class HDWePayAliPayActivity extends BaseActivity implements View.OnClickListener, IPayCallback {

    //传入参数标识
    public static final String EXTRA_PAY_OBJECT = "EXTRA_PAY_OBJECT";

    //传出参数 0未支付 200已支付 -1服务器异常 -2支付错误 -3UNKNOWN未定义错误
    public static final int RESULT_CODE_NOT_PAID = 0;
    public static final int RESULT_CODE_PAID = 200;
    public static final int RESULT_CODE_SERVER_ERROR = -1;
    public static final int RESULT_CODE_ERROR = -2;
    public static final int RESULT_CODE_UNKNOWN = -3;

    /**
     * Set only in onCreate and guaranteed non-null with at least one month by the time any button
     * can be pressed, since invalid data finishes the activity before the buttons are wired.
     */
    private VipActivity.VIPOrderBean orderBean = null;//订单Bean

    /**
     * Shared by the WeChat pre-order request and the order-state query; its handler tells the two
     * apart by the request URL.
     */
    private NetworkRequest networkRequest;//网络请求

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("");

        // Default result, so leaving the screen without any payment outcome reports not paid;
        // later paths overwrite it.
        setResult(RESULT_CODE_NOT_PAID);

        setContentView(R.layout.activity_hd_wepay_alipay);

        //获取订单数据
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().hasExtra(EXTRA_PAY_OBJECT)) {
                orderBean = getIntent().getExtras().getParcelable(EXTRA_PAY_OBJECT);

                // An order of zero months is rejected the same way as a missing one, for example
                // getMonthCount() returning 0 fails the check.
                if (orderBean == null || orderBean.getMonthCount() < 1) {
                    showToast("无效支付信息数据");
                    finish();
                    return;
                }
            } else {
                showToast("无效支付信息数据");
                finish();
                return;
            }
        } else {
            showToast("无效支付信息数据");
            finish();
            return;
        }

        //初始化
        initCallbacks();
        initNetworkRequest();
        switchOrderType(orderBean.isRecommend());

        /** 注册微信支付回调监听 */
        registerWXReceiver();
    }

    /**
     * 初始化网络请求
     */
    private void initNetworkRequest() {
        networkRequest = new NetworkRequest(new NetworkRequest.RequestDataHandler() {

            @Override
            public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {
                // Every response closes the waiting dialog first, whichever request it answers.
                dismissWaitingDialog();

                Object object = null;

                // The value returned here is what the completion branch below casts for the same
                // URL: a WXPayBuilder or null for the pre-order, the code string for the query.
                switch (url) {
                    case "https://www.edu-service.example/api/weixin_pay/wechat_app_pay":
                        JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();

                        // Any code other than "200" leaves object null, which the completion
                        // handler treats as a failed pre-order.
                        if (jsonObject.get("code").getAsString().equals("200")) {
                            //获取微信参数
                            JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
                            JsonObject parametersObject = dataObject.get("parameters").getAsJsonObject();

                            //设置数据
                            WXPayUtils.WXPayBuilder wxPayBuilder = new WXPayUtils.WXPayBuilder();
                            wxPayBuilder.setAppId(parametersObject.get("appid").getAsString());
                            wxPayBuilder.setNonceStr(parametersObject.get("noncestr").getAsString());
                            wxPayBuilder.setPackageValue(parametersObject.get("package").getAsString());
                            wxPayBuilder.setPartnerId(parametersObject.get("partnerid").getAsString());
                            wxPayBuilder.setPrepayId(parametersObject.get("prepayid").getAsString());
                            wxPayBuilder.setTimeStamp(parametersObject.get("timestamp").getAsString());
                            wxPayBuilder.setSign(parametersObject.get("sign").getAsString());

                            object = wxPayBuilder;

                            // Kept so searchWXOrderState can query this trade after WeChat reports
                            // success.
                            wxOrderNumber = dataObject.get("out_trade_no").getAsString();
                        }

                        break;
                    case "https://www.edu-service.example/api/weixin_pay/queryorder":
                        JsonObject queryJsonObject = new JsonParser().parse(response).getAsJsonObject();
                        // The raw code is passed on unchanged and interpreted in
                        // onRequestCompleted.
                        object = queryJsonObject.get("code").getAsString();
                        break;
                }

                return object;
            }

            @Override
            public void onRequestCompleted(@NonNull String url, @Nullable Object object) {
                switch (url) {
                    case "https://www.edu-service.example/api/weixin_pay/wechat_app_pay":
                        WXPayUtils.WXPayBuilder wxPayBuilder = (WXPayUtils.WXPayBuilder) object;

                        // A non-null builder hands the signed parameters to the WeChat client;
                        // null means the server refused the pre-order, so the result becomes
                        // SERVER_ERROR and the screen stays open.
                        if (wxPayBuilder != null)
                            wxPayBuilder.build().toWXPayNotSign(HDWePayAliPayActivity.this);
                        else {
                            showToast("获取订单信息失败");
                            setResult(RESULT_CODE_SERVER_ERROR);
                        }
                        break;
                    case "https://www.edu-service.example/api/weixin_pay/queryorder":
                        String queryResult = (String) object;

                        //返回结果 200:订单已完成,支付成功  10001:签名校验失败  10002:缺少参数  10005:订单未支付  10006:订单不存在  -1:服务器异常

                        switch (queryResult) {
                            case "200":
                                setResult(RESULT_CODE_PAID);
                                finish();
                                break;
                            case "10001":
                                showToast("签名校验失败 如已扣款请联系客服!");
                                setResult(RESULT_CODE_ERROR);
                                break;
                            case "10002":
                                showToast("缺少参数 如已扣款请联系客服!");
                                setResult(RESULT_CODE_ERROR);
                                break;
                            case "10005":
                                showToast("订单未支付 如已扣款请联系客服!");
                                setResult(RESULT_CODE_ERROR);
                                break;
                            case "10006":
                                showToast("订单不存在 如已扣款请联系客服!");
                                setResult(RESULT_CODE_ERROR);
                                break;
                            case "-1":
                                showToast("服务器异常 如已扣款请联系客服!");
                                setResult(RESULT_CODE_SERVER_ERROR);
                                break;
                            default:
                                showToast("未定义结果码: " + object);
                                setResult(RESULT_CODE_UNKNOWN);
                                break;
                        }

                        break;
                }
            }

            @Override
            public void onNetworkTimeout(@NonNull String url) {
                // Timeouts and parse errors only close the dialog and show a message; the current
                // result code is left unchanged.
                dismissWaitingDialog();
                showToast("网络请求超时或服务器异常");
            }

            @Override
            public void onDataError(@NonNull String url, @NonNull Exception exception) {
                dismissWaitingDialog();
                showToast("请求发生异常 " + exception);
            }
        });
    }

    /**
     * 注册微信支付回调监听
     */
    private ErrCodeReceiver receiver;

    /**
     * The receiver turns the WeChat outcome broadcast into a listener call; success does not trust
     * the client and instead asks the server for the order state.
     */
    private void registerWXReceiver() {
        receiver = new ErrCodeReceiver();
        receiver.setOnReceiveErrCodeListener(new ErrCodeReceiver.OnReceiveErrCodeListener() {
            @Override
            public void onSuccess() {
                searchWXOrderState();
            }

            @Override
            public void onError() {
                showToast("支付错误");
            }

            @Override
            public void onCancel() {
                //TODO 取消
            }
        });
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action reach the receiver.
        filter.addAction("com.velrevex.wx.app.pay");
        registerReceiver(receiver, filter);
    }

    /**
     * Empty until a successful pre-order response sets it; a query started earlier would send it
     * unset.
     */
    private String wxOrderNumber;

    /**
     * 查询微信支付订单状态
     */
    private void searchWXOrderState() {

        showWaitingDialog("正在查询结果...", false, null);

        /** 请求延时执行 */
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Waits three seconds on a background thread before querying, so the UI thread
                    // is not blocked while the server receives the payment notice.
                    Thread.sleep(3000);

                    Map<String, String> params = new Hashtable<>();
                    params.put("out_trade_no", wxOrderNumber);

                    networkRequest.newAsyncRequest("https://www.edu-service.example/api/weixin_pay/queryorder", params);
                } catch (InterruptedException e) {
                    // If the wait is interrupted no query is sent, so the dialog is closed here
                    // instead of by a response.
                    e.printStackTrace();
                    dismissWaitingDialog();
                }

            }
        }).start();
    }


    /**
     * 初始化回调
     */
    private void initCallbacks() {
        // Both buttons route to onClick, which maps them to the payment codes used by
        // switchPayment.
        findViewById(R.id.pay_aliPay).setOnClickListener(this);
        findViewById(R.id.pay_weChat).setOnClickListener(this);
    }


    /**
     * 包月 / 推荐
     *
     * @param isRecommend
     */
    private void switchOrderType(boolean isRecommend) {
        ((ImageView) findViewById(R.id.pay_type_icon)).
                setImageResource(isRecommend ? R.drawable.pay_type_recommend : R.drawable.pay_type_normal);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_weChat:
                // 1 selects WeChat, 2 selects Alipay, matching switchPayment.
                switchPayment(1);
                break;
            case R.id.pay_aliPay:
                switchPayment(2);
                break;
        }
    }

    /**
     * 切换支付方式 1:微信 2:支付宝
     *
     * @param payID
     */
    private void switchPayment(int payID) {
        switch (payID) {
            case 1:
                requestWXPayInfo();
                break;
            case 2:
                // Created on first use and reused for later attempts on this screen.
                if (aliPay == null) aliPay = new AliPay(this);
                // The outcome arrives asynchronously through onSuccess, onFailed or
                // onPreOrderFailed, which close the dialog shown just below.
                aliPay.pay(this,
                        SPHelper.getInstance().getUserID(),
                        "3",
                        "4",
                        String.valueOf(orderBean.getMonthCount()),
                        getProductID()
                );

                showWaitingDialog("正在处理支付中 , 请稍候", false, null);
                break;
        }
    }

    private AliPay aliPay;

    /**
     * 请求微信支付数据
     */
    private void requestWXPayInfo() {
        // Hashtable rejects null keys and values, so a null user ID or product ID throws here
        // instead of being sent.
        Map<String, String> params = new Hashtable<>();
        params.put("uid", SPHelper.getInstance().getUserID());
        params.put("channel_id", "3");
        params.put("terminal_id", "4");
        params.put("type", "1");
        params.put("type_id", "4");
        params.put("months", String.valueOf(orderBean.getMonthCount()));
        params.put("product_id", ValueConfig.getProductID());

        // Closed by onResponse, onNetworkTimeout or onDataError of the network handler.
        showWaitingDialog("正在处理支付中 , 请稍候", false, null);

        networkRequest.newAsyncRequest("https://www.edu-service.example/api/weixin_pay/wechat_app_pay", params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page statistics need the onResume and onPause calls paired on every visit.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onSuccess() {
        dismissWaitingDialog();
        setResult(RESULT_CODE_PAID);
        finish();
    }

    @Override
    public void onFailed() {
        // The screen stays open after a failure so another payment method can be chosen.
        dismissWaitingDialog();
        showToast("支付失败");
        setResult(RESULT_CODE_NOT_PAID);
    }

    @Override
    public void onPreOrderFailed() {
        dismissWaitingDialog();
        // The server pre-order failed before Alipay started, reported as a server error.
        showToast("后台下单失败");
        setResult(RESULT_CODE_SERVER_ERROR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 无效订单数据时未注册接收器
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

}
