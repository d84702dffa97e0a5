package com.ralsalia.gallery3d.util;

import android.app.Activity;
import android.content.ClipData;
import android.view.View;

import com.ralsalia.gallery3d.data.MediaItem;

/**
 * On large screens a long press picks an item up: it can be dragged, with read access to its
 * content, into another app or window.
 */
public class ContextMenuHelper {

    public static boolean startDrag(MediaItem item, View view, Activity activity) {
        if (item == null || item.getUri() == null) {
            return false;
        }
        ClipData clip = ClipData.newUri(activity.getContentResolver(), item.getTitle(),
                item.getUri());
        return view.startDragAndDrop(clip, new View.DragShadowBuilder(view), item,
                View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
    }
}
