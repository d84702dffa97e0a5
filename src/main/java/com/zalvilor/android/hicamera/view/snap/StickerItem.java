package com.zalvilor.android.hicamera.view.snap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * One sticker on a SnapBitmapView: its bitmap and where it sits. The delete handle scales with the
 * screen width.
 */
public class StickerItem {

    Bitmap bitmap;
    final Matrix matrix = new Matrix();
    final float handleRadius;

    public StickerItem(int screenWidth) {
        handleRadius = Math.max(12f, screenWidth / 36f);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The sticker's bounds on the view. */
    RectF bounds() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (bitmap == null || !matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
    }

    boolean onDeleteHandle(float x, float y) {
        RectF rect = bounds();
        float dx = x - rect.right;
        float dy = y - rect.top;
        return dx * dx + dy * dy <= handleRadius * handleRadius * 2;
    }
}
