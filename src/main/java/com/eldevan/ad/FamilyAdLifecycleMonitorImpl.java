/*
 * One eagerly created instance is shared by BaseActivity, FamilyAD and the list page.
 * FamilyAD.init sets its callback, and each event method checks that field for null before handing
 * the same arguments over unchanged. Setting the callback again replaces the old one, and setting
 * null drops all later events.
 */
package com.eldevan.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.eldevan.ad.bean.GuidesBean;

/**
 * Forwards every event of the promotion pages to the callback given to FamilyAD.init; with none
 * given, events are dropped.
 */
public class FamilyAdLifecycleMonitorImpl implements FamilyAdLifecycleCallback {

    /**
     * Built when the class loads, so getInstance needs no lock and never returns null.
     */
    private static final FamilyAdLifecycleMonitorImpl instance = new FamilyAdLifecycleMonitorImpl();

    /**
     * Null until FamilyAD.init runs; every forward below is skipped while it is null.
     */
    private FamilyAdLifecycleCallback callback;

    public static FamilyAdLifecycleMonitorImpl getInstance() {
        return instance;
    }

    /**
     * Package-private, so only code in this package, such as FamilyAD.init, can set or replace the
     * callback.
     */
    void setLifecycleCallback(FamilyAdLifecycleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (callback != null) {
            callback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (callback != null) {
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (callback != null) {
            callback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (callback != null) {
            callback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (callback != null) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (callback != null) {
            callback.onActivitySaveInstanceState(activity, outState);
        }
    }

    /**
     * duration is the milliseconds BaseActivity measured since onCreate, passed through as is.
     */
    @Override
    public void onActivityDestroyed(Activity activity, long duration) {
        if (callback != null) {
            callback.onActivityDestroyed(activity, duration);
        }
    }

    @Override
    public void onItemClick(View view, GuidesBean bean) {
        if (callback != null) {
            callback.onItemClick(view, bean);
        }
    }

    @Override
    public void onPlaySucceed(Context context) {
        if (callback != null) {
            callback.onPlaySucceed(context);
        }
    }

    @Override
    public void onBindViewHolder(GuidesBean bean) {
        if (callback != null) {
            callback.onBindViewHolder(bean);
        }
    }
}
