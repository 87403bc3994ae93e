/*
 * Runs the home screen of a TV-style course app: it wires the course tiles, module shortcuts and
 * account buttons to their click handlers, draws a focus frame that follows remote-control focus,
 * and loads user and service data. Two request flows exist: each course-tile click builds its own
 * NetworkRequest whose handler parses a course list and opens FixedClassActivity, while one shared
 * networkRequest, created in onCreate, serves both the service-info call and the user-data call.
 * Because that shared request reports every result to this activity, each callback branches on the
 * request URL. A stored user ID of "0" is treated as signed out throughout, routing account
 * buttons through LoginActivity.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.open.androidtvwidget.view.MainUpView;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassDataItem;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPUtils;
import com.velrevex.iexuetang.hd.xxwkt.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MainActivity extends BaseActivity implements ViewTreeObserver.OnGlobalFocusChangeListener, NetworkRequest.RequestDataHandler {
    /**
     * Reminder text view; it is found in onCreate, and onResume or the user-data response fills it
     * in.
     */
    private TextView mMainVipTigs;
    private NetworkRequest networkRequest;

    /**
     * One listener serves all six course tiles and the two hot-module tiles, and it tells them
     * apart by view ID.
     */
    private final View.OnClickListener openFixClassListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays null for any view ID not matched below, which leads to the not-configured
            // toast rather than a request.
            Map<String, String> requestArgs = null;
            switch (v.getId()) {
                case R.id.main_class_1:
                    requestArgs = getCourseArgs(getString(R.string.idSet_aoshu_1), null, null);
                    break;
                case R.id.main_class_2:
                    requestArgs = getCourseArgs(getString(R.string.idSet_aoshu_2), null, null);
                    break;
                case R.id.main_class_3:
                    requestArgs = getCourseArgs(getString(R.string.idSet_aoshu_3), null, null);
                    break;
                case R.id.main_class_4:
                    requestArgs = getCourseArgs(getString(R.string.idSet_aoshu_4), null, null);
                    break;
                case R.id.main_class_5:
                    requestArgs = getCourseArgs(getString(R.string.idSet_aoshu_5), null, null);
                    break;
                case R.id.main_class_6:
                    requestArgs = getCourseArgs(getString(R.string.idSet_aoshu_6), null, null);
                    break;

                // Hot tiles open a module screen by name and return at once, so no request or
                // waiting dialog is started for them.
                case R.id.main_hot_1:
                    jumpModule("经典国学");
                    return;
                case R.id.main_hot_2:
                    jumpModule("小学科学奥数");
                    return;
            }

            if (requestArgs == null) {
                showToast("此模块尚未配置课程数据");
                return;
            }

            // Whatever getCourseArgs placed under "name" and "cropChar" is taken out of the map,
            // so only the remaining entries are sent as request parameters; the two values are
            // kept for the title extra and for trimming names.
            final String showTitle = requestArgs.remove("name");
            final String cropChar = requestArgs.remove("cropChar");
            // A fresh request with its own handler is built per click, so course-list results
            // never reach the activity's shared URL-based callbacks.
            NetworkRequest courseRequest = new NetworkRequest(new NetworkRequest.RequestDataHandler() {
                @Override
                public Object onResponse(@NonNull String requestURL, @NonNull String responseText) throws Exception {
                    ArrayList<ClassDataItem> classDataItems = new ArrayList<>();
                    // Expects a body shaped like {"data":{"list":[...]}}; a missing key or wrong
                    // JSON type throws out of onResponse.
                    JsonArray list = new JsonParser().parse(responseText).getAsJsonObject()
                            .get("data").getAsJsonObject()
                            .get("list").getAsJsonArray();

                    for (JsonElement item : list) {
                        JsonObject jsonItem = item.getAsJsonObject();
                        String courseID = jsonItem.get("id").getAsString();
                        // Every item receives the same product ID; only the course ID differs
                        // between items.
                        String productID = getProductID();
                        String name = jsonItem.get("name").getAsString();
                        // Drops everything up to and including the first character of the first
                        // match. Example: name "Unit-Fractions" with cropChar "-" gives indexOf 4,
                        // pos 5, so the name becomes "Fractions".
                        if (!TextUtils.isEmpty(cropChar) && name.contains(cropChar)) {
                            int pos = name.indexOf(cropChar) + 1;
                            name = name.substring(pos);
                        }
                        ClassDataItem classDataItem = new ClassDataItem(name);
                        classDataItem.putArg("product_id", productID);
                        classDataItem.putArg("course_id", courseID);
                        classDataItems.add(classDataItem);
                    }

                    return classDataItems;
                }

                @Override
                public void onRequestCompleted(@NonNull String requestURL, @Nullable Object responseObject) {
                    // Each of the three callbacks closes the dialog opened before the request, so
                    // no outcome leaves it on screen.
                    dismissWaitingDialog();
                    // A null result only closes the dialog, with no toast and no navigation.
                    if (responseObject != null) {
                        ArrayList<ClassDataItem> dataItems = (ArrayList<ClassDataItem>) responseObject;
                        // An empty list shows a no-data toast instead of opening an empty course
                        // screen.
                        if (dataItems.size() <= 0) {
                            showToast("当前暂无此课程的数据哦");
                        } else {
                            Intent intent = new Intent(MainActivity.this, FixedClassActivity.class);
                            // The list goes into the Intent as a Serializable extra, so
                            // ClassDataItem must be serializable for this to work.
                            intent.putExtra("EXTRA_DATA_LIST", dataItems);
                            intent.putExtra("EXTRA_SHOW_TITLE", showTitle);
                            startActivity(intent);
                        }
                    }
                }

                @Override
                public void onNetworkTimeout(@NonNull String requestURL) {
                    dismissWaitingDialog();
                    showToast("获取课程失败");
                }

                @Override
                public void onDataError(@NonNull String requestURL, @NonNull Exception err) {
                    dismissWaitingDialog();
                    showToast("获取课程失败");
                }
            });
            showWaitingDialog("正在获取课程信息", false, null);
            courseRequest.newAsyncRequest("http://www.course-service.example/api/resource.course/get_course_list", requestArgs);
        }
    };

    /**
     * Handles the account-related buttons; when signed out, each one first opens LoginActivity and
     * passes the screen to open after a successful login.
     */
    private View.OnClickListener onNormalItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                // The VIP button and the banner ad behave the same: SMS-style login panel when
                // signed out, else VipActivity directly.
                case R.id.main_vip_center: {
                    if (SPHelper.getInstance().getUserID().equals("0")) {
                        LoginActivity.PanelType type = LoginActivity.PanelType.短信便捷;
                        intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra(LoginActivity.EXTRA_PANEL_TYPE, type);
                        intent.putExtra(LoginActivity.EXTRA_ACTIVITY_ON_DONE, VipActivity.class);
                    } else {
                        intent = new Intent(MainActivity.this, VipActivity.class);
                    }
                }
                break;
                case R.id.main_user_center: {
                    if (SPHelper.getInstance().getUserID().equals("0")) {
                        intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra(LoginActivity.EXTRA_ACTIVITY_ON_DONE, UserCenterActivity.class);
                        intent.putExtra(LoginActivity.EXTRA_PANEL_TYPE, LoginActivity.PanelType.普通登录);
                    } else {
                        intent = new Intent(MainActivity.this, UserCenterActivity.class);
                    }
                }
                break;
                case R.id.main_ad:
                    if(SPHelper.getInstance().getUserID().equals("0")) {
                        LoginActivity.PanelType type = LoginActivity.PanelType.短信便捷;
                        intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra(LoginActivity.EXTRA_PANEL_TYPE, type);
                        intent.putExtra(LoginActivity.EXTRA_ACTIVITY_ON_DONE, VipActivity.class);
                    }else {
                        intent = new Intent(MainActivity.this, VipActivity.class);
                    }
                    break;
                // Help reuses the user center; the "type"="help" extra is only added on the
                // signed-in path, so after a login the user center opens without it.
                case R.id.main_help: {
                    if (SPHelper.getInstance().getUserID().equals("0")) {
                        intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra(LoginActivity.EXTRA_ACTIVITY_ON_DONE, UserCenterActivity.class);
                        intent.putExtra(LoginActivity.EXTRA_PANEL_TYPE, LoginActivity.PanelType.普通登录);
                    } else {
                        intent = new Intent(MainActivity.this, UserCenterActivity.class);
                        intent.putExtra("type", "help");
                    }
                }
                break;
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    /**
     * Opens CommonSpecialActivity with the module name as its "module" extra.
     */
    private void jumpModule(String module){
        Intent intent;
        intent = new Intent(this,CommonSpecialActivity.class);
        intent.putExtra("module",module);
        startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Sets focusAnimView and registers the focus listener, so it must run before any focus
        // change is delivered.
        initCallback();
        initImages();

        // Records an automatic sign-in with the Umeng analytics SDK when a stored user ID is
        // present.
        if(!SPHelper.getInstance().getUserID().equals("0")){
            MobclickAgent.onProfileSignIn("AUTO_LOGIN",SPHelper.getInstance().getUserID());
        }

        mMainVipTigs = findViewById(R.id.main_vip_tigs);
        ViewUtils.setTextViewDraw(mMainVipTigs, R.drawable.wenxintishi_ico, this);
        // The shared request is created before onResume runs, since onResume uses it to fetch user
        // data.
        networkRequest = new NetworkRequest(this);
        // Asks for service info with no parameters; its response supplies the customer-service
        // phone line.
        networkRequest.newAsyncRequest("http://www.course-service.example/api/product/get_service_info", new HashMap<>());

        checkUpdate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back does not close the activity; it opens a confirmation screen with request
                // code 0x72, which onActivityResult must match.
                startActivityForResult(new Intent(this, ExitConfirmActivity.class), 0x72);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0x72: {
                // Only RESULT_EXIT closes the home screen; any other result, such as cancelling,
                // keeps it open.
                if (resultCode == ExitConfirmActivity.RESULT_EXIT) {
                    finish();
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking pairs this call with onPause.
        MobclickAgent.onResume(this);
        // User data is fetched on every resume, so VIP status and reminder text refresh after
        // login or purchase screens return.
        if (!SPHelper.getInstance().getUserID().equals("0")) {
            Map<String, String> args = new TreeMap<>();
            args.put("uid", SPHelper.getInstance().getUserID());
            args.put("product_id", getProductID());
            showWaitingDialog("正在更新用户信息", false, null);
            networkRequest.newAsyncRequest("http://www.course-service.example/api/user/get_user_data", args);
        }else{
            // Signed-out users see a fixed reminder string, and no request is made.
            mMainVipTigs.setText(getString(R.string.home_page_no_vip_hint_msg));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Only the six course tiles and the ad get images here; the hot tiles and account buttons do
     * not.
     */
    private void initImages() {
        showImage(R.drawable.main_aoshu_1, (ImageView) findViewById(R.id.main_class_1));
        showImage(R.drawable.main_aoshu_2, (ImageView) findViewById(R.id.main_class_2));
        showImage(R.drawable.main_aoshu_3, (ImageView) findViewById(R.id.main_class_3));
        showImage(R.drawable.main_aoshu_4, (ImageView) findViewById(R.id.main_class_4));
        showImage(R.drawable.main_aoshu_5, (ImageView) findViewById(R.id.main_class_5));
        showImage(R.drawable.main_aoshu_6, (ImageView) findViewById(R.id.main_class_6));
        showImage(R.drawable.main_ad, (ImageView) findViewById(R.id.main_ad));
    }

    private void initCallback() {
        findViewById(R.id.main_class_1).setOnClickListener(openFixClassListener);
        findViewById(R.id.main_class_2).setOnClickListener(openFixClassListener);
        findViewById(R.id.main_class_3).setOnClickListener(openFixClassListener);
        findViewById(R.id.main_class_4).setOnClickListener(openFixClassListener);
        findViewById(R.id.main_class_5).setOnClickListener(openFixClassListener);
        findViewById(R.id.main_class_6).setOnClickListener(openFixClassListener);

        // Hot tiles share the course listener, which branches to jumpModule for their IDs.
        findViewById(R.id.main_hot_1).setOnClickListener(openFixClassListener);
        findViewById(R.id.main_hot_2).setOnClickListener(openFixClassListener);

        findViewById(R.id.main_ad).setOnClickListener(onNormalItemClickListener);
        findViewById(R.id.main_user_center).setOnClickListener(onNormalItemClickListener);
        findViewById(R.id.main_vip_center).setOnClickListener(onNormalItemClickListener);
        findViewById(R.id.main_help).setOnClickListener(onNormalItemClickListener);


        focusAnimView = findViewById(R.id.focusAnim);
        // The focus frame is set up before the global listener is added, because
        // onGlobalFocusChanged uses it immediately.
        focusAnimView.setUpRectDrawable(getResources().getDrawable(R.drawable.focus_drawable));
        ((RelativeLayout) findViewById(R.id.root))
                .getViewTreeObserver()
                .addOnGlobalFocusChangeListener(this);
    }

    /**
     * Moves the focus frame onto the newly focused view and releases the old one; a null on either
     * side is skipped.
     */
    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (newFocus != null) {
            focusAnimView.setVisibility(View.VISIBLE);
            // Both casts assume the focused view and the frame sit in a RelativeLayout; other
            // parent layouts would throw ClassCastException.
            RelativeLayout.LayoutParams attachViewParams = (RelativeLayout.LayoutParams) newFocus.getLayoutParams();
            RelativeLayout.LayoutParams myParams = (RelativeLayout.LayoutParams) focusAnimView.getLayoutParams();
            float hRatio = 1.0F;
            float wRatio = 1.0F;
            // With both ratios at 1.0 the frame copies the view's size exactly; special values
            // like MATCH_PARENT (-1) or WRAP_CONTENT (-2) pass through unchanged.
            myParams.height = (int) (attachViewParams.height * hRatio);
            myParams.width = (int) (attachViewParams.width * wRatio);
            focusAnimView.setLayoutParams(myParams);
            focusAnimView.setFocusView(newFocus, 1.0F);
            // The focused view is raised first and then the frame, so the frame is drawn above it.
            newFocus.bringToFront();
            focusAnimView.bringToFront();
        }
        if (oldFocus != null) {
            focusAnimView.setUnFocusView(oldFocus);
        }
    }

    /**
     * Declared here but assigned in initCallback; it is null until onCreate has run.
     */
    private MainUpView focusAnimView;

    /**
     * Parses each response for the shared request by URL; any other URL yields null.
     */
    @Override
    public Object onResponse(@NonNull String requestURL, @NonNull String responseText) throws Exception {
        if (requestURL.equals("http://www.course-service.example/api/user/get_user_data")) {
            JsonObject data = new JsonParser().parse(responseText).getAsJsonObject()
                    .get("data").getAsJsonObject();
            Map<String, String> dataList = new TreeMap<>();
            // The boolean flag is stored as "1" or "0" so the result fits a Map of strings.
            dataList.put("isVIP", data.get("is_vip").getAsBoolean() ? "1" : "0");
            dataList.put("end_time_str",data.get("end_time_str").getAsString());
            dataList.put("remind_str",data.get("remind_str").getAsString());
            return dataList;
        } else if (requestURL.equals("http://www.course-service.example/api/product/get_service_info")) {
            JsonArray data = new JsonParser().parse(responseText).getAsJsonObject()
                    .get("data").getAsJsonArray();
            // Scans items for the first one whose non-null remark equals the customer-service
            // label. Example: remark "R" with value "400" gives "R: 400", which is saved under
            // "telephone" and returned; if nothing matches, the method returns null.
            for (JsonElement item : data) {
                JsonObject jsonItem = item.getAsJsonObject();
                // The has and isJsonNull checks keep getAsString from failing on items without a
                // remark.
                if (jsonItem.has("remark") && !jsonItem.get("remark").isJsonNull()) {
                    if (jsonItem.get("remark").getAsString().equals("客服电话")){
                        SPUtils.put(this,"telephone",String.format("%s: %s", jsonItem.get("remark").getAsString(), jsonItem.get("value").getAsString()));
                        return String.format("%s: %s", jsonItem.get("remark").getAsString(), jsonItem.get("value").getAsString());
                    }

                }
            }
        }
        return null;
    }

    @Override
    public void onRequestCompleted(@NonNull String requestURL, @Nullable Object responseObj) {
        // Each branch handles one of the two URLs issued by the shared networkRequest.
        if (requestURL.equals("http://www.course-service.example/api/user/get_user_data")) {
            // Only the user-data call opens a waiting dialog (in onResume), so only this branch
            // closes it.
            dismissWaitingDialog();
            if (responseObj == null) {
                showToast("无法获取用户数据");
            } else {
                Map<String, String> userData = (Map<String, String>) responseObj;
                userData.get("isVIP").equals("1");

                String remind_str = userData.get("remind_str");
                // The reminder text from the server replaces whatever onCreate or the signed-out
                // path set.
                mMainVipTigs.setText(remind_str);

            }
        } else if (requestURL.equals("http://www.course-service.example/api/product/get_service_info")) {
            // Any result that is not a non-empty String counts as having no phone line.
            boolean containsKey = responseObj != null && (responseObj instanceof String) && !TextUtils.isEmpty((String) responseObj);
            if (containsKey) {
                ((TextView) findViewById(R.id.vip_shop_server_phone)).setText((String) responseObj);
            } else {
                // INVISIBLE hides the phone view while keeping its layout space, so nearby views
                // do not shift.
                findViewById(R.id.vip_shop_server_phone).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onNetworkTimeout(@NonNull String requestURL) {
        // Timeouts are reported only for user data, where a dialog must be closed; a service-info
        // timeout leaves the phone view as it was.
        if (requestURL.equals("http://www.course-service.example/api/user/get_user_data")) {
            dismissWaitingDialog();
            showToast("请求超时");
        }
    }

    @Override
    public void onDataError(@NonNull String requestURL, @NonNull Exception err) {
        // Parse failures are likewise shown only for user data, with the exception text appended
        // to the toast.
        if (requestURL.equals("http://www.course-service.example/api/user/get_user_data")) {
            dismissWaitingDialog();
            showToast("数据解析异常 " + err);
        }
    }
}
