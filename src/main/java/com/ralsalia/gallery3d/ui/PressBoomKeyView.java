/*
 * Everything is built in code during construction, so no layout file or later setup call is
 * needed, and the animation starts as soon as the view is created.
 */
package com.ralsalia.gallery3d.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralsalia.gallery3d.R;

/**
 * Shows the press boom key tip images and animates the second one.
 */
public class PressBoomKeyView extends RelativeLayout {


    private ImageView tipImageOne = null;
    private ImageView tipImageTwo = null;


    public PressBoomKeyView(Context context) {
        this(context, null);
    }

    public PressBoomKeyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PressBoomKeyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    private void setupViews(Context context) {
        setPadding(0, 0, 0, 0);

        tipImageOne = new ImageView(context);
        tipImageOne.setImageResource(R.drawable.tip_pressboomkey_1);



        tipImageTwo = new ImageView(context);
        tipImageTwo.setImageResource(R.drawable.tip_pressboomkey_2);

        // Both images are added before their layout params are read: addView supplies default
        // RelativeLayout params, and without it getLayoutParams would return null.
        this.addView(tipImageOne);
        // Added second, so it is drawn over the first. Neither image has a horizontal rule, so
        // both sit at the left edge, centred vertically.
        this.addView(tipImageTwo);


        ((RelativeLayout.LayoutParams) tipImageOne.getLayoutParams()).addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) tipImageTwo.getLayoutParams()).addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        Animation animation = AnimationUtils.loadAnimation(context,R.anim.anim_press_boom_point);
        tipImageTwo.startAnimation(animation);
    }



}
