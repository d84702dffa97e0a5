/*
 * Drives the photo picker used while creating an album, on top of MomentsAdapter's grid of date
 * headers and photos. The constructor picks the menu type and reads the target path from the
 * fragment arguments. Unless the screen was opened only to pick content, it also enters selection
 * mode at once. Clicks and long clicks toggle photos and recompute whether their whole header
 * group is selected, which is kept in the shared selectedHeaders list and the header's select
 * icon. Header taps update that list and the anchor before applyRangeSelection runs, and
 * exitSelectionMode asks before deleting the album file and finishing.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.moments.MomentsCursor;
import com.ralsalia.gallery3d.app.moments.MomentsItem;
import com.ralsalia.gallery3d.app.fragment.NewAlbumFragment;
import com.ralsalia.gallery3d.app.view.DragSelectRecyclerView;
import com.ralsalia.gallery3d.app.view.MomentsHeaderItem;
import com.ralsalia.gallery3d.app.view.PhotoItem;
import com.ralsalia.gallery3d.app.view.RecyclingImageView;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.Path;

import java.io.File;

public class CreateAlbumAdapter extends MomentsAdapter {
    public static final String TAG = CreateAlbumAdapter.class.getSimpleName();
    private AlertDialog discardDialog;
    /**
     * File path from the "targetpath" argument; the discard dialog deletes it when it exists.
     */
    private String targetPath;

    public CreateAlbumAdapter(NewAlbumFragment fragment, DragSelectRecyclerView recyclerView) {
        super(fragment, recyclerView);
        // Menu type 9 when several items may be chosen, 6 otherwise.
        if (allowMultiple) {
            menuType = 9;
        } else {
            menuType = 6;
        }
        Bundle args = fragment.getArguments();
        targetPath = args.getString("targetpath");
        // Skipped when returning content or when selection mode is already on, so an existing mode
        // keeps its settings. Auto-leave is turned off before entering.
        if (!getContent && !selectionManager.isInSelectionMode()) {
            selectionManager.setAutoLeaveSelectionMode(false);
            selectionManager.enterSelectionMode();
        }
    }

    @Override
    public void onClick(View v) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }

        MomentsCursor<MomentsItem> cursor = getMomentsCursor();
        // Header positions are reread from the cursor on every click, before any group arithmetic.
        headerPositions = cursor.getHeaderPositions();

        if (v instanceof PhotoItem) {
            PhotoItem item = (PhotoItem) v;
            MediaItem mediaItem = item.getMediaItem();

            if (mediaItem != null) {

                Path path = mediaItem.getPath();
                // For a single-item content request, the tapped photo's URI goes back to the
                // caller with read permission and the activity ends, without touching the
                // selection.
                if (getContent && !allowMultiple) {
                    Intent result = new Intent(null, mediaItem.getUri())
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                    return;
                }
                if (selectionManager.isInSelectionMode()) {//select mode
                    // curPosition starts at the first item after the header, and headerIndex
                    // converts adapter positions to getIds() indexes. With headers at 0 and 4 and
                    // previous header 4, curPosition 5 reads index 5 - 1 - 1 = 3.
                    int headerPosition = findPreviousHeader(headerPositions, v);
                    int curPosition = headerPosition + 1;
                    int headerIndex = headerPositions.indexOf(headerPosition);
                    int groupEndPosition = findGroupEnd(headerPosition, headerPositions);
                    selectionManager.toggle(path);
                    boolean selected = selectionManager.isItemSelected(path);
                    item.setSelected(selected);
                    ImageView toggleImage = cursor.getItem(headerPosition).getSelectIcon();
                    if (toggleImage != null) {
                        // After a selection, the header counts as selected only if every item from
                        // curPosition to groupEndPosition is selected. The loop stops at the first
                        // unselected one and removes the header. After a deselection the header is
                        // removed without a scan.
                        if (selected) {
                            while (curPosition <= groupEndPosition) {
                                cursor.moveToPosition(curPosition);
                                Long id = cursor.getIds().get((curPosition - headerIndex - 1));
                                Path p = getPathAt(cursor).getChild(id);
                                if (!selectionManager.isItemSelected(p)) {
                                    if (selectedHeaders.contains(headerPosition)) {
                                        selectedHeaders.remove(Integer.valueOf(headerPosition));
                                    }
                                    break;
                                } else {
                                    if (!selectedHeaders.contains(headerPosition)) {
                                        selectedHeaders.add(headerPosition);
                                    }
                                    curPosition++;
                                }
                            }

                            // The icon is enabled exactly when the header ended up in
                            // selectedHeaders.
                            toggleImage.setEnabled(selectedHeaders.contains(headerPosition));
                        } else {
                            if (selectedHeaders.contains(headerPosition)) {
                                selectedHeaders.remove(Integer.valueOf(headerPosition));
                            }
                            toggleImage.setEnabled(false);
                        }
                    }
                }
            }
        } else if (v instanceof MomentsHeaderItem) {
            if (selectionManager.isInSelectionMode()) {
                // Header taps do nothing outside selection mode. Integer.valueOf makes remove drop
                // the position value rather than the element at that index.
                anchorPosition = ((MomentsHeaderItem) v).getPosition();
                if (v.isSelected()) {
                    selectedHeaders.remove(Integer.valueOf(anchorPosition));
                    v.setSelected(false);
                } else {
                    selectedHeaders.add(Integer.valueOf(anchorPosition));
                    v.setSelected(true);
                }
                applyRangeSelection();
            }
        }
    }

    /**
     * In selection mode a long press on a photo only ever selects it; outside selection mode it
     * toggles the photo and enters selection mode. The header group is then rescanned as in
     * onClick, and drag selection starts. A long press on a header shows the toolbar, records the
     * anchor and runs applyRangeSelection. Returns false for other views or a photo with no item,
     * true otherwise.
     */
    @Override
    public boolean onLongClick(View v) {
        MomentsCursor<MomentsItem> cursor = getMomentsCursor();
        headerPositions = cursor.getHeaderPositions();

        PhotoItem item = null;
        MomentsHeaderItem headerItem = null;

        if (v instanceof PhotoItem) {
            item = (PhotoItem) v;
        } else if (v instanceof MomentsHeaderItem) {
            headerItem = (MomentsHeaderItem) v;
        }

        if (item == null && headerItem == null) {
            return false;
        }

        if (item != null) {

            MediaItem mediaItem = item.getMediaItem();
            if (mediaItem == null) {
                return false;
            }

            Path path = mediaItem.getPath();

            if (selectionManager.isInSelectionMode()) {
                if (!selectionManager.isItemSelected(path)) {
                    selectionManager.toggle(path);
                    v.setSelected(true);
                }
            } else {
                selectionManager.toggle(path);
                // Auto-leave stays off here, as in the constructor.
                selectionManager.setAutoLeaveSelectionMode(false);
                selectionManager.enterSelectionMode();
            }

            int headerPosition = findPreviousHeader(headerPositions, v);
            int curPosition = headerPosition + 1;
            int headerIndex = headerPositions.indexOf(headerPosition);
            int groupEndPosition = findGroupEnd(headerPosition, headerPositions);
            cursor.moveToPosition(curPosition);
            while (curPosition <= groupEndPosition) {
                cursor.moveToPosition(curPosition);
                Long id = cursor.getIds().get((curPosition - headerIndex - 1));
                Path p = getPathAt(cursor).getChild(id);
                if (!selectionManager.isItemSelected(p)) {
                    if (selectedHeaders.contains(headerPosition)) {
                        selectedHeaders.remove(Integer.valueOf(headerPosition));
                    }
                    break;
                } else {
                    if (!selectedHeaders.contains(headerPosition)) {
                        selectedHeaders.add(headerPosition);
                    }
                    curPosition++;
                }
            }
            ImageView toggleImage = cursor.getItem(headerPosition).getSelectIcon();
            if (toggleImage != null) {
                toggleImage.setEnabled(selectedHeaders.contains(headerPosition));
            }

            // Drag selection begins from the pressed photo's adapter position.
            recyclerView.setDragSelectActive(true, item.getPosition(), false);
        } else if (headerItem != null) {

            activity.showToolbar();
            anchorPosition = headerItem.getPosition();
            if (!selectionManager.isInSelectionMode()) {
                selectionManager.setAutoLeaveSelectionMode(false);
                selectionManager.enterSelectionMode();
            } else {
                headerItem.setSelected(true);
            }
            // The header is added only once, even on repeated long presses.
            if (!selectedHeaders.contains(anchorPosition)) {
                selectedHeaders.add(anchorPosition);
            }
            applyRangeSelection();
        }
        return true;
    }

    /**
     * Shows the discard prompt unless one is already showing, so repeated calls don't stack
     * dialogs. Confirming deletes the file at targetPath when it exists, logs an interrupted
     * result and finishes the activity; the negative button only dismisses. Touches outside the
     * dialog don't cancel it.
     */
    public void exitSelectionMode() {
        if (discardDialog == null || !discardDialog.isShowing()) {
            discardDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.discard_album)
                    .setPositiveButton(R.string.discard,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!TextUtils.isEmpty(targetPath)) {
                                        File existFile = new File(targetPath);
                                        if (existFile.exists()) {
                                            existFile.delete();
                                        }
                                    }
                                    Analytics.getInstance().logEvent("create_album_result", "result", "interrupted");
                                    activity.finish();
                                }
                            }).setNegativeButton(
                            R.string.create_new_album_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (discardDialog != null && discardDialog.isShowing()) {
                                        discardDialog.dismiss();
                                    }
                                }
                            }).create();

            discardDialog.setCanceledOnTouchOutside(false);
            discardDialog.show();
        }
    }

    /**
     * The fragment loads the thumbnail and both slot and inner index get the index. The select
     * icon shows in selection mode and the selected state follows the selection manager. Cells
     * here always use the large shadow height.
     */
    @Override
    protected void onItemBound(PhotoItem item, int index, MediaItem mediaItem) {
        RecyclingImageView mImageView = item.getContent();
        fragment.loadImage(mediaItem, mImageView);
        item.setMediaItem(mediaItem);
        item.setSlotIndex(index);
        item.setInnerIndex(index);

        item.setSelectIconVisible(selectionManager.isInSelectionMode());
        item.setSelected(selectionManager.isItemSelected(mediaItem.getPath()));

        Resources res = activity.getResources();
        ViewGroup.LayoutParams shadowParams = item.shadowLayout.getLayoutParams();
        shadowParams.height = (int) res.getDimension(R.dimen.moments_shadow_large_height);
    }
}
