/*
 * Builds a FrameLayout holding two square ImageViews, a cancel button pinned to the start edge and
 * a confirm button pinned to the end, both vertically centred and hidden until their setter
 * supplies an icon and a click listener.
 */
package com.zalvilor.android.cameralib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralsalia.gallery3d.R;

/**
 * A mode's bottom bar with a cancel button at the start and a confirm button at the end. Each button
 * shows only once its listener and icon are set.
 */
public class ToolbarView extends FrameLayout {

    private ImageView cancelButton;
    private ImageView confirmButton;

    public ToolbarView(Context context) {
        super(context);
        init(context);
    }

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 48 dp turned into pixels by the display density, so at density 3 each button is 144 px
        // square.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        cancelButton = new ImageView(context);
        // Fixed resource ids, so a click listener shared by both buttons can tell them apart by
        // getId.
        cancelButton.setId(R.id.unsave_sticker);
        cancelButton.setVisibility(View.GONE);
        addView(cancelButton, new LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
        confirmButton = new ImageView(context);
        confirmButton.setId(R.id.save_sticker);
        confirmButton.setVisibility(View.GONE);
        addView(confirmButton, new LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public void setCancelButton(View.OnClickListener listener, int drawableRes) {
        cancelButton.setImageResource(drawableRes);
        cancelButton.setOnClickListener(listener);
        // Calling a setter again replaces the icon and the listener; nothing here hides a button
        // once it is shown.
        cancelButton.setVisibility(View.VISIBLE);
    }

    public void setConfirmButton(View.OnClickListener listener, int drawableRes) {
        confirmButton.setImageResource(drawableRes);
        confirmButton.setOnClickListener(listener);
        confirmButton.setVisibility(View.VISIBLE);
    }
}
