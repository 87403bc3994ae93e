/*
 * Process-wide singleton over the app's default SharedPreferences, storing user, VIP, first-launch
 * and ad settings. initContext must run before any read or write, because each of those methods
 * opens the preferences from that context on first use and then reuses the same object. Every
 * write uses commit, so it completes synchronously on the calling thread. The ad record is spread
 * over eight ad_* keys: saveAD writes them together, loadAD reads them back and resetAD removes
 * them together.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velrevex.iexuetang.hd.xxwkt.pojo.AdObject;
import com.velrevex.iexuetang.hd.xxwkt.pojo.Enums.AdType;

/**
 * sharedPreference Helper
 */
public final class SPHelper {
    /**
     * 用户ID key
     */
    public static final String KEY_UID = "UID";
    /**
     * 用户邮箱 key
     */
    public static final String KEY_EMAIL = "EMAIL";
    /**
     * 用户手机号 key
     */
    public static final String KEY_PHONE = "PHONE";
    /**
     * 设备ID key
     */
    public static final String KEY_DID = "DID";
    /**
     * 用户未登陆ID
     */
    public static final String NO_LOGIN = "0";
    public static final String KEY_PRIVATE_ORDER = "P_ORDER";
    /**
     * 引导页图像 URL
     */
    public static final String KEY_BOOT_IMAGE = "BOOT_IMAGE";
    /**
     * 是否VIP
     */
    private static final String KEY_VIP = "VIP";
    /**
     * 实例
     */
    @SuppressLint("StaticFieldLeak")
    private static SPHelper spHelper;
    /**
     * SharedPreferences
     */
    private SharedPreferences sharedPreferences;
    /**
     * 上下文
     */
    private Context context;

    /**
     * 获得实例
     *
     * @return SP
     */
    public static SPHelper getInstance() {
        // Lazy creation without locking; the instance has no context until initContext is called.
        if (spHelper == null) {
            spHelper = new SPHelper();
        }
        return spHelper;
    }

    /**
     * Application初始化Context
     *
     * @param context 上下文
     */
    public void initContext(Context context) {
        // Keeps the application context so the static singleton does not hold an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 保存数据
     *
     * @param key    键
     * @param object 值 (目前仅支持String Integer, Boolean)
     */
    @SuppressLint("ApplySharedPref")
    public void save(String key, Object object) {
        // Empty or null keys and null values are ignored; values of any type other than String,
        // Integer or Boolean pass this check but are not saved.
        if (!TextUtils.isEmpty(key) && object != null) {
            if (sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            if (object instanceof String) {
                sharedPreferences.edit().putString(key, (String) object).commit();
            } else if (object instanceof Integer) {
                sharedPreferences.edit().putInt(key, (Integer) object).commit();
            } else if (object instanceof Boolean) {
                sharedPreferences.edit().putBoolean(key, (Boolean) object).commit();
            }
        }
    }

    /**
     * 获取String类型数据
     *
     * @param key 键
     * @return 值
     */
    @Nullable
    public String getString(String key) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Returns null for a missing key; a value stored under this key with another type makes
        // SharedPreferences throw ClassCastException.
        return sharedPreferences.getString(key, null);
    }

    /**
     * 获取Integer类型数据
     *
     * @param key 键
     * @return 值
     */
    public int getInteger(String key) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // A missing key reads as 0, which loadAD maps to the default ad type.
        return sharedPreferences.getInt(key, 0);
    }

    /**
     * 获取Boolean类型数据
     *
     * @param key 键
     * @return 值
     */
    public boolean getBoolean(String key) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * 从外界获取用户的ID
     *
     * @return 用户ID
     */
    public String getUserID() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Unlike getString, a missing user ID reads as NO_LOGIN ("0") instead of null.
        return sharedPreferences.getString(KEY_UID, NO_LOGIN);
    }

    /**
     * 是否是第一次启动该应用
     *
     * @return 是否是第一次启动
     */
    @SuppressLint("ApplySharedPref")
    public boolean isFirstBoot() {
        boolean is_first_boot = false;
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // The key's presence, not its stored false, marks that a launch has happened: the first
        // call writes it and returns true, later calls return false across restarts until clear()
        // removes it.
        if (!sharedPreferences.contains("first_boot_sp")) {
            sharedPreferences.edit().putBoolean("first_boot_sp", false).commit();
            is_first_boot = true;
        }
        return is_first_boot;
    }

    /**
     * 判断该用户是否购买了VIP
     *
     * @return VIP
     */
    public boolean isVIP() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // A missing key reads as not VIP.
        return sharedPreferences.getBoolean(KEY_VIP, false);
    }

    /**
     * 设置VIP状态
     *
     * @param vip VIP状态
     */
    @SuppressLint("ApplySharedPref")
    public void setVIPState(boolean vip) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        sharedPreferences.edit().putBoolean(KEY_VIP, vip).commit();
    }

    /**
     * 保存广告数据
     *
     * @param adObject 广告对象
     */
    @SuppressLint("ApplySharedPref")
    public void saveAD(@NonNull AdObject adObject) {
        // A 默认-type ad clears the stored ad instead of saving it, so loadAD then returns the
        // placeholder.
        if (adObject.getAdType() == AdType.默认) {
            resetAD();
        } else {
            if (sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // All fields go through one editor and one commit; the type is stored as its enum
            // ordinal, which loadAD maps back by number, so reordering AdType changes what saved
            // values mean.
            sharedPreferences.edit()
                    .putString("ad_name", adObject.getName())
                    .putString("ad_imageURL", adObject.getImageURL())
                    .putString("ad_videoURL", adObject.getVideoUrl())
                    .putString("ad_webURL", adObject.getWebUrl())
                    .putString("ad_courseID", adObject.getCourseID())
                    .putString("ad_ID", adObject.getID())
                    .putInt("ad_Type", adObject.getAdType().ordinal())
                    .putBoolean("ad_enable", adObject.isEnable())
                    .commit();
        }
    }

    /**
     * 读取广告数据
     *
     * @return Ad object
     */
    @NonNull
    public AdObject loadAD() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        AdObject adObject;
        // ad_ID marks a saved ad; without it a placeholder with ID "0" and type 默认 is returned.
        if (!sharedPreferences.contains("ad_ID")) {
            adObject = new AdObject("0", "宣传内容", AdType.默认);
        } else {
            // Fields missing from an otherwise saved ad come back as null, 0 or false.
            String ID = getString("ad_ID");
            int type = getInteger("ad_Type");
            String adName = getString("ad_name");
            String videoURL = getString("ad_videoURL");
            String webURL = getString("ad_webURL");
            String imageURL = getString("ad_imageURL");
            String courseID = getString("ad_courseID");
            boolean isEnable = getBoolean("ad_enable");
            AdType adType;
            // Maps the stored number back, e.g. 2 restores 网页; 1 gives 视频, 3 gives 课程, and any
            // other value, including 0 from a missing key, gives 默认.
            switch (type) {
                case 1:
                    adType = AdType.视频;
                    break;
                case 2:
                    adType = AdType.网页;
                    break;
                case 3:
                    adType = AdType.课程;
                    break;
                default:
                    adType = AdType.默认;
                    break;
            }
            adObject = new AdObject(ID, adName, adType);
            adObject.setEnable(isEnable);
            adObject.setImageURL(imageURL);
            adObject.setWebUrl(webURL);
            adObject.setCourseID(courseID);
            adObject.setVideoUrl(videoURL);
        }
        return adObject;
    }

    /**
     * 清除广告数据
     */
    @SuppressLint("ApplySharedPref")
    public void resetAD() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Removes exactly the eight keys saveAD writes, so loadAD finds no ad_ID afterwards.
        sharedPreferences.edit()
                .remove("ad_imageURL")
                .remove("ad_videoURL")
                .remove("ad_webURL")
                .remove("ad_courseID")
                .remove("ad_name")
                .remove("ad_ID")
                .remove("ad_Type")
                .remove("ad_enable")
                .commit();
    }

    /**
     * 移除一个指定key的数据
     *
     * @param key key
     */
    @SuppressLint("ApplySharedPref")
    public void remove(String key) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Removing a key that is not present still commits without error.
        sharedPreferences.edit().remove(key).commit();
    }

    /**
     * 清除所有数据
     */
    @SuppressLint("ApplySharedPref")
    public void clear() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Wipes every key in the default preferences, including user ID, VIP flag, ad record and
        // the first-launch marker, so isFirstBoot returns true again.
        sharedPreferences.edit().clear().commit();
    }
}
