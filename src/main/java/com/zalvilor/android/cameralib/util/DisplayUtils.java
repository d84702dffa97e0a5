/*
 * Converts dp and sp to pixels using the application context from GalleryAppImpl, so no Context
 * has to be passed in.
 */
package com.zalvilor.android.cameralib.util;

import android.content.Context;

import com.ralsalia.gallery3d.app.GalleryAppImpl;

public class DisplayUtils {

    public static int dpToPx(float dpValue) {
        Context context = GalleryAppImpl.getInstance().getContext();
        // Unscaled fallback, kept if reading the display density throws.
        int result = (int)(dpValue + 0.5f);
        try{
            float scale = context.getResources().getDisplayMetrics().density;
            result = (int)(dpValue * scale + 0.5f);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public static int spToPx(int sp){
        Context context = GalleryAppImpl.getInstance().getContext();
        int result = (int)(sp + 0.5f);
        try{
            // scaledDensity includes the user's font size setting, e.g. 14 sp at 3.0 gives 42 px.
            float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
            result = (int)(sp * fontScale + 0.5f);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
