/*
 * Covers buying VIP as user 2, signed in without VIP, against the stub backend. It checks
 * VipActivity's packages, the TV and HD pay screens, the WeChat entry activity and the DangBei
 * pre-order path. Screens are reached as in the app: from the home VIP button to VipActivity, then
 * to a pay screen built from the intent it starts. The backend keeps each created order in
 * server.orders, which tests read, or edit to mark an order paid or remove it, while holding the
 * server's lock. Each TV pay screen is stored in payScreens and destroyed after the test, so its
 * polling stops.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.latestToast;
import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.text;
import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.velrevex.iexuetang.hd.xxwkt.activities.HDWePayAliPayActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.MainActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.TVWePayAliPayActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.VipActivity;
import com.velrevex.iexuetang.hd.xxwkt.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Backend;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private Backend server;

    @Before
    public void setUp() {
        server = TestSupport.freshStart();
        // Every test here runs as user 2, signed in without VIP.
        TestSupport.signIn("2", "13800000002", false);
    }

    private static VipActivity openVipFromHome() {
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.main_vip_center).performClick();
        final Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), intent.getComponent().getClassName());
        final VipActivity vip = Robolectric.buildActivity(VipActivity.class, intent).setup().get();
        // Waits for the price reply, so callers get a filled page.
        waitUntil(() -> ((TextView) vip.findViewById(R.id.vip_shop_big_price)).length() > 0);
        return vip;
    }

    private Map<String, Object> order(String outTradeNo) {
        // Scans the orders under the lock for a matching out_trade_no, and returns null when none
        // matches.
        synchronized (server) {
            for (Map<String, Object> o : server.orders) if (outTradeNo.equals(o.get("out_trade_no"))) return o;
        }
        return null;
    }

    private Map<String, Object> newestOrder() {
        synchronized (server) {
            // The last entry is the newest order. Callers must have created one first, because an
            // empty list makes the index -1 and get throws.
            return server.orders.get(server.orders.size() - 1);
        }
    }

    @Test
    public void vipPageShowsTheServersPackagesPhoneAndEventImage() {
        final VipActivity vip = openVipFromHome();
        // The big slot shows the year package's price, unit and text. The small slot shows the
        // experience package at 1.0.
        assertEquals("198.0", text(vip, R.id.vip_shop_big_price));
        assertEquals("元/年", text(vip, R.id.vip_shop_big_unit));
        assertEquals("畅看全部课程一年", text(vip, R.id.vip_shop_big_info));
        assertEquals("1.0", text(vip, R.id.vip_shop_small_price));
        waitUntil(() -> text(vip, R.id.vip_shop_server_phone).length() > 0);
        assertEquals("客服电话: 400-800-1234", text(vip, R.id.vip_shop_server_phone));
        waitUntil(() -> ((ImageView) vip.findViewById(R.id.vip_shop_title_logo)).getDrawable() != null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void packageChoiceRules() {
        final List<Object> prices = (List<Object>) server.seed.get("vip_prices");
        // A shallow copy: it holds the same package maps, so restoring the list does not undo
        // changes made inside those maps.
        final List<Object> saved = new ArrayList<>(prices);
        try {
            prices.remove(3); // no experience package: the three-year one is shown per year
            VipActivity vip = openVipFromHome();
            assertEquals("133.0", text(vip, R.id.vip_shop_small_price));
            assertEquals("/年", text(vip, R.id.vip_shop_small_unit));

            // Sets is_recommend to 1 on every remaining package before the recommended one is
            // removed.
            for (Object p : prices) ((Map<String, Object>) p).put("is_recommend", 1L);
            prices.remove(2); // nothing recommended: the year package is the big one, the month the small one
            vip = openVipFromHome();
            assertEquals("198.0", text(vip, R.id.vip_shop_big_price));
            assertEquals("29.0", text(vip, R.id.vip_shop_small_price));
            assertEquals("元/月", text(vip, R.id.vip_shop_small_unit));
        } finally {
            // The is_recommend edits live in the shared maps, so after the list is restored the
            // value 2 is put back by hand on the second entry.
            prices.clear();
            prices.addAll(saved);
            ((Map<String, Object>) prices.get(1)).put("is_recommend", 2L);
        }
    }

    /**
     * Intent of the pay screen opened last, kept so its result can be delivered back to
     * VipActivity through receiveResult.
     */
    private Intent payIntent;
    private final List<org.robolectric.android.controller.ActivityController<?>> payScreens = new ArrayList<>();

    /** Closes the pay screens as the system would, so their pollers stop (AsyncTask runs them one at a time). */
    @org.junit.After
    public void closePayScreens() {
        for (org.robolectric.android.controller.ActivityController<?> screen : payScreens) screen.pause().stop().destroy();
    }

    /** Clicks the recommended package and opens the pay screen it starts. */
    private TVWePayAliPayActivity openTvPay(VipActivity vip) {
        vip.findViewById(R.id.vip_shop_big).performClick();
        // VipActivity starts the pay screen for a result, so the intent comes from the for-result
        // queue.
        final Intent intent = payIntent = shadowOf(vip).getNextStartedActivityForResult().intent;
        assertEquals(TVWePayAliPayActivity.class.getName(), intent.getComponent().getClassName());
        final org.robolectric.android.controller.ActivityController<TVWePayAliPayActivity> screen = Robolectric.buildActivity(TVWePayAliPayActivity.class, intent).setup();
        // Recorded so closePayScreens can tear the screen down after the test.
        payScreens.add(screen);
        return screen.get();
    }

    @Test
    public void tvPayShowsTheOrdersQrCodeAndKeepsPollingWhileUnpaid() {
        final VipActivity vip = openVipFromHome();
        final TVWePayAliPayActivity pay = openTvPay(vip);
        // Moving focus to Alipay must switch the shown name and load a QR code for an order.
        pay.findViewById(R.id.pay_aliPay).requestFocus();
        waitUntil(() -> "支付宝支付".equals(text(pay, R.id.pay_name)) && ((ImageView) pay.findViewById(R.id.pay_qrCode)).getDrawable() != null);
        final Map<String, Object> order = newestOrder();
        // The order created for the recommended package must be for 12 months with type 2.
        assertEquals(12L, order.get("months"));
        assertEquals(2L, order.get("type_id"));
        // Three seconds of main-looper time lets the poller run while the order is still unpaid,
        // and the screen must stay open.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue("unpaid keeps polling", !pay.isFinishing());

        // Backing out finishes the screen. Once receiveResult hands the code to VipActivity, it
        // shows the payment-not-done toast.
        pay.onBackPressed();
        assertTrue(pay.isFinishing());
        shadowOf(vip).receiveResult(payIntent, shadowOf(pay).getResultCode(), null);
        assertEquals("支付未完成", latestToast());
    }

    @Test
    public void pollerClosesWithTheResultOfEachFinalCodeAndAPaidOrderMakesVip() {
        final VipActivity vip = openVipFromHome();
        // The pay screen opens with WeChat focused, which makes the order and starts polling.
        final TVWePayAliPayActivity pay = openTvPay(vip);
        waitUntil(() -> "微信支付".equals(text(pay, R.id.pay_name)) && ((ImageView) pay.findViewById(R.id.pay_qrCode)).getDrawable() != null);
        // Billing never pays: the test marks the order paid in the server's state, and takes it back after.
        final Map<String, Object> paid = newestOrder();
        synchronized (server) {
            paid.put("paid", true);
        }
        try {
            // The next poll sees the paid order and closes with RESULT_CODE_PAID. A new home
            // screen then shows the membership-expiry hint.
            waitUntil(pay::isFinishing);
            assertEquals(TVWePayAliPayActivity.RESULT_CODE_PAID, shadowOf(pay).getResultCode());
            assertEquals("购买成功!", latestToast());
            final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitUntil(() -> text(home, R.id.main_vip_tigs).startsWith("温馨提示：您的会员于"));
        } finally {
            synchronized (server) {
                paid.put("paid", false);
            }
        }

        // The button is enabled again so that the second click, made inside openTvPay, is handled.
        vip.findViewById(R.id.vip_shop_big).setEnabled(true);
        final TVWePayAliPayActivity lostPay = openTvPay(vip);
        // Waits for a new order, compared by identity with the paid one, and for its QR code,
        // before removing that order from the server.
        waitUntil(() -> newestOrder() != paid && ((ImageView) lostPay.findViewById(R.id.pay_qrCode)).getDrawable() != null);
        synchronized (server) {
            server.orders.remove(newestOrder()); // the server no longer knows the order
        }
        waitUntil(lostPay::isFinishing);
        // With the order gone from the server, polling ends with RESULT_CODE_ERROR and the
        // order-missing toast.
        assertEquals(TVWePayAliPayActivity.RESULT_CODE_ERROR, shadowOf(lostPay).getResultCode());
        assertEquals("订单不存在 如已扣款请联系客服!", latestToast());
    }

    @Test
    public void packageWithoutMonthsIsRefused() {
        final TVWePayAliPayActivity pay = Robolectric.buildActivity(TVWePayAliPayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TVWePayAliPayActivity.class)).setup().get();
        // An intent with no package extras, and so no months, is refused at once with a toast, and
        // the screen finishes.
        assertTrue(pay.isFinishing());
        assertEquals("无效支付信息数据", latestToast());
    }

    private HDWePayAliPayActivity openHdPay() {
        final VipActivity vip = openVipFromHome();
        vip.findViewById(R.id.vip_shop_big).performClick();
        // Copies the extras from the TV pay intent but points it at HDWePayAliPayActivity with
        // setClass.
        final Intent intent = new Intent(shadowOf(vip).getNextStartedActivityForResult().intent).setClass(vip, HDWePayAliPayActivity.class);
        return Robolectric.buildActivity(HDWePayAliPayActivity.class, intent).setup().get();
    }

    @Test
    public void hdWeChatPayHandsTheServersOrderToTheSdkAndChecksTheResult() {
        final HDWePayAliPayActivity pay = openHdPay();
        final int before = server.orders.size();
        pay.findViewById(R.id.pay_weChat).performClick();
        // The WeChat click must add exactly one order while the screen stays open. The second wait
        // passes once the order-fetch failure toast is not the latest toast.
        waitUntil(() -> server.orders.size() == before + 1 && !pay.isFinishing());
        waitUntil(() -> latestToast() == null || !latestToast().equals("获取订单信息失败"));

        // WeChat answers the app's entry activity, which passes the result on to the pay screen.
        final WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)).setup().get();
        final PayResp resp = new PayResp();
        resp.errCode = 0;
        // Even with errCode 0 the server still holds the order as unpaid, so the entry activity
        // finishes and the pay screen ends with the not-paid toast and RESULT_CODE_ERROR.
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        waitUntil(() -> "订单未支付 如已扣款请联系客服!".equals(latestToast()));
        assertEquals(HDWePayAliPayActivity.RESULT_CODE_ERROR, shadowOf(pay).getResultCode());
    }

    @Test
    public void hdAliPayReportsTheUnpaidAnswer() {
        final HDWePayAliPayActivity pay = openHdPay();
        pay.findViewById(R.id.pay_aliPay).performClick();
        // Alipay ends with the fail toast and RESULT_CODE_NOT_PAID, and the newest order's paid
        // flag stays false.
        waitUntil(() -> "支付失败".equals(latestToast()));
        assertEquals(HDWePayAliPayActivity.RESULT_CODE_NOT_PAID, shadowOf(pay).getResultCode());
        assertEquals(Boolean.FALSE, newestOrder().get("paid"));
    }

    @Test
    public void dangBeiPreOrdersOnTheServerAndConfirmsTheOrder() {
        // Callbacks append in the order they fire, so the list size shows how far the flow has
        // got: order number, then paid or unpaid, then pre-order failed.
        final List<String> calls = new ArrayList<>();
        final com.velrevex.iexuetang.hd.xxwkt.utils.pay.DangBei.DangBei dangBei = new com.velrevex.iexuetang.hd.xxwkt.utils.pay.DangBei.DangBei(
                new com.velrevex.iexuetang.hd.xxwkt.utils.pay.DangBei.IPayDangBeiCallback() {
                    @Override
                    public void onRequestOpenSDK(String PID, String order, String privateOrderNo, String Pname, String Pprice, String Pdesc, String Pchannel) {
                        // The SDK must be given the year package's price formatted with two
                        // decimals.
                        assertEquals("the year package's price", "198.00", Pprice);
                        calls.add(privateOrderNo);
                    }

                    @Override
                    public void onSuccess() {
                        calls.add("paid");
                    }

                    @Override
                    public void onFailed() {
                        calls.add("unpaid");
                    }

                    @Override
                    public void onPreOrderFailed() {
                        calls.add("pre-order failed");
                    }
                });
        // With 2 as the first argument, a pre-order is created on the server. The callback
        // receives its out_trade_no, which must equal the newest order's.
        dangBei.preOrder("2", "3", "4", "12", "14", "年度会员", "年度会员");
        waitUntil(() -> calls.size() == 1);
        assertEquals(newestOrder().get("out_trade_no"), calls.get(0));
        // Confirming an order that nobody has paid must report unpaid.
        dangBei.orderConfirm(calls.get(0));
        waitUntil(() -> calls.size() == 2);
        assertEquals("unpaid", calls.get(1));
        // With 999 as the first argument, the pre-order is expected to fail with no order passed
        // to the SDK.
        dangBei.preOrder("999", "3", "4", "12", "14", "年度会员", "年度会员");
        waitUntil(() -> calls.size() == 3);
        assertEquals("pre-order failed", calls.get(2));

        // The SDK activity, started with no extras, must set a result intent whose back extra is
        // 2.
        final android.app.Activity sdk = Robolectric.buildActivity(com.dangbei.dangbeipaysdknew.DangBeiPayActivity.class).setup().get();
        assertEquals(2, shadowOf(sdk).getResultIntent().getIntExtra("back", -1));
    }
}
