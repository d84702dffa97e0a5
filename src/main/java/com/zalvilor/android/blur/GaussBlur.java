package com.zalvilor.android.blur;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zalvilor.android.cameralib.util.ResultCallback;

public class GaussBlur {

    /**
     * The callback runs on the main thread. It receives null for a null or recycled input, and the
     * unblurred input if the blur fails.
     */
    public static void blurAsync(final Bitmap bitmap, final int radius, final ResultCallback<Bitmap> callback) {

        new AsyncTask<Bitmap, Object, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Bitmap... params) {
                return blurInBackground(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                postResult(bitmap);
            }

            protected Bitmap blurInBackground(Bitmap... params) {
                Bitmap bitmap = params[0];
                Bitmap result = null;
                if (bitmap != null && !bitmap.isRecycled()) {
                    result = blur(bitmap, radius);
                    // A null result here means copying failed, so the caller gets the
                    // original instead.
                    if (result == null) {
                        return bitmap;
                    }
                }
                return result;
            }

            protected void postResult(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                callback.onResult(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
    }

    public static Bitmap blur(Bitmap bitmap, int radius) {
        Bitmap result = null;
        try {
            // blurBitmap only ever sees this mutable ARGB_8888 copy, so the caller's bitmap
            // is not passed to it.
            result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (result != null) {
                blurBitmap(result, radius);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        }
        return result;
    }

    /**
     * Blurs the mutable bitmap in place with a separable Gaussian reaching radius pixels each way
     * (sigma radius / 2); 0 or less leaves it as it is.
     */
    private static void blurBitmap(Bitmap bitmap, int radius) {
        if (radius <= 0) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float[] kernel = new float[radius * 2 + 1];
        float sigma = radius / 2f;
        float sum = 0;
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] pixels = new int[w * h];
        int[] pass = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        convolve(pixels, pass, w, h, kernel, 1, w);
        convolve(pass, pixels, w, h, kernel, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * One pass along lines of the image: step is the pixel distance along a line, lineStep between
     * lines (1, w for rows; w, 1 for columns). Edge pixels repeat.
     */
    private static void convolve(int[] in, int[] out, int w, int h, float[] kernel, int step, int lineStep) {
        int radius = kernel.length / 2;
        int length = step == 1 ? w : h;
        int lines = step == 1 ? h : w;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int p = in[base + Math.min(length - 1, Math.max(0, i + k)) * step];
                    float f = kernel[k + radius];
                    a += f * (p >>> 24);
                    r += f * ((p >> 16) & 0xff);
                    g += f * ((p >> 8) & 0xff);
                    b += f * (p & 0xff);
                }
                out[base + i * step] = (Math.round(a) << 24) | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
