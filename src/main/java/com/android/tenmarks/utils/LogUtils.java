/*
 * Thin wrappers over android.util.Log that pass each tag, message and throwable straight through,
 * plus a helper that makes a tag from a class's simple name.
 */
package com.android.tenmarks.utils;

import android.util.Log;

public class LogUtils {

    private LogUtils() {
    }

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGD(String tag, String message, Throwable cause) {
        Log.d(tag, message, cause);
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }

    public static void LOGE(String tag, Throwable cause) {
        // The throwable's toString is used as the message; a null cause logs the text "null".
        Log.e(tag, String.valueOf(cause), cause);
    }
}
