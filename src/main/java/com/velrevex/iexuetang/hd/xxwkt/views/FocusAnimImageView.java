/*
 * Scales the image to 1.1 times when focused and back to 1.0 otherwise over 200 ms; playAnimation
 * must be called by whatever code tracks the view's focus changes.
 */
package com.velrevex.iexuetang.hd.xxwkt.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 获得焦点时放大, 失去焦点时还原的 ImageView
 */
public class FocusAnimImageView extends AppCompatImageView {

    private static final float FOCUS_SCALE = 1.1f;

    public FocusAnimImageView(Context context) {
        super(context);
    }

    public FocusAnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playAnimation(boolean focused) {
        final float scale = focused ? FOCUS_SCALE : 1.0f;
        animate().scaleX(scale).scaleY(scale).setDuration(200).start();
    }
}
