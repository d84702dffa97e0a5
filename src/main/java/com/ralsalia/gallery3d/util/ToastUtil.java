package com.ralsalia.gallery3d.util;

import android.widget.Toast;

import com.ralsalia.gallery3d.app.GalleryAppImpl;

import java.lang.ref.WeakReference;

/**
 * Show toast tool.
 */
public class ToastUtil {

    /** Mark the last toast to avoid show at the same time. */
    private static WeakReference<Toast> lastToast;

    /**
     * You can show toast safely by calling the method.
     * @param res The id of resource string.
     * @param duration How long to display the message. Either
     * {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
     */
    public static void show(int res, int duration) {
        show(ResUtil.getString(res), duration);
    }

    /**
     * You can show toast safely by calling the method.
     * @param text The text to show.  Can be formatted text.
     * @param duration How long to display the message. Either
     * {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
     */
    public static void show(String text, int duration) {
        // Cancels the toast still showing so a new message replaces it instead of queueing behind
        // it.
        if (lastToast != null) {
            Toast toast = lastToast.get();
            if (toast != null) {
                toast.cancel();
            }
        }
        // Uses the application context, so callers need no Activity.
        Toast toast = Toast.makeText(GalleryAppImpl.getInstance().getContext(), text, duration);
        lastToast = new WeakReference<Toast>(toast);
        toast.show();
    }

}
