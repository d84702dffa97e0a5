package com.ralsalia.gallery3d.ui;

import android.app.Activity;

/**
 * Told whether an action run through ActionMenuHelper.addAction (a delete) succeeded.
 */
public abstract class DeleteActionListener {
    protected final Activity activity;

    public DeleteActionListener(Activity activity) {
        this.activity = activity;
    }

    public abstract void onResult(boolean result);
}
