/*
 * Runs a two-step phone rebinding screen: the user requests and enters a code for the current
 * number, then moves to a second panel to request a code for the new number and submit both codes
 * with their IDs. Both get-code buttons share one 60-second countdown, which a main-looper Handler
 * drives by reposting itself every second, and requestCode refuses to start while the buttons are
 * disabled. Each JSON reply is parsed in onResponse into Boolean.TRUE or the server's message, and
 * onRequestCompleted shows a toast from that value. On success it returns RESULT_CODE_CHANGED and
 * finishes. The onOldPanel flag decides whether a returned verifycode_id is stored as the old or
 * the new code ID, so it flips before the new-number code is requested.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.PhoneFormatCheckUtils;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class ChangePhoneNumberActivity extends BaseActivity implements View.OnClickListener, NetworkRequest.RequestDataHandler {

    /**
     * Result sent back to the caller only after the server confirms the rebinding.
     */
    public static final int RESULT_CODE_CHANGED = 1;
    /**
     * Set as the default in onCreate, so leaving the screen any other way reports no change.
     */
    public static final int RESULT_CODE_UNCHANGED = 0;

    private NetworkRequest networkRequest;
    private Handler updateCodeTextHandler;

    /**
     * Seconds left on the shared countdown; it is decremented before display, so the first tick
     * shows 59.
     */
    private int countTime = 60;
    /**
     * True while the current-number panel is shown; onResponse reads it to pick which code-ID
     * field receives a returned verifycode_id.
     */
    private boolean onOldPanel = true;

    /**
     * Code IDs come from get_phone_code replies and stay empty until such a request succeeds.
     */
    private String oldCodeID = "";
    private String oldCodeString = "";
    private String newCodeID = "";

    private View oldPanel;
    private View newPanel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setResult(RESULT_CODE_UNCHANGED);
        setContentView(R.layout.activity_change_phone_number);

        oldPanel = findViewById(R.id.oldPhone_Panel);
        newPanel = findViewById(R.id.newPhone_Panel);
        findViewById(R.id.update_phone_done).setOnClickListener(this);
        findViewById(R.id.update_new_phone_done).setOnClickListener(this);
        findViewById(R.id.update_phone_get_code).setOnClickListener(this);
        findViewById(R.id.update_new_phone_get_code).setOnClickListener(this);

        networkRequest = new NetworkRequest(this);
        updateCodeTextHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            //完成当前手机号验证界面
            case R.id.update_phone_done: {
                // Moving on needs a code ID from a successful request plus a typed code; the code
                // itself is not checked here.
                final String code = ((EditText) findViewById(R.id.update_phone_code)).getText().toString();
                if (TextUtils.isEmpty(this.oldCodeID) || TextUtils.isEmpty(code)) {
                    showToast("请先完成当前手机号验证");
                    break;
                }
                // The server checks this code when the phone is changed.
                this.oldCodeString = code;
                // Stopping the countdown re-enables both buttons so the new number can ask for a
                // code at once.
                stopGetCodeTimer();
                this.onOldPanel = false;
                this.oldPanel.setVisibility(View.GONE);
                this.newPanel.setVisibility(View.VISIBLE);
                findViewById(R.id.update_new_phone_done).requestFocus();
            }
            break;

            //请求新手机号验证码
            case R.id.update_new_phone_get_code: {
                final String newNumber = ((EditText) findViewById(R.id.update_new_phone_number)).getText().toString();
                if (TextUtils.isEmpty(newNumber)) {
                    showToast("请填写手机号哦");
                    break;
                }
                // Only the new number gets a format check; the current number is only checked for
                // emptiness.
                if (!PhoneFormatCheckUtils.isChinaPhoneLegal(newNumber)) {
                    showToast("请输入正确的手机号");
                    break;
                }
                if (!requestCode(newNumber)) {
                    showToast("不能频繁请求验证码哦");
                }
            }
            break;

            //完成更改新手机号
            case R.id.update_new_phone_done: {
                final String newNumber = ((EditText) findViewById(R.id.update_new_phone_number)).getText().toString();
                final String newCode = ((EditText) findViewById(R.id.update_new_phone_code)).getText().toString();
                if (TextUtils.isEmpty(newNumber)) {
                    showToast("请填写手机号");
                    break;
                }
                if (TextUtils.isEmpty(newCode)) {
                    showToast("请填写验证码");
                    break;
                }
                // The new code ID is sent as it stands, which is still empty if no code was
                // obtained for the new number.
                updatePhoneNumber(newNumber, SPHelper.getInstance().getUserID(), this.oldCodeID, this.oldCodeString, this.newCodeID, newCode);
            }
            break;

            //请求当前手机号验证码
            case R.id.update_phone_get_code: {
                final String oldNumber = ((EditText) findViewById(R.id.update_phone_number)).getText().toString();
                if (TextUtils.isEmpty(oldNumber)) {
                    showToast("请填写手机号哦");
                    break;
                }
                if (!requestCode(oldNumber)) {
                    showToast("不能频繁请求验证码哦");
                }
            }
            break;
        }
    }

    /**
     * 更改手机号码
     *
     * @param newNumber     新手机号码
     * @param uid           用户ID
     * @param oldCodeID     原手机号码验证码ID
     * @param oldCodeString 原手机号码验证码
     * @param newCodeID     新手机号码验证码ID
     * @param newCodeString 新手机号码验证码
     */
    private void updatePhoneNumber(@NonNull final String newNumber,
                                   @NonNull final String uid,
                                   @NonNull final String oldCodeID,
                                   @NonNull final String oldCodeString,
                                   @NonNull final String newCodeID,
                                   @NonNull final String newCodeString) {
        // TreeMap keeps the request parameters ordered by key name.
        final Map<String, String> arg = new TreeMap<>();
        arg.put("uid", uid);
        arg.put("old_verifycode", oldCodeString);
        arg.put("old_verifycode_id", oldCodeID);
        arg.put("verifycode", newCodeString);
        arg.put("verifycode_id", newCodeID);
        arg.put("new_phone", newNumber);
        showWaitingDialog("正在更新手机号", false, null);
        networkRequest.newAsyncRequest("https://www.edu-portal.example/api/user/change_bind_phone", arg);
    }

    /**
     * 请求验证码
     *
     * @param filledPhoneNumber 当前填写的手机号码
     * @return 是否成功开始该次请求
     */
    private boolean requestCode(@NonNull final String filledPhoneNumber) {
        boolean result = false;
        // The buttons' enabled state is the only throttle, because both are disabled for the whole
        // countdown.
        if (findViewById(R.id.update_phone_get_code).isEnabled() && findViewById(R.id.update_new_phone_get_code).isEnabled()) {
            // The countdown starts before the request is sent; onRequestCompleted stops it again
            // if no usable reply comes back.
            startGetCodeTimer();
            Map<String, String> arg = new TreeMap<>();
            arg.put("phone", filledPhoneNumber);
            showWaitingDialog("正在请求验证码", false, null);
            networkRequest.newAsyncRequest("https://www.edu-portal.example/api/user/get_phone_code", arg);
            result = true;
        }
        return result;
    }

    /**
     * 开始获取验证码倒数
     */
    private void startGetCodeTimer() {
        // Restarting clears any pending tick so two countdowns never run at once, then the first
        // tick runs right away.
        this.countTime = 60;
        updateCodeTextHandler.removeCallbacksAndMessages(null);
        updateCodeButtonText();
    }

    /**
     * 停止验证码获取倒数
     */
    private void stopGetCodeTimer() {
        updateCodeTextHandler.removeCallbacksAndMessages(null);
        final TextView firstButton = findViewById(R.id.update_phone_get_code);
        final TextView secondButton = findViewById(R.id.update_new_phone_get_code);
        firstButton.setEnabled(true);
        secondButton.setEnabled(true);
        firstButton.setText("获取验证码");
        secondButton.setText("获取验证码");
    }

    /**
     * 更新验证码按钮上的文字
     */
    private void updateCodeButtonText() {
        final TextView firstButton = findViewById(R.id.update_phone_get_code);
        final TextView secondButton = findViewById(R.id.update_new_phone_get_code);
        // Trace: a start at 60 shows 59 at once, then one less each second until 0 shows. One
        // second later this branch restores the buttons, about 60 seconds in all.
        if (this.countTime == 0) {
            firstButton.setText("获取验证码");
            secondButton.setText("获取验证码");
            firstButton.setEnabled(true);
            secondButton.setEnabled(true);
            updateCodeTextHandler.removeCallbacksAndMessages(null);
        } else {
            countTime--;
            firstButton.setText(String.format(Locale.CHINESE, "%d秒后重试", this.countTime));
            secondButton.setText(String.format(Locale.CHINESE, "%d秒后重试", this.countTime));
            firstButton.setEnabled(false);
            secondButton.setEnabled(false);
            updateCodeTextHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCodeButtonText();
                }
            }, 1000);
        }
    }

    @Override
    public Object onResponse(@NonNull String url, @NonNull String result) throws Exception {
        Object resultObject = null;
        final JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
        // A 200 reply to the code request that has no data member skips this block and returns
        // null, which onRequestCompleted treats as a failure.
        if (jsonObject.has("data") || jsonObject.get("code").getAsInt() != 200 || url.equals("https://www.edu-portal.example/api/user/change_bind_phone")) {
            JsonObject data;
            // The change-phone reply's data is never read, so it is left null for that URL.
            if (jsonObject.has("data") && !url.equals("https://www.edu-portal.example/api/user/change_bind_phone")) {
                data = jsonObject.get("data").getAsJsonObject();
            } else {
                data = null;
            }
            switch (url) {
                case "https://www.edu-portal.example/api/user/get_phone_code": {
                    if (jsonObject.get("code").getAsInt() == 200) {
                        if (this.onOldPanel) {
                            // The code ID is saved according to the panel that is shown when the
                            // reply is handled.
                            this.oldCodeID = data.get("verifycode_id").getAsString();
                        } else {
                            this.newCodeID = data.get("verifycode_id").getAsString();
                        }
                        resultObject = Boolean.TRUE;
                    } else {
                        // On a non-200 code, the server's msg text is passed on and shown as a
                        // toast.
                        resultObject = jsonObject.get("msg").getAsString();
                    }
                }
                break;

                case "https://www.edu-portal.example/api/user/change_bind_phone": {
                    if (jsonObject.get("code").getAsInt() == 200) {
                        resultObject = Boolean.TRUE;
                    } else {
                        resultObject = jsonObject.get("msg").getAsString();
                    }
                }
                break;
            }
        }
        return resultObject;
    }

    @Override
    public void onRequestCompleted(@NonNull String url, @Nullable Object result) {
        dismissWaitingDialog();
        switch (url) {
            case "https://www.edu-portal.example/api/user/get_phone_code": {
                // A null result also resets the countdown so the user can retry. The instanceof
                // checks that follow are false for null, so only one toast appears.
                if (result == null) {
                    showToast("请求出现异常");
                    stopGetCodeTimer();
                }
                if (result instanceof Boolean) {
                    if ((Boolean) result) {
                        showToast("验证码已发送!");
                    }
                } else if (result instanceof String) {
                    showToast(result.toString());
                }
            }
            break;

            case "https://www.edu-portal.example/api/user/change_bind_phone": {
                if (result == null) {
                    showToast("绑定失败");
                }
                // Only Boolean.TRUE closes the screen; a String result only shows the server's
                // message.
                if (result instanceof Boolean) {
                    if ((Boolean) result) {
                        showToast("手机号更换成功 !");
                        setResult(RESULT_CODE_CHANGED);
                        finish();
                    }
                } else if (result instanceof String) {
                    showToast(result.toString());
                }
            }
            break;
        }
    }

    @Override
    public void onNetworkTimeout(@NonNull String url) {
        dismissWaitingDialog();
        showToast("网络请求异常");
    }

    @Override
    public void onDataError(@NonNull String url, @NonNull Exception e) {
        dismissWaitingDialog();
        // The exception's string form is appended to the toast text.
        showToast("数据异常 " + e);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports screen resume and pause to the analytics agent to track this screen's sessions.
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
        // Drops pending countdown ticks so none run after the activity is destroyed.
        updateCodeTextHandler.removeCallbacksAndMessages(null);
    }

}
