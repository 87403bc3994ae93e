/*
 * Drives IjkCore against Robolectric's shadow media player and checks it through a recorded list
 * of callback names. Setup registers two playable sources of 60000 ms and one that throws when
 * set, then builds a video with only high and super sources. The tests start playback at an
 * offset, pause and seek, switch quality, feed missing or broken sources, and write a log file.
 * Idling the main looper lets queued preparation and seek work run before each assertion.
 */
package com.alvoro.playerlibrary.ijk.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alvoro.playerlibrary.ijk.Video.Core.ICore;
import com.alvoro.playerlibrary.ijk.Video.Core.ICoreCallback;
import com.alvoro.playerlibrary.ijk.Video.Core.IjkCore;
import com.alvoro.playerlibrary.ijk.Video.IjkViews.IRenderView;
import com.alvoro.playerlibrary.ijk.Video.IjkViews.TextureRenderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The playback core's rules: its callbacks, position handling, quality switching and errors. */
@RunWith(RobolectricTestRunner.class)
public class IjkCoreTest {

    /**
     * Each ICoreCallback call appends its name here, so tests can compare the exact order of
     * events.
     */
    private final List<String> events = new ArrayList<>();
    private IjkCore core;
    private PlayableObject video;

    @Before
    public void setUp() {
        // MediaInfo takes the duration and a preparation delay; a delay of 0 lets prepare finish
        // as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://m.example/a_hd.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://m.example/a_fhd.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Setting this source throws the given IOException, which makes it the broken source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://m.example/broken.mp4"), new java.io.IOException("unreachable"));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        core = new IjkCore();
        core.coreInit(new ICoreCallback() {
            @Override
            public IRenderView requestNewRenderView() {
                events.add("render");
                return new TextureRenderView(activity);
            }

            @Override
            public void onMediaLoadingStateChanged(boolean isLoading) {
                events.add(isLoading ? "loading" : "loaded");
            }

            @Override
            public void onSourcePrepared() {
                events.add("prepared");
                // Resuming on prepare starts playback without a separate call, which is why
                // started follows prepared in the event order.
                core.resume();
            }

            @Override
            public void onPlaybackStarted() {
                events.add("started");
            }

            @Override
            public void onPlaybackPaused() {
                events.add("paused");
            }

            @Override
            public void onPlaybackCompleted() {
                events.add("completed");
            }

            @Override
            public void onError() {
                events.add("error");
            }
        }, activity);
        // Only the high and super sources are set, so 普清 has no source in these tests.
        video = new PlayableObject("1", "a", null, false, false, true);
        video.setHighSource("http://m.example/a_hd.mp4");
        video.setSuperSource("http://m.example/a_fhd.mp4");
    }

    @Test
    public void playsFromThePositionAndReportsEachState() {
        core.initSource(video, ICore.QUALITY.高清, 15000, false);
        // Idling runs the queued prepare, so the assertions below see position 15000 of the 60000
        // ms duration.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(core.isPlaying());
        assertEquals(15000, core.getCurrentPosition());
        assertEquals(60000, core.getDuration());
        core.pause();
        assertFalse(core.isPlaying());
        // Seeking while paused still moves the position, to 30000 once the looper idles, and adds
        // no event, so the log still ends at paused.
        core.seek(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, core.getCurrentPosition());
        assertEquals(java.util.Arrays.asList("render", "loading", "loaded", "prepared", "started", "paused"), events);
        assertEquals(0L, core.debugFunc(null));
    }

    @Test
    public void switchesQualityAtTheSamePositionOnlyWhenThatSourceExists() {
        // With nothing prepared yet, every switch is refused.
        assertFalse("nothing prepared yet", core.switchVideoQuality(ICore.QUALITY.超清));
        core.initSource(video, ICore.QUALITY.高清, 20000, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no 普清 source", core.switchVideoQuality(ICore.QUALITY.普清));
        // A switch to a source that exists returns true and, after idling, resumes at the same
        // 20000 position.
        assertTrue(core.switchVideoQuality(ICore.QUALITY.超清));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(core.isPlaying());
        assertEquals(20000, core.getCurrentPosition());
    }

    @Test
    public void missingOrBrokenSourceReportsAnError() {
        // Asking for 普清, which has no source, makes error the last event.
        core.initSource(video, ICore.QUALITY.普清, 0, false);
        assertEquals("error", events.get(events.size() - 1));
        final PlayableObject broken = new PlayableObject("2", "b", null, false, false, true);
        broken.setHighSource("http://m.example/broken.mp4");
        events.clear();
        core.initSource(broken, ICore.QUALITY.高清, 0, false);
        // A source that throws on load reports only error: no render, loading or prepared event
        // comes before it.
        assertEquals(java.util.Collections.singletonList("error"), events);
        assertFalse(core.isPlaying());
    }

    @Test
    public void outputLogWritesTheTextIntoTheFolder() throws Exception {
        final java.io.File folder = java.nio.file.Files.createTempDirectory("corelog").toFile();
        // The folder path is passed with a trailing slash, and a file named core_log.txt is
        // expected inside it holding the text as UTF-8.
        core.outputLog(folder.getPath() + "/", "日志内容");
        assertEquals("日志内容", new String(java.nio.file.Files.readAllBytes(new java.io.File(folder, "core_log.txt").toPath()), "UTF-8"));
    }
}
