/*
 * Reads the system bar sizes from the platform's "android" dimension resources into one
 * ActionBarLayout, which the controller creates once and hands out through both getters. The sizes
 * are read at construction and again on each update or refresh. Once the status bar height has
 * been read, a plain refresh keeps it. clearStatusBarInset holds it at zero until a forced update
 * reads it again. When the device reports no navigation bar, every navigation value is zero.
 */
package com.ralsalia.gallery3d.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ralsalia.gallery3d.util.ScreenUtils;

/**
 * The system bar helper of an AbstractGalleryActivity: it reads the sizes of the status and
 * navigation bars so screens can keep their content clear of them.
 */
public class ActionBarController {
    private final ActionBarLayout layout;

    public ActionBarController(Activity activity) {
        layout = new ActionBarLayout(activity);
    }

    public ActionBarLayout getInsets() {
        return layout;
    }

    public ActionBarLayout getLayout() {
        return layout;
    }

    /**
     * Sizes of the system bars around the activity's window, re-read on update or refresh.
     */
    public static class ActionBarLayout {
        private final Activity activity;
        private boolean navigationBar;
        private boolean visible;
        private int statusBarHeight;
        /**
         * Tells a status bar height that was zeroed on purpose apart from one not read yet; both
         * hold 0 in statusBarHeight.
         */
        private boolean statusBarCleared;
        private int navigationBarHeight;
        private int navigationBarLandscapeHeight;
        private int navigationBarWidth;

        ActionBarLayout(Activity activity) {
            this.activity = activity;
            refresh();
        }

        public void refresh() {
            update(false);
        }

        /**
         * @param force also re-reads the status bar, which clearStatusBarInset may have zeroed
         */
        public void update(boolean force) {
            Resources res = activity.getResources();
            // Re-reads the status bar when forced, or when its height is still 0 and nobody
            // cleared it. For example, after clearStatusBarInset a refresh keeps 0, but
            // update(true) reads the real height again. A lookup that returned 0 is tried again on
            // the next refresh.
            if (force || (statusBarHeight == 0 && !statusBarCleared)) {
                statusBarHeight = getSystemDimen(res, "status_bar_height");
                statusBarCleared = false;
            }
            navigationBar = ScreenUtils.hasNavigationBar(activity);
            // The bar counts as visible only when it exists and ScreenUtils reports it shown.
            visible = navigationBar && ScreenUtils.isNavigationBarShown(activity);
            // Each navigation size falls back to 0 without a navigation bar, so callers can add it
            // to a margin unchecked.
            navigationBarHeight = navigationBar ? getSystemDimen(res, "navigation_bar_height") : 0;
            navigationBarLandscapeHeight = navigationBar
                    ? getSystemDimen(res, "navigation_bar_height_landscape") : 0;
            navigationBarWidth = navigationBar ? getSystemDimen(res, "navigation_bar_width") : 0;
        }

        private static int getSystemDimen(Resources res, String name) {
            int id = res.getIdentifier(name, "dimen", "android");
            // getIdentifier gives 0 when the platform lacks the named dimension, and the size is
            // then 0 instead of a lookup failure.
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean hasNavigationBar() {
            return navigationBar;
        }

        public int getPortraitHeight() {
            return navigationBarHeight;
        }

        public int getLandscapeHeight() {
            return navigationBarLandscapeHeight;
        }

        /**
         * The bar's height in the current orientation.
         */
        public int getNavigationBarHeight() {
            // Reads the orientation on every call rather than at update time, so it follows
            // rotations without a refresh.
            return activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE
                    ? navigationBarLandscapeHeight : navigationBarHeight;
        }

        public int getNavigationBarWidth() {
            return navigationBarWidth;
        }

        public int getStatusBarHeight() {
            return statusBarHeight;
        }

        /**
         * Sets the flag as well as the height, so later plain refreshes keep the zero.
         */
        public void clearStatusBarInset() {
            statusBarHeight = 0;
            statusBarCleared = true;
        }
    }
}
