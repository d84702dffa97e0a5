package com.eldevan.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.eldevan.ad.bean.GuidesBean;

/**
 * What the host app hears from the promotion pages: their lifecycle with the time spent on each,
 * the guides shown and clicked, and the videos that started playing.
 */
public interface FamilyAdLifecycleCallback {

    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity, long duration);

    void onItemClick(View view, GuidesBean bean);

    void onPlaySucceed(Context context);

    void onBindViewHolder(GuidesBean bean);
}
