/*
 * Shows the signed-in user's phone, account name and VIP state, and wires three buttons: change
 * phone, exchange points and log out. onViewCreated creates the NetworkRequest and keeps the root
 * view, so it must run before onStart. onStart, and onActivityResult after a phone change, send
 * the same user-data request. Its reply goes to onResponse, which flattens the JSON into a string
 * map, then to onRequestCompleted, which fills the views. The change-phone button starts disabled
 * and is re-enabled only when a launched activity returns a result.
 */
package com.velrevex.iexuetang.hd.xxwkt.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.activities.ChangePhoneNumberActivity;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseFragment;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.utils.UserUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 用户中心Fragment-用户信息界面
 */
public final class UserInfoFragment extends BaseFragment implements View.OnClickListener, NetworkRequest.RequestDataHandler {

    //布局
    private View fragmentView;

    //获取服务器数据类
    private NetworkRequest networkRequest;

    /**
     * When there is no container, null is returned and no view exists for onViewCreated to wire.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return container == null ? null : inflater.inflate(R.layout.fragment_user_center_user, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view!=null){

            //数据获取类初始化
            networkRequest = new NetworkRequest(this);

            // Kept so that the later callbacks can find and update child views.
            this.fragmentView = view;

            //绑定点击监听
            fragmentView.findViewById(R.id.user_info_fragment_exchange).setOnClickListener(this);//兑换点数
            fragmentView.findViewById(R.id.user_info_fragment_update_phone).setOnClickListener(this);//更换手机号码
            // The button is also made non-focusable here, so D-pad focus skips it until
            // onActivityResult enables it.
            fragmentView.findViewById(R.id.user_info_fragment_update_phone).setEnabled(false);
            fragmentView.findViewById(R.id.user_info_fragment_update_phone).setFocusable(false);
            fragmentView.findViewById(R.id.user_info_fragment_logout).setOnClickListener(this);//退出登录

            //右方绑定
            fragmentView.findViewById(R.id.user_info_fragment_update_phone).setNextFocusRightId(R.id.user_info_fragment_exchange);

            //上下绑定
            fragmentView.findViewById(R.id.user_info_fragment_update_phone).setNextFocusUpId(R.id.user_info_fragment_logout);
            // Up and Down cycle among the three buttons. Every direction set on logout, including
            // Left and Right, leads back to update-phone.
            fragmentView.findViewById(R.id.user_info_fragment_update_phone).setNextFocusDownId(R.id.user_info_fragment_exchange);

            fragmentView.findViewById(R.id.user_info_fragment_exchange).setNextFocusUpId(R.id.user_info_fragment_logout);
            fragmentView.findViewById(R.id.user_info_fragment_exchange).setNextFocusDownId(R.id.user_info_fragment_update_phone);

            fragmentView.findViewById(R.id.user_info_fragment_logout).setNextFocusDownId(R.id.user_info_fragment_update_phone);
            fragmentView.findViewById(R.id.user_info_fragment_logout).setNextFocusUpId(R.id.user_info_fragment_update_phone);

            //左右设置
            fragmentView.findViewById(R.id.user_info_fragment_logout).setNextFocusRightId(R.id.user_info_fragment_update_phone);
            fragmentView.findViewById(R.id.user_info_fragment_logout).setNextFocusLeftId(R.id.user_info_fragment_update_phone);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The TreeMap keeps the arguments sorted by key, so product_id comes before uid.
        final Map<String, String> args = new TreeMap<>();
        args.put("uid", SPHelper.getInstance().getUserID());
        args.put("product_id", getProductID());

        // Each of the three completion callbacks dismisses this dialog.
        showWaitingDialog("正在更新用户信息", false, null);

        networkRequest.newAsyncRequest("http://www.edu-service.example/api/user/get_user_data", args);
    }

    /**
     * Any returning result re-enables the change-phone button, whatever the requestCode or
     * resultCode. User data is fetched again only on RESULT_CODE_CHANGED.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //激活按键
        fragmentView.findViewById(R.id.user_info_fragment_update_phone).setEnabled(true);

        //更新用户数据
        if (resultCode == ChangePhoneNumberActivity.RESULT_CODE_CHANGED){
            // This is the same request as in onStart, so the new phone number replaces the old one
            // on screen.
            final Map<String, String> args = new TreeMap<>();
            args.put("uid", SPHelper.getInstance().getUserID());
            args.put("product_id", getProductID());

            showWaitingDialog("正在更新用户信息", false, null);

            networkRequest.newAsyncRequest("http://www.edu-service.example/api/user/get_user_data", args);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            default:
                break;
            case R.id.user_info_fragment_logout://退出登录
                // Clearing SPHelper drops the stored user ID along with everything else, and the
                // host activity is then closed.
                SPHelper.getInstance().clear();
                showToast("您已退出登录状态");
                getActivity().finish();
                break;
            case R.id.user_info_fragment_exchange://兑换积分
                showToast("敬请期待哦");
                break;
            case R.id.user_info_fragment_update_phone://更换手机号码
                // Disabling the button first stops a second press from launching another activity
                // before the first one returns.
                v.setEnabled(false);
                // Request code 100 is not checked when the result comes back.
                startActivityForResult(new Intent(getActivity(), ChangePhoneNumberActivity.class),100);
                break;
        }
    }

    @Override
    public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {

        // Gson's get returns null for a missing key, so a reply without "data", or without any of
        // the fields below, throws out of this method.
        final JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject().get("data").getAsJsonObject();
        final Map<String, String> result = new TreeMap<>();

        result.put("phone",jsonObject.get("phone").getAsString());
        result.put("name",jsonObject.get("username").getAsString());
        // This value is not shown by this fragment. It reaches UserUtils through the map passed at
        // the end of onRequestCompleted.
        result.put("end_time_str",jsonObject.get("end_time_str").getAsString());//VIP到期时间
        result.put("points",jsonObject.get("points").getAsString());//点数
        // The map holds only strings, so the boolean is stored as "1" or "0" and decoded again in
        // onRequestCompleted.
        result.put("isVIP",jsonObject.get("is_vip").getAsBoolean() ? "1" : "0");

        return result;
    }

    @Override
    public void onRequestCompleted(@NonNull String url, @Nullable Object object) {

        dismissWaitingDialog();

        // A null result is reported as a failure to load user data.
        if (object == null){
            showToast("无法获取用户数据");
        }else{
            // The unchecked cast relies on onResponse returning a String-to-String map. The parsed
            // points value is not displayed; the points view gets a fixed text instead.
            final Map<String, String> args = (Map<String, String>) object;

            ((TextView)  fragmentView.findViewById(R.id.user_info_fragment_phone)).setText(String.format(Locale.CHINESE, "手机: %s", args.get("phone")));

            ((TextView)  fragmentView.findViewById(R.id.user_info_fragment_name)).setText(String.format(Locale.CHINESE, "账号: %s", args.get("name")));

            ((TextView)  fragmentView.findViewById(R.id.user_info_fragment_points)).setText("功能尚未开放");//暂时不开放

            final boolean isVIP = args.get("isVIP").equals("1");
            ((ImageView) fragmentView.findViewById(R.id.user_info_fragment_vip_icon)).setImageResource(isVIP ? R.drawable.user_info_vip_on : R.drawable.user_info_vip_off);

            // The whole map, not just one field, is handed over together with the VIP-time view.
            UserUtils.getInstance().handleInUserInfo(object,(TextView) fragmentView.findViewById(R.id.tv_vip_time));
        }
    }

    @Override
    public void onNetworkTimeout(@NonNull String url) {

        dismissWaitingDialog();

        showToast("请求超时");
    }

    @Override
    public void onDataError(@NonNull String url, @NonNull Exception exception) {

        dismissWaitingDialog();

        // The exception's string form is appended to the toast text.
        showToast("数据解析异常 " + exception);
    }
}
