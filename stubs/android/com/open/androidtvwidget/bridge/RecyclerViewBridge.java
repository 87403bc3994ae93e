/*
 * Stand-in for RecyclerViewBridge of the outside TV widget library (no registry serves it): the
 * effect that MainUpView hands its drawing to. It keeps the frame resource, its padding, whether
 * it shows, and the focused item, and draws the frame around that item.
 */
package com.open.androidtvwidget.bridge;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.view.View;

import com.open.androidtvwidget.view.MainUpView;

public class RecyclerViewBridge {

    private MainUpView mainUpView;
    private int upRectResource;
    private int drawUpRectPadding;
    private boolean visibleWidget = true;
    private View focusView;
    private float scale = 1.0f;

    public void attach(MainUpView view) {
        mainUpView = view;
    }

    public void setUpRectResource(@DrawableRes int resource) {
        upRectResource = resource;
        invalidate();
    }

    public void setDrawUpRectPadding(int padding) {
        drawUpRectPadding = padding;
        invalidate();
    }

    public void setVisibleWidget(boolean visible) {
        visibleWidget = visible;
        invalidate();
    }

    public void setFocusView(View view, float scale) {
        focusView = view;
        this.scale = scale;
        invalidate();
    }

    public void setUnFocusView(View view) {
        if (view != null && view == focusView) {
            focusView = null;
            invalidate();
        }
    }

    public void draw(Canvas canvas) {
        if (mainUpView == null || !visibleWidget || focusView == null || upRectResource == 0) {
            return;
        }
        final Drawable drawable = mainUpView.getResources().getDrawable(upRectResource);
        drawable.setBounds(mainUpView.frameOf(focusView, scale, drawUpRectPadding));
        drawable.draw(canvas);
    }

    private void invalidate() {
        if (mainUpView != null) {
            mainUpView.invalidate();
        }
    }
}
