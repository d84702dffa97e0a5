package com.waynell.videolist.visibility.items;

import android.view.View;

/**
 * Stands in for the list-item type of the VideoListPlayer library (not served): an item of a list
 * that the list makes active (its video plays) or inactive as it scrolls.
 */
public interface ListItem {

    void setActive(View newActiveView, int newActiveViewPosition);

    void deactivate(View currentView, int position);
}
