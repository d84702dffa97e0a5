/*
 * Shows an album grid with one extra leading slot, so every adapter position is one past the
 * album's data index. Taps start the new-album dialog, select an album, or expand the collapsed
 * albums, while long presses are left unconsumed.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.NewAlbumDialogActivity;
import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.app.view.AlbumItem;
import com.ralsalia.gallery3d.app.view.CollapseAlbumItem;

public class AlbumAdapter extends AbstractAlbumAdapter {

    public AlbumAdapter(GalleryFragment fragment, GridLayoutManager layoutManager) {
        super(fragment, layoutManager);
        viewMode = 8;
    }

    @Override
    public int getItemCount() {
        // The extra slot is position 0, so with 5 albums the adapter reports 6 positions.
        return itemCount + 1;
    }

    @Override
    public int getItemViewType(int position) {

        int type;
        if (position == 0) {
            type = 0;
        } else if (hasHeader && position == itemCount) {
            // Position itemCount is the last of the itemCount + 1 positions, so type 2 applies
            // only there and only when hasHeader is set.
            type = 2;
        } else {
            type = 1;
        }

        return type;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }
        if (v.getId() == R.id.new_album_header) {
            Intent intent = new Intent(activity, NewAlbumDialogActivity.class);
            intent.putExtra(NewAlbumDialogActivity.KEY_FROM_ALBUM_LIST, true);
            intent.putExtra(NewAlbumDialogActivity.KEY_HAS_SELECTION, false);
            // The dialog's result comes back to the activity under request code 104.
            activity.startActivityForResult(intent, 104);
        } else if (v instanceof AlbumItem) {
            AlbumItem item = (AlbumItem) v;
            int index = item.getSlotIndex();
            selectAlbumAt(index);
        } else if (v instanceof CollapseAlbumItem) {
            openCollapseView(true);
        }
    }

    @Override
    public void onItemChanged(int index) {
        // Shifts a data index past the leading slot: index 3 refreshes adapter position 4.
        index += 1;
        notifyItemChanged(index);
    }

}
