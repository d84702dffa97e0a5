/*
 * Turns ad-list lifecycle and item callbacks into events on the shared Analytics instance: page
 * views on creation, stay time on destruction, module shows and clicks keyed by the bean's type,
 * and video plays. Each screen-level event has two names, and the name is chosen by whether the
 * activity or context is a FamilyAdListActivity; any other screen is counted under the detail
 * name. The remaining lifecycle callbacks do nothing.
 */
package com.zalvilor.android.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.eldevan.ad.FamilyAdLifecycleCallback;
import com.eldevan.ad.FamilyAdListActivity;
import com.eldevan.ad.bean.GuidesBean;
import com.ralsalia.gallery3d.analytics.Analytics;

public class FamilyAdTracker implements FamilyAdLifecycleCallback {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(activity instanceof FamilyAdListActivity) {
            Analytics.getInstance().logEvent("st_discover_pv");
        } else {
            Analytics.getInstance().logEvent("st_discover_video_detail_pv");
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity, long duration) {
        // Each stay-time event is a one-entry Bundle whose key names the event and whose value is
        // duration as a decimal string, so 1500 is sent as "1500".
        Bundle param = new Bundle(1);
        if(activity instanceof FamilyAdListActivity) {
            param.putString("st_discover_staytime", String.valueOf(duration));
            Analytics.getInstance().logEvent(param);
        } else {
            param.putString("st_discover_video_detail_staytime", String.valueOf(duration));
            Analytics.getInstance().logEvent(param);
        }

    }

    @Override
    public void onItemClick(View view, GuidesBean bean) {
        // A null bean logs nothing; otherwise its type is sent as text.
        if(bean != null) {
            Bundle param = new Bundle(1);
            param.putString("st_discover_module_jump", String.valueOf(bean.type));
            Analytics.getInstance().logEvent(param);
        }

    }

    @Override
    public void onPlaySucceed(Context context) {
        if(context instanceof FamilyAdListActivity) {
            Analytics.getInstance().logEvent("st_discover_video_play");
        } else {
            Analytics.getInstance().logEvent("st_discover_video_detail_play");
        }

    }

    @Override
    public void onBindViewHolder(GuidesBean bean) {
        // Each bind logs once, so an item that is bound twice is counted twice.
        if(bean != null) {
            Bundle param = new Bundle(1);
            param.putString("st_discover_module_show", String.valueOf(bean.type));
            Analytics.getInstance().logEvent(param);
        }

    }
}
