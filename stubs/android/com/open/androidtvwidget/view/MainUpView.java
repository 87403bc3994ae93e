/*
 * Stand-in for MainUpView of the outside TV widget library (no registry serves it): a small
 * working replacement with only the members this project calls. It moves over the focused view and
 * draws its frame drawable around it; an effect bridge, when set, does the drawing instead.
 */
package com.open.androidtvwidget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.open.androidtvwidget.bridge.RecyclerViewBridge;

public class MainUpView extends View {

    private Drawable upRectDrawable;
    private RecyclerViewBridge effectBridge;
    private View focusView;
    private float scale = 1.0f;

    public MainUpView(Context context) {
        this(context, null);
    }

    public MainUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setUpRectDrawable(Drawable drawable) {
        upRectDrawable = drawable;
        invalidate();
    }

    public void setEffectBridge(RecyclerViewBridge bridge) {
        effectBridge = bridge;
        if (bridge != null) {
            bridge.attach(this);
        }
    }

    /**
     * 移动边框到获得焦点的 View 上
     */
    public void setFocusView(View view, float scale) {
        if (effectBridge != null) {
            effectBridge.setFocusView(view, scale);
            return;
        }
        focusView = view;
        this.scale = scale;
        // Without a bridge this view is the frame's box: it moves itself over the focused view.
        final int[] mine = new int[2];
        final int[] theirs = new int[2];
        getLocationInWindow(mine);
        view.getLocationInWindow(theirs);
        setTranslationX(getTranslationX() + theirs[0] - mine[0]);
        setTranslationY(getTranslationY() + theirs[1] - mine[1]);
        invalidate();
    }

    public void setUnFocusView(View view) {
        if (effectBridge != null) {
            effectBridge.setUnFocusView(view);
            return;
        }
        if (view == focusView) {
            focusView = null;
            invalidate();
        }
    }

    /**
     * The focused view's bounds in this view's coordinates, widened by padding and scale.
     */
    public Rect frameOf(View view, float scale, int padding) {
        final int[] mine = new int[2];
        final int[] theirs = new int[2];
        getLocationInWindow(mine);
        view.getLocationInWindow(theirs);
        final int dw = (int) (view.getWidth() * (scale - 1) / 2) + padding;
        final int dh = (int) (view.getHeight() * (scale - 1) / 2) + padding;
        final int left = theirs[0] - mine[0];
        final int top = theirs[1] - mine[1];
        return new Rect(left - dw, top - dh, left + view.getWidth() + dw, top + view.getHeight() + dh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (effectBridge != null) {
            effectBridge.draw(canvas);
        } else if (focusView != null && upRectDrawable != null) {
            upRectDrawable.setBounds(frameOf(focusView, scale, 0));
            upRectDrawable.draw(canvas);
        }
    }
}
