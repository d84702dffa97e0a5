package com.zalvilor.android.blur;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class RadialBlur {

    public interface BlurCallback {
        void onBlurred(Bitmap bitmap);
    }

    private static AsyncTask task;

    /**
     * previewID is passed to the native code as its radius argument.
     */
    public static void blurAsync(final Bitmap source, final int previewID,
                                 final WeakReference<BlurCallback> callback) {
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0
                || source.isRecycled()) {
            return;
        }

        // Replacing the task means the earlier request never calls its callback, because a
        // cancelled AsyncTask skips onPostExecute.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
        task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return blurInBackground(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                notifyBlurred((Bitmap) o);
            }

            protected Bitmap blurInBackground(Object... params) {

                Bitmap result = null;
                if (isCancelled()) {
                    return result;
                }

                if (source != null) {

                    int width = source.getWidth();
                    int height = source.getHeight();
                    int size = width * height;

                    try {
                        // The buffer is allocated before the recycled check. Out of memory here
                        // yields null.
                        int[] buf = new int[size];
                        if (source.isRecycled()) {
                            return null;
                        }
                        source.getPixels(buf, 0, width, 0, 0, width, height);
                        RadialBlur.blur(buf, width, height, previewID);

                        // The copy is taken after filtering and is then overwritten with the
                        // filtered pixels. If the copy is null, null is returned.
                        result = source.copy(Bitmap.Config.ARGB_8888, true);
                        if (result != null) {
                            result.setPixels(buf, 0, width, 0, 0, width, height);
                        }

                    } catch (OutOfMemoryError e) {
                        // Out of memory returns null even if the copy was already made. Other
                        // exceptions are not caught here.
                        System.gc();
                        result = null;
                    }

                }

                return result;
            }

            protected void notifyBlurred(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // If the callback's owner has been collected, the result is dropped.
                if (callback != null && callback.get() != null) {
                    callback.get().onBlurred(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only a running task is cancelled, but the reference is always cleared.
     */
    public static void cancelBlur() {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        task = null;
    }

    private static native void blur(int[] pixels, int w, int h, int radius);
}
