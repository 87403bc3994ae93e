/*
 * TextureView that implements IRenderView. It wraps its SurfaceTexture in a Surface for the
 * registered callback. When the texture is destroyed it tells the callback first and then releases
 * that Surface. A change of view size, video size or scale mode recomputes a transform matrix that
 * fits the video into the view.
 */
package com.alvoro.playerlibrary.ijk.Video.IjkViews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.alvoro.playerlibrary.ijk.Video.Core.ICore;

/**
 * 以 TextureView 输出视频画面, 并按缩放模式变换画面
 */
public class TextureRenderView extends TextureView implements IRenderView, TextureView.SurfaceTextureListener {

    private SurfaceCallback surfaceCallback;
    /**
     * Non-null only while the texture exists; lets a callback registered later receive it at once.
     */
    private Surface surface;
    private int videoWidth;
    private int videoHeight;
    private ICore.SCALE_MODE scaleMode = ICore.SCALE_MODE.默认;

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public void setSurfaceCallback(SurfaceCallback callback) {
        surfaceCallback = callback;
        if (callback != null && surface != null) {
            callback.onSurfaceAvailable(surface);
        }
    }

    @Override
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        applyTransform();
    }

    @Override
    public void setScaleMode(ICore.SCALE_MODE scaleMode) {
        this.scaleMode = scaleMode;
        applyTransform();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyTransform();
    }

    /**
     * 默认: 保持比例完整显示; 拉伸: 铺满; 裁剪适应: 保持比例铺满并裁剪多余部分
     */
    private void applyTransform() {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final Matrix matrix = new Matrix();
        // Until both sizes are known, and in 拉伸 mode, the identity matrix is used; TextureView by
        // itself stretches the content to fill the view.
        if (viewWidth > 0 && viewHeight > 0 && videoWidth > 0 && videoHeight > 0 && scaleMode != ICore.SCALE_MODE.拉伸) {
            final float fitX = (float) viewWidth / videoWidth;
            final float fitY = (float) viewHeight / videoHeight;
            final float scale = scaleMode == ICore.SCALE_MODE.默认 ? Math.min(fitX, fitY) : Math.max(fitX, fitY);
            // The factors undo that stretch. E.g. a 1920x1080 view with 640x480 video in 默认 gives
            // fitX 3, fitY 2.25, scale 2.25, so x is scaled 640*2.25/1920 = 0.75 and y by 1. In
            // 裁剪适应 the scale is 3, so x is 1 and y is 1440/1080 ≈ 1.33, cropped top and bottom.
            matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f);
        }
        // A new matrix is set every time, so switching back to 拉伸 resets the view to identity.
        setTransform(matrix);
        invalidate();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceAvailable(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        applyTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceDestroyed();
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
