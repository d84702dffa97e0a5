/*
 * A Glide bitmap transformation that redraws an image with rounded corners. It takes the output
 * bitmap from Glide's pool when one of the right size is free. The radius is given in dp and
 * converted to pixels once, in the constructor.
 */
package com.zalvilor.android.cameralib.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class RoundedCornerTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {

    private float cornerRadius = 0;

    public RoundedCornerTransform(Context context,int cornerRadius) {
        super(context);
        // Uses the system display density, e.g. 8 dp at density 3 gives 24 px.
        this.cornerRadius = cornerRadius * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are ignored, so the result always has the source bitmap's size.
        return roundBitmap(pool,toTransform);
    }

    private Bitmap roundBitmap(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bitmap) {
        Bitmap toReuse = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (toReuse == null) {
            toReuse = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(toReuse);
        Paint paint = new Paint();
        // The shader paints the source pixels. CLAMP only matters at the edges, since the
        // rectangle matches the bitmap.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(0,0,bitmap.getWidth(),bitmap.getHeight()), cornerRadius, cornerRadius, paint);
        return toReuse;
    }

    @Override public String getId() {
        // The rounded radius is part of the cache id, so transforms with different radii don't
        // share cached results; e.g. 24 px gives the class name followed by 24.
        return getClass().getName() + Math.round(cornerRadius);
    }
}
