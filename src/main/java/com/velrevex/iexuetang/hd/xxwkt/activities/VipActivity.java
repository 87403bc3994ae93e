/*
 * Shows the VIP price offers for a product and starts payment for the offer the user picks.
 * onCreate sends three asynchronous requests: the price list, the service info and the event
 * image. onResponse parses each JSON reply into a String or a list of VIPOrderBean, and
 * onRequestCompleted puts these into a big and a small offer slot, a phone text and a header
 * image. A click on a slot opens a payment activity for result, and onActivityResult reports the
 * outcome, setting RESULT_CODE_PAID and the stored VIP flag on success. The DangBei path keeps a
 * private order number in SPHelper under "P_ORDER" from the SDK launch until order confirmation.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.utils.pay.DangBei.DangBei;
import com.velrevex.iexuetang.hd.xxwkt.utils.pay.DangBei.IPayDangBeiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class VipActivity extends BaseActivity implements NetworkRequest.RequestDataHandler {

    /**
     * The request codes tell the two kinds of payment activity apart in onActivityResult. The
     * result codes are what this activity hands back to its own caller.
     */
    static final int REQUEST_DANG_BEI = 2;
    static final int REQUEST_WECHAT_ALIPAY = 1;
    public static final int RESULT_CODE_PAID = 1;
    static final int RESULT_CODE_NOT_PAID = 2;

    @BindView(R.id.vip_big_logo)
    ImageView mVipBigLogo;

    /**
     * Created on the first DangBei order and then reused, so the same DangBeiCallbacks instance
     * later receives the confirmation result.
     */
    private DangBei dangBei;


    /**
     * The result is set to RESULT_CODE_NOT_PAID first, so a caller sees not-paid unless a
     * WeChat/Alipay payment later replaces it. A cancelable loading dialog stays up until the
     * price list arrives or a request fails.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout content
        setContentView(R.layout.activity_vip);
        // bind views
        ButterKnife.bind(this);
        // set default result
        setResult(RESULT_CODE_NOT_PAID);
        // show loading dialog
        showWaitingDialog("正在获取套餐数据...", true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // close dialog and finish
                dialog.dismiss();
                // Cancelling the loading dialog leaves the screen, because no offer can be shown
                // without the price list.
                finish();
            }
        });
        // set logo
        mVipBigLogo.setImageResource(R.drawable.vip_year_image);
        // request price list, service info and event image
        Map<String, String> ordersArg = new TreeMap<>();
        Map<String, String> eventArg = new TreeMap<>();
        ordersArg.put("product_id", getProductID());
        // Channel "3" and terminal "4" are the same values passed to DangBei.preOrder and switched
        // on in getPayActivity.
        ordersArg.put("channel_id", "3");
        ordersArg.put("terminal_id", "4");
        eventArg.put("product_id", getProductID());

        // One NetworkRequest sends all three calls. The handler methods below tell the replies
        // apart by URL.
        NetworkRequest networkRequest = new NetworkRequest(this);

        networkRequest.newAsyncRequest("http://www.api-host.example/api/price.product/get_vip_price_list", ordersArg);
        // The service-info call takes no parameters, so an empty map is sent.
        networkRequest.newAsyncRequest("http://www.api-host.example/api/product/get_service_info", new HashMap<String, String>());
        networkRequest.newAsyncRequest("http://www.api-host.example/api/product/get_activity_access_list", eventArg);
    }

    /**
     * open payment
     *
     * @param orderBean user click order bean
     */
    private void onOrderClick(final VIPOrderBean orderBean) {
        // goto alipay or wechat pay("1") or DangBei("2"), by payment channel
        switch ("1") {
            // The switch is on the constant "1", so this branch runs. The bean is parcelled into
            // the intent, and the result comes back under REQUEST_WECHAT_ALIPAY.
            case "1":
                Intent wePayAliPayActivity = new Intent(this, getPayActivity());
                wePayAliPayActivity.putExtra(TVWePayAliPayActivity.EXTRA_PAY_OBJECT, orderBean);
                startActivityForResult(wePayAliPayActivity, REQUEST_WECHAT_ALIPAY);
                break;
            // The DangBei branch first places a server pre-order.
            // DangBeiCallbacks.onRequestOpenSDK then opens the SDK activity, or onPreOrderFailed
            // shows a message.
            case "2":
                if (dangBei == null)
                    dangBei = new DangBei(new DangBeiCallbacks());
                // The month count comes from the bean type: for example, type 3 sends "12", and
                // types outside 1 to 5 send "-1".
                dangBei.preOrder(SPHelper.getInstance().getUserID(), "3", "4", String.valueOf(orderBean.getMonthCount()), getProductID(), orderBean.name, orderBean.name);
                break;
        }
    }

    /**
     * get payment by terminal
     *
     * @return payment activity class
     */
    private Class<?> getPayActivity() {
        // Because the switch is on the constant "4", TVWePayAliPayActivity is returned.
        // HDWePayAliPayActivity is returned for any other terminal id.
        Class<?> payActivity;
        // platform id
        switch ("4") {
            case "4":
                payActivity = TVWePayAliPayActivity.class;
                break;
            case "2":
            case "3":
            default:
                payActivity = HDWePayAliPayActivity.class;
                break;
        }
        return payActivity;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_WECHAT_ALIPAY:
                // Success is judged by the pay activity's own RESULT_CODE_PAID. The VIP flag is
                // saved locally before finishing, so the caller receives RESULT_CODE_PAID.
                if (resultCode == TVWePayAliPayActivity.RESULT_CODE_PAID) {
                    showToast("支付完成!");
                    setResult(RESULT_CODE_PAID);
                    SPHelper.getInstance().setVIPState(true);
                    finish();
                } else {
                    showToast("支付未完成");
                }
                break;
            case REQUEST_DANG_BEI:
                if (resultCode == RESULT_OK) {
                    // The DangBei outcome is read from the "back" extra. A missing extra gives -1,
                    // which falls to the default toast. Code 1 asks the server to confirm the
                    // order number that onRequestOpenSDK saved, and the answer arrives in
                    // DangBeiCallbacks.
                    int dbResultCode = data.getIntExtra("back", -1);
                    switch (dbResultCode) {
                        case 0:
                            // Code 0 is ignored and shows no message.
                            break;
                        case 1:
                            // confirm
                            showWaitingDialog("正在确认订单状态", false, null);
                            dangBei.orderConfirm(SPHelper.getInstance().getString("P_ORDER"));
                            break;
                        case 2:
                            showToast("当贝SDK 支付未完成");
                            break;
                        case 3:
                            showToast("获取订单信息失败 , 请联系客服");
                            break;
                        default:
                            showToast("当贝SDK 未返回预料的结果码");
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Parses a raw reply according to its URL. It returns the types onRequestCompleted checks for:
     * a String or null for service info and the event image, and an ArrayList of VIPOrderBean for
     * the price list. Unknown URLs give null. Text that is not JSON, or a missing field, throws
     * out of this method.
     */
    @Override
    public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {
        JsonParser parser = new JsonParser();
        // get phone number
        if (url.equals("http://www.api-host.example/api/product/get_service_info")) {
            JsonObject responseData = parser.parse(response).getAsJsonObject();
            JsonArray arrayData = responseData.get("data").getAsJsonArray();
            for (JsonElement jsonElement : arrayData) {
                // An entry counts only when its name is present, not JSON null, and equal to
                // "customer_phone". The first match returns as "remark: value"; for example,
                // remark "Tel" and value "123" give "Tel: 123".
                JsonObject data = jsonElement.getAsJsonObject();
                // find customer phone number
                if (data.has("name") && !data.get("name").isJsonNull())
                    if (data.get("name").getAsString().equals("customer_phone"))
                        return String.format("%s: %s", data.get("remark").getAsString(), data.get("value").getAsString());
            }
            // can't get customer phone number
            return null;
        } else if (url.equals("http://www.api-host.example/api/price.product/get_vip_price_list")) {
            // The offers sit under data.list. Every entry needs all six fields, or a getAs call
            // throws.
            JsonObject dataObject = parser.parse(response).getAsJsonObject().get("data").getAsJsonObject();
            ArrayList<VIPOrderBean> result = new ArrayList<>();
            JsonArray dataArray = dataObject.get("list").getAsJsonArray();
            for (JsonElement jsonElement : dataArray) {
                JsonObject data = jsonElement.getAsJsonObject();
                String productName = data.get("name").getAsString();
                String remark = data.get("remark").getAsString();
                String productID = data.get("product_id").getAsString();
                int priceType = data.get("price_type").getAsInt();
                double price = data.get("price").getAsDouble();
                // The raw price is scaled by 0.01; for example, 1990 becomes about 19.9.
                price *= 0.01;
                // An is_recommend value of 2 marks a recommended offer; any other value does not.
                boolean isRecommend = data.get("is_recommend").getAsInt() == 2;
                result.add(new VIPOrderBean(productName, remark, price, productID, isRecommend, priceType));
            }
            return result;
        } else if (url.equals("http://www.api-host.example/api/product/get_activity_access_list")) {
            JsonObject responseData = parser.parse(response).getAsJsonObject();
            // A reply code other than 200, an empty list or an unusable first entry returns null.
            // In each case onRequestCompleted shows the default vip_logo instead.
            if (responseData.get("code").getAsInt() != 200)
                return null;
            JsonObject data = responseData.get("data").getAsJsonObject();
            JsonArray dataList = data.get("list").getAsJsonArray();
            if (dataList.size() <= 0)
                return null;
            String eventImageUrl;
            boolean isDel;
            boolean isEnable;
            boolean isOutDate;
            // Only the first list entry is examined. It is rejected when its fileurl is empty, del
            // is 2, status is not 1, or out_date is 1.
            JsonObject obj = dataList.get(0).getAsJsonObject();
            eventImageUrl = obj.get("fileurl").getAsString();
            isDel = obj.get("del").getAsInt() == 2;
            isEnable = obj.get("status").getAsInt() == 1;
            isOutDate = obj.get("out_date").getAsInt() == 1;
            if (TextUtils.isEmpty(eventImageUrl) || isDel || !isEnable || isOutDate)
                return null;
            return eventImageUrl;
        } else return null;
    }


    /**
     * Applies each parsed result to the screen according to its URL. The event-image and
     * service-info results only change their own views. A null price list closes the activity; a
     * list fills both slots and dismisses the loading dialog.
     */
    @Override
    public void onRequestCompleted(@NonNull String url, @Nullable Object object) {
        // event image
        if (url.equals("http://www.api-host.example/api/product/get_activity_access_list") && object != null && object instanceof String) {
            try {
                // Glide loads the image URL into the header view, using vip_logo as both
                // placeholder and error image. Exceptions thrown while starting the load are
                // caught and ignored.
                Glide.with(this).setDefaultRequestOptions(new RequestOptions()
                        .placeholder(R.drawable.vip_logo)
                        .error(R.drawable.vip_logo)
                        .centerInside())
                        .load(object)
                        .into((ImageView) findViewById(R.id.vip_shop_title_logo));
            } catch (Exception ignored) {
            }
        } else
        if (url.equals("http://www.api-host.example/api/product/get_activity_access_list") && object == null) {
            ((ImageView) findViewById(R.id.vip_shop_title_logo)).setImageResource(R.drawable.vip_logo);
        }

        // customer phone number
        if (url.equals("http://www.api-host.example/api/product/get_service_info")) {
            // A null or empty phone string hides the view with INVISIBLE, which keeps its layout
            // space.
            if (object != null && object instanceof String && !TextUtils.isEmpty((String) object))
                ((TextView) findViewById(R.id.vip_shop_server_phone)).setText((String) object);
            else
                findViewById(R.id.vip_shop_server_phone).setVisibility(View.INVISIBLE);
        } else
        // price list
        if (url.equals("http://www.api-host.example/api/price.product/get_vip_price_list") && object == null) {
            // request fail , finish activity
            dismissWaitingDialog();
            showToast("暂无套餐数据");
            finish();
        } else
        if (url.equals("http://www.api-host.example/api/price.product/get_vip_price_list") && object != null && object instanceof ArrayList) {
            ArrayList<VIPOrderBean> result = (ArrayList<VIPOrderBean>) object;
            // The first pass records which types and flags occur anywhere in the list, because
            // setBoutique decides from the whole list and not only from the current bean.
            boolean isHasRecommend = false;
            boolean isHasThreeYear = false;
            boolean isHasExperience = false;
            boolean isHasMonth = false;
            boolean isSetBoutiqueData = false;
            for (int index = 0; index < result.size(); index++) {
                VIPOrderBean bean = result.get(index);
                isHasThreeYear |= bean.getType() == 5;
                isHasRecommend |= bean.isRecommend();
                isHasExperience |= bean.getType() == 6;
                isHasMonth |= bean.getType() == 1;
            }
            // In the second pass, recommended beans fill the big slot if any exist; otherwise type
            // 3 beans do. A later match overwrites an earlier one. Every other bean goes through
            // setBoutique until one fills the small slot. Example with types 1, 3 and 5, none
            // recommended: type 3 goes to the big slot, type 1 is refused because a type 5 exists,
            // and type 5 goes to the small slot.
            for (int index = 0; index < result.size(); index++) {
                VIPOrderBean bean = result.get(index);
                if (isHasRecommend) {
                    if (bean.isRecommend())
                        setData(true, bean);
                    else if (!isSetBoutiqueData)
                        isSetBoutiqueData = setBoutique(isHasExperience, isHasThreeYear, isHasMonth, bean);
                } else {
                    if (bean.getType() == 3)
                        setData(true, bean);
                    else if (!isSetBoutiqueData)
                        isSetBoutiqueData = setBoutique(isHasExperience, isHasThreeYear, isHasMonth, bean);
                }
            }
            // The loading dialog is dismissed here, and only after both slots have been handled.
            dismissWaitingDialog();
        }
    }

    /**
     * set data to ui
     *
     * @param isRecommend is isRecommend order
     * @param bean        the order bean
     */
    private void setData(boolean isRecommend, final VIPOrderBean bean) {
        // The big slot shows the price and unit as given. The small slot shows a type 5 (36-month)
        // offer per year, with the price divided by 3 and a yearly unit; for example, 360.0 is
        // shown as 120.0. Each slot's listener disables the clicked view before payment opens, so
        // a repeated press does not start payment twice. onResume enables both slots again.
        if (isRecommend) {
            ((TextView) findViewById(R.id.vip_shop_big_unit)).setText(bean.getUnit());
            ((TextView) findViewById(R.id.vip_shop_big_price)).setText(String.valueOf(bean.getPrice()));
            ((TextView) findViewById(R.id.vip_shop_big_info)).setText(bean.getMessage());
            findViewById(R.id.vip_shop_big).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setEnabled(false);
                    onOrderClick(bean);
                }
            });
        } else {
            ((TextView) findViewById(R.id.vip_shop_small_unit)).setText(bean.type == 5 ? "/年" : bean.getUnit());
            ((TextView) findViewById(R.id.vip_shop_small_price)).setText(bean.type == 5 ? String.valueOf(bean.getPrice() / 3) : String.valueOf(bean.getPrice()));
            ((TextView) findViewById(R.id.vip_shop_small_info)).setText(bean.getMessage());
            findViewById(R.id.vip_shop_small).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setEnabled(false);
                    onOrderClick(bean);
                }
            });
        }
    }

    /**
     * set data to ui
     *
     * @param isHasExperience has experience order
     * @param isHasThreeYear  has three year order
     * @param isHasMonth      has month order
     * @param bean            buy order bean
     * @return is set success
     */
    private boolean setBoutique(boolean isHasExperience, boolean isHasThreeYear, boolean isHasMonth, final VIPOrderBean bean) {
        // Chooses the small-slot offer in this order: type 6 if the list has one, else type 5,
        // else type 1. When the list has none of these three types, the first bean offered is
        // taken. It returns false when the bean does not match, so the caller tries the next bean.
        if (isHasExperience) {
            if (bean.type == 6) {
                setData(false, bean);
                return true;
            }
        } else if (isHasThreeYear) {
            if (bean.type == 5) {
                setData(false, bean);
                return true;
            }
        } else if (!isHasMonth) {
            setData(false, bean);
            return true;
        } else if (bean.type == 1) {
            setData(false, bean);
            return true;
        }
        return false;
    }

    /**
     * A timeout on any of the three requests, including the image and phone requests, closes the
     * screen.
     */
    @Override
    public void onNetworkTimeout(@NonNull String url) {
        // request fail , finish activity
        dismissWaitingDialog();
        showToast("网络请求异常 , 无法获取到套餐数据");
        finish();
    }

    /**
     * A data error for any URL also closes the screen, and the exception text is appended to the
     * toast.
     */
    @Override
    public void onDataError(@NonNull String url, @NonNull Exception exception) {
        // request fail , finish activity
        dismissWaitingDialog();
        showToast("网络数据异常 , 无法获取到套餐数据 " + exception);
        finish();
    }


    /**
     * Re-enables both slots that a click disabled, so they are clickable again after a payment
     * activity returns. The MobclickAgent calls here and in onPause are made as a pair.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // enable button
        findViewById(R.id.vip_shop_big).setEnabled(true);
        findViewById(R.id.vip_shop_small).setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * DangBei sdk result callbacks
     */
    private class DangBeiCallbacks implements IPayDangBeiCallback {

        /**
         * After a confirmed DangBei payment, the P_ORDER entry saved by onRequestOpenSDK is
         * removed before the screen closes.
         */
        @Override
        public void onSuccess() {
            dismissWaitingDialog();
            SPHelper.getInstance().remove("P_ORDER");
            showToast("支付完成!");
            finish();
        }

        @Override
        public void onFailed() {
            dismissWaitingDialog();
            showToast("支付未完成");
        }

        @Override
        public void onPreOrderFailed() {
            // server pre-order failed
            dismissWaitingDialog();
            showToast("后台下单失败");
        }

        @Override
        public void onRequestOpenSDK(@NonNull String PID, @NonNull String order, @NonNull String privateOrderNo, @NonNull String Pname, @NonNull String Pprice, @NonNull String Pdesc, @NonNull String Pchannel) {
            // keep private order number for confirmation, then open the sdk
            dismissWaitingDialog();
            // privateOrderNo is stored because onActivityResult reads P_ORDER back to confirm the
            // order once the SDK activity returns. The other values are passed to
            // DangBeiPayActivity unchanged as extras.
            SPHelper.getInstance().save("P_ORDER", privateOrderNo);
            Intent intent = new Intent(VipActivity.this, DangBeiPayActivity.class);
            intent.putExtra("PID", PID);
            intent.putExtra("order", order);
            intent.putExtra("Pname", Pname);
            intent.putExtra("Pprice", Pprice);
            intent.putExtra("Pdesc", Pdesc);
            intent.putExtra("Pchannel", Pchannel);
            startActivityForResult(intent, REQUEST_DANG_BEI);
        }
    }

    /**
     * Holds one price offer and is passed to the pay activity as a Parcelable. The type decides
     * the month count and the unit: 1 is 1 month, 2 is 3 months, 3 is 12, 4 is 24 and 5 is 36. Any
     * other type gives -1 months and a bare unit string.
     */
    public static class VIPOrderBean implements Parcelable {

        private String name;
        private String message;
        private double price;
        private String id;
        private int type;
        private boolean isRecommend;

        VIPOrderBean(String name, String message, double price, String id, boolean isRecommend, int type) {
            this.name = name;
            this.message = message;
            this.price = price;
            this.id = id;
            this.isRecommend = isRecommend;
            this.type = type;
        }

        /**
         * Fields are read in the exact order writeToParcel writes them, so the two methods must
         * change together. isRecommend is carried as the int 1 or 0.
         */
        protected VIPOrderBean(Parcel in) {
            name = in.readString();
            message = in.readString();
            price = in.readDouble();
            id = in.readString();
            type = in.readInt();
            isRecommend = in.readInt() == 1;
        }

        public static final Creator<VIPOrderBean> CREATOR = new Creator<VIPOrderBean>() {
            @Override
            public VIPOrderBean createFromParcel(Parcel in) {
                return new VIPOrderBean(in);
            }

            @Override
            public VIPOrderBean[] newArray(int size) {
                return new VIPOrderBean[size];
            }
        };

        public String getName() {
            return name;
        }

        public String getMessage() {
            return message;
        }

        public double getPrice() {
            return price;
        }

        public String getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        /**
         * For example, type 4 gives 24 and type 6 gives -1. The result is sent as a string in the
         * DangBei pre-order.
         */
        public int getMonthCount() {
            int monthCount;
            switch (type) {
                case 1:
                    monthCount = 1;
                    break;
                case 2:
                    monthCount = 3;
                    break;
                case 3:
                    monthCount = 12;
                    break;
                case 4:
                    monthCount = 24;
                    break;
                case 5:
                    monthCount = 36;
                    break;
                default:
                    monthCount = -1;
            }
            return monthCount;
        }

        public String getUnit() {
            String unit;
            switch (type) {
                case 1:
                    unit = "元/月";
                    break;
                case 2:
                    unit = "元/季";
                    break;
                case 3:
                    unit = "元/年";
                    break;
                case 4:
                    unit = "元/2年";
                    break;
                case 5:
                    unit = "元/3年";
                    break;
                default:
                    unit = "元";
            }
            return unit;
        }

        public boolean isRecommend() {
            return isRecommend;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(message);
            dest.writeDouble(price);
            dest.writeString(id);
            dest.writeInt(type);
            dest.writeInt(isRecommend ? 1 : 0);
        }
    }

}
