package com.ralsalia.gallery3d.tubeyeah.video.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The share of the playable's player view that lies inside parent, from 0 to 1; 0 when the
     * view is not laid out in parent.
     */
    public static float getVisibleRatio(Playable playable, ViewParent parent) {
        View view = playable.getPlayerView();
        if (!(parent instanceof ViewGroup) || view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return 0;
        }
        ViewGroup group = (ViewGroup) parent;
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        try {
            group.offsetDescendantRectToMyCoords(view, rect);
        } catch (IllegalArgumentException e) {
            // not a descendant of parent
            return 0;
        }
        if (!rect.intersect(0, 0, group.getWidth(), group.getHeight())) {
            return 0;
        }
        return rect.width() * rect.height() / (float) (view.getWidth() * view.getHeight());
    }
}
