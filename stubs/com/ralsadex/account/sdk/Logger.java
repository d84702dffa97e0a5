/*
 * Stand-in for the account SDK's logger (com.ralsadex.account.sdk, a sign-in service that is not
 * available here): writes debug lines to the Android log.
 */
package com.ralsadex.account.sdk;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
