/*
 * Exercises LoginActivity's password, SMS-code and registration panels against the stub backend,
 * which is reset before each test. open() builds the activity from an intent that picks the first
 * panel and, optionally, the activity to start after success. type() and requestCode() fill fields
 * and press buttons. TestSupport.codeSentTo reads the code the backend recorded for a phone, so
 * registration and SMS sign-in can finish. Tests check toast text, result codes, the next started
 * activity and what SPHelper stored, and wait whenever a reply is involved.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.latestToast;
import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.activities.LoginActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.MainActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.UserCenterActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.VipActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubserver.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Backend server;

    @Before
    public void setUp() {
        // Resets the backend and the stored session, so every test starts signed out.
        server = TestSupport.freshStart();
    }

    private static LoginActivity open(LoginActivity.PanelType panel, Class<?> onDone) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        // epy picks the opening panel and aod the activity class to start after success. A null
        // onDone leaves aod out entirely.
        intent.putExtra("epy", panel);
        if (onDone != null) intent.putExtra("aod", onDone);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void requestCode(LoginActivity activity, int phoneField, int button, String phone) {
        type(activity, phoneField, phone);
        activity.findViewById(button).performClick();
        // The wait makes sure the backend has recorded the code before codeSentTo reads it.
        waitUntil(() -> "验证码已发送!".equals(latestToast()));
    }

    @Test
    public void newUserRegistersThenSignsInWithPasswordAndWithCode() {
        final LoginActivity register = open(LoginActivity.PanelType.注册账户, null);
        requestCode(register, R.id.login_register_phone, R.id.login_register_get_code, "13912345678");
        type(register, R.id.login_register_password, "pass88");
        type(register, R.id.login_register_code, TestSupport.codeSentTo("13912345678"));
        register.findViewById(R.id.login_register_register).performClick();
        // Registration finishes the activity with the success code. The stored user id must then
        // differ from NO_LOGIN.
        waitUntil(register::isFinishing);
        assertEquals(LoginActivity.RESULT_CODE_LOGIN_SUCCESS, shadowOf(register).getResultCode());
        final String uid = SPHelper.getInstance().getUserID();
        assertFalse(uid.equals(SPHelper.NO_LOGIN));

        // Clearing SPHelper signs out. Each later sign-in path must then bring back the same uid,
        // which shows it found the account just registered.
        SPHelper.getInstance().clear();
        final LoginActivity password = open(LoginActivity.PanelType.普通登录, UserCenterActivity.class);
        type(password, R.id.login_login_phone, "13912345678");
        type(password, R.id.login_login_password, "pass88");
        password.findViewById(R.id.login_login_login).performClick();
        waitUntil(password::isFinishing);
        // With aod set, success starts that activity (here UserCenterActivity) as well as
        // finishing, and the phone is stored under KEY_PHONE.
        assertEquals(UserCenterActivity.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
        assertEquals(uid, SPHelper.getInstance().getUserID());
        assertEquals("13912345678", SPHelper.getInstance().getString(SPHelper.KEY_PHONE));

        SPHelper.getInstance().clear();
        final LoginActivity sms = open(LoginActivity.PanelType.短信便捷, VipActivity.class);
        requestCode(sms, R.id.login_sms_phone, R.id.login_sms_get_code, "13912345678");
        type(sms, R.id.login_sms_code, TestSupport.codeSentTo("13912345678"));
        sms.findViewById(R.id.login_sms_login).performClick();
        waitUntil(sms::isFinishing);
        assertEquals(VipActivity.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
        assertEquals(uid, SPHelper.getInstance().getUserID());
    }

    @Test
    public void seedVipSignsInAndKeepsTheServersAnswer() {
        final LoginActivity login = open(LoginActivity.PanelType.普通登录, null);
        type(login, R.id.login_login_phone, "13800000001");
        type(login, R.id.login_login_password, "vip123");
        login.findViewById(R.id.login_login_login).performClick();
        waitUntil(login::isFinishing);
        // The seeded VIP user's id, email and VIP flag must be kept exactly as the server returned
        // them.
        assertEquals("1", SPHelper.getInstance().getUserID());
        assertEquals("vip@mail.example", SPHelper.getInstance().getString(SPHelper.KEY_EMAIL));
        assertTrue(SPHelper.getInstance().isVIP());
    }

    @Test
    public void userCenterButtonWhileSignedOutOpensThePasswordPanel() {
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Signed out, the user-center button must open LoginActivity showing the password panel,
        // with the SMS panel hidden.
        home.findViewById(R.id.main_user_center).performClick();
        final Intent next = shadowOf(home).getNextStartedActivity();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_type_normal_login_panel).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_type_normal_sms_panel).getVisibility());
    }

    @Test
    public void emptyFieldsAndMalformedPhoneAreRefusedBeforeAnyRequest() {
        final LoginActivity login = open(LoginActivity.PanelType.普通登录, null);
        login.findViewById(R.id.login_login_login).performClick();
        // Checked without any wait: with empty fields the refusal toast appears at once, before
        // any request.
        assertEquals("请填写必填项目", latestToast());

        // The forget link switches to the SMS panel. Its checks are tried in turn: missing phone,
        // then missing code, then a malformed phone when a code is requested.
        login.findViewById(R.id.login_login_forget).performClick();
        login.findViewById(R.id.login_sms_login).performClick();
        assertEquals("请填写手机号", latestToast());
        type(login, R.id.login_sms_phone, "13800000001");
        login.findViewById(R.id.login_sms_login).performClick();
        assertEquals("请填写验证码", latestToast());
        type(login, R.id.login_sms_phone, "1234");
        login.findViewById(R.id.login_sms_get_code).performClick();
        assertEquals("请输入正确的手机号", latestToast());
        // A four-digit phone is refused before sending, so the code button stays enabled and no
        // countdown starts.
        assertTrue(login.findViewById(R.id.login_sms_get_code).isEnabled());
    }

    @Test
    public void serverRefusalsAreShown() {
        final LoginActivity login = open(LoginActivity.PanelType.普通登录, null);
        type(login, R.id.login_login_phone, "13800000001");
        type(login, R.id.login_login_password, "wrong");
        login.findViewById(R.id.login_login_login).performClick();
        waitUntil(() -> "手机号或密码错误".equals(latestToast()));
        assertFalse(login.isFinishing());

        final LoginActivity sms = open(LoginActivity.PanelType.短信便捷, null);
        requestCode(sms, R.id.login_sms_phone, R.id.login_sms_get_code, "13800000002");
        final String code = TestSupport.codeSentTo("13800000002");
        // Picks a code that surely differs from the one sent: 000000, or 111111 when 000000 was
        // the real code.
        type(sms, R.id.login_sms_code, code.equals("000000") ? "111111" : "000000");
        sms.findViewById(R.id.login_sms_login).performClick();
        waitUntil(() -> "验证码错误".equals(latestToast()));

        final LoginActivity register = open(LoginActivity.PanelType.注册账户, null);
        // An already seeded phone gets a real code, so the expected refusal is about the phone
        // being registered.
        requestCode(register, R.id.login_register_phone, R.id.login_register_get_code, "13800000001");
        type(register, R.id.login_register_password, "x");
        type(register, R.id.login_register_code, TestSupport.codeSentTo("13800000001"));
        register.findViewById(R.id.login_register_register).performClick();
        waitUntil(() -> "该手机号已注册".equals(latestToast()));
    }

    @Test
    public void codeButtonsCountDownSixtySeconds() {
        final LoginActivity sms = open(LoginActivity.PanelType.短信便捷, null);
        requestCode(sms, R.id.login_sms_phone, R.id.login_sms_get_code, "13800000002");
        final TextView smsButton = sms.findViewById(R.id.login_sms_get_code);
        final TextView registerButton = sms.findViewById(R.id.login_register_get_code);
        // One request disables the register panel's code button too, so both buttons share one
        // countdown.
        assertFalse(smsButton.isEnabled());
        assertFalse(registerButton.isEnabled());
        assertTrue(smsButton.getText().toString().endsWith("秒后重试"));
        // idleFor moves the main looper's clock past the 60-second countdown and runs every tick.
        // Afterwards both buttons are enabled again and show their original text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertTrue(smsButton.isEnabled());
        assertEquals("获取验证码", registerButton.getText().toString());
    }

    @Test
    public void backFromEachPanel() {
        final LoginActivity login = open(LoginActivity.PanelType.普通登录, null);
        // From the register panel, the first back returns to the password panel without finishing.
        // The second back finishes with RESULT_CODE_LOGIN_CANCEL.
        login.findViewById(R.id.login_login_register).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_type_normal_register_panel).getVisibility());
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_type_normal_login_panel).getVisibility());
        assertFalse(login.isFinishing());
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.RESULT_CODE_LOGIN_CANCEL, shadowOf(login).getResultCode());

        final LoginActivity sms = open(LoginActivity.PanelType.短信便捷, null);
        // Opened straight on the SMS panel, the first back finishes the activity.
        sms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(sms.isFinishing());
    }
}
