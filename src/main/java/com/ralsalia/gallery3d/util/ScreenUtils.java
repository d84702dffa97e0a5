package com.ralsalia.gallery3d.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toolbar;

/**
 * Screen metrics and layout classes. The static sizes are read once from the display, in pixels;
 * screenWidth is the short side and screenHeight the long side, whatever the orientation.
 */
public class ScreenUtils {
    /** Image requests larger than this many screens of pixels are decoded as tiled large images. */
    public static float largeImageRatio = 4.0f;
    /** Share of the screen width that a preview is decoded at. */
    public static float previewRatio = 0.5f;
    /** Factor on decoded sizes; 1 keeps images at the size they are shown. */
    public static float scaleRatio = 1.0f;

    public static int screenWidth;
    public static int screenHeight;
    /** Views up to displaySize x displaySize are sized from the screen, not measured. */
    public static int displaySize;
    public static int statusBarHeight;
    public static int navigationBarHeight;

    static {
        Resources res = Resources.getSystem();
        DisplayMetrics metrics = res.getDisplayMetrics();
        screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        displaySize = screenWidth;
        statusBarHeight = getSystemDimension(res, "status_bar_height");
        navigationBarHeight = getSystemDimension(res, "navigation_bar_height");
    }

    private static int getSystemDimension(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * 1 on a heap of 256 MB or more, less on smaller heaps (never below 0.5).
     */
    public static float getMemoryRatio() {
        float ratio = Runtime.getRuntime().maxMemory() / (256f * 1024 * 1024);
        return Math.max(0.5f, Math.min(1.0f, ratio));
    }

    public static int getScreenWidth(Context context) {
        return LayoutUtil.getScreenWidth(context);
    }

    /** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * 0 a phone in portrait, 1 any screen in landscape, 2 a tablet (smallest width 600 dp) in
     * portrait, 3 a narrow phone (under 360 dp wide) in portrait.
     */
    public static int getScreenType(Context context) {
        Configuration config = context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 1;
        }
        if (config.smallestScreenWidthDp >= 600) {
            return 2;
        }
        return config.screenWidthDp < 360 ? 3 : 0;
    }

    /** Tablets (smallest width 600 dp) drag items and show context menus instead of drag-select. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return res.getBoolean(id);
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /** Whether the navigation bar is on screen now, i.e. the window does not hide it. */
    public static boolean isNavigationBarShown(Activity activity) {
        if (!hasNavigationBar(activity)) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        return (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    /**
     * True when the status bar takes no room above the toolbar: the window is full screen, or the
     * toolbar itself fits the system windows.
     */
    public static boolean hasTranslucentToolbar(Activity activity, Toolbar toolbar) {
        int flags = activity.getWindow().getAttributes().flags;
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            return true;
        }
        return toolbar != null && toolbar.getFitsSystemWindows();
    }
}
