/*
 * Lists the user's purchase orders in a vertical RecyclerViewTV. Each onStart posts the user ID,
 * product ID and status "2" to the order-list endpoint while a waiting dialog shows. onResponse
 * turns the JSON reply into OrderHistoryBean rows with formatted dates and a type code derived
 * from the month count. onRequestCompleted then passes a non-empty list to the adapter or shows a
 * toast. The network request object and the adapter are created in onViewCreated, which Android
 * runs before onStart.
 */
package com.velrevex.iexuetang.hd.xxwkt.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.open.androidtvwidget.leanback.recycle.LinearLayoutManagerTV;
import com.open.androidtvwidget.leanback.recycle.RecyclerViewTV;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.adapters.OrderHistoryAdapter;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseFragment;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public final class OrderHistoryFragment extends BaseFragment implements OrderHistoryAdapter.OnOrderHistoryClickCallback, NetworkRequest.RequestDataHandler {

    /**
     * Kept so the recycler view can be looked up from the inflated layout.
     */
    private View fragmentView;
    private OrderHistoryAdapter historyAdapter;

    private NetworkRequest networkRequest;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return container == null ? null : inflater.inflate(R.layout.fragment_user_center_order, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view != null) {
            this.fragmentView = view;

            this.networkRequest = new NetworkRequest(this);

            this.historyAdapter = new OrderHistoryAdapter(this);

            final RecyclerViewTV recyclerView = this.fragmentView.findViewById(R.id.recycleView);
            recyclerView.setSelectedItemAtCentered(true);
            recyclerView.setLayoutManager(new LinearLayoutManagerTV(this.fragmentView.getContext(), LinearLayoutManagerTV.VERTICAL, false));
            recyclerView.setAdapter(this.historyAdapter);

        }


    }

    @Override
    public void onStart() {
        super.onStart();

        // TreeMap iterates the parameters in key order: product_id, status, uid.
        final Map<String, String> postData = new TreeMap<>();
        postData.put("uid", SPHelper.getInstance().getUserID());
        postData.put("product_id", getProductID());
        postData.put("status", "2");

        // The dialog is closed in onRequestCompleted, onNetworkTimeout and onDataError.
        showWaitingDialog("正在获取订单记录", false, null);
        this.networkRequest.newAsyncRequest("http://www.edu-portal.example/api/weixin_pay/get_order_list", postData);

    }

    /**
     * 点击项目时回调方法
     *
     * @param orderHistoryBean 返回选择项目的实例
     * @param index            当前项目的索引
     */
    @Override
    public void onOrderHistoryClick(@NonNull OrderHistoryFragment.OrderHistoryBean orderHistoryBean, int index) {

    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public Object onResponse(@NonNull String requestID, @NonNull String dataStr) throws Exception {

        final JsonObject jsonObject = new JsonParser().parse(dataStr).getAsJsonObject();
        final ArrayList<OrderHistoryBean> resultList = new ArrayList<>();
        // Code 10003 yields an empty list, which onRequestCompleted reports as no purchases. Any
        // other code expects a data object holding a list array; if either is absent, the chained
        // get calls throw.
        if (jsonObject.get("code").getAsInt() != 10003) {

            // Year, month and day with Chinese unit characters, formatted in the device's default
            // time zone.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
            final JsonArray dataArray = jsonObject.get("data").getAsJsonObject().get("list").getAsJsonArray();
            for (final JsonElement jsonElement : dataArray) {
                final JsonObject dataObject = jsonElement.getAsJsonObject();

                final String orderID = dataObject.get("out_trade_no").getAsString();
                // The server sends seconds; multiplying by 1000L gives milliseconds for Date, for
                // example 1500000000 becomes 1500000000000.
                final long orderCreateTime = dataObject.get("create_time").getAsLong() * 1000L;
                // The end date shown for an order comes from update_time.
                final long orderValidateTime = dataObject.get("update_time").getAsLong() * 1000L;
                final int months = dataObject.get("months").getAsInt();
                final OrderHistoryFragment.OrderHistoryBean historyBean = new OrderHistoryBean(
                        orderID,
                        simpleDateFormat.format(new Date(orderCreateTime)),
                        simpleDateFormat.format(new Date(orderValidateTime)),
                        months
                );
                resultList.add(historyBean);
            }
        }

        // The list is always returned, possibly empty, never null.
        return resultList;
    }

    @Override
    public void onRequestCompleted(@NonNull String requestID, @Nullable Object responseData) {
        this.dismissWaitingDialog();
        if (responseData == null) {
            showToast("无法获取订单历史数据");
        } else {
            // This unchecked cast relies on the response data being the
            // ArrayList<OrderHistoryBean> that onResponse builds.
            ArrayList<OrderHistoryBean> orderList = (ArrayList<OrderHistoryBean>) responseData;

            // An empty list shows a toast and leaves the adapter unchanged.
            if (orderList.size() <= 0) {
                showToast("您目前还没有购买任何套餐哦");
            } else {
                this.historyAdapter.updateSource(orderList, true);
            }
        }
    }

    @Override
    public void onNetworkTimeout(@NonNull String requestID) {
        this.dismissWaitingDialog();
        showToast("请求超时");
    }

    @Override
    public void onDataError(@NonNull String requestID, @NonNull Exception exception) {
        this.dismissWaitingDialog();
        // The toast appends the exception's toString text.
        showToast("数据解析异常 " + exception);
    }

    /**
     * Holds one order row: the order ID, two preformatted date strings and a type code. It is
     * Parcelable, so it can be passed through Android parcels.
     */
    public static final class OrderHistoryBean implements Parcelable {

        private String orderID;
        private String startTime;
        private String endTime;
        /**
         * Always 1, 2 or 3, set from the month count in the constructor.
         */
        private int type;

        OrderHistoryBean(String orderID, String startTime, String endTime, int months) {
            this.orderID = orderID;
            this.startTime = startTime;
            this.endTime = endTime;
            // The month count maps to type 3 for 1 or fewer (including 0 or negative), to 2 for 2
            // to 11, and to 1 for 12 or more; for example 6 months gives 2.
            if (months <= 1) {
                this.type = 3;
            } else if (months < 12) {
                this.type = 2;
            } else {
                this.type = 1;
            }
        }

        /**
         * Fields must be read in the same order writeToParcel writes them: three strings, then the
         * int.
         */
        OrderHistoryBean(Parcel parcel) {
            this.orderID = parcel.readString();
            this.startTime = parcel.readString();
            this.endTime = parcel.readString();
            this.type = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.orderID);
            dest.writeString(this.startTime);
            dest.writeString(this.endTime);
            dest.writeInt(this.type);
        }

        @Override
        public int describeContents() {
            // 0 means the parcel carries no special objects such as file descriptors.
            return 0;
        }

        /**
         * Parcelable requires this CREATOR to rebuild single beans and arrays of beans from a
         * Parcel.
         */
        public static final Creator<OrderHistoryFragment.OrderHistoryBean> CREATOR = new Creator<OrderHistoryFragment.OrderHistoryBean>() {
            @Override
            public OrderHistoryFragment.OrderHistoryBean createFromParcel(Parcel in) {
                return new OrderHistoryBean(in);
            }

            @Override
            public OrderHistoryBean[] newArray(int size) {
                return new OrderHistoryBean[size];
            }
        };

        public String getOrderID() {
            return orderID;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public int getType() {
            return type;
        }
    }

}
