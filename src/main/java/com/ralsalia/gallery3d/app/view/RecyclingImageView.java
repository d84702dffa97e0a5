/*
 * ImageView that tells RecyclableDrawable instances when they start and stop being shown. Each
 * setImageDrawable call marks the incoming drawable as displayed and the drawable it replaces as
 * not displayed, looking inside LayerDrawable layers.
 */
package com.ralsalia.gallery3d.app.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralsalia.gallery3d.image.RecyclableDrawable;

public class RecyclingImageView extends ImageView {

    private boolean recyclable = true;


    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRecyclable(boolean recyclable) {
        this.recyclable = recyclable;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable previousDrawable = getDrawable();
        super.setImageDrawable(drawable);
        setDrawableRecyclable(drawable, true);
        setDrawableRecyclable(previousDrawable, false);
    }

    /**
     * Recurses into every layer of a LayerDrawable, so nested layers are reached too; null and
     * drawables of any other type are ignored.
     */
    private static void setDrawableRecyclable(Drawable drawable, boolean recyclable) {
        if (drawable instanceof RecyclableDrawable) {
            ((RecyclableDrawable) drawable).setDisplayed(recyclable);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0, n = layerDrawable.getNumberOfLayers(); i < n; i++) {
                setDrawableRecyclable(layerDrawable.getDrawable(i), recyclable);
            }
        }
    }
}
