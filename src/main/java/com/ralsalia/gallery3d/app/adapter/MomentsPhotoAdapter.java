/*
 * Drives the main photos grid on top of MomentsAdapter, where date headers separate groups of
 * photos. Outside selection mode a photo click opens the photo page with the item's indexes, set
 * path and on-screen bounds. Inside it, clicks toggle photos and keep each header's all-selected
 * state and icon in step through selectedHeaders. Long presses start or extend selection with
 * auto-leave on, then begin drag selection on phones or a drag of the item on tablets. Binding
 * picks the image loader and the shadow height from the fragment's display state.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.moments.MomentsCursor;
import com.ralsalia.gallery3d.app.moments.MomentsItem;
import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.app.fragment.PhotosFragment;
import com.ralsalia.gallery3d.app.view.DragSelectRecyclerView;
import com.ralsalia.gallery3d.app.view.MomentsHeaderItem;
import com.ralsalia.gallery3d.app.view.PhotoItem;
import com.ralsalia.gallery3d.app.view.RecyclingImageView;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.Path;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.ContextMenuHelper;
import com.ralsalia.gallery3d.util.ScreenUtils;

public class MomentsPhotoAdapter extends MomentsAdapter {

    public static final String TAG = MomentsPhotoAdapter.class.getSimpleName();

    public MomentsPhotoAdapter(PhotosFragment fragment, DragSelectRecyclerView recyclerView) {
        super(fragment, recyclerView);
        // The base class menu type is set to zero here. The create-album adapter sets 9 or 6 instead.
        menuType = 0;
    }

    @Override
    public void onClick(View v) {
        // The click time is read first; it is the value stored for large items below.
        long now = System.currentTimeMillis();
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }

        MomentsCursor<MomentsItem> cursor = getMomentsCursor();

        headerPositions = cursor.getHeaderPositions();

        if (v instanceof PhotoItem) {
            PhotoItem item = (PhotoItem) v;
            MediaItem mediaItem = item.getMediaItem();

            if (mediaItem != null) {

                Path path = mediaItem.getPath();

                if (selectionManager.isInSelectionMode()) {//select mode
                    int headerPosition = findPreviousHeader(headerPositions, v);
                    int curPosition = headerPosition + 1;
                    // headerIndex is the number of headers before this one. Subtracting it and 1
                    // turns an adapter position into an index in getIds(), which holds items
                    // only. Example: with headers at 0 and 5, position 7 gives 7 - 1 - 1 = 5.
                    int headerIndex = headerPositions.indexOf(headerPosition);
                    int groupEndPosition = findGroupEnd(headerPosition, headerPositions);
                    selectionManager.toggle(path);
                    boolean selected = selectionManager.isItemSelected(path);
                    item.setSelected(selected);
                    ImageView toggleImage = cursor.getItem(headerPosition).getSelectIcon();
                    if (toggleImage != null) {
                        // A selection marks the header selected only if the scan from curPosition
                        // to groupEndPosition finds no unselected item; the first miss removes it
                        // and stops. A deselection removes it at once.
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

                            toggleImage.setEnabled(selectedHeaders.contains(headerPosition));
                        } else {
                            if (selectedHeaders.contains(headerPosition)) {
                                selectedHeaders.remove(Integer.valueOf(headerPosition));
                            }
                            toggleImage.setEnabled(false);
                        }
                    }
                } else if (AlbumPolicy.canOpen(activity, mediaItem)) {
                    int index = item.getSlotIndex();
                    int innerIndex = item.getInnerIndex();
                    String setPath = mediaSet.getObjectPath().toString();

                    Bundle data = new Bundle();
                    data.putInt("from_page", 0);
                    data.putInt("index-slot", index);
                    data.putInt("index-hint", innerIndex);
                    data.putString("media-set-path", setPath);
                    data.putString("media-item-path", mediaItem.getPath().toString());
                    data.putInt("media-item-count", getItemCount());

                    int[] pos = new int[2];
                    ComponentInitializer.getViewLocation(v, pos);
                    data.putInt("locationX", pos[0]);
                    data.putInt("locationY", pos[1]);
                    data.putInt("width", v.getWidth());
                    data.putInt("height", v.getHeight());
                    String filePath = mediaItem.getFilePath();
                    // For media type 2 with a file path and a size of at least 1024 * 1024 =
                    // 1,048,576 bytes, the tap time in milliseconds is saved under the file path
                    // in the private "Gallery" preferences.
                    if (mediaItem.getMediaType() == 2 && !TextUtils.isEmpty(filePath)
                            && mediaItem.getSize() >= 1024 * 1024) {
                        SharedPreferences sp = activity.getSharedPreferences("Gallery", Context.MODE_PRIVATE);
                        sp.edit().putLong(filePath, now).apply();
                    }
                    // The current thumbnail is handed to the photo page, and transitionItem
                    // remembers the cell the page opens from.
                    Drawable mThumbDrawable = item.getContent().getDrawable();

                    activity.showPhotoPage(data, mThumbDrawable);
                    transitionItem = item;
                }
            }
        } else if (v instanceof MomentsHeaderItem) {
            if (selectionManager.isInSelectionMode()) {
                anchorPosition = ((MomentsHeaderItem) v).getPosition();
                // Header taps do nothing outside selection mode. Integer.valueOf makes remove drop
                // the position value rather than the element at that index.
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

    @Override
    public void onFragmentStart() {
        // Headers marked selected earlier are cleared each time the fragment starts.
        super.onFragmentStart();
        if (selectedHeaders != null && selectedHeaders.size() > 0) {
            selectedHeaders.clear();
        }
    }

    /**
     * Returns false for an invalid activity, other views, or a photo with no item, and true
     * otherwise. Unlike the album picker, entering selection mode here turns auto-leave on.
     */
    @Override
    public boolean onLongClick(View v) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return false;
        }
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
            activity.showToolbar();

            Path path = mediaItem.getPath();

            // In selection mode a long press only adds the photo; it never removes it.
            if (selectionManager.isInSelectionMode()) {
                if (!selectionManager.isItemSelected(path)) {
                    selectionManager.toggle(path);

                    v.setSelected(true);
                }
            } else {
                selectionManager.toggle(path);
                selectionManager.setAutoLeaveSelectionMode(true);
                selectionManager.enterSelectionMode();
            }

            // Rescans the photo's header group as onClick does, so the header icon reflects the
            // new selection.
            int headerPosition = findPreviousHeader(headerPositions, v);
            int headerIndex = headerPositions.indexOf(headerPosition);
            int groupEndPosition = findGroupEnd(headerPosition, headerPositions);
            int curPosition = headerPosition + 1;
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

            // Phones start drag selection from the photo's position. Tablets start a drag of the
            // media item instead and show a toast when more than one item is selected.
            if(!ScreenUtils.isTablet(activity)) {
                recyclerView.setDragSelectActive(true, item.getPosition(), false);
            } else {
                ContextMenuHelper.startDrag(mediaItem, v, activity);
                if (selectionManager.getSelectedCount() > 1) {
                    Toast.makeText(activity, R.string.drag_item_toast, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (headerItem != null) {
            activity.showToolbar();
            anchorPosition = headerItem.getPosition();
            // A long press on a header enters selection mode if needed, records the anchor, adds
            // the header once and runs applyRangeSelection.
            if (!selectionManager.isInSelectionMode()) {
                selectionManager.setAutoLeaveSelectionMode(true);
                selectionManager.enterSelectionMode();
            } else {
                headerItem.setSelected(true);
            }
            if (!selectedHeaders.contains(anchorPosition)) {
                selectedHeaders.add(anchorPosition);
            }
            applyRangeSelection();
        }
        return true;
    }

    @Override
    protected void onItemBound(PhotoItem item, int index, MediaItem mediaItem) {
        RecyclingImageView mImageView = item.getContent();
        // The STAGGERED state uses showImage and every other state uses loadImage. MONTH cells
        // hide the video time text and get the small shadow height; the rest get the large one.
        if(state == GalleryFragment.State.STAGGERED) {
            fragment.showImage(mediaItem, mImageView);
        } else {
            fragment.loadImage(mediaItem, mImageView);
        }
        item.setMediaItem(mediaItem);
        item.setSlotIndex(index);
        item.setInnerIndex(index);

        Resources res = activity.getResources();
        ViewGroup.LayoutParams shadowParams = item.shadowLayout.getLayoutParams();
        if(state == GalleryFragment.State.MONTH) {
            item.videoTimeText.setVisibility(View.GONE);
            shadowParams.height = (int) res.getDimension(R.dimen.moments_shadow_small_height);
        } else {
            shadowParams.height = (int) res.getDimension(R.dimen.moments_shadow_large_height);
        }

        boolean selectMode = false;
        // Without a selection manager the cell shows as unselected and without a select icon.
        if (selectionManager != null) {
            selectMode = selectionManager.isInSelectionMode();
            item.setSelected(selectionManager.isItemSelected(mediaItem.getPath()));
        }
        item.setSelectIconVisible(selectMode);
    }

    public boolean setupSelection() {
        // Selection is set up only for media sets whose type is 2.
        return mediaSet.getType() == 2;
    }
}
