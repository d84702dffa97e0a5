package com.ralsalia.gallery3d.ui;

import android.content.Context;
import android.util.AttributeSet;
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
                // lastScrollY starts at 0, so a first check at scroll position 0 reports a stop at
                // once.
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

    public void setOnScrollStoppedListener(OnScrollStoppedListener onScrollStoppedListener){
        this.listener = onScrollStoppedListener;        
    }
}
