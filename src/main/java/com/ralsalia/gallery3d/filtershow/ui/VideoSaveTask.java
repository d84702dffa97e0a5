/*
 * Shows the save-choice dialog on the main thread after an empty background step, and turns each
 * button press into one handler message. The message's what is the chosen constant, arg1 the
 * caller's request code and arg2 zero; no result is kept on the task itself.
 */
package com.ralsalia.gallery3d.filtershow.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralsalia.gallery3d.R;

/**
 * Asks how an edited video is saved and answers through the handler: 4096 keeps the original
 * next to the new video, 4097 replaces the original, 4098 leaves without saving. The request code
 * comes back as the message's arg1.
 */
public class VideoSaveTask extends AsyncTask<Void, Void, Void> {
    public static final int MSG_KEEP_ORIGINAL = 4096;
    public static final int MSG_REPLACE_ORIGINAL = 4097;
    public static final int MSG_LEAVE = 4098;

    private final Activity activity;
    private final Handler handler;
    private final int requestCode;

    public VideoSaveTask(Activity activity, Handler handler, int requestCode) {
        this.activity = activity;
        this.handler = handler;
        this.requestCode = requestCode;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Nothing runs in the background; the task exists only to put the dialog in onPostExecute
        // on the main thread.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A finishing activity cannot host a dialog, so the question is dropped and no message is
        // ever sent.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.video_save_title)
                .setMessage(R.string.video_save_message)
                .setPositiveButton(R.string.video_save_keep, answer(MSG_KEEP_ORIGINAL))
                .setNegativeButton(R.string.video_save_replace, answer(MSG_REPLACE_ORIGINAL))
                .setNeutralButton(R.string.video_save_leave, answer(MSG_LEAVE))
                .show();
    }

    private DialogInterface.OnClickListener answer(final int what) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The message goes to the handler's own thread; for example, pressing replace
                // sends what 4097 with arg1 equal to requestCode.
                handler.obtainMessage(what, requestCode, 0).sendToTarget();
            }
        };
    }
}
