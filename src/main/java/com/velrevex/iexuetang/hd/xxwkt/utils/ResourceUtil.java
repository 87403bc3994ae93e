/*
 * Reads a dimension resource in pixels through the context's resources, so the value already
 * reflects the device density.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.content.Context;
import android.support.annotation.DimenRes;

/**
 * 资源读取工具
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * 获取特定RES的Dimension (px)
     */
    public static float getDimension(Context context, @DimenRes int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }
}
