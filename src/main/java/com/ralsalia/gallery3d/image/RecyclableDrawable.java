package com.ralsalia.gallery3d.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts the views showing it and recycles its bitmap once the last one
 * stops showing it.
 */
public class RecyclableDrawable extends BitmapDrawable {
    private int displayCount = 0;
    private boolean hasBeenDisplayed = false;

    public RecyclableDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    public void setDisplayed(boolean displayed) {
        synchronized (this) {
            if (displayed) {
                displayCount++;
                hasBeenDisplayed = true;
            } else {
                displayCount--;
            }
        }
        checkState();
    }

    private synchronized void checkState() {
        Bitmap bitmap = getBitmap();
        if (displayCount <= 0 && hasBeenDisplayed && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
