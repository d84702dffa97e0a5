/*
 * Starts an activity from the given context, returning false instead of throwing when the context
 * is null or the launch fails.
 */
package com.ralsalia.gallery3d.util;

import android.content.Context;
import android.content.Intent;

public class ActivityStarter {

	public static boolean startActivitySafely(Context context, Intent intent) {
		boolean succeeded = false;
		if (context == null) {
			return succeeded;
		}
		try {
			context.startActivity(intent);
			succeeded = true;
		} catch (Exception e) {
		}
		return succeeded;
	}
}
