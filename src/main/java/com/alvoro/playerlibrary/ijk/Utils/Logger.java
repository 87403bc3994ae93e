/*
 * Process-wide singleton that forwards debug and error messages to Android's Log under the given
 * tag; a null message is logged as the text "null".
 */
package com.alvoro.playerlibrary.ijk.Utils;

import android.util.Log;

/**
 * 日志输出
 */
public final class Logger {

    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
