/*
 * Runs the ad feed load on the IntentService worker thread. start sends an explicit intent that
 * carries an action. onHandleIntent runs AdFeedService only when that action equals
 * ACTION_INIT_COMMON_ALL, and ignores null intents and any other action.
 */
package com.eldevan.ad.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.eldevan.ad.config.AdFeedService;

public class StartScheduledService extends IntentService {

    public static String TAG = StartScheduledService.class.getSimpleName();
    public static String ACTION_INIT_COMMON_ALL = "action_init_common_all";

    public StartScheduledService() {
        // IntentService uses this name for the worker thread it creates.
        super("StartScheduledService");
    }

    public static void start(Context context, String action) {
        Intent intent = new Intent(context, StartScheduledService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_INIT_COMMON_ALL.equals(action)) {
                new AdFeedService().run();
            }
        }
    }
}
