/*
 * Hands each rendered frame to the caller, paired with the source time in microseconds that it was
 * taken at.
 */
package com.dranoto.slowmo.gl;

import android.graphics.Bitmap;

public interface RenderCallback {
    void onRenderResult(RenderResult result);

    class RenderResult {
        public long timeUs;
        private final Bitmap bitmap;

        public RenderResult(long timeUs, Bitmap bitmap) {
            this.timeUs = timeUs;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
