/*
 * Extends MomentsAdapter to run a photo picker hosted by a MomentsFragment. The fragment's
 * selection tag (1 to 4) picks a tip type, a maximum count and a limit toast. In multiple mode,
 * entered when the fragment hands in existing paths, the chosen paths and their count live in the
 * fragment and are rebuilt by updateSelectedPaths; otherwise selectedPaths holds them here. Taps
 * and long presses check the limit, update the path list, change the selection manager and recheck
 * whether the whole date group is selected to set its header icon. While isLocked, read from the
 * activity on start, a tap on a photo outside the preset paths returns that photo as the activity
 * result; onItemBound syncs the selection manager with selectedPaths as rows are drawn.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.moments.MomentsCursor;
import com.ralsalia.gallery3d.app.moments.MomentsItem;
import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.app.fragment.MomentsFragment;
import com.ralsalia.gallery3d.app.view.DragSelectRecyclerView;
import com.ralsalia.gallery3d.app.view.MomentsHeaderItem;
import com.ralsalia.gallery3d.app.view.PhotoItem;
import com.ralsalia.gallery3d.app.view.RecyclingImageView;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.Path;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.ContextMenuHelper;
import com.ralsalia.gallery3d.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adapter for picker
 *
 */
public class PhotoPickAdapter extends MomentsAdapter {

    public static final String TAG = PhotoPickAdapter.class.getSimpleName();

    private MomentsFragment pickFragment; // the hosting fragment

    /**
     * True while the activity reported processing at the last start. It blocks toggling and header
     * selection.
     */
    private boolean isLocked = false;

    /**
     * Default limit. setupSelection overrides it for tags 1 and 3; tags 2 and 4 keep whatever
     * value is already set.
     */
    private int maxCount = 9;
    /**
     * The count seen by the previous onSelectionChanged, which getLimitMessage uses to tell a
     * falling count from a rising one.
     */
    private int lastCount = 0;
    /**
     * The selection tag whose limit canSelectItem enforces.
     */
    private int limitType = 1; // the limit type
    private String limitMessage; // the limit message to toast
    /**
     * One Toast is reused, so rapid warnings replace its text instead of queuing new toasts.
     */
    private Toast toast;

    public PhotoPickAdapter(MomentsFragment fragment, DragSelectRecyclerView recyclerView) {
        super(fragment, recyclerView);
        pickFragment = fragment;
        // Starts empty, so the list is non-null even when the fragment provides neither source.
        selectedPaths = new ArrayList<>();
        String[] imagePaths = pickFragment.getImagePaths();
        ArrayList<String> imageList = pickFragment.getImageList();

        // The array wins when both are present. The list branch stores the fragment's own list
        // object, not a copy.
        boolean pathsValid = (imagePaths != null) && (imagePaths.length > 0);
        boolean listValid = (imageList != null) && (imageList.size() > 0);
        if (pathsValid) {
            allowMultiple = true;
            selectedPaths = new ArrayList<>(Arrays.asList(imagePaths));
        } else if (listValid) {
            allowMultiple = true;
            selectedPaths = imageList;
        }
        selectionBar.setMultiple(allowMultiple);
    }

    /**
     * The picker always works in selection mode: with selection disabled, deselecting the last
     * photo does not leave it.
     */
    @Override
    public void setSelectionEnabled(boolean enabled) {
        selectionManager.setAutoLeaveSelectionMode(enabled);
    }

    /**
     * Sets tip, limit and message per tag. For example, tag 3 without multiple mode gives maxCount
     * 25 and a message formatted with 25; tag 4 formats its message with the current maxCount.
     */
    public void setupSelection() {
        switch (pickFragment.getSelectionTag()) {
            case 1:
                selectionBar.setTipType(102);
                maxCount = 30;
                limitType = 1;
                limitMessage = String.format(activity.getResources().getString(R.string.video_story_requires_max_num), maxCount);
                break;
            case 2:
                selectionBar.setTipType(103);
                break;
            case 3:
                selectionBar.setTipType(101);
                if (allowMultiple) {
                    maxCount = pickFragment.maxCount;
                } else {
                    maxCount = 25;
                }
                limitType = 3;
                limitMessage = String.format(activity.getResources().getString(R.string.face_show_requires_max_num), maxCount);
                break;
            case 4:
                selectionBar.setTipType(104);
                limitType = 4;
                limitMessage = String.format(activity.getString(R.string.collage_pricture_max_count_toast), maxCount);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFragmentStart() {
        // Re-read on every start, so the lock follows the activity's current processing state.
        isLocked = activity.isProcessing();

        if (isLocked) {
            selectionBar.setTipType(105);
            selectionBar.updateTitle();
        } else {
            switch (pickFragment.getSelectionTag()) {
                case 1:
                    selectionBar.setTipType(102);
                    break;
                case 2:
                    selectionBar.setTipType(103);
                    break;
                case 3:
                    selectionBar.setTipType(101);
                    break;
                case 4:
                    selectionBar.setTipType(104);
                    break;
                default:
                    break;
            }
        }

        // The picker enters selection mode at start unless it serves a get-content request.
        if (!getContent && !selectionManager.isInSelectionMode()) { // enter selection mode
            selectionManager.enterSelectionMode();
        }

        if (isSelectionMode() && !isLocked && !allowMultiple) {
            selectionBar.hideTips();
        }

        // A path list passed as an extra replaces whatever selectedPaths held.
        if (pickFragment.getPathListExtra() != null) {
            selectedPaths = pickFragment.getPathListExtra();
        }

        selectionBar.updateTitle();
        notifyDataSetChanged();
    }

    private void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    @Override
    public void onClick(View view) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }

        MomentsCursor<MomentsItem> mCursor = getMomentsCursor();
        // Header positions are re-read on each click, so the group lookups below match the current
        // layout.
        headerPositions = mCursor.getHeaderPositions();

        if (view instanceof PhotoItem) {
            PhotoItem item = (PhotoItem) view;
            MediaItem mediaItem = item.getMediaItem();
            if (mediaItem == null) {
                return;
            }
            int tag = pickFragment.getSelectionTag();
            Path path = mediaItem.getPath();

            if (selectionManager.isInSelectionMode()) {
                // preHeader is the header above the tapped photo and index is that header's
                // ordinal. Adapter position minus (index + 1) headers gives the photo index: with
                // headers at 0 and 5, position 6 maps to ids index 4.
                int preHeader = findPreviousHeader(headerPositions, view);
                int start = preHeader + 1;
                int index = headerPositions.indexOf(preHeader);
                int end = findGroupEnd(preHeader, headerPositions);
                MomentsItem headerItem = mCursor.getItem(preHeader);
                if (headerItem != null) {
                    ImageView checkIcon = headerItem.getSelectIcon();
                    if (checkIcon == null) {
                        return;
                    }

                    if (canSelectMore(tag, mediaItem)) { // reach max selection count
                        showToast(limitMessage);
                    } else {
                        // Must run before toggle(path) below, so it reads the selection state from
                        // before this click.
                        updateSelectedPaths(mediaItem);

                        if (isLocked) { // activity is processing
                            // True when preset paths exist and this photo is not among them; only
                            // such a photo is returned while locked.
                            boolean selectedValid = (selectedPaths.size() > 0) && !selectedPaths.contains(mediaItem.getFilePath());

                            // photo has been selected before entered. don't deselect
                            if (selectionManager.isItemSelected(mediaItem.getPath()) || !selectedValid) {
                                return;
                            }
                            // Hands the photo back to the caller and finishes the activity, so
                            // nothing after this matters.
                            returnPickedPhoto(activity, mediaItem);
                        } else if (selectedPaths.size() > 0 && selectedPaths.contains(mediaItem.getFilePath()) && !allowMultiple) {
                            // for single selection, re-choosing the selected mediaItem deselects it
                            selectedPaths.remove(mediaItem.getFilePath());
                            if (selectedPaths.size() == 0) {
                                selectedPaths.clear();
                                isLocked = false;
                            }
                        }

                        // In single mode, a photo about to be selected by the toggle below is
                        // recorded first.
                        if (!isLocked && !allowMultiple && !selectionManager.isItemSelected(path)) {
                            selectedPaths.add(mediaItem.getFilePath());
                        }

                        if (!isLocked) {
                            selectionManager.toggle(path);
                        }

                        boolean selected = selectionManager.isItemSelected(mediaItem.getPath());
                        item.setSelected(selected);

                        if (selected) {
                            // check if all photos selected in a group
                            while (start <= end) {
                                mCursor.moveToPosition(start);
                                Long id = mCursor.getIds().get(start - index - 1);
                                Path objPath = getPathAt(mCursor).getChild(id);
                                if (selectionManager.isItemSelected(objPath)) {
                                    if (!selectedHeaders.contains(preHeader)) {
                                        selectedHeaders.add(preHeader);
                                    }
                                    start++;
                                } else {
                                    if (selectedHeaders.contains(preHeader)) {
                                        selectedHeaders.remove((Integer) preHeader);
                                    }
                                    break;
                                }
                            }
                            checkIcon.setEnabled(selectedHeaders.contains(preHeader));
                        } else {
                            if (selectedHeaders.contains(preHeader)) {
                                selectedHeaders.remove((Integer) preHeader);
                            }
                            checkIcon.setEnabled(false);
                        }
                    }
                }
            }
        } else if (view instanceof MomentsHeaderItem && !isLocked) {
            // A header tap flips the header's own selection, then prepareTransition applies it as
            // a range or rejects it over the limit.
            anchorPosition = ((MomentsHeaderItem) view).getPosition();

            if (view.isSelected()) {
                selectedHeaders.remove((Integer) anchorPosition);
                view.setSelected(false);
            } else {
                selectedHeaders.add(anchorPosition);
                view.setSelected(true);
            }
            prepareTransition(view);
        }
    }

    /**
     * The photo index of an adapter position: the headers before it are not counted.
     */
    public int toItemIndex(int position) {
        MomentsCursor<MomentsItem> cursor = getMomentsCursor();
        // Without a cursor, positions and indices are taken as equal.
        return cursor == null ? position : position - cursor.countHeaders(position);
    }

    public int toAdapterPosition(int index) {
        MomentsCursor<MomentsItem> cursor = getMomentsCursor();
        return cursor == null ? index : cursor.toLayoutPosition(index);
    }

    /**
     * The number of photos, headers not counted.
     */
    public int getMediaCount() {
        MomentsCursor<MomentsItem> cursor = getMomentsCursor();
        // Counts cursor ids, which are photos only.
        return cursor == null ? 0 : cursor.getIds().size();
    }

    /**
     * The photo at the adapter position; a header gives the photo after it (the last photo at the
     * end of the list). Null while there is no photo.
     */
    public MediaItem getMediaItem(int position) {
        MomentsCursor<MomentsItem> cursor = getMomentsCursor();
        int count = getMediaCount();
        if (count == 0) {
            return null;
        }
        // Clamps past the last photo. For example, with 10 photos an index of 12 becomes 9 before
        // being mapped back to a cursor position.
        cursor.moveToPosition(toAdapterPosition(Math.min(toItemIndex(position), count - 1)));
        return createMediaItem(cursor, app);
    }

    // update count of paths to be selected
    private void updateSelectedPaths(MediaItem mediaItem) {
        // Only multiple mode with fragment-held paths is updated. The list is rebuilt from the
        // fragment's array, then changed by the pre-click state: a selected photo is removed and
        // the count decremented (not below 0), an unselected one is added and the count
        // incremented, and both are written back.
        if (allowMultiple) {
            String[] imagePaths = pickFragment.getImagePaths();
            int count = pickFragment.getImageCount();

            if (imagePaths != null) {
                // Copied into an ArrayList, because Arrays.asList is fixed-size and would reject
                // the add and remove below.
                selectedPaths = new ArrayList<>(Arrays.asList(imagePaths));

                if (selectionManager.isItemSelected(mediaItem.getPath())) {
                    if (count > 0) {
                        count--;
                        if (selectedPaths.size() > 0) {
                            selectedPaths.remove(mediaItem.getFilePath());
                        }
                    }
                } else {
                    count++;
                    selectedPaths.add(mediaItem.getFilePath());
                }

                pickFragment.setImageCount(count);
                pickFragment.setImagePaths(selectedPaths.toArray(new String[selectedPaths.size()]));
            }
        }
    }

    @Override
    public void onSelectedCountChanged(int count) {
        super.onSelectedCountChanged(count);

        // In multiple mode the fragment's count follows the manager's selected count.
        if (allowMultiple && pickFragment.getImagePaths() != null) {
            pickFragment.setImageCount(count);
        }
        selectionBar.refresh();
    }

    // check selection count to warning if it's not within a specific range
    private boolean prepareTransition(final View view) {
        // Tags 1, 3 and 4 try a range bounded by maxCount; a true result is treated as over the
        // limit, which undoes the header highlight, shows a toast and returns false. Other tags
        // apply the range without a check.
        boolean canSelected = true;
        switch (pickFragment.getSelectionTag()) {
            case 1:
            case 3:
            case 4:
                if (startRangeSelection(maxCount)) {
                    view.setSelected(false);
                    showToast(limitMessage);
                    canSelected = false;
                }
                break;
            default:
                applyRangeSelection();
                break;
        }

        return canSelected;
    }

    private void returnPickedPhoto(final Context context, final MediaItem mediaItem) {
        if (!isLocked && selectedPaths.size() > 0) {
            selectedPaths.clear(); // clear all selections for single selection
        }

        String filePath = mediaItem.getFilePath();
        // The caller receives the file path under "piece_path" with RESULT_OK.
        Intent intent = new Intent().putExtra("piece_path", filePath);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    // true if the selection limit is reached and the item is not selected yet
    private boolean canSelectMore(int tag, MediaItem mediaItem) {
        // Only tags 1, 3 and 4 are limited, and not while locked. An already selected photo passes
        // so it can still be deselected: with maxCount 9 and 9 chosen, a new photo gives true.
        boolean canSelectMore = false;
        boolean selectLimited = (tag == 4) || (tag == 1) || (tag == 3);
        if (!isLocked && selectLimited) {
            int selectedSize = selectedPaths.size();
            int imageCount = allowMultiple ? pickFragment.getImageCount() : selectedSize;
            if (imageCount >= maxCount && !selectionManager.isItemSelected(mediaItem.getPath())) {
                canSelectMore = true;
            }
        }

        return canSelectMore;
    }

    @Override
    public boolean onLongClick(final View view) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return false;
        }
        MomentsCursor<MomentsItem> mCursor = getMomentsCursor();
        headerPositions = mCursor.getHeaderPositions();

        PhotoItem photoItem = null;
        MomentsHeaderItem headerItem = null;
        if (view instanceof PhotoItem) {
            photoItem = (PhotoItem) view;
        } else if (view instanceof MomentsHeaderItem) {
            headerItem = (MomentsHeaderItem) view;
        }

        if (photoItem == null && headerItem == null) {
            return false;
        }
        // While locked, long presses on photos or headers are consumed with no effect.
        if (isLocked) {
            return true;
        }

        if (photoItem != null) { // long click mediaItems
            MediaItem mediaItem = photoItem.getMediaItem();
            if (mediaItem == null) {
                return false;
            }
            Path path = mediaItem.getPath();

            if (selectionManager.isInSelectionMode()) { // selection mode
                if (!isLocked && canSelectMore(pickFragment.getSelectionTag(), mediaItem)) {
                    showToast(limitMessage);
                    return false;
                }

                // Updates the paths before select, so updateSelectedPaths sees the unselected
                // state and adds the path.
                if (!selectionManager.isItemSelected(path)) {
                    updateSelectedPaths(mediaItem);
                    selectionManager.select(path);
                    view.setSelected(true);

                    if (!isLocked && !allowMultiple) {
                        selectedPaths.add(mediaItem.getFilePath());
                    }
                }
            } else { // normal mode
                selectionManager.select(path);
                if (!isLocked && !allowMultiple) {
                    selectedPaths.add(mediaItem.getFilePath());
                }

                selectionManager.setSelectionMode(false);
                selectionManager.enterSelectionMode();
            }

            // Same group walk as in onClick, so the header icon reflects a long-press selection
            // too.
            int preHeader = findPreviousHeader(headerPositions, view);
            int start = preHeader + 1;
            int index = headerPositions.indexOf(preHeader);
            int end = findGroupEnd(preHeader, headerPositions);

            mCursor.moveToPosition(start);
            while (start <= end) {
                mCursor.moveToPosition(start);
                Long id = mCursor.getIds().get(start - index - 1);
                Path objPath = getPathAt(mCursor).getChild(id);
                if (selectionManager.isItemSelected(objPath)) {
                    if (!selectedHeaders.contains(preHeader)) {
                        selectedHeaders.add(preHeader);
                    }
                    start++;
                } else {
                    if (selectedHeaders.contains(preHeader)) {
                        selectedHeaders.remove((Integer) preHeader);
                    }
                    break;
                }
            }

            MomentsItem headerItem2 = mCursor.getItem(preHeader);
            ImageView checkIcon = headerItem2.getSelectIcon();
            if (checkIcon != null) {
                checkIcon.setEnabled(selectedHeaders.contains(preHeader));
            }

            // Phones start drag-select from this position. Tablets start a drag of the item
            // instead and warn when more than one item is selected.
            if (!ScreenUtils.isTablet(activity)) {
                recyclerView.setDragSelectActive(true, photoItem.getPosition(), false);
            } else {
                ContextMenuHelper.startDrag(mediaItem, view, activity);
                if (selectionManager.getSelectedCount() > 1) {
                    Toast.makeText(activity, R.string.drag_item_toast, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (headerItem != null) {

            // A header long press shows the toolbar and selects its group. If the range check
            // rejects it, false is returned.
            activity.showToolbar();

            anchorPosition = headerItem.getPosition();
            headerItem.setSelected(true);

            if (!selectedHeaders.contains(anchorPosition)) {
                selectedHeaders.add(anchorPosition);
            }

            if (!prepareTransition(view)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onActionSelected(int type) {
        switch (type) {
            case 1:
                selectionBar.setTipType(5);
                setupSelection();
                selectionBar.show();
                pickFragment.setZoomLocked(true);

                if (allowMultiple) {
                    if (pickFragment.getSelectionTag() == 3) {
                        maxCount = pickFragment.maxCount;
                    }
                    selectionBar.setMaxCount(maxCount);
                }

                ComponentInitializer.invalidateOptionsMenu(activity);

                break;
            case 2:
                if (isLocked) {
                    pickFragment.setZoomLocked(false);
                    break;
                }

                pickFragment.setZoomLocked(false);

                break;
            case 3:
                selectionBar.refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSelectionChanged(Path path, boolean selected) {
        // Uses the same count source as canSelectMore: the fragment's count in multiple mode, the
        // local list otherwise.
        int imageCount = allowMultiple ? pickFragment.getImageCount() : selectedPaths.size();

        // The local variable shadows the field, so the per-tag message set by setupSelection is
        // left as it is.
        String limitMessage = getLimitMessage(pickFragment.getSelectionTag(), imageCount);
        if (limitMessage != null) {
            showToast(limitMessage);
        }

        // Saved after the check, so the next call compares against this count.
        lastCount = imageCount;

        if (!isLocked) {
            if (allowMultiple) {
                selectionBar.setTitle(String.valueOf(pickFragment.getImageCount()));
            } else {
                selectionBar.setTitle(String.valueOf(lastCount));
            }
        }

        selectionBar.updateSelection(path, selected);
    }

    /**
     * Minimum warnings appear only when the count falls below the minimum. For tag 1, going from 6
     * to 5 warns, but going from 3 to 4 does not; counts above 30 warn at any time. Tag 3 uses 5
     * and 25, and other tags give null.
     */
    private String getLimitMessage(int tag, int count) {
        String limitMessage = null;
        switch (tag) {
            case 1:
                if ((count < 6) && (count < lastCount)) {
                    limitMessage = String.format(activity.getString(R.string.video_story_requires_min_num), 6);
                } else if (count > 30) {
                    limitMessage = String.format(activity.getString(R.string.video_story_requires_max_num), 30);
                }
                break;
            case 3:
                if ((count < 5) && (count < lastCount)) {
                    limitMessage = String.format(activity.getString(R.string.face_show_requires_min_num), 5);
                } else if (count > 25) {
                    limitMessage = String.format(activity.getString(R.string.face_show_requires_max_num), 25);
                }
                break;
            default:
                break;
        }

        return limitMessage;
    }

    @Override
    protected boolean canSelectItem(PhotoItem item, Path path) { // item selection limit
        int tag = pickFragment.getSelectionTag();
        if (!isLocked && tag == limitType
                && (allowMultiple ? pickFragment.getImageCount() : selectedPaths.size()) >= maxCount
                && !selectionManager.isItemSelected(path)) {
            showToast(limitMessage);
            return true;
        } else if (item == null) {
            return false;
        }

        MediaItem mediaItem = item.getMediaItem();
        if (mediaItem == null) {
            return false;
        }
        updateSelectedPaths(mediaItem);

        boolean selected = selectionManager.isItemSelected(path);
        if (!isLocked && !allowMultiple) {
            if (!selected) {
                selectedPaths.add(mediaItem.getFilePath());
            } else {
                selectedPaths.remove(mediaItem.getFilePath());
            }
        }
        return false;
    }

    @Override
    protected void onItemBound(PhotoItem item, int position, MediaItem mediaItem) {
        RecyclingImageView imageView = item.getContent();
        // Staggered layout uses showImage; every other state uses loadImage.
        if (state == GalleryFragment.State.STAGGERED) {
            pickFragment.showImage(mediaItem, imageView);
        } else {
            pickFragment.loadImage(mediaItem, imageView);
        }
        item.setMediaItem(mediaItem);
        item.setSlotIndex(position);
        item.setInnerIndex(position);

        ViewGroup.LayoutParams params = item.shadowLayout.getLayoutParams();
        // Month layout hides the video time and uses the small shadow height; other states use the
        // large one.
        if (state == GalleryFragment.State.MONTH) {
            item.videoTimeText.setVisibility(View.GONE);
            params.height = (int) activity.getResources().getDimension(R.dimen.moments_shadow_small_height);
        } else {
            params.height = (int) activity.getResources().getDimension(R.dimen.moments_shadow_large_height);
        }

        if (selectionManager != null) {
            boolean inSelectionMode = selectionManager.isInSelectionMode();
            boolean selected = selectionManager.isItemSelected(mediaItem.getPath());
            item.setSelected(selected);

            boolean pathsValid = selectedPaths.size() > 0;
            boolean selectedValid = pathsValid ? selectedPaths.contains(mediaItem.getFilePath()) : false;

            // When locked, in multiple mode, or with preset paths, selectedPaths decides each row.
            // Listed photos are forced selected in the manager (dimmed with the icon hidden when
            // locked); all others are deselected.
            if (isLocked || allowMultiple || pathsValid) {
                if (selectedValid) {
                    if (isLocked) {
                        imageView.setAlpha(0.5f);
                        item.setSelectIconVisible(false); // hide select icon
                    } else if (allowMultiple | (pathsValid && !isLocked)) {
                        imageView.setAlpha(1f);
                        item.setSelectIconVisible(true);
                    }

                    item.setSelected(true);
                    if (!selectionManager.isItemSelected(mediaItem.getPath())) {
                        selectionManager.select(mediaItem.getPath());
                    }
                } else {
                    imageView.setAlpha(1f);
                    item.setSelected(false);

                    if (allowMultiple) {
                        item.setSelectIconVisible(inSelectionMode);
                    } else {
                        if (!isLocked && pathsValid) {
                            item.setSelectIconVisible(true);
                        } else {
                            item.setSelectIconVisible(false);
                        }
                    }

                    selectionManager.deselect(mediaItem.getPath());
                }
            } else {
                // Without any path list, the row simply shows the manager's own state.
                imageView.setAlpha(1f);
                item.setSelected(selected);
                item.setSelectIconVisible(inSelectionMode);
            }
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        if (pickFragment.isAdded()) {
            notifyDataSetChanged();
            allowMultiple = false;
            selectionBar.setMultiple(allowMultiple);
        }
    }

}
