/*
 * Helpers for views and the screen: one puts a view's transform back to identity, one reads the
 * system status bar height with a 26dp fallback, one reads screen width in pixels.
 */
package com.ralsalia.gallery3d.util;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.ralsalia.gallery3d.app.GalleryAppImpl;

public class LayoutUtil {
    public static void resetViewProperties(View view) {
        ViewCompat.setAlpha(view, 1f);
        ViewCompat.setScaleY(view, 1);
        ViewCompat.setScaleX(view, 1);
        ViewCompat.setTranslationY(view, 0);
        ViewCompat.setTranslationX(view, 0);
        ViewCompat.setRotation(view, 0);
        ViewCompat.setRotationY(view, 0);
        ViewCompat.setRotationX(view, 0);
        // Integer division centres the pivot by truncation, so a 101-pixel measured height gives a
        // pivot of 50.
        ViewCompat.setPivotY(view, view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
        // Also clears the interpolator and start delay set on the view's animator.
        ViewCompat.animate(view).setInterpolator(null).setStartDelay(0);
    }
    
    public static int getStatusBarHeight() {
        int statusBarHeight;
        try {
            int resourceId = GalleryAppImpl.getInstance()
                    .getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = GalleryAppImpl.getInstance()
                    .getContext().getResources().getDimensionPixelSize(resourceId);
            // A missing resource id makes the lookup above throw, and a zero height throws here,
            // so both reach the 26dp fallback.
            if (statusBarHeight < 1) {
                throw new Exception("");
            }
        } catch (Exception e) {
            statusBarHeight = ResUtil.dpToPx(26.0F);
        }
        return statusBarHeight;
    }
    
    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }
}
