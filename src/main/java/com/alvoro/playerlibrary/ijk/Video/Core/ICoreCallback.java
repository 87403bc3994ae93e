/*
 * Events a playback engine reports to its host: a request for a render view to draw into, plus
 * loading, playback and error notifications.
 */
package com.alvoro.playerlibrary.ijk.Video.Core;

import com.alvoro.playerlibrary.ijk.Video.IjkViews.IRenderView;

/**
 * 播放核心的事件回调
 */
public interface ICoreCallback {

    /**
     * 核心需要一个新的画面输出View
     */
    IRenderView requestNewRenderView();

    void onMediaLoadingStateChanged(boolean isLoading);

    void onSourcePrepared();

    void onPlaybackStarted();

    void onPlaybackPaused();

    void onPlaybackCompleted();

    void onError();
}
