/*
 * Runs the course screens end to end against a stub backend: the home module tile, course detail,
 * the related-course list, the episode catalog and the player launch. Each test starts from
 * TestSupport.freshStart, builds activities with Robolectric, and follows the intents they start
 * through getNextStartedActivity instead of real navigation. Asynchronous loads are awaited with
 * waitUntil. signIn with true or false changes what the user has paid for, and several tests lock
 * the server object to hold back or change its replies.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.catalog;
import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.detail;
import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.latestToast;
import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.text;
import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.activities.CommonSpecialActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.LoginActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.MainActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.UserCenterActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.VipActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.video.IjkDisplayVideoActivity;
import com.velrevex.iexuetang.hd.xxwkt.catalog.DetailCatalogActivity;
import com.velrevex.iexuetang.hd.xxwkt.course_detail.CourseDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Backend;

/**
 * The large-screen qualifier lets the lists lay out enough rows for the getChildAt indexes used
 * below to exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2000dp-h1200dp")
public class CourseTest {

    /**
     * Stub backend returned by freshStart; tests edit its seed map in place and synchronize on it
     * while editing data or holding back a reply.
     */
    private Backend server;

    @Before
    public void setUp() {
        server = TestSupport.freshStart();
    }

    @Test
    public void moduleTileListsTheSubjectsCoursesOverItsBackground() {
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first hot tile starts CommonSpecialActivity; its intent is replayed into a new
        // activity because Robolectric does not start it.
        home.findViewById(R.id.main_hot_1).performClick();
        final CommonSpecialActivity module = Robolectric.buildActivity(CommonSpecialActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final RecyclerView list = module.findViewById(R.id.recycleView);
        // Waits for both course rows and the background image, then clicks the second row, which
        // carries course id 114.
        waitUntil(() -> list.getChildCount() == 2 && ((ImageView) module.findViewById(R.id.img_bg)).getDrawable() != null);
        list.getChildAt(1).performClick();
        final Intent next = shadowOf(module).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("114", next.getStringExtra("EXTRA_COURSER_ID"));
    }

    @Test
    public void courseDetailShowsTheCourseAndItsDescription() {
        final CourseDetailActivity activity = detail("101");
        assertEquals("数一数", text(activity, R.id.tv_title));
        assertEquals("共3集", text(activity, R.id.tv_counts));
        // The count is shown by formatNum, where a count in the ten-thousands becomes a
        // two-decimal number with a space before 万, here 1.57.
        assertEquals("观看1.57 万", text(activity, R.id.tv_watch_times));
        final Spanned watched = (Spanned) ((TextView) activity.findViewById(R.id.tv_watch_times)).getText();
        // The first AbsoluteSizeSpan must cover exactly the number, not the 观看 prefix or the unit.
        final AbsoluteSizeSpan span = watched.getSpans(0, watched.length(), AbsoluteSizeSpan.class)[0];
        assertEquals("1.57", watched.subSequence(watched.getSpanStart(span), watched.getSpanEnd(span)).toString());

        // Clicking the description opens a dialog that shows the course title and the same full
        // text.
        activity.findViewById(R.id.tv_content).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("数一数", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(text(activity, R.id.tv_content), ((TextView) dialog.findViewById(R.id.detailContent)).getText().toString());
    }

    @Test
    public void unknownCourseClosesWithNotFound() {
        final CourseDetailActivity activity = detail("999");
        // Id 999 is not in the stub data, so the activity finishes and a not-found toast follows.
        assertTrue(activity.isFinishing());
        waitUntil(() -> "该资源不存在".equals(latestToast()));
    }

    @Test
    public void buttonsRouteThroughSignInAndVip() {
        CourseDetailActivity activity = detail("101");
        // Signed out, shop and help both carry their target class under aod, and for shop the
        // started activity is LoginActivity.
        activity.findViewById(R.id.ll_shop).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(VipActivity.class, next.getSerializableExtra("aod"));
        activity.findViewById(R.id.ll_help).performClick();
        assertEquals(UserCenterActivity.class, shadowOf(activity).getNextStartedActivity().getSerializableExtra("aod"));

        // After sign-in the same buttons go straight to VipActivity and to a help screen, and
        // catalog passes the loaded detail object along.
        TestSupport.signIn("2", "13800000002", false);
        activity = detail("101");
        activity.findViewById(R.id.ll_shop).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ll_help).performClick();
        assertEquals("help", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));
        activity.findViewById(R.id.ll_catalog).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailCatalogActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getSerializableExtra("EXTRA_COURSE_DETAIL"));
    }

    @Test
    public void playButtonPlaysTheCourse() {
        TestSupport.signIn("1", "13800000001", true);
        final CourseDetailActivity activity = detail("105");
        activity.findViewById(R.id.ll_play).performClick();
        final Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(IjkDisplayVideoActivity.class.getName(), play.getComponent().getClassName());
        // Every source gets a 600000 ms duration, so the player can prepare whatever source the
        // course gives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        final IjkDisplayVideoActivity player = Robolectric.buildActivity(IjkDisplayVideoActivity.class, play).setup().get();
        // The pause overlay turns invisible once playback starts; after that the first episode's
        // title is shown.
        waitUntil(() -> player.findViewById(R.id.pauseView).getVisibility() == View.INVISIBLE);
        assertEquals("第1讲 植树问题", text(player, R.id.title));
    }

    /** Focuses the last related course, which asks for the next page. */
    private static void focusLast(RecyclerView related) {
        // Focuses the first row, then keeps retrying focus on the last row until it succeeds,
        // which waits for layout before reaching the end of the list.
        related.getChildAt(0).requestFocus();
        waitUntil(() -> related.getChildAt(related.getChildCount() - 1).requestFocus());
    }

    @Test
    public void relatedListPagesAndReplacesTheDetailOnClick() {
        final CourseDetailActivity activity = detail("101");
        final RecyclerView related = activity.findViewById(R.id.recycleview_lession);
        // The first load brings 8 related courses; with 12 in all, the second page adds 4, and a
        // third request adds nothing.
        waitUntil(() -> related.getAdapter().getItemCount() == 8);
        focusLast(related);
        waitUntil(() -> related.getAdapter().getItemCount() == 12);
        focusLast(related);
        // Idling for a second gives any further page request time to land before the count is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("12 courses make two pages of 8", 12, related.getAdapter().getItemCount());

        // Clicking a related course reloads this activity with that course, so the title changes
        // from 数一数.
        related.getChildAt(0).performClick();
        waitUntil(() -> !"数一数".equals(text(activity, R.id.tv_title)));
    }

    @Test
    public void courseWithoutTopicPagesOnThroughAllCoursesAndCollectWaitsWhenSignedIn() {
        TestSupport.signIn("2", "13800000002", false);
        // Course 113 has no topic, so its related list pages through all courses and a second full
        // page of 8 arrives.
        final CourseDetailActivity activity = detail("113");
        final RecyclerView related = activity.findViewById(R.id.recycleview_lession);
        waitUntil(() -> related.getAdapter().getItemCount() == 8);
        focusLast(related);
        waitUntil(() -> related.getAdapter().getItemCount() == 16);

        // Collect while signed in shows a dialog right away.
        activity.findViewById(R.id.ll_collect).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void emptyPageRollsTheCurrentPageBack() {
        // The related list shown here is read from the seed entry hot/114; a copy is kept so that
        // finally can restore it for later tests.
        final List<Object> hot = (List<Object>) ((Map<String, Object>) server.seed.get("hot")).get("114");
        final List<Object> saved = new ArrayList<>(hot);
        try {
            final CourseDetailActivity activity = detail("101");
            final RecyclerView related = activity.findViewById(R.id.recycleview_lession);
            waitUntil(() -> related.getAdapter().getItemCount() == 8);
            synchronized (server) {
                // Removing four of the 12 entries leaves 8, so page 2, which starts at offset 8,
                // comes back empty.
                hot.subList(0, 4).clear(); // page 2 comes back empty
            }
            focusLast(related);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // An empty page keeps the 8 rows and rolls the page counter back, so the next focus
            // asks for page 2 again and gets 4 more once the data is restored.
            assertEquals(8, related.getAdapter().getItemCount());
            synchronized (server) {
                hot.clear();
                hot.addAll(saved);
            }
            focusLast(related);
            waitUntil(() -> related.getAdapter().getItemCount() == 12);
        } finally {
            synchronized (server) {
                hot.clear();
                hot.addAll(saved);
            }
        }
    }

    @Test
    public void formatNumRules() {
        assertEquals("1000", CourseDetailActivity.formatNum(1000));
        // 1000 is printed plain, while 1500 and even 10000 are shown in 千 with two decimals and a
        // trailing space, and 12345 is shown in 万; the expected strings use String.format so they
        // follow the default locale's decimal sign.
        assertEquals(String.format("%.2f ", 1.5) + "千", CourseDetailActivity.formatNum(1500));
        assertEquals(String.format("%.2f ", 10.0) + "千", CourseDetailActivity.formatNum(10000));
        assertEquals(String.format("%.2f ", 1.2345) + "万", CourseDetailActivity.formatNum(12345));
    }

    @Test
    public void catalogMarksPaidEpisodesAndPlaysAFreeOneAtItsPosition() {
        // In course 106 the first episode is free, with no VIP badge, and the second is paid;
        // clicking the free one starts the player at position 0 with a request JSON naming course
        // 106.
        final DetailCatalogActivity catalog = catalog("106");
        assertEquals("三年级奥数：和差问题", text(catalog, R.id.tv_title));
        final RecyclerView list = catalog.findViewById(R.id.rv_catalog);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_vip).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_vip).getVisibility());
        list.getChildAt(0).performClick();
        final Intent play = shadowOf(catalog).getNextStartedActivity();
        assertEquals(IjkDisplayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("EXTRA_PLAY_VIDEO_POSITION", -1));
        assertTrue(play.getStringExtra("EXTRA_PLAY_REQUEST_JSON").contains("\"course_id\":106"));
    }

    @Test
    public void paidEpisodeAsksToSignInOrOffersVip() {
        DetailCatalogActivity catalog = catalog("101");
        ((RecyclerView) catalog.findViewById(R.id.rv_catalog)).getChildAt(1).performClick();
        // Signed out, a paid episode leads to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());

        TestSupport.signIn("2", "13800000002", false);
        catalog = catalog("101");
        ((RecyclerView) catalog.findViewById(R.id.rv_catalog)).getChildAt(2).performClick();
        // Signed in without that purchase, the third episode shows a dialog whose right button
        // opens VipActivity.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_button_right).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());

        TestSupport.signIn("1", "13800000001", true);
        catalog = catalog("101");
        // For user 1, signed in with true, the same episode loses its VIP badge.
        assertEquals("paid for: no badge", View.GONE, ((RecyclerView) catalog.findViewById(R.id.rv_catalog)).getChildAt(2).findViewById(R.id.iv_vip).getVisibility());
    }

    @Test
    public void collectBeforeTheDetailArrivesWaits() {
        TestSupport.signIn("2", "13800000002", false);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class).putExtra("EXTRA_COURSER_ID", "101");
        // The click therefore lands before any detail has loaded, and the dialog must still
        // appear.
        synchronized (server) { // the detail reply waits until the click is done
            final CourseDetailActivity activity = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
            activity.findViewById(R.id.ll_collect).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void comingBackFromVipRefreshesTheRelatedListFromItsFirstPage() {
        TestSupport.signIn("2", "13800000002", false);
        final CourseDetailActivity activity = detail("101");
        final RecyclerView related = activity.findViewById(R.id.recycleview_lession);
        waitUntil(() -> related.getAdapter().getItemCount() == 8);
        focusLast(related);
        waitUntil(() -> related.getAdapter().getItemCount() == 12);
        // Shop starts VipActivity for a result; feeding a result back makes the related list
        // reload from its first page, so it drops from 12 rows to 8.
        activity.findViewById(R.id.ll_shop).performClick();
        final Intent vip = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(vip, 1, null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitUntil(() -> related.getAdapter().getItemCount() == 8);
    }
}
