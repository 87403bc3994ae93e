/*
 * Drives the user center screen under Robolectric against the in-process Backend, checking its
 * user-info, order, watch-history and help pages, the change-phone flow, and recreation. Each test
 * starts from TestSupport.freshStart, which returns the Backend the test can also seed directly,
 * then signs a user in before any screen is opened. Pages switch when their side buttons are
 * focused or clicked, and they load asynchronously, so results are polled with waitUntil rather
 * than asserted at once. Started activities and their results are read from Robolectric shadows,
 * and the test builds each next screen itself from the recorded intent.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.latestToast;
import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.activities.ChangePhoneNumberActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.MainActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.UserCenterActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.video.IjkDisplayVideoActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

import stubserver.Backend;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    /**
     * Lets a test write server state straight through handle without going through the app, as the
     * watch-history test does.
     */
    private Backend server;

    @Before
    public void setUp() {
        // Runs before every test, and the Backend it returns is the one this test class then
        // seeds.
        server = TestSupport.freshStart();
    }

    /** Opens the user center from the home screen's button, as a signed-in user. */
    private static UserCenterActivity openFromHome(int button) {
        // setup() takes the activity through create, start and resume, so the home buttons exist
        // before the click.
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(button).performClick();
        // The click only records the started intent in the shadow and launches nothing, so the
        // user center is built from that intent below.
        final Intent intent = shadowOf(home).getNextStartedActivity();
        // Fails here if the button led to another screen, before a wrong intent is built into an
        // activity.
        assertEquals(UserCenterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
    }

    private static TextView text(UserCenterActivity activity, int id) {
        // findViewById is generic, so the return type casts the result to TextView; it is null
        // until the page holding the id has been inflated, which is why the wait lambdas check for
        // null first.
        return activity.findViewById(id);
    }

    @Test
    public void userInfoPageShowsTheServersUserAndSignsOut() {
        // User 1 with the VIP flag; the name, end date and lit VIP icon asserted below come from
        // that account's data on the backend.
        TestSupport.signIn("1", "13800000001", true);
        final UserCenterActivity center = openFromHome(R.id.main_user_center);
        // Focusing the side button switches to the info page, whose fields fill only after the
        // backend answers, so the phone text is polled until it is non-empty.
        center.findViewById(R.id.user_center_user).requestFocus();
        waitUntil(() -> text(center, R.id.user_info_fragment_phone) != null && text(center, R.id.user_info_fragment_phone).length() > 0);
        assertEquals("手机: 13800000001", text(center, R.id.user_info_fragment_phone).getText().toString());
        assertEquals("账号: vip01", text(center, R.id.user_info_fragment_name).getText().toString());
        assertEquals("会员截止时间：2100-01-01", text(center, R.id.tv_vip_time).getText().toString());
        // getCreatedFromResId tells which drawable resource the icon was set from.
        assertEquals(R.drawable.user_info_vip_on, shadowOf(((android.widget.ImageView) center.findViewById(R.id.user_info_fragment_vip_icon)).getDrawable()).getCreatedFromResId());

        center.findViewById(R.id.user_info_fragment_exchange).performClick();
        assertEquals("敬请期待哦", latestToast());
        // Logging out both finishes the screen and resets the stored user id to SPHelper.NO_LOGIN.
        center.findViewById(R.id.user_info_fragment_logout).performClick();
        assertTrue(center.isFinishing());
        assertEquals(SPHelper.NO_LOGIN, SPHelper.getInstance().getUserID());
    }

    @Test
    public void orderPageListsPaidOrdersOrSaysThereAreNone() {
        TestSupport.signIn("1", "13800000001", true);
        final UserCenterActivity center = openFromHome(R.id.main_user_center);
        center.findViewById(R.id.user_center_order).requestFocus();
        waitUntil(() -> center.findViewById(R.id.item_order_history_orderID) != null);
        // The regex keeps only the T-number, so label text around the order id does not affect the
        // check.
        assertEquals("T20260101000001", text(center, R.id.item_order_history_orderID).getText().toString().replaceAll(".*(T\\d+).*", "$1"));
        assertEquals(R.drawable.order_history_bg_year, shadowOf(center.findViewById(R.id.item_order_history_bg).getBackground()).getCreatedFromResId());

        // Robolectric's activity answers getCurrentFocus from what the test sets.
        shadowOf(center).setCurrentFocus(center.findViewById(R.id.item_order_history_bg));
        // onKeyDown is called directly because no window dispatches keys here; with focus on an
        // order row, DPAD_LEFT must hand focus back to the order button.
        center.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(center.findViewById(R.id.user_center_order).isFocused());

        // User 2 is not VIP and has no paid orders, so the page shows a toast instead of rows, and
        // the wait itself is the assertion.
        TestSupport.signIn("2", "13800000002", false);
        final UserCenterActivity other = openFromHome(R.id.main_user_center);
        other.findViewById(R.id.user_center_order).requestFocus();
        waitUntil(() -> "您目前还没有购买任何套餐哦".equals(latestToast()));
    }

    @Test
    public void watchHistoryPlaysForVipOnly() {
        final Map<String, String> record = new TreeMap<>();
        record.put("uid", "2");
        record.put("resource_id", "1010");
        // Adds one watch record for user 2 on the server side, as if the video had been played
        // before, so the history list has one entry.
        server.handle("user/add_resources_record", record);
        TestSupport.signIn("2", "13800000002", false);
        final UserCenterActivity center = openFromHome(R.id.main_user_center);
        center.findViewById(R.id.user_center_history).requestFocus();
        waitUntil(() -> center.findViewById(R.id.item_watch_history_title) != null);
        assertEquals("第1讲 有趣的数列", text(center, R.id.item_watch_history_title).getText().toString());
        center.findViewById(R.id.item_watch_history_bg).performClick();
        assertEquals("只有VIP用户才可以观看历史视频哦", latestToast());
        // A non-VIP click only toasts and starts no activity.
        assertNull(shadowOf(center).getNextStartedActivity());

        // Only the locally stored flag changes and the same row is clicked again, so the play
        // check depends on SPHelper, not a new server answer.
        SPHelper.getInstance().setVIPState(true);
        center.findViewById(R.id.item_watch_history_bg).performClick();
        final Intent play = shadowOf(center).getNextStartedActivity();
        assertEquals(IjkDisplayVideoActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the record's resource id, 1010, inside the parcelable extra.
        assertEquals("1010", ((com.alvoro.playerlibrary.ijk.Video.PlayableObject) play.getParcelableExtra("EXTRA_PLAY_OBJECT")).getID());
    }

    @Test
    public void helpButtonOpensTheFeedbackPageWithTheSavedServicePhone() {
        TestSupport.signIn("2", "13800000002", false);
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the home screen has loaded the service phone, so the number exists before
        // the help page shows it.
        waitUntil(() -> ((TextView) home.findViewById(R.id.vip_shop_server_phone)).length() > 0);
        home.findViewById(R.id.main_help).performClick();
        final UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        center.findViewById(R.id.user_center_user).requestFocus();
        // The view must be shown, not only found, before its text is read.
        waitUntil(() -> center.findViewById(R.id.phoneServiceNum) != null && center.findViewById(R.id.phoneServiceNum).isShown());
        assertEquals("400-800-1234", text(center, R.id.phoneServiceNum).getText().toString().trim());
    }

    @Test
    public void changesTheBoundPhoneOnRetryAfterAWrongCodeAndReloadsTheUserInfo() {
        TestSupport.signIn("2", "13800000002", false);
        final UserCenterActivity center = openFromHome(R.id.main_user_center);
        center.findViewById(R.id.user_center_user).requestFocus();
        waitUntil(() -> text(center, R.id.user_info_fragment_phone) != null && text(center, R.id.user_info_fragment_phone).length() > 0);
        // The update button stays disabled until a result comes back, so the screen is started as the fragment starts it.
        final android.support.v4.app.Fragment fragment = center.getSupportFragmentManager().findFragmentByTag("UserInfoFragment");
        // Request code 100 goes through the fragment, so the result later reaches the fragment
        // rather than only the activity.
        fragment.startActivityForResult(new Intent(center, ChangePhoneNumberActivity.class), 100);
        // The same intent is used again at the end to route the result back with receiveResult.
        final Intent intent = shadowOf(center).getNextStartedActivityForResult().intent;
        final ChangePhoneNumberActivity change = Robolectric.buildActivity(ChangePhoneNumberActivity.class, intent).setup().get();

        ((EditText) change.findViewById(R.id.update_phone_number)).setText("13800000002");
        change.findViewById(R.id.update_phone_get_code).performClick();
        // The code is read from the backend through TestSupport.codeSentTo instead of an SMS; the
        // toast confirms the request was answered.
        waitUntil(() -> "验证码已发送!".equals(latestToast()));
        ((EditText) change.findViewById(R.id.update_phone_code)).setText(TestSupport.codeSentTo("13800000002"));
        change.findViewById(R.id.update_phone_done).performClick();
        // A filled-in old-phone code opens the new-phone panel; the backend checks both codes
        // together only in the final change request.
        assertEquals(android.view.View.VISIBLE, change.findViewById(R.id.newPhone_Panel).getVisibility());

        // Runs anything the main looper has due within the next 61 seconds, so whatever the first
        // code request scheduled for up to a minute has run before the second request.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        ((EditText) change.findViewById(R.id.update_new_phone_number)).setText("13700000002");
        change.findViewById(R.id.update_new_phone_get_code).performClick();
        waitUntil(() -> "验证码已发送!".equals(latestToast()) && TestSupport.codeSentTo("13700000002") != null);
        final String code = TestSupport.codeSentTo("13700000002");
        // One wrong new-phone code first: the retry with the right one still goes through.
        ((EditText) change.findViewById(R.id.update_new_phone_code)).setText(code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10));
        change.findViewById(R.id.update_new_phone_done).performClick();
        // The backend rejects the change without using up either code, because it removes codes
        // only when a change succeeds, so the retry below can use the same two codes.
        waitUntil(() -> "新手机号验证码错误".equals(latestToast()));
        ((EditText) change.findViewById(R.id.update_new_phone_code)).setText(code);
        change.findViewById(R.id.update_new_phone_done).performClick();
        waitUntil(change::isFinishing);
        // Success finishes the change screen with RESULT_CODE_CHANGED as its result.
        assertEquals(ChangePhoneNumberActivity.RESULT_CODE_CHANGED, shadowOf(change).getResultCode());

        // Passes that result back as the system would; the fragment then reloads the user, so the
        // new number appears after another backend round trip.
        shadowOf(center).receiveResult(intent, ChangePhoneNumberActivity.RESULT_CODE_CHANGED, null);
        waitUntil(() -> "手机: 13700000002".equals(text(center, R.id.user_info_fragment_phone).getText().toString()));
        assertTrue(center.findViewById(R.id.user_info_fragment_update_phone).isEnabled());
    }

    @Test
    public void pagesStillSwitchAfterTheScreenIsRecreated() {
        TestSupport.signIn("1", "13800000001", true);
        // Built without an intent, unlike openFromHome.
        final org.robolectric.android.controller.ActivityController<UserCenterActivity> controller = Robolectric.buildActivity(UserCenterActivity.class).setup();
        controller.get().findViewById(R.id.user_center_user).performClick();
        // Two pages are shown before recreation, so the fragment manager has more than one page to
        // restore.
        controller.get().findViewById(R.id.user_center_order).performClick();
        // recreate destroys and rebuilds the activity from saved state and returns the new
        // instance; the old activity must not be used after this.
        final UserCenterActivity center = controller.recreate().get();
        center.findViewById(R.id.user_center_history).performClick();
        int shown = 0;
        for (android.support.v4.app.Fragment page : center.getSupportFragmentManager().getFragments()) {
            if (!page.isHidden()) shown++;
        }
        // After switching to history, exactly one page may be visible; a restored page left
        // showing under it would make the count 2.
        assertEquals(1, shown);
    }
}
