/*
 * Blurs a bitmap horizontally on a background thread and hands the result to a weakly held
 * callback on the main thread. blurAsync copies the source, runs a sliding box average along each
 * row of the copy, and posts the copy. The static task lets a new request cancel the one before
 * it. AsyncTask skips onPostExecute for a cancelled task, so a cancelled blur reports nothing, and
 * a collected callback is skipped.
 */
package com.zalvilor.android.blur;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class MotionBlur {

    public interface BlurCallback {
        void onBlurred(Bitmap bitmap);
    }

    /**
     * Holds the latest task so that the next blurAsync or cancelBlur can cancel it.
     */
    private static android.os.AsyncTask task;

    public static void blurAsync(final Bitmap source, final int radius,
                                 final WeakReference<BlurCallback> callback) {
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0
                || source.isRecycled()) {
            return;
        }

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
                try {
                    if (source.isRecycled()) {
                        return null;
                    }
                    // The source stays untouched; if the buffer allocation below runs out of
                    // memory, this copy is returned unblurred.
                    result = source.copy(Bitmap.Config.ARGB_8888, true);
                    if (result == null) {
                        return null;
                    }
                    int width = result.getWidth();
                    int height = result.getHeight();
                    int[] buf = new int[width * height];
                    result.getPixels(buf, 0, width, 0, 0, width, height);
                    MotionBlur.blurBitmap(buf, width, height, radius);
                    result.setPixels(buf, 0, width, 0, 0, width, height);
                } catch (OutOfMemoryError e) {
                    System.gc();
                } catch (Exception e) {
                    // ignore
                }
                return result;
            }

            protected void notifyBlurred(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (callback != null && callback.get() != null) {
                    callback.get().onBlurred(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void cancelBlur() {
        // Only a running task is cancelled here, but the reference is dropped in every case.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        task = null;
    }

    /**
     * Horizontal motion blur in place: each pixel becomes the mean of the radius pixels on either
     * side of it in its row (edge pixels repeat); 0 or less leaves the pixels as they are.
     */
    private static void blurBitmap(int[] pixels, int w, int h, int radius) {
        if (radius <= 0) {
            return;
        }
        int n = radius * 2 + 1;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, row, 0, w);
            // The long sums start as the window around x = 0, with positions left of the row
            // clamped to pixel 0; with radius 2 that sums row[0] three times plus row[1] and
            // row[2].
            long a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = row[Math.min(w - 1, Math.max(0, k))];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Integer division truncates each channel mean. After writing, the window slides
                // right by dropping the pixel at x - radius and adding the one at x + radius + 1,
                // both clamped to the row. Reading from row keeps pixels already written out of
                // the sums.
                pixels[y * w + x] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                int out = row[Math.max(0, x - radius)];
                int in = row[Math.min(w - 1, x + radius + 1)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
