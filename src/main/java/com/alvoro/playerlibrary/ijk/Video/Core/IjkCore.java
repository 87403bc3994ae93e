/*
 * Implements ICore on Android's MediaPlayer. coreInit must run first: it stores the callback and
 * activity and obtains a render view, whose surface arrives through the SurfaceCallback methods
 * and is attached to the current player. Each opened source gets a fresh MediaPlayer that prepares
 * asynchronously. Until onPrepared sets the prepared flag, the control and query methods do
 * nothing or return 0.
 */
package com.alvoro.playerlibrary.ijk.Video.Core;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Surface;

import com.alvoro.playerlibrary.ijk.Utils.Logger;
import com.alvoro.playerlibrary.ijk.Video.IjkViews.IRenderView;
import com.alvoro.playerlibrary.ijk.Video.PlayableObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

/**
 * 播放核心, 基于系统的 {@link MediaPlayer}.
 * 系统播放器自行选择解码方式, 因此 mediaCodec 参数不起作用; 它也不报告下载速度.
 */
public final class IjkCore implements ICore, IRenderView.SurfaceCallback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "IjkCore";

    private ICoreCallback callback;
    private Activity activity;
    private MediaPlayer mediaPlayer;
    private IRenderView renderView;
    /**
     * Latest surface from the render view, or null; kept so a player created later in open can
     * draw into it.
     */
    private Surface surface;
    private PlayableObject playableObject;
    private SCALE_MODE scaleMode = SCALE_MODE.默认;
    /**
     * True only from onPrepared until the player is released or replaced; every MediaPlayer call
     * made outside the listener callbacks is guarded by it.
     */
    private boolean prepared;
    /**
     * Millisecond position for onPrepared to seek to; 0 starts from the beginning.
     */
    private int startPosition;
    private int bufferPercentage;
    private boolean logEnabled;

    @Override
    public void coreInit(ICoreCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
        // With TextureRenderView, setSurfaceCallback reports an existing surface at once, so the
        // surface may be set before any source opens.
        renderView = callback.requestNewRenderView();
        renderView.setScaleMode(scaleMode);
        renderView.setSurfaceCallback(this);
    }

    @Override
    public void initSource(PlayableObject playableObject, QUALITY quality, int position, boolean mediaCodec) {
        // Releases any earlier player first so only one MediaPlayer is alive; the mediaCodec flag
        // is not used.
        resetSource();
        this.playableObject = playableObject;
        open(playableObject.getSourceString(quality), position);
    }

    private void open(String source, int position) {
        // A null or empty source for the chosen quality reports an error without creating a
        // player, so mediaPlayer stays null and prepared stays false.
        if (TextUtils.isEmpty(source)) {
            log("没有可播放的视频源");
            callback.onError();
            return;
        }
        startPosition = position;
        bufferPercentage = 0;
        prepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            mediaPlayer.setDataSource(activity, Uri.parse(source));
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            callback.onMediaLoadingStateChanged(true);
            log("开始加载: " + source);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            log("无法打开视频源: " + e);
            releasePlayer();
            callback.onError();
        }
    }

    @Override
    public boolean switchVideoQuality(QUALITY quality) {
        // Switching needs a prepared source; when refused, playback continues untouched.
        if (playableObject == null || !prepared) {
            return false;
        }
        final String source = playableObject.getSourceString(quality);
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        // Read before releasePlayer clears prepared, or it would be 0; e.g. at 65000 ms the new
        // source opens and onPrepared seeks to 65000.
        final int position = getCurrentPosition();
        releasePlayer();
        open(source, position);
        return true;
    }

    @Override
    public void setDisplayScaleMode(SCALE_MODE scaleMode) {
        this.scaleMode = scaleMode;
        if (renderView != null) {
            renderView.setScaleMode(scaleMode);
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            callback.onPlaybackPaused();
        }
    }

    @Override
    public void resume() {
        // prepared is tested first so mediaPlayer is non-null here; onPrepared does not start
        // playback, so this call is what starts a newly prepared source.
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            callback.onPlaybackStarted();
        }
    }

    @Override
    public void seek(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public void resetSource() {
        // Keeps the render view and surface, so a later initSource plays into the same output.
        releasePlayer();
        playableObject = null;
    }

    @Override
    public void release() {
        resetSource();
        if (renderView != null) {
            // Stops the render view from calling back into this core; coreInit must run again to
            // get a render view and an activity.
            renderView.setSurfaceCallback(null);
            renderView = null;
        }
        activity = null;
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void enableLog(boolean enable) {
        logEnabled = enable;
    }

    @Override
    public void outputLog(String folder, String text) {
        try {
            final File dir = new File(folder);
            dir.mkdirs();
            // Each call replaces core_log.txt in the folder, creating missing folders; text is
            // written as UTF-8, and failures are only logged.
            final FileOutputStream outputStream = new FileOutputStream(new File(dir, "core_log.txt"), false);
            outputStream.write(String.valueOf(text).getBytes(Charset.forName("utf-8")));
            outputStream.close();
        } catch (Exception e) {
            log("无法写入日志: " + e);
        }
    }

    /**
     * @return 当前下载速度 (byte/s), 系统播放器不报告时为 0
     */
    @Override
    public Object debugFunc(Object arg) {
        return 0L;
    }

    private void log(String message) {
        if (logEnabled) {
            Logger.getInstance().debug(TAG, message);
        }
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        // TextureRenderView calls this before releasing the surface, so the player is detached
        // from it first.
        surface = null;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Seeks to the saved start position without starting playback; a start position of 0 skips
        // the seek.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        callback.onMediaLoadingStateChanged(false);
        callback.onSourcePrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        callback.onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion; the player is released, so playing again needs initSource.
        log("播放错误 " + what + " " + extra);
        releasePlayer();
        callback.onMediaLoadingStateChanged(false);
        callback.onError();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering stalls during playback drive the same loading state as preparation; returning
        // false marks the event as not handled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            callback.onMediaLoadingStateChanged(true);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            callback.onMediaLoadingStateChanged(false);
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercentage = percent;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (renderView != null) {
            renderView.setVideoSize(width, height);
        }
    }
}
