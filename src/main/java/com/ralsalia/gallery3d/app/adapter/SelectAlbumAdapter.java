/*
 * Album grid adapter using view mode 4 that shows only album rows. A click toggles the album in
 * selection mode. Otherwise it returns the album's folder path when the "select-path" argument was
 * given, or opens the album. A long click starts selection mode on the pressed album and does
 * nothing in select-path mode. Counts arrive only through setItemCount, and the activity finishes
 * when the count is zero.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.app.view.AlbumItem;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.data.Path;

/*
 * List adapter of select album.
 */
public class SelectAlbumAdapter extends AbstractAlbumAdapter {

    /**
     * Read from the "select-path" argument, false by default; when true a click returns the album
     * path instead of opening the album.
     */
    private boolean selectPath;

    public SelectAlbumAdapter(GalleryFragment fragment, GridLayoutManager manager) {
        super(fragment, manager);
        viewMode = 4;
        Bundle data = fragment.getArguments();
        selectPath = data.getBoolean("select-path", false);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onClick(View v) {
        if (ActivityUtils.isActivityValid(activity)) {
            AlbumItem item = (AlbumItem) v;
            // The slot index was stored on the item by bindAlbumItem.
            int slotIndex = item.getSlotIndex();
            MediaSet album = albumData.getMediaSet(slotIndex);
            int childCount = albumData.getItemCount(slotIndex);
            if (album != null) {
                if (selectionManager.isInSelectionMode()) {
                    selectionManager.toggle(album.getObjectPath());
                    item.setSelected(selectionManager.isItemSelected(album.getObjectPath()));
                } else if (selectPath) {
                    returnAlbumPath(album);
                } else {
                    openAlbum(album, childCount);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean changed = false;
        // Returns true whenever the activity is valid and not in select-path mode, even when the
        // view is not an AlbumItem and nothing is toggled.
        if (ActivityUtils.isActivityValid(activity) && !selectPath) {
            changed = true;
            if (v instanceof AlbumItem) {
                int slotIndex = ((AlbumItem) v).getSlotIndex();
                MediaSet album = albumData.getMediaSet(slotIndex);
                if (album == null) {
                    return false;
                }
                Path path = album.getObjectPath();
                if (selectionManager.isInSelectionMode()) {
                    // Once in selection mode, a long click only adds an album and never removes
                    // one.
                    if (!selectionManager.isItemSelected(path)) {
                        selectionManager.toggle(path);
                        v.setSelected(true);
                    }
                } else {
                    // The album is toggled before the mode is turned on, so updateSelection
                    // already sees it selected.
                    selectionManager.toggle(path);
                    selectionManager.setSelectionMode(true);
                    selectionManager.updateSelection();
                }
            }
        }
        return changed;
    }

    @Override
    public void onDataLoaded(int leftCount, boolean hasCollapseView) {

    }

    @Override
    public void setItemCount(int count) {
        super.setItemCount(count);
        // A zero count finishes the activity even if the count was already 0 and no refresh was
        // made.
        if (count == 0) {
            activity.finish();
        }
    }
}
