/*
 * Lists albums for picking and manages their multi-selection through the shared selectionManager.
 * A tap on an empty album launches NewAlbumSelectActivity with the current pick options. A tap
 * elsewhere toggles selection in selection mode or opens the album, and a long press enters
 * selection mode with the pressed album already selected. Every selection change also offers a
 * one-time tips dialog whose shown state lives in shared preferences.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.NewAlbumSelectActivity;
import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.app.view.AlbumItem;
import com.ralsalia.gallery3d.app.view.CollapseAlbumItem;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.data.Path;

public class AlbumSelectAdapter extends AbstractAlbumAdapter {

    public AlbumSelectAdapter(GalleryFragment fragment, GridLayoutManager layoutManager) {
        super(fragment, layoutManager);
        viewMode = 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is type 1 except position itemCount - 1, the last index when there are
        // itemCount slots, which is type 2 when hasHeader is set.
        return hasHeader && position == itemCount - 1 ? 2 : 1;
    }

    private void showLongPressTips() {
        final SharedPreferences sp = activity.getSharedPreferences("Settings.preference", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        // The default "first" means the key was never written, and any other stored value
        // suppresses the dialog from then on.
        String tip = sp.getString("first_long_click_album", "first");
        if ("first".equals(tip)) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.album_tips_dialog, (ViewGroup) activity.findViewById(R.id.rl_album_tips));
            final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlbumTipsDialog)
                    .setView(v)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The flag is written on dismiss, so the dialog counts as shown
                            // however it closes, through either button or any other dismissal.
                            editor.putString("first_long_click_album", "not_first");
                            editor.apply();
                        }
                    }).show();
            v.findViewById(R.id.btn_tips).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            v.findViewById(R.id.img_high_light_tips).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Besides closing the dialog, the highlighted area also switches into
                    // selection mode.
                    selectionManager.enterSelectionMode();
                }
            });
        }

    }

    public void releaseResources() {
    }

    @Override
    public void onSelectionChanged(Path item, boolean isSelectionMode) {
        // Runs before the base handling on every selection change; once the flag is stored it only
        // reads the preference.
        showLongPressTips();
        super.onSelectionChanged(item, isSelectionMode);
    }

    @Override
    public void onClick(View v) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }
        boolean selectMode = selectionManager.isInSelectionMode();
        if (v instanceof AlbumItem) {
            AlbumItem item = (AlbumItem) v;
            int slotIndex = item.getSlotIndex();
            MediaSet mediaSet = albumData.getMediaSet(slotIndex);
            int count = albumData.getItemCount(slotIndex);
            if (mediaSet == null) {
                return;
            }
            // An album with no items ends here in both modes and never enters the selection.
            if (mediaSet.getCount() == 0) {
                startAlbumSelect(activity);
                return;
            }
            if (selectMode) {
                selectionManager.toggle(mediaSet.getObjectPath());
                item.setSelected(selectionManager.isItemSelected(mediaSet.getObjectPath()));
            } else {
                openAlbum(mediaSet, count);
            }
        } else if (v instanceof CollapseAlbumItem) {
            // In selection mode a tap on the collapse item is ignored.
            if (!selectMode) {
                openCollapsedAlbums();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return false;
        }
        if (v instanceof AlbumItem) {
            AlbumItem item = (AlbumItem) v;
            int index = item.getSlotIndex();
            MediaSet mediaSet = albumData.getMediaSet(index);
            if (mediaSet == null) {
                return false;
            }
            Path path = mediaSet.getObjectPath();
            if (selectionManager.isInSelectionMode()) {
                // In selection mode a long press only adds the album; an already selected album
                // stays selected.
                if (!selectionManager.isItemSelected(path)) {
                    selectionManager.toggle(path);
                    v.setSelected(true);
                }
            } else {
                // The album is toggled before selection mode is switched on, so updateSelection
                // already sees it selected.
                selectionManager.toggle(path);
                selectionManager.setSelectionMode(true);
                selectionManager.updateSelection();
            }
        }
        // The press is reported as handled for any view that gets this far, including views that
        // are not album items.
        return true;
    }

    private void startAlbumSelect(Activity activity) {
        Intent intent = new Intent(activity, NewAlbumSelectActivity.class);
        Bundle data = new Bundle();
        // Forwards the current pick options so the new activity picks under the same rules; its
        // result returns under request code 107.
        data.putBoolean("get-content", getContent);
        data.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        data.putInt("media-id", mediaId);
        intent.putExtras(data);
        activity.startActivityForResult(intent, 107);
        activity.overridePendingTransition(R.anim.slide_in_right_short, R.anim.slide_out_right_short);
    }
}
