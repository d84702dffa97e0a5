/*
 * A FrameLayout that, while its intercept flag is set, takes every touch event away from its
 * children; otherwise it intercepts as a plain FrameLayout would.
 */
package com.ralsalia.gallery3d.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InterceptFrameLayout extends FrameLayout {
    private boolean intercept;
    public InterceptFrameLayout(Context context) {
        super(context);
        intercept = false;
    }

    public InterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        intercept = false;
    }

    public InterceptFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        intercept = false;
    }

    public void setIntercept(boolean intercept){
        this.intercept = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        // While true, children receive no touch events and the events go to this layout's own
        // onTouchEvent.
        return intercept?intercept:super.onInterceptTouchEvent(event);
    }
}
