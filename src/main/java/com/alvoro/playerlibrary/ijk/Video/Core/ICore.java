/*
 * Contract for a video playback engine. coreInit connects it to a callback and a host activity,
 * and initSource loads a PlayableObject at a given quality and start position. The other methods
 * control, query, log and tear down playback.
 */
package com.alvoro.playerlibrary.ijk.Video.Core;

import android.app.Activity;

import com.alvoro.playerlibrary.ijk.Video.PlayableObject;

/**
 * 视频播放核心
 */
public interface ICore {

    /**
     * 清晰度
     */
    enum QUALITY {普清, 高清, 超清}

    /**
     * 画面缩放模式
     */
    enum SCALE_MODE {默认, 拉伸, 裁剪适应}

    void coreInit(ICoreCallback callback, Activity activity);

    void initSource(PlayableObject playableObject, QUALITY quality, int position, boolean mediaCodec);

    boolean switchVideoQuality(QUALITY quality);

    void setDisplayScaleMode(SCALE_MODE scaleMode);

    void pause();

    void resume();

    void seek(int position);

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    int getBufferPercentage();

    void resetSource();

    void release();

    void enableLog(boolean enable);

    void outputLog(String folder, String text);

    Object debugFunc(Object arg);
}
