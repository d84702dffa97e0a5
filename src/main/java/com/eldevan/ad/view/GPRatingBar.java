package com.eldevan.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * The store rating of a promoted app, shown as stars.
 */
public class GPRatingBar extends RatingBar {

    public GPRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
    }
}
