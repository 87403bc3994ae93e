/*
 * Frame layout that draws a yellow stroked rectangle over its children around whichever descendant
 * holds focus. While attached to a window it listens for focus changes anywhere in the window and
 * invalidates itself on each one, so dispatchDraw repaints the frame at the new spot.
 * switchFocusAnimView turns the drawing on or off.
 */
package com.alvoro.libfocusarea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 焦点区域容器: 开启时在获得焦点的子View周围绘制焦点框
 */
public class FocusArea extends FrameLayout implements ViewTreeObserver.OnGlobalFocusChangeListener {

    private final Paint framePaint = new Paint();
    private final Rect frame = new Rect();
    private boolean focusAnimEnabled = true;

    public FocusArea(Context context) {
        this(context, null);
    }

    public FocusArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.YELLOW);
        // Stroke width is 4 dp in pixels, e.g. 8 px at density 2.
        framePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * 开启或关闭焦点框
     */
    public void switchFocusAnimView(boolean enable) {
        focusAnimEnabled = enable;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // Any focus change in the window redraws this container, so a stale frame disappears when
        // focus moves outside it.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the frame lies on top of them.
        super.dispatchDraw(canvas);
        final View focused = findFocus();
        // findFocus returns this container itself when it holds focus; no frame is drawn then, or
        // when nothing inside is focused.
        if (focusAnimEnabled && focused != null && focused != this) {
            focused.getDrawingRect(frame);
            // Converts the focused view's own drawing rect into this container's coordinates,
            // across every parent in between.
            offsetDescendantRectToMyCoords(focused, frame);
            canvas.drawRect(frame, framePaint);
        }
    }
}
