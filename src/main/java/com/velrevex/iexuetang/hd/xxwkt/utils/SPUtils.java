/*
 * Stores and reads single values in one private preferences file, choosing the typed accessor from
 * the runtime type of the value or of the default. A read must use a default of the same type that
 * the key was written with.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的键值保存工具 (String, Integer, Boolean, Long, Float)
 */
public final class SPUtils {

    private static final String FILE_NAME = "share_data";

    private SPUtils() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        final SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, and null too, is stored as its string form, so null becomes "null"
            // and a Double of 2.5 becomes "2.5".
            editor.putString(key, String.valueOf(value));
        }
        // apply writes in the background and returns at once, giving no success result.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        final SharedPreferences sp = preferences(context);
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A null default returns null for a missing key; a non-null default of any other type is
        // turned into a string first, so a Double default gives back a String.
        return sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }
}
