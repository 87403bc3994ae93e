/*
 * Drives the home screen and the grade and course pages it opens under Robolectric, against the
 * stub backend that TestSupport.freshStart returns before each test. Each test builds a new
 * MainActivity through home(), clicks tiles, takes the started intent from the shadow and builds
 * the next activity from that intent. It uses waitUntil wherever a server reply has to arrive
 * first. Tests that edit the backend's seed lists or version map change them in place and restore
 * them in a finally block, so later tests see the seeded data again. List edits are made while
 * holding the server's lock.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.latestToast;
import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.text;
import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.open.androidtvwidget.view.MainUpView;
import com.velrevex.iexuetang.hd.xxwkt.activities.CommonSpecialActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.ExitConfirmActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.FixedClassActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.LoginActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.MainActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.VipActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.video.IjkDisplayVideoActivity;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassDataItem;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Stub backend for the current test. Some tests edit its seed map in place, so each of them
     * must put the old values back before returning.
     */
    private Backend server;

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from a reset backend with nobody signed in,
        // which the signed-out checks depend on.
        server = TestSupport.freshStart();
    }

    private static MainActivity home() {
        // Runs the full create, start and resume lifecycle each time. Tests call this again after
        // TestSupport.signIn instead of reusing an earlier screen, so the new screen starts with
        // the new sign-in state.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void homeScreenFillsFromTheServerAndFramesTheFocusedTile() {
        MainActivity home = home();
        // With nobody signed in, the VIP hint must show the plain no-VIP string resource.
        assertEquals(home.getString(R.string.home_page_no_vip_hint_msg), text(home, R.id.main_vip_tigs));
        // The phone text fills only after the service-info reply arrives, so the wait comes before
        // checking that the reply was stored in SPUtils under the telephone key.
        waitUntil(() -> text(home, R.id.vip_shop_server_phone).length() > 0);
        assertEquals("客服电话: 400-800-1234", SPUtils.get(home, "telephone", ""));

        // Focus moves through three tiles in turn, so the frame has to follow each move rather
        // than only match its first position.
        assertFrameFollowsFocusTo(home, R.id.main_class_3);
        assertFrameFollowsFocusTo(home, R.id.main_class_4);
        assertFrameFollowsFocusTo(home, R.id.main_ad);

        // Signs in user 1 with VIP set to true. The hint text on the new screen depends on a
        // reply, so it is awaited rather than read at once.
        TestSupport.signIn("1", "13800000001", true);
        final MainActivity signedIn = home();
        waitUntil(() -> text(signedIn, R.id.main_vip_tigs).startsWith("温馨提示：您的会员于"));
    }

    /** The focus frame lies over the focused tile, at its size. */
    private static void assertFrameFollowsFocusTo(MainActivity home, int tileId) {
        final android.view.View tile = home.findViewById(tileId);
        tile.requestFocus();
        // Runs queued main-looper work so the focus change, and the frame's move and resize, have
        // happened before any position or size is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final MainUpView frame = home.findViewById(R.id.focusAnim);
        assertEquals(android.view.View.VISIBLE, frame.getVisibility());
        // Window coordinates make the two positions comparable even though the frame and the tile
        // sit in different places in the view tree.
        final int[] tileAt = new int[2];
        final int[] frameAt = new int[2];
        tile.getLocationInWindow(tileAt);
        frame.getLocationInWindow(frameAt);
        assertArrayEquals(tileAt, frameAt);
        assertEquals(tile.getWidth(), frame.getWidth());
        assertEquals(tile.getHeight(), frame.getHeight());
    }

    /** Opens the grade list of a home tile. */
    private static FixedClassActivity grade(MainActivity home, int tileId) {
        home.findViewById(tileId).performClick();
        // The tile may start FixedClassActivity only after a reply. peekNextStartedActivity waits
        // without consuming the intent, and getNextStartedActivity then takes it to build the
        // grade screen.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(FixedClassActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void paidLessonInTheGradeListAsksToSignInOrOffersVip() {
        FixedClassActivity grade = grade(home(), R.id.main_class_1);
        RecyclerView lessons = grade.findViewById(R.id.fixed_class_lessons);
        // The grade list is filled from a reply, so the test waits for all three lesson tiles
        // before clicking any of them.
        waitUntil(() -> lessons.getChildCount() == 3);
        // Signed out, a paid lesson (index 1) must open LoginActivity instead of playing.
        lessons.getChildAt(1).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(grade).getNextStartedActivity().getComponent().getClassName());

        // User 2 is signed in without VIP. The first lesson plays, while the third starts nothing
        // and shows an offer dialog whose right button leads to VipActivity.
        TestSupport.signIn("2", "13800000002", false);
        grade = grade(home(), R.id.main_class_1);
        final RecyclerView signedIn = grade.findViewById(R.id.fixed_class_lessons);
        waitUntil(() -> signedIn.getChildCount() == 3);
        signedIn.getChildAt(0).performClick();
        assertEquals(IjkDisplayVideoActivity.class.getName(), shadowOf(grade).getNextStartedActivity().getComponent().getClassName());
        signedIn.getChildAt(2).performClick();
        // Null here means the click started no activity. The offer dialog fetched next is what the
        // click produced instead.
        assertNull(shadowOf(grade).getNextStartedActivity());
        final Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.dialog_button_right).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(grade).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gradeTileOpensItsCoursesAndAnEpisodePlays() {
        TestSupport.signIn("1", "13800000001", true);
        final MainActivity home = home();
        home.findViewById(R.id.main_class_2).performClick();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The intent carries the grade title and a parcelled ClassDataItem list, read back here by
        // name and by the course_id key.
        final Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(FixedClassActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("奥数2年级", intent.getStringExtra("EXTRA_SHOW_TITLE"));
        final ArrayList<ClassDataItem> items = intent.getParcelableArrayListExtra("EXTRA_DATA_LIST");
        assertEquals("巧算加减", items.get(0).getName());
        assertEquals("103", items.get(0).getID("course_id"));
        assertEquals("有趣的数列", items.get(1).getName());

        final FixedClassActivity grade = Robolectric.buildActivity(FixedClassActivity.class, intent).setup().get();
        assertEquals("奥数2年级", text(grade, R.id.fixed_class_title));
        final RecyclerView courses = grade.findViewById(R.id.fixed_class_courses);
        final RecyclerView lessons = grade.findViewById(R.id.fixed_class_lessons);
        // The first course's lessons load first. Clicking the second course must replace the
        // lesson titles, and that needs a new reply, so it is awaited.
        waitUntil(() -> lessons.getChildCount() == 3);
        assertEquals("第1讲 巧算加减", ((TextView) lessons.getChildAt(0).findViewById(R.id.item_class_title_1)).getText().toString());
        courses.getChildAt(1).performClick();
        waitUntil(() -> "第1讲 有趣的数列".equals(((TextView) lessons.getChildAt(0).findViewById(R.id.item_class_title_1)).getText().toString()));
        lessons.getChildAt(2).performClick();

        final Intent play = shadowOf(grade).getNextStartedActivity();
        assertEquals(IjkDisplayVideoActivity.class.getName(), play.getComponent().getClassName());
        // Clicking child 2 sends the zero-based position 2, so the player is expected to show the
        // third lecture's title.
        assertEquals(2, play.getIntExtra("EXTRA_PLAY_VIDEO_POSITION", -1));
        // Gives every media source a ten-minute duration (600000 ms) and no preparation delay, so
        // the player can prepare without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        final IjkDisplayVideoActivity player = Robolectric.buildActivity(IjkDisplayVideoActivity.class, play).setup().get();
        waitUntil(() -> "第3讲 有趣的数列".equals(text(player, R.id.title)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void gradeWithoutCoursesSaysSo() {
        final List<Map<String, Object>> courses = (List<Map<String, Object>>) server.seed.get("courses");
        // A copy of the seeded course list, so the finally block can restore it even when an
        // assertion fails.
        final List<Map<String, Object>> saved = new ArrayList<>(courses);
        try {
            synchronized (server) {
                // The comparison uses a Long, so only entries whose nianji_id is stored as a Long
                // equal to 13 are removed.
                courses.removeIf(c -> Long.valueOf(13).equals(c.get("nianji_id")));
            }
            final MainActivity home = home();
            home.findViewById(R.id.main_class_6).performClick();
            // With that grade's courses gone, the tile must only show the no-data toast and start
            // nothing.
            waitUntil(() -> "当前暂无此课程的数据哦".equals(latestToast()));
            assertNull(shadowOf(home).getNextStartedActivity());
        } finally {
            synchronized (server) {
                courses.clear();
                courses.addAll(saved);
            }
        }
    }

    @Test
    public void moduleTilesOpenTheirSpecialPages() {
        final MainActivity home = home();
        // These clicks start their activities at once with no reply involved, so the intents are
        // read without waiting. The module extra names the page.
        home.findViewById(R.id.main_hot_1).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CommonSpecialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("经典国学", intent.getStringExtra("module"));
        home.findViewById(R.id.main_hot_2).performClick();
        assertEquals("小学科学奥数", shadowOf(home).getNextStartedActivity().getStringExtra("module"));
    }

    @Test
    public void backAsksToLeaveAndLeavesOnlyOnConfirm() {
        final MainActivity home = home();
        // Back is sent straight to onKeyDown. Home must start ExitConfirmActivity for a result
        // instead of finishing.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        final Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ExitConfirmActivity.class.getName(), ask.getComponent().getClassName());

        final ExitConfirmActivity stay = Robolectric.buildActivity(ExitConfirmActivity.class, ask).setup().get();
        stay.findViewById(R.id.exit_cancel).performClick();
        // receiveResult delivers the confirm screen's result code to home as onActivityResult
        // would. Cancelling must leave home running.
        shadowOf(home).receiveResult(ask, shadowOf(stay).getResultCode(), null);
        assertFalse(home.isFinishing());

        final ExitConfirmActivity leave = Robolectric.buildActivity(ExitConfirmActivity.class, ask).setup().get();
        leave.findViewById(R.id.exit_confirm).performClick();
        // Confirming must set result code 1, and only that result finishes home.
        assertEquals(1, shadowOf(leave).getResultCode());
        shadowOf(home).receiveResult(ask, shadowOf(leave).getResultCode(), null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void firstStartRecordsADownloadId() {
        home();
        // DID is written only once a reply arrives. It must then parse as a positive long, so an
        // empty or zero id fails.
        waitUntil(() -> SPHelper.getInstance().getString("DID") != null);
        assertTrue(Long.parseLong(SPHelper.getInstance().getString("DID")) > 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newerVersionOffersAnUpdateButAForeignApkIsNotInstalled() {
        home();
        // Waiting for DID lets the startup replies arrive before checking that the seeded version
        // raised no dialog.
        waitUntil(() -> SPHelper.getInstance().getString("DID") != null);
        assertNull("same version: no dialog", ShadowDialog.getLatestDialog());

        final Map<String, Object> version = (Map<String, Object>) server.seed.get("app_version");
        // Serving version 2 makes a newer build available. The finally block sets the map back to
        // 1 for later tests.
        version.put("version", 2L);
        try {
            final MainActivity home = home();
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("修复了一些问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Accepting shows a progress dialog. Once it is dismissed, no installer activity may
            // have been started for the downloaded package.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> {
                final Dialog latest = ShadowDialog.getLatestDialog();
                return latest instanceof android.app.ProgressDialog && !latest.isShowing();
            });
            assertNull(shadowOf(home).getNextStartedActivity());
        } finally {
            version.put("version", 1L);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void courseWithoutEpisodesEmptiesTheLessonGrid() {
        final FixedClassActivity grade = grade(home(), R.id.main_class_2);
        final RecyclerView lessons = grade.findViewById(R.id.fixed_class_lessons);
        // Waits for the first course's three lessons, so the later empty grid can only come from
        // the course switch.
        waitUntil(() -> lessons.getChildCount() == 3);
        final ArrayList<ClassDataItem> items = grade.getIntent().getParcelableArrayListExtra("EXTRA_DATA_LIST");
        final List<Map<String, Object>> resources = (List<Map<String, Object>>) server.seed.get("resources");
        final List<Map<String, Object>> saved = new ArrayList<>(resources);
        synchronized (server) {
            // Removes every resource of the second course. String.valueOf lets the seed's
            // course_id match the item's String id whatever number type the seed stores.
            resources.removeIf(r -> String.valueOf(r.get("course_id")).equals(items.get(1).getID("course_id")));
        }
        try {
            ((RecyclerView) grade.findViewById(R.id.fixed_class_courses)).getChildAt(1).performClick();
            // Selecting that course must empty the lesson grid rather than keep the three tiles of
            // the previous course.
            waitUntil(() -> lessons.getChildCount() == 0);
        } finally {
            synchronized (server) {
                resources.clear();
                resources.addAll(saved);
            }
        }
    }
}
