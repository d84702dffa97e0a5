/*
 * Static wrappers that pass a tag and a message or throwable to android.util.Log at the named
 * level and return its result unchanged.
 */
package com.ralsalia.gallery3d.ui;

import android.util.Log;

public class Logger {

	public static int debug(String tag, String msg) {
	    return Log.d(tag,msg);
	}

	public static int info(String tag, String msg) {
	    return Log.i(tag, msg);
	}

	public static int warn(String tag, String msg) {
	    return Log.w(tag, msg);
	}

	public static int warnThrowable(String tag, Throwable e) {
	    return Log.w(tag, e);
	}

	public static int error(String tag, String msg) {
	    return Log.e(tag, msg);
	}

}
