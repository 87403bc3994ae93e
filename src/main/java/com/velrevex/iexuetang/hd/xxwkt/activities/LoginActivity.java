/*
 * Runs a login screen with three panels: password login, SMS-code login and registration. Only one
 * panel is visible at a time. onCreate binds the views, wires the click listeners and picks the
 * starting panel from the intent extras; PathController then switches panels and decides what the
 * back key does. onClick checks the fields, builds a parameter map and starts an async request
 * through NetworkRequest. onResponse turns the JSON reply into true or an error message, and
 * onRequestCompleted turns that into a toast, a finish, or a move to the next activity. A shared
 * countdown disables both get-code buttons for about a minute, and the verification id from the
 * code reply is sent with later SMS-login and register requests.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.PhoneFormatCheckUtils;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.utils.ViewUtils;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as its own click listener for the submit and get-code buttons, and as the callback target
 * of its NetworkRequest. Panel-switching clicks go to PathController instead.
 */
public final class LoginActivity extends BaseActivity implements View.OnClickListener, NetworkRequest.RequestDataHandler {

    /**
     * Intent extra holding a Class to start after a successful login; when it is absent or null,
     * the activity instead returns RESULT_CODE_LOGIN_SUCCESS to its caller.
     */
    public static final String EXTRA_ACTIVITY_ON_DONE = "aod";
    /**
     * Intent extra holding a PanelType to show first; a missing value, or one that is not a
     * PanelType, falls back to 普通登录.
     */
    public static final String EXTRA_PANEL_TYPE = "epy";
    /**
     * 登录成功
     */
    public static final int RESULT_CODE_LOGIN_SUCCESS = 0;
    /**
     * 登录被取消
     */
    public static final int RESULT_CODE_LOGIN_CANCEL = -1;
    /**
     * 修改密码成功
     */
    public static final int RESULT_CODE_RECOVERY_SUCCESS = 2;
    /**
     * The three panels that PathController.switchPanel shows one at a time.
     */
    private View loginPanel, registerPanel, smsLoginPanel;
    /**
     * Seconds left on the get-code countdown, shared by both code buttons; goBack sets it to 0 so
     * the next tick re-enables them.
     */
    private int countTime = 60;
    /**
     * Verification id from the last successful get-code reply, sent as verifycode_id with
     * SMS-login and register requests; it is null until a code has been fetched.
     */
    private String codeID;
    /**
     * Main-looper handler that runs the once-per-second countdown ticks; its queue is cleared
     * before each new countdown and in onDestroy.
     */
    private Handler updateCodeTextHandler;
    private PathController pathController;
    private Class<?> resultActivity;
    private NetworkRequest networkRequest;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate; the navigation bar color call exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setNavigationBarColor(Color.BLACK);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        // Sets the default result, so leaving without a login reports cancel to the caller; only
        // later setResult calls replace it.
        setResult(RESULT_CODE_LOGIN_CANCEL);

        loginPanel = findViewById(R.id.login_type_normal_login_panel);
        registerPanel = findViewById(R.id.login_type_normal_register_panel);
        smsLoginPanel = findViewById(R.id.login_type_normal_sms_panel);
        updateCodeTextHandler = new Handler(Looper.getMainLooper());

        networkRequest = new NetworkRequest(this);

        ViewUtils.setEditViewDraw(mLoginPhone, R.drawable.icon_login_user, this);
        ViewUtils.setEditViewDraw(mLoginPassword, R.drawable.icon_login_lock, this);
        // The SMS panel's fields sit in an inner group, so that group is passed here instead of
        // smsLoginPanel; the scan looks only at direct children.
        initEditTextDrawable((ViewGroup) loginPanel);
        initEditTextDrawable((ViewGroup) registerPanel);
        initEditTextDrawable((ViewGroup) findViewById(R.id.login_type_normal_sms_inner_panel));
        pathController = new PathController();
        // Only the forget and register links go to PathController; the submit and get-code buttons
        // below go to this activity's onClick.
        initPathCallback(pathController);

        findViewById(R.id.login_sms_login).setOnClickListener(this);
        findViewById(R.id.login_login_login).setOnClickListener(this);
        findViewById(R.id.login_sms_get_code).setOnClickListener(this);
        findViewById(R.id.login_register_register).setOnClickListener(this);
        findViewById(R.id.login_register_get_code).setOnClickListener(this);

        // Example: an intent with no EXTRA_PANEL_TYPE, or one holding a String under that key,
        // opens 普通登录.
        PanelType requestPanel;
        if (!getIntent().hasExtra(EXTRA_PANEL_TYPE)) {
            requestPanel = PanelType.普通登录;
        } else {
            Serializable s = getIntent().getSerializableExtra(EXTRA_PANEL_TYPE);
            if (s == null || (!(s instanceof PanelType))) {
                requestPanel = PanelType.普通登录;
            } else {
                requestPanel = (PanelType) s;
            }
        }
        if (!getIntent().hasExtra(EXTRA_ACTIVITY_ON_DONE)) {
            resultActivity = null;
        } else {
            Serializable s = getIntent().getSerializableExtra(EXTRA_ACTIVITY_ON_DONE);
            if (s == null) {
                resultActivity = null;
            } else {
                resultActivity = (Class<?>) s;
            }
        }
        // Runs last, after every panel field has been assigned. currentPanel starts as null, so
        // the early return in switchPanel never skips this first call.
        pathController.switchPanel(requestPanel);
    }

    /**
     * Filled in by ButterKnife.bind in onCreate through LoginActivity_ViewBinding, so both fields
     * are null before that call.
     */
    @BindView(R.id.login_login_phone)
    EditText mLoginPhone;
    @BindView(R.id.login_login_password)
    EditText mLoginPassword;

    private void initPathCallback(PathController c) {
        findViewById(R.id.login_login_forget).setOnClickListener(c);
        findViewById(R.id.login_login_register).setOnClickListener(c);
    }

    /**
     * For each EditText that is a direct child and has a left compound drawable, sets that
     * drawable to 40x40 pixels with 10 pixels of padding. Top, right and bottom drawables are
     * replaced with null by the setCompoundDrawables call.
     */
    private void initEditTextDrawable(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view != null && view instanceof EditText) {
                EditText editText = (EditText) view;
                Drawable drawable = editText.getCompoundDrawables()[0];
                if (drawable != null) {
                    drawable.setBounds(0, 0, 40, 40);
                    editText.setCompoundDrawables(drawable, null, null, null);
                    editText.setCompoundDrawablePadding(10);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // TreeMap keeps the parameter names in sorted key order.
        Map<String, String> params = new TreeMap<>();
        // url stays null for any other view id, so the request at the end is skipped; every failed
        // field check returns before that point.
        String url = null, wait = null;
        switch (view.getId()) {
            case R.id.login_login_login:
                String login_phoneNumber = ((EditText) findViewById(R.id.login_login_phone)).getText().toString();
                String login_password = ((EditText) findViewById(R.id.login_login_password)).getText().toString();

                if (TextUtils.isEmpty(login_phoneNumber) || TextUtils.isEmpty(login_password)) {
                    showToast("请填写必填项目");
                    return;
                }
                url = "https://www.app.example/api/user/login";
                wait = "正在登录 , 请稍候";
                params.put("phone", login_phoneNumber);
                params.put("password", login_password);
                params.put("product_id", getProductID());
                params.put("channel_id", "3");
                params.put("terminal_id", "4");
                break;
            case R.id.login_sms_login:
                String sms_phoneNumber = ((EditText) findViewById(R.id.login_sms_phone)).getText().toString();
                String sms_code = ((EditText) findViewById(R.id.login_sms_code)).getText().toString();
                if (TextUtils.isEmpty(sms_phoneNumber)) {
                    showToast("请填写手机号");
                    return;
                } else if (TextUtils.isEmpty(sms_code)) {
                    showToast("请填写验证码");
                    return;
                }
                url = "https://www.app.example/api/user/login";
                wait = "正在处理 , 请稍候";

                // A stored DID other than "0" is sent once and then overwritten with "0". For
                // example, DID "57" goes out on this request and the next request sends "0". An
                // empty DID also sends "0".
                String DID = SPHelper.getInstance().getString("DID");
                if (TextUtils.isEmpty(DID))
                    params.put("download_id", "0");
                else {
                    if (!DID.equals("0")) {
                        params.put("download_id", DID);
                        SPHelper.getInstance().save("DID", "0");
                    } else
                        params.put("download_id", "0");
                }
                params.put("phone", sms_phoneNumber);
                params.put("verifycode", sms_code);
                // codeID comes from the last get_phone_code reply; it is still null if no code has
                // been fetched in this activity.
                params.put("verifycode_id", codeID);
                params.put("product_id", getProductID());
                params.put("channel_id", "3");
                params.put("terminal_id", "4");
                break;
            case R.id.login_register_register:

                String register_phoneNumber = ((EditText) findViewById(R.id.login_register_phone)).getText().toString();
                String register_password = ((EditText) findViewById(R.id.login_register_password)).getText().toString();
                String register_code = ((EditText) findViewById(R.id.login_register_code)).getText().toString();
                if (TextUtils.isEmpty(register_phoneNumber)) {
                    showToast("请填写手机号");
                    return;
                } else if (TextUtils.isEmpty(register_code)) {
                    showToast("请填写验证码");
                    return;
                } else if (TextUtils.isEmpty(register_password)) {
                    showToast("请填写密码");
                    return;
                }
                url = "https://www.app.example/api/user/add_user";
                wait = "正在注册 , 请稍候";

                // Same send-once download_id handling as the SMS login branch.
                String DID1 = SPHelper.getInstance().getString("DID");
                if (TextUtils.isEmpty(DID1))
                    params.put("download_id", "0");
                else {
                    if (!DID1.equals("0")) {
                        params.put("download_id", DID1);
                        SPHelper.getInstance().save("DID", "0");
                    } else
                        params.put("download_id", "0");
                }
                params.put("phone", register_phoneNumber);
                params.put("password", register_password);
                params.put("verifycode", register_code);
                params.put("verifycode_id", codeID);
                params.put("product_id", getProductID());
                params.put("channel_id", "3");
                params.put("terminal_id", "4");

                break;
            case R.id.login_sms_get_code:
                String sms_code_phone = ((EditText) findViewById(R.id.login_sms_phone)).getText().toString();
                if (TextUtils.isEmpty(sms_code_phone)) {
                    showToast("请先填写手机号");
                    return;
                } else if (!PhoneFormatCheckUtils.isChinaPhoneLegal(sms_code_phone)) {
                    showToast("请输入正确的手机号");
                    return;
                }
                wait = "正在请求验证码";
                url = "https://www.app.example/api/user/get_phone_code";
                params.put("phone", sms_code_phone);
                // The countdown starts when the request is sent, not when the reply arrives, so
                // both buttons stay locked even if the request fails.
                startGetCodeTimer();
                break;
            case R.id.login_register_get_code:
                String register_code_phone = ((EditText) findViewById(R.id.login_register_phone)).getText().toString();
                if (TextUtils.isEmpty(register_code_phone)) {
                    showToast("请先填写手机号");
                    return;
                } else if (!PhoneFormatCheckUtils.isChinaPhoneLegal(register_code_phone)) {
                    showToast("请输入正确的手机号");
                    return;
                }
                wait = "正在请求验证码";
                url = "https://www.app.example/api/user/get_phone_code";
                params.put("phone", register_code_phone);
                startGetCodeTimer();
                break;
            default:
                break;
        }


        // Reached only when a branch has set url; the wait text and params come from that branch.
        if (!TextUtils.isEmpty(url)) {
            showWaitingDialog(wait, false, null);
            networkRequest.newAsyncRequest(url, params);
        }
    }

    /**
     * Resets the count to 60 and drops any pending tick, so two countdowns never run at once, then
     * runs the first tick right away.
     */
    private void startGetCodeTimer() {
        countTime = 60;
        updateCodeTextHandler.removeCallbacksAndMessages(null);
        updateCodeButtonText();
    }

    /**
     * One countdown tick, which reschedules itself every second while countTime is above zero.
     * Traced from startGetCodeTimer: 60 becomes 59 and both buttons show "59秒后重试". After 59 more
     * ticks they show "0秒后重试". The next tick finds 0, restores "获取验证码" and re-enables both
     * buttons, about 60 seconds in all.
     */
    private void updateCodeButtonText() {

        TextView registerCodeButton = findViewById(R.id.login_register_get_code);
        TextView smsCodeButton = findViewById(R.id.login_sms_get_code);

        if (countTime == 0) {
            registerCodeButton.setText("获取验证码");
            smsCodeButton.setText("获取验证码");
            registerCodeButton.setEnabled(true);
            smsCodeButton.setEnabled(true);
            updateCodeTextHandler.removeCallbacksAndMessages(null);
        } else {
            countTime--;
            registerCodeButton.setText(String.format(Locale.CHINESE, "%d秒后重试", countTime));
            smsCodeButton.setText(String.format(Locale.CHINESE, "%d秒后重试", countTime));
            registerCodeButton.setEnabled(false);
            smsCodeButton.setEnabled(false);
            updateCodeTextHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCodeButtonText();
                }
            }, 1000);
        }
    }

    /**
     * With no resultActivity, the caller receives RESULT_CODE_LOGIN_SUCCESS. Otherwise the target
     * activity is started and the RESULT_CODE_LOGIN_CANCEL set in onCreate is left in place.
     * Either way, this screen finishes.
     */
    private void onLoginSuccess() {
        showToast("欢迎回来!");
        if (resultActivity == null)
            setResult(RESULT_CODE_LOGIN_SUCCESS);
        else
            startActivity(new Intent(this, resultActivity));
        finish();
    }

    /**
     * Maps a reply body to true on code 200, to the server's msg string on any other code, or to
     * null when the body has neither data nor msg; onRequestCompleted receives that value. code is
     * read only when data is present, and data must be a JSON object or getAsJsonObject throws.
     */
    @Nullable
    @Override
    public Object onResponse(@NonNull String url, @NonNull String string) throws Exception {
        Object result = null;
        JsonObject baseObject = new JsonParser().parse(string).getAsJsonObject();
        if (baseObject.has("data")) {
            JsonObject object = baseObject.get("data").getAsJsonObject();
            switch (url) {
                case "https://www.app.example/api/user/login":
                    if (baseObject.get("code").getAsInt() != 200) {
                        result = baseObject.get("msg").getAsString();
                    } else {
                        // clear() runs before the new user's fields are saved. The login reply
                        // must contain id, phone, email and is_vip, because a missing key makes
                        // get return null and the chained call throw.
                        SPHelper.getInstance().clear();
                        SPHelper.getInstance().save("UID", object.get("id").getAsString());
                        SPHelper.getInstance().save("PHONE", object.get("phone").getAsString());
                        SPHelper.getInstance().save("EMAIL", object.get("email").getAsString());
                        SPHelper.getInstance().setVIPState(object.get("is_vip").getAsBoolean());
                        result = true;

                    }
                    break;
                case "https://www.app.example/api/user/get_phone_code":
                    if (baseObject.get("code").getAsInt() != 200) {
                        result = baseObject.get("msg").getAsString();
                    } else {
                        // Kept for the SMS-login or register request that follows.
                        codeID = object.get("verifycode_id").getAsString();
                        result = true;
                    }
                    break;
                case "https://www.app.example/api/user/add_user":
                    if (baseObject.get("code").getAsInt() != 200) {
                        result = baseObject.get("msg").getAsString();
                    } else {
                        // Registration reads the id from "uid" rather than login's "id", and
                        // stores only UID.
                        SPHelper.getInstance().clear();
                        SPHelper.getInstance().save("UID", object.get("uid").getAsString());
                        result = true;
                    }
                    break;
                case "https://www.app.example/api/user/update_password":
                    if (baseObject.get("code").getAsInt() != 200) {
                        result = baseObject.get("msg").getAsString();
                    } else {
                        SPHelper.getInstance().clear();
                        SPHelper.getInstance().save("UID", object.get("uid").getAsString());
                        result = true;
                    }
                    break;
                default:
                    break;
            }
        } else if (baseObject.has("msg")) {
            result = baseObject.get("msg").getAsString();
        }
        return result;
    }

    /**
     * Acts on the value from onResponse: true runs the success path for its url, a String is shown
     * as a toast, and null shows a generic error toast. The waiting dialog is dismissed first in
     * every case.
     */
    @Override
    public void onRequestCompleted(@NonNull String url, @Nullable Object object) {
        dismissWaitingDialog();
        switch (url) {
            case "https://www.app.example/api/user/login":
                if (object == null) showToast("请求出现异常");
                if (object instanceof Boolean && ((Boolean) object)) {
                    // Reads the PHONE value that onResponse has just stored for this login.
                    MobclickAgent.onProfileSignIn("ACTIVITY_LOGIN", SPHelper.getInstance().getString("PHONE"));
                    onLoginSuccess();
                } else if (object instanceof String) {
                    showToast(object.toString());
                }
                break;
            case "https://www.app.example/api/user/get_phone_code":
                if (object == null) showToast("请求出现异常");
                if (object instanceof Boolean && ((Boolean) object)) {
                    showToast("验证码已发送!");
                } else if (object instanceof String) {
                    showToast(object.toString());
                }
                break;
            case "https://www.app.example/api/user/add_user":
                if (object == null) showToast("请求出现异常");
                if (object instanceof Boolean && ((Boolean) object)) {
                    onLoginSuccess();
                } else if (object instanceof String) {
                    showToast(object.toString());
                }
                break;
            case "https://www.app.example/api/user/update_password":
                if (object == null) showToast("请求出现异常");
                if (object instanceof Boolean && ((Boolean) object)) {
                    // Replaces the default cancel result with the recovery result before
                    // finishing.
                    setResult(RESULT_CODE_RECOVERY_SUCCESS);
                    showToast("修改密码成功 !");
                    finish();
                } else if (object instanceof String) {
                    showToast(object.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Like onRequestCompleted, each failure callback dismisses the waiting dialog so it does not
     * stay on screen.
     */
    @Override
    public void onNetworkTimeout(@NonNull String url) {
        dismissWaitingDialog();
        showToast("网络请求超时");
    }

    @Override
    public void onDataError(@NonNull String url, @NonNull Exception e) {
        dismissWaitingDialog();
        showToast("数据处理异常 " + e);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick so it cannot update the views after the activity is
        // destroyed.
        updateCodeTextHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Back is handed to PathController first; the default handling runs only when goBack returns
     * false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return pathController.goBack() || super.onKeyDown(keyCode, event);
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Callers pass a value of this enum in EXTRA_PANEL_TYPE, which works because enums are
     * Serializable.
     */
    public enum PanelType {
        普通登录, 短信便捷, 注册账户
    }

    /**
     * Tracks which panel is shown and handles the forget and register links; it reads and writes
     * the outer activity's panels and countTime.
     */
    private class PathController implements View.OnClickListener {

        /**
         * null until the first switchPanel call from onCreate.
         */
        PanelType currentPanel;

        /**
         * Ignores a request for the panel already shown. Otherwise it hides all three panels and
         * the keyboard, focuses the target panel's phone field, and shows the target.
         */
        void switchPanel(PanelType targetPanelType) {
            if (currentPanel == targetPanelType) return;
            currentPanel = targetPanelType;
            loginPanel.setVisibility(View.GONE);
            registerPanel.setVisibility(View.GONE);
            smsLoginPanel.setVisibility(View.GONE);
            hideKeyboard();
            switch (targetPanelType) {
                case 普通登录:
                    findViewById(R.id.login_login_phone).requestFocus();
                    loginPanel.setVisibility(View.VISIBLE);
                    break;
                case 注册账户:
                    findViewById(R.id.login_register_phone).requestFocus();
                    registerPanel.setVisibility(View.VISIBLE);
                    break;
                case 短信便捷:
                    findViewById(R.id.login_sms_phone).requestFocus();
                    smsLoginPanel.setVisibility(View.VISIBLE);
                    break;
            }
        }

        /**
         * Setting countTime to 0 lets the next pending tick restore both code buttons. From 注册账户
         * it returns to 普通登录; from the other two panels it finishes the activity. All three listed
         * panels return true.
         */
        boolean goBack() {
            countTime = 0;
            switch (currentPanel) {
                case 普通登录:
                    finish();
                    return true;
                case 注册账户:
                    switchPanel(PanelType.普通登录);
                    return true;
                case 短信便捷:
                    finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onClick(View view) {
            // login_login_forget opens the SMS panel and login_login_register opens the register
            // panel.
            switch (view.getId()) {
                case R.id.login_login_forget:
                    switchPanel(PanelType.短信便捷);
                    break;
                case R.id.login_login_register:
                    switchPanel(PanelType.注册账户);
                    break;
                default:
                    break;
            }
        }

        /**
         * Uses the decor view's window token, so the keyboard is hidden whichever field has focus.
         */
        private void hideKeyboard() {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }
}
