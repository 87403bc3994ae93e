/*
 * Static helpers for file locations under ValueConfig.FILE_ROOT_PATH; the class is never
 * instantiated.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import com.velrevex.iexuetang.hd.xxwkt.bean.ValueConfig;

/**
 * 应用的文件位置配置
 */
public final class CONFIG {

    private CONFIG() {
    }

    /**
     * 视频广告图片所在的文件夹 (以 / 结尾)
     */
    public static String getVideoAdvertisingFolder() {
        return ValueConfig.FILE_ROOT_PATH + "ad/";
    }
}
