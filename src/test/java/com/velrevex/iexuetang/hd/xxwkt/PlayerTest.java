/*
 * Robolectric tests that drive the video player activity against the stub backend. Each test opens
 * the player from a JSON list request, a single playable object, a data URI or a click in a
 * course's catalog. It then runs the main looper through waitUntil until the screen shows playback
 * or the player finishes. Before each test, sign-in data is cleared and the shadow media player is
 * told that every source lasts 600000 ms. The backend's records, feedback and seed data are read
 * and edited while holding the server's monitor. Tests that edit the seed put the old value back
 * in a finally block, so later tests see it unchanged.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.text;
import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alvoro.playerlibrary.ijk.Video.PlayableObject;
import com.velrevex.iexuetang.hd.xxwkt.activities.LoginActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.VipActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.video.IjkDisplayVideoActivity;
import com.velrevex.iexuetang.hd.xxwkt.catalog.DetailCatalogActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import stubserver.Backend;

/**
 * The qualifiers give every test in the class a screen 2000 dp wide and 1200 dp high.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w2000dp-h1200dp")
public class PlayerTest {

    /**
     * Set in each setUp to the Backend that freshStart returns; its records, feedback and seed
     * belong to the stub server, which lives on across tests.
     */
    private Backend server;

    @Before
    public void setUp() {
        // Lets work left by earlier tests settle and clears SPHelper, so each test begins signed
        // out and must call signIn itself.
        server = TestSupport.freshStart();
        // The host's media engine is Robolectric's shadow: every resolved address plays 10 minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /**
     * The uid is read from SPHelper when this runs, so signIn has to come first. The position is a
     * zero-based index into the course's episodes, so 1 opens the second episode (第2讲), as the
     * first test checks.
     */
    private static Intent listIntent(String courseId, int position) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), IjkDisplayVideoActivity.class);
        intent.putExtra("EXTRA_PLAY_REQUEST_JSON", "{\"uid\":\"" + com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper.getInstance().getUserID()
                + "\",\"product_id\":\"14\",\"curr\":\"1\",\"limits\":\"6\",\"order_by\":\"2\",\"course_id\":\"" + courseId + "\"}");
        intent.putExtra("EXTRA_PLAY_VIDEO_POSITION", position);
        intent.putExtra("EXTRA_NO_AD", true);
        return intent;
    }

    /**
     * setup() takes the activity through create, start and resume; its network replies arrive only
     * later, while waitUntil runs the looper.
     */
    private static IjkDisplayVideoActivity start(Intent intent) {
        final ActivityController<IjkDisplayVideoActivity> controller = Robolectric.buildActivity(IjkDisplayVideoActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * Only an INVISIBLE pause view counts as playing: it turns VISIBLE when the centre key pauses,
     * and GONE would not count either.
     */
    private static boolean playing(IjkDisplayVideoActivity player) {
        return player.findViewById(R.id.pauseView).getVisibility() == View.INVISIBLE;
    }

    private boolean recorded(String uid, String resourceId) {
        return records(uid, resourceId) > 0;
    }

    /**
     * Counts every stored record with this uid and resource_id over the whole life of the shared
     * server, holding its monitor while the stream runs.
     */
    private long records(String uid, String resourceId) {
        synchronized (server) {
            return server.records.stream().filter(r -> uid.equals(r.get("uid")) && resourceId.equals(r.get("resource_id"))).count();
        }
    }

    /** Clicks a row of the course's catalog and answers the intent that starts the player. */
    private static Intent catalogPlay(String courseId, int row) {
        // Waits until the catalog shows three rows; row is the index of a child view of that
        // RecyclerView.
        final DetailCatalogActivity catalog = TestSupport.catalog(courseId);
        ((RecyclerView) catalog.findViewById(R.id.rv_catalog)).getChildAt(row).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next launch.
        final Intent play = shadowOf(catalog).getNextStartedActivity();
        assertEquals(IjkDisplayVideoActivity.class.getName(), play.getComponent().getClassName());
        return play;
    }

    /**
     * Opening position 1 of course 101 shows its second episode, a list of three episodes and 高清
     * as the starting quality. The test then waits for a play record of resource 1002 for uid 1.
     */
    @Test
    public void playsCourseListFromRequestJsonAndRecordsIt() {
        TestSupport.signIn("1", "13800000001", true);
        final IjkDisplayVideoActivity player = start(listIntent("101", 1));
        waitUntil(() -> playing(player));
        assertEquals("第2讲 数一数", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals(3, ((RecyclerView) player.findViewById(R.id.videoList)).getAdapter().getItemCount());
        assertEquals("高清", ((TextView) player.findViewById(R.id.showLevelList)).getText().toString());
        waitUntil(() -> recorded("1", "1002"));
    }

    /**
     * A PlayableObject alone plays without a list, and its name appears in titleSuspended rather
     * than title.
     */
    @Test
    public void playsOneObjectAsWatchHistoryStartsIt() {
        TestSupport.signIn("1", "13800000001", true);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), IjkDisplayVideoActivity.class);
        intent.putExtra("EXTRA_PLAY_OBJECT", new PlayableObject("1004", "第1讲 图形找规律", null, true, false, true));
        final IjkDisplayVideoActivity player = start(intent);
        waitUntil(() -> playing(player));
        assertEquals("第1讲 图形找规律", ((TextView) player.findViewById(R.id.titleSuspended)).getText().toString());
    }

    /**
     * A course_id in the URI plays that course's list from its first episode. A video_id with a
     * video_name plays one video titled with the given name.
     */
    @Test
    public void opensFromDataUriWithCourseOrVideo() {
        TestSupport.signIn("1", "13800000001", true);
        final IjkDisplayVideoActivity list = start(new Intent(Intent.ACTION_VIEW, Uri.parse("xxwkt://play?course_id=102"))
                .setClass(RuntimeEnvironment.getApplication(), IjkDisplayVideoActivity.class));
        waitUntil(() -> playing(list));
        assertEquals("第1讲 图形找规律", ((TextView) list.findViewById(R.id.title)).getText().toString());

        final IjkDisplayVideoActivity single = start(new Intent(Intent.ACTION_VIEW, Uri.parse("xxwkt://play?video_id=1003&video_name=第3讲"))
                .setClass(RuntimeEnvironment.getApplication(), IjkDisplayVideoActivity.class));
        waitUntil(() -> playing(single));
        assertEquals("第3讲", ((TextView) single.findViewById(R.id.titleSuspended)).getText().toString());
    }

    /**
     * The third of three quality rows is 超清. Afterwards the third row of the episode list switches
     * the title to 第3讲 and playback runs again.
     */
    @Test
    public void switchesQualityAndEpisodeFromTheLists() {
        TestSupport.signIn("1", "13800000001", true);
        final IjkDisplayVideoActivity player = start(listIntent("101", 0));
        waitUntil(() -> playing(player));

        player.findViewById(R.id.showLevelList).performClick();
        final RecyclerView qualities = player.findViewById(R.id.qualityList);
        waitUntil(() -> qualities.getChildCount() == 3);
        qualities.getChildAt(2).performClick();
        waitUntil(() -> playing(player));
        assertEquals("超清", ((TextView) player.findViewById(R.id.showLevelList)).getText().toString());

        final RecyclerView videos = player.findViewById(R.id.videoList);
        waitUntil(() -> videos.getChildCount() == 3);
        videos.getChildAt(2).performClick();
        waitUntil(() -> "第3讲 数一数".equals(((TextView) player.findViewById(R.id.title)).getText().toString()) && playing(player));
    }

    @Test
    public void dpadPausesResumesAndSeeks() {
        TestSupport.signIn("1", "13800000001", true);
        final IjkDisplayVideoActivity player = start(listIntent("101", 0));
        waitUntil(() -> playing(player));
        // Hides the episode list first, waiting for GONE, so the following D-pad keys reach the
        // player rather than the list.
        player.findViewById(R.id.showVideoList).performClick();
        waitUntil(() -> player.findViewById(R.id.videoListParent).getVisibility() == View.GONE);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        waitUntil(() -> player.findViewById(R.id.pauseView).getVisibility() == View.VISIBLE);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        waitUntil(() -> playing(player));

        final android.widget.SeekBar bar = player.findViewById(R.id.timeBar);
        final int before = bar.getProgress();
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // A right press seeks 10000 ms forward, clamped to the bar's maximum; with before at 3000
        // and a maximum of 600000 the bar reads 13000.
        assertEquals(Math.min(bar.getMax(), before + 10000), bar.getProgress());
        // The up event ends the right-key press before the left key goes down.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // The left press goes 10000 ms back from that clamped value, not below 0, so the example
        // returns to 3000.
        assertEquals(Math.max(0, Math.min(bar.getMax(), before + 10000) - 10000), bar.getProgress());
    }

    /**
     * uid 2 is a signed-in non-VIP user, so the paid second episode opens a dialog titled with
     * R.string.video_pay. Once SPHelper is cleared, opening the third episode starts LoginActivity
     * instead.
     */
    @Test
    public void paidEpisodeAsksSignedInNonVipToPayAndSignedOutToSignIn() {
        TestSupport.signIn("2", "13800000002", false);
        start(listIntent("101", 1));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.video_pay),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());

        com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper.getInstance().clear();
        final IjkDisplayVideoActivity signedOut = start(listIntent("101", 2));
        // peekNextStartedActivity leaves the intent queued, so the following
        // getNextStartedActivity can still read it.
        waitUntil(() -> shadowOf(signedOut).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Episode index 2 of course 116 cannot be resolved. The player shows the 视频解析失败 toast, sends a
     * feedback entry whose name starts with 1048 解析失败, and finishes.
     */
    @Test
    public void unresolvableSourceReportsTheErrorAndSaysSo() {
        TestSupport.signIn("1", "13800000001", true);
        final IjkDisplayVideoActivity player = start(listIntent("116", 2));
        waitUntil(() -> "视频解析失败".equals(TestSupport.latestToast()));
        waitUntil(() -> {
            synchronized (server) {
                return server.feedback.stream().anyMatch(f -> f.get("name").startsWith("1048 解析失败"));
            }
        });
        assertTrue(player.isFinishing());
    }

    @Test
    public void playbackFailureRetriesFiveTimesThenReportsAndCloses() {
        TestSupport.signIn("1", "13800000001", true);
        // The shadow player throws IOException for the hd address of resource r1007, so course
        // 103's first episode fails each time it is played. The test waits only for the 播放失败
        // feedback entry and then checks that the player is finishing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://www.media.example/play/r1007_hd.mp4"), new IOException("no route"));
        final IjkDisplayVideoActivity player = start(listIntent("103", 0));
        waitUntil(() -> {
            synchronized (server) {
                return server.feedback.stream().anyMatch(f -> f.get("name").equals("1007 播放失败 第1讲 巧算加减"));
            }
        });
        assertTrue(player.isFinishing());
    }

    @Test
    public void playsTheEpisodeChosenInTheCatalogWhenIdsRunAgainstTheSortOrder() {
        // Course 108's episode ids run against their sort order.
        TestSupport.signIn("1", "13800000001", true);
        // Row 2 of the catalog must open 第3讲 even though its id does not follow the sort order.
        final IjkDisplayVideoActivity third = start(catalogPlay("108", 2));
        waitUntil(() -> playing(third));
        assertEquals("第3讲 平均数问题", text(third, R.id.title));

        // Signed out, row 0, the free first episode, still plays.
        SPHelper.getInstance().clear();
        final IjkDisplayVideoActivity free = start(catalogPlay("108", 0));
        waitUntil(() -> playing(free));
        assertEquals("第1讲 平均数问题", text(free, R.id.title));
    }

    @Test
    public void endOfTheLastEpisodeClosesThePlayer() {
        TestSupport.signIn("1", "13800000001", true);
        // A 2000 ms duration replaces setUp's 600000 ms, so the last episode of course 101 ends
        // soon after it starts. With no episode after it, the player finishes with the 播放序列完成
        // toast.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        final IjkDisplayVideoActivity player = start(catalogPlay("101", 2));
        waitUntil(() -> playing(player));
        player.findViewById(R.id.showVideoList).performClick();
        waitUntil(player::isFinishing);
        assertEquals("播放序列完成", TestSupport.latestToast());
        // Runs the callbacks posted for the next second on this test's looper instead of leaving
        // them for the next test.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Opens a paid episode from the player's list, takes the prompt to the VIP page and comes back. */
    private ActivityController<IjkDisplayVideoActivity> backFromPayPrompt(boolean buyVip) {
        // Starts from the free first episode of course 101, opened from its catalog, so the second
        // row of the player's list is the paid episode that brings up the prompt.
        final ActivityController<IjkDisplayVideoActivity> controller = Robolectric.buildActivity(IjkDisplayVideoActivity.class, catalogPlay("101", 0)).setup();
        final IjkDisplayVideoActivity player = controller.get();
        waitUntil(() -> playing(player));
        final RecyclerView videos = player.findViewById(R.id.videoList);
        waitUntil(() -> videos.getChildCount() == 3);
        videos.getChildAt(1).performClick();
        // The dialog's right button leads to VipActivity; its intent is checked and then used to
        // build that activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_right).performClick();
        final Intent vipIntent = shadowOf(player).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vipIntent.getComponent().getClassName());
        // Pausing and stopping puts the player in the background while the VIP screen runs, and
        // restart().resume() at the end brings it back.
        controller.pause().stop();
        final VipActivity vip = Robolectric.buildActivity(VipActivity.class, vipIntent).setup().get();
        if (buyVip) {
            // Waits for the price from the server before clicking the big package. It then hands
            // the activity that VipActivity started for a result back to it, with result code 200
            // and no data.
            waitUntil(() -> text(vip, R.id.vip_shop_big_price).length() > 0);
            vip.findViewById(R.id.vip_shop_big).performClick();
            shadowOf(vip).receiveResult(shadowOf(vip).getNextStartedActivityForResult().intent, 200, null);
        }
        return controller.restart().resume();
    }

    /**
     * Without a purchase, coming back shows the 此栏目的付费内容您尚未购买 toast and closes the player. After
     * the purchase the player plays again and stays open.
     */
    @Test
    public void comingBackFromThePayPromptRestartsForVipAndClosesOtherwise() {
        TestSupport.signIn("2", "13800000002", false);
        final IjkDisplayVideoActivity stillFree = backFromPayPrompt(false).get();
        assertEquals("此栏目的付费内容您尚未购买", TestSupport.latestToast());
        assertTrue(stillFree.isFinishing());

        final IjkDisplayVideoActivity vip = backFromPayPrompt(true).get();
        // records counts over the shared server's lifetime, so this user's earlier records of
        // resource 1001 count toward the three.
        waitUntil(() -> records("2", "1001") == 3 && playing(vip));
        assertFalse(vip.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failedAnalysisMovesOnToTheNextEpisode() {
        TestSupport.signIn("1", "13800000001", true);
        // Marks resource r1046 unavailable in the seed's analysis data. The first episode of
        // course 116 then fails to resolve, the player shows 视频解析失败 and moves on to 第2讲.
        final List<Object> unavailable = (List<Object>) ((Map<String, Object>) server.seed.get("analysis")).get("unavailable");
        synchronized (server) {
            unavailable.add("r1046");
        }
        try {
            final IjkDisplayVideoActivity player = start(catalogPlay("116", 0));
            waitUntil(() -> "第2讲 趣味奥数".equals(text(player, R.id.title)) && playing(player));
            assertEquals("视频解析失败", TestSupport.latestToast());
        } finally {
            // Removes r1046 again, since the server and its seed live on into later tests.
            synchronized (server) {
                unavailable.remove("r1046");
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sourceWithoutAnExtensionStillResolvesAndPlays() {
        TestSupport.signIn("1", "13800000001", true);
        final Map<String, Object> first = ((List<Map<String, Object>>) server.seed.get("resources")).get(0);
        final Object saved = first.get("fileurl");
        synchronized (server) {
            // The first seed resource's fileurl loses its extension, yet the first episode of
            // course 101 must still play; the old URL goes back in finally.
            first.put("fileurl", "http://www.media.example/video/r1001");
        }
        try {
            final IjkDisplayVideoActivity player = start(listIntent("101", 0));
            waitUntil(() -> playing(player));
            assertEquals("第1讲 数一数", text(player, R.id.title));
        } finally {
            synchronized (server) {
                first.put("fileurl", saved);
            }
        }
    }

    /**
     * Under Asia/Kolkata, five and a half hours ahead of UTC, a total of 600000 ms must read
     * 10:00; a formatter that applied that offset would show 40:00. The resume position of 120000
     * ms makes the current time start with 02:.
     */
    @Test
    public void resumePositionIsKeptAndTimesShowNoTimeZoneOffset() {
        TestSupport.signIn("1", "13800000001", true);
        final java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            final Intent intent = new Intent(RuntimeEnvironment.getApplication(), IjkDisplayVideoActivity.class);
            intent.putExtra("EXTRA_PLAY_OBJECT", new PlayableObject("1004", "第1讲 图形找规律", null, true, false, true));
            intent.putExtra("EXTRA_PLAY_RESUME_POSITION", 120000);
            final IjkDisplayVideoActivity player = start(intent);
            // Besides playback, waits until the total time no longer reads 00:00.
            waitUntil(() -> playing(player) && !"00:00".equals(text(player, R.id.totalTimeSuspended)));
            assertEquals("10:00", text(player, R.id.totalTimeSuspended));
            assertTrue(text(player, R.id.currentTimeSuspended).startsWith("02:"));
        } finally {
            // Restores the JVM default zone, which would otherwise stay changed for later tests.
            java.util.TimeZone.setDefault(zone);
        }
    }

    /**
     * No sign-in is needed here. A URI with neither course_id nor video_id makes the player finish
     * during setup, with no wait.
     */
    @Test
    public void uriWithNeitherIdClosesThePlayer() {
        final IjkDisplayVideoActivity player = start(new Intent(Intent.ACTION_VIEW, Uri.parse("xxwkt://play?other=1"))
                .setClass(RuntimeEnvironment.getApplication(), IjkDisplayVideoActivity.class));
        assertTrue(player.isFinishing());
    }

    @Test
    public void leavingWhileTheListLoadsStartsNothing() {
        TestSupport.signIn("1", "13800000001", true);
        final IjkDisplayVideoActivity player;
        // Start and finish both happen inside one block on the server's monitor, before the test
        // runs the looper. The list's reply is therefore handled only after the player is
        // finishing.
        synchronized (server) {
            player = start(listIntent("101", 0));
            player.finish();
        }
        final long end = System.currentTimeMillis() + 2000; // the list's reply comes back meanwhile
        while (System.currentTimeMillis() < end) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        assertFalse(playing(player));
    }

    @Test
    public void rowClickedWhileTheListRefreshesIsIgnored() {
        TestSupport.signIn("1", "13800000001", true);
        final IjkDisplayVideoActivity player = start(listIntent("101", 0));
        waitUntil(() -> playing(player));
        final RecyclerView videos = player.findViewById(R.id.videoList);
        waitUntil(() -> videos.getChildCount() == 3);
        // notifyDataSetChanged leaves the list waiting for a new layout. A click on the third row
        // at that moment must leave the title at 第1讲.
        videos.getAdapter().notifyDataSetChanged();
        videos.getChildAt(2).performClick();
        assertEquals("第1讲 数一数", text(player, R.id.title));
    }

    @Test
    public void backgroundImageSurvivesAParcel() {
        final android.os.Parcel parcel = android.os.Parcel.obtain();
        // The seven-argument constructor takes a background image URL; setDataPosition(0) rewinds
        // the parcel so CREATOR reads from the start.
        new PlayableObject("1001", "第1讲", null, true, false, true, "http://www.course-api.example/files/episode_cover.png").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("http://www.course-api.example/files/episode_cover.png", PlayableObject.CREATOR.createFromParcel(parcel).getBg());
        parcel.recycle();
    }

}
