package com.zalvilor.android.blur;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zalvilor.android.cameralib.util.Callback2;

public class GaussBlur {

    // Loads the native blur implementation when the class is initialized.
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * The callback runs on the main thread. It receives null for a null or recycled input, and the
     * unblurred input if the blur fails.
     */
    public static void blurAsync(final Bitmap bitmap, final int radius, final Callback2<Bitmap> callback) {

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
                    // A null result here means copying ran out of memory, so the caller gets the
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
            // The native call only ever sees this mutable ARGB_8888 copy, so the caller's bitmap
            // is not passed to it.
            result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            blurBitmap(result, radius);
        } catch (OutOfMemoryError e) {
            System.gc();
        }
        return result;
    }

    private static native void blurBitmap(Bitmap bitmap, int radius);
}
