/*
 * Output target for decoded video: it hands its Surface to a SurfaceCallback and scales the
 * picture by video size and ICore scale mode.
 */
package com.alvoro.playerlibrary.ijk.Video.IjkViews;

import android.view.Surface;

import com.alvoro.playerlibrary.ijk.Video.Core.ICore;

/**
 * 视频画面输出View
 */
public interface IRenderView {

    interface SurfaceCallback {
        void onSurfaceAvailable(Surface surface);

        void onSurfaceDestroyed();
    }

    void setSurfaceCallback(SurfaceCallback callback);

    void setVideoSize(int width, int height);

    void setScaleMode(ICore.SCALE_MODE scaleMode);
}
