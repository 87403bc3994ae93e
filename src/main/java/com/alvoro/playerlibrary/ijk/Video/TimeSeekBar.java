/*
 * SeekBar that carries two flags for its owner: touching, which it derives from touch events, and
 * seeking, which changes only through setSeeking.
 */
package com.alvoro.playerlibrary.ijk.Video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 播放进度条: 记录是否正在定位 (按键快进快退时), 以及手指是否按在上面
 */
public class TimeSeekBar extends SeekBar {

    /**
     * Never changed by this class; the owner sets and clears it.
     */
    private boolean seeking;
    private boolean touching;

    public TimeSeekBar(Context context) {
        super(context);
    }

    public TimeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSeeking() {
        return seeking;
    }

    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public boolean isTouching() {
        return touching;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Down sets touching, and up or cancel clears it; every event still reaches SeekBar so
            // dragging works as usual.
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
        }
        return super.onTouchEvent(event);
    }
}
