/*
 * Applies a zoom blur around the image centre on a background thread and hands the result to a
 * weakly held callback on the main thread. blurAsync reads the source pixels, blur rewrites them
 * in place, and they are then set into a mutable ARGB_8888 copy, so the source keeps its pixels.
 * The static task lets a new request cancel the one before it, and cancelBlur drops it. A
 * cancelled task skips onPostExecute, so no callback fires.
 */
package com.zalvilor.android.blur;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class RadialBlur {

    public interface BlurCallback {
        void onBlurred(Bitmap bitmap);
    }

    /**
     * Holds the latest task so that the next blurAsync or cancelBlur can cancel it.
     */
    private static AsyncTask task;

    /**
     * previewID is passed to blur as its radius argument.
     */
    public static void blurAsync(final Bitmap source, final int previewID,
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

                if (source != null) {

                    int width = source.getWidth();
                    int height = source.getHeight();
                    int size = width * height;

                    try {
                        int[] buf = new int[size];
                        // This check comes just before getPixels, because the source may be
                        // recycled while the task waits.
                        if (source.isRecycled()) {
                            return null;
                        }
                        source.getPixels(buf, 0, width, 0, 0, width, height);
                        RadialBlur.blur(buf, width, height, previewID);

                        result = source.copy(Bitmap.Config.ARGB_8888, true);
                        if (result != null) {
                            result.setPixels(buf, 0, width, 0, 0, width, height);
                        }

                    } catch (OutOfMemoryError e) {
                        // Running out of memory yields null rather than a partial result.
                        System.gc();
                        result = null;
                    }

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
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        task = null;
    }

    /** Samples taken along each pixel's line to the centre. */
    private static final int SAMPLES = 16;

    /**
     * Radial (zoom) blur in place around the centre: each pixel becomes the mean of the points on
     * its line towards the centre, over radius / 1000 of its distance (280 spans 28 %); 0 or less
     * leaves the pixels as they are.
     */
    private static void blur(int[] pixels, int w, int h, int radius) {
        if (radius <= 0) {
            return;
        }
        // Samples are read from this copy, so pixels already written do not feed later ones.
        int[] src = pixels.clone();
        float cx = (w - 1) / 2f;
        float cy = (h - 1) / 2f;
        // A radius of 1000 or more caps the span at 1, so the last sample lands on the centre
        // itself.
        float span = Math.min(1f, radius / 1000f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = 0; k < SAMPLES; k++) {
                    // f falls evenly from 1 (the pixel itself) to 1 - span. With span 0.28, sample
                    // 15 sits at 0.72 of the distance, so a pixel 100 to the right of the centre
                    // reads the pixel 72 to the right.
                    float f = 1 - span * k / (SAMPLES - 1);
                    int sx = Math.round(cx + (x - cx) * f);
                    int sy = Math.round(cy + (y - cy) * f);
                    // Each point lies between the pixel and the centre, so the rounded indices
                    // stay inside the image.
                    int p = src[sy * w + sx];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                pixels[y * w + x] = (a / SAMPLES) << 24 | (r / SAMPLES) << 16 | (g / SAMPLES) << 8 | (b / SAMPLES);
            }
        }
    }
}
