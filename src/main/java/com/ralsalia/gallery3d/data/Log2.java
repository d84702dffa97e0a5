package com.ralsalia.gallery3d.data;

import android.util.Log;

import com.ralsalia.gallery3d.ui.Logger;

/**
 * The data layer's log: Logger with the short names its callers use.
 */
public class Log2 extends Logger {
    public static int w(String tag, String msg) {
        return warn(tag, msg);
    }

    public static int e(String tag, String msg) {
        return error(tag, msg);
    }

    public static int e(String tag, String msg, Throwable t) {
        return Log.e(tag, msg, t);
    }
}
