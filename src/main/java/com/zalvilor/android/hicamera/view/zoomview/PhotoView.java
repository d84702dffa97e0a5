/*
 * Adds nothing to ImageView: both constructors only pass the context, and the XML attributes when
 * inflated, up to it.
 */
package com.zalvilor.android.hicamera.view.zoomview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The editor's photo preview.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
