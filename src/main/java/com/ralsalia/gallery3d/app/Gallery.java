/*
 * Acts as a launcher trampoline: it starts the intent built by IntentHelper in a new task and
 * immediately finishes itself.
 */
package com.ralsalia.gallery3d.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralsalia.gallery3d.util.IntentHelper;

public class Gallery extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = IntentHelper.createLaunchIntent(this);
        // setFlags discards any flags createLaunchIntent set; NEW_TASK is then added on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
