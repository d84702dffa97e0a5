package com.ralsalia.gallery3d.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports when scrolling has come to rest.
 */
public class MyScrollView extends ScrollView {

	 // Runnable to check if scroll is stopped
    private Runnable scrollChecker;

    private int lastScrollY;

    /**
     * Callback interface for scroll event. 
     */
    public interface OnScrollStoppedListener{
        void onScrollStopped();
    }

    private OnScrollStoppedListener listener;

    public MyScrollView(Context context, AttributeSet attrs) {

        super(context, attrs);
      
        // Polls every 50 ms. When two reads of getScrollY() match, the listener is notified once
        // and polling ends. Otherwise the position is stored and the check repeats.
        scrollChecker = new Runnable() {

            @Override
            public void run() {

                int newPosition = getScrollY();
                if(lastScrollY - newPosition == 0){          
                    if(listener != null){
                        listener.onScrollStopped();                 
                    }
                }else{
                    lastScrollY = getScrollY();
                    MyScrollView.this.postDelayed(scrollChecker, 50);
                }
            }
        };
    }

    /**
     * When the finger lifts, the position is stored and polling starts, replacing any polling
     * still running from an earlier lift so that one stop is reported once.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            lastScrollY = getScrollY();
            removeCallbacks(scrollChecker);
            postDelayed(scrollChecker, 50);
        }
        return super.onTouchEvent(ev);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener onScrollStoppedListener){
        this.listener = onScrollStoppedListener;        
    }
}
