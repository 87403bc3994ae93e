/*
 * Lists the four kinds of ad; AdObject keeps one in adType.
 */
package com.velrevex.iexuetang.hd.xxwkt.pojo.Enums;

/**
 * 广告的类型
 */

public enum  AdType {

    默认, 视频, 网页, 课程;

}
