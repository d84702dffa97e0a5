/*
 * Stand-in for Crashlytics (com.crashlytics.android), the crash-reporting kit, which is not
 * served. It reports nothing; the app's own CrashHandler keeps crash dumps on the device.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
