package com.ralsalia.gallery3d.app;

import android.util.Log;

/**
 * Log facade of the gallery screens. Its members are static; activities also reach them through
 * their appLog field.
 */
public class AppLog {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
