/*
 * Validates mainland mobile numbers against one precompiled pattern; null yields false, so
 * "13800000001" passes while "12800000001" fails on its second digit.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import java.util.regex.Pattern;

/**
 * 手机号格式检查
 */
public final class PhoneFormatCheckUtils {

    /**
     * 大陆手机号: 1 开头, 第二位 3-9, 共11位数字
     */
    private static final Pattern CHINA_PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    private PhoneFormatCheckUtils() {
    }

    public static boolean isChinaPhoneLegal(String phone) {
        return phone != null && CHINA_PHONE.matcher(phone).matches();
    }
}
