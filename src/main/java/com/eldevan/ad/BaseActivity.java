/*
 * Each lifecycle override calls the superclass first and then forwards the same event to the
 * shared FamilyAdLifecycleMonitorImpl, which passes it on only if the host set a callback. A
 * subclass that overrides one of these methods must still call super, or that event is not
 * reported.
 */
package com.eldevan.ad;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Base of the promotion pages: reports each step of their lifecycle, and on destroy the time the
 * page was open, to the host's callback.
 */
public class BaseActivity extends Activity {

    /**
     * Elapsed realtime in milliseconds, taken in onCreate; this clock keeps counting through deep
     * sleep, so the measured open time includes time asleep.
     */
    private long createTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createTime = SystemClock.elapsedRealtime();
        FamilyAdLifecycleMonitorImpl.getInstance().onActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FamilyAdLifecycleMonitorImpl.getInstance().onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FamilyAdLifecycleMonitorImpl.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FamilyAdLifecycleMonitorImpl.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FamilyAdLifecycleMonitorImpl.getInstance().onActivityStopped(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FamilyAdLifecycleMonitorImpl.getInstance().onActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The duration runs from onCreate to onDestroy in milliseconds, so it also counts time the
        // page spent stopped in the background.
        FamilyAdLifecycleMonitorImpl.getInstance().onActivityDestroyed(this,
                SystemClock.elapsedRealtime() - createTime);
    }
}
