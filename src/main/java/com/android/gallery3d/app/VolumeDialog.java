/*
 * Shows a panel dialog with a seek bar that sets the volume when the user releases it. setupView
 * inflates the layout, registers this dialog as the bar's listener and configures the window;
 * until it runs, setProgress does nothing and getProgress returns 0. When a drag ends, the bar's
 * value is handed to MovieActivity.volumeController on a thread-pool thread. The dialog then
 * dismisses itself 3000 ms later through the handler.
 */
package com.android.gallery3d.app;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.MovieActivity;

public class VolumeDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
    private Context context;
    private SeekBar seekBar;
    /**
     * Written on the UI thread when a drag ends and read by the background task that applies the
     * volume.
     */
    private int lastProgress;

    private Window window = null;
    /**
     * Bound to the thread that constructs the dialog, so dismissTask runs there.
     */
    private final Handler handler = new Handler();
    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public VolumeDialog(Context context) {
        super(context, android.R.style.Theme_Panel);
        this.context = context;
    }

    /**
     * Must be called before setProgress or getProgress have any effect, since both check seekBar
     * for null.
     */
    public void setupView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View mVolumeView = inflater.inflate(R.layout.volume_dialog, null);
        setContentView(mVolumeView);

        seekBar = (SeekBar) mVolumeView.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        configureWindow();
    }

    public void configureWindow() {
        window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.token = null;
        // With Gravity.TOP this places the panel 150 pixels below the top of the screen.
        params.y = 150;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        window.setAttributes(params);
        // Lets touches outside the panel reach the windows behind it, and keeps key focus away
        // from the dialog.
        window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void setProgress(int i) {
        if (seekBar != null) {
            seekBar.setProgress(i);
        }
    }

    public int getProgress() {
        return seekBar != null ? seekBar.getProgress() : 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // do nothing
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reads the field rather than the parameter; they are the same bar, since only it
        // registers this listener.
        lastProgress = this.seekBar.getProgress();
        // Apply the volume off the UI thread, then dismiss the dialog after a delay
        new AsyncTask<Integer, Integer, String>() {

            @Override
            protected String doInBackground(Integer... params) {
                return recordPlayback(params);
            }

            @Override
            protected void onPostExecute(String e) {
                scheduleDismiss(e);
            }

            protected String recordPlayback(Integer... params) {
                // Runs on a pool thread; the returned string is passed to scheduleDismiss, which
                // ignores it.
                MovieActivity.volumeController.setVolume(lastProgress, "Gallery_Video");
                return "successed";
            }

            protected void scheduleDismiss(String e) {
                // Cancelling first makes each release restart the timer: releases at 0 s and 2 s
                // dismiss at 5 s.
                handler.removeCallbacks(dismissTask);
                handler.postDelayed(dismissTask, 3000);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
