/*
 * Fills a grid of PhotoItem tiles from the media set named by the fragment's "media-path"
 * argument. A SlidingImageCache loads the items and calls back with counts, loaded positions and
 * version changes, which become RecyclerView notifications, and each bind widens the cache's load
 * window around the bound position. A SelectionManager holds the selection and ActionMenuHelper
 * mirrors it in the action bar, while drag-select range callbacks toggle tiles in bulk. Taps
 * return a single picked item, toggle selection, or open the photo page with the tile's rectangle.
 * setLayoutManager must be called before binding or sizing, and after onDestroy the loader and
 * selection manager are null.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.CacheCallback;
import com.ralsalia.gallery3d.app.fragment.AlbumFragment;
import com.ralsalia.gallery3d.app.fragment.PhotoDetailFragment;
import com.ralsalia.gallery3d.app.loader.SlidingImageCache;
import com.ralsalia.gallery3d.app.view.DragSelectRecyclerView;
import com.ralsalia.gallery3d.app.view.PhotoItem;
import com.ralsalia.gallery3d.app.view.RecyclingImageView;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.ralsalia.gallery3d.data.CachedItem;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.data.Path;
import com.ralsalia.gallery3d.image.ImageWorker;
import com.ralsalia.gallery3d.ui.ActionMenuHelper;
import com.ralsalia.gallery3d.ui.DeleteActionListener;
import com.ralsalia.gallery3d.ui.SelectionManager;
import com.ralsalia.gallery3d.ui.SelectionManager.SelectionListener;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.ContextMenuHelper;
import com.ralsalia.gallery3d.util.PrivacyManager;
import com.ralsalia.gallery3d.util.ScreenUtils;

public class PhotoAdapter extends TaggedRecyclerAdapter<RecyclerView.ViewHolder>
        implements View.OnClickListener,
        View.OnLongClickListener,
        SlidingImageCache.CacheListener,
        CacheCallback,
        ActionMenuHelper.ActionListener,
        SelectionListener {
    private AbstractGalleryActivity activity;
    private AlbumFragment fragment;
    private DragSelectRecyclerView recyclerView;
    private LayoutInflater inflater;
    private SlidingImageCache dataLoader;
    private MediaSet mediaSet;
    private SelectionManager selectionManager;
    private GridLayoutManager layoutManager;
    private RecyclerView.LayoutParams itemLayoutParams;
    private ActionMenuHelper actionModeHelper;
    private int itemHeight;
    /**
     * Last count reported through onCountChanged; it stays 0, and the grid empty, until the loader
     * first reports.
     */
    private int itemCount;
    private int columnCount;

    /**
     * Tile last tapped or used as the transition source; startTransitionFrom hides it and
     * setTransitionItemVisible shows it again.
     */
    private PhotoItem pressedItem;

    private boolean getContent;
    private boolean allowMultiple;
    private String mediaName;
    private String mediaPath;
    /**
     * Privacy setting as last seen, compared in onResume to notice a change made while the page
     * was paused.
     */
    private boolean privateAlbumVisible;

    public PhotoAdapter(AlbumFragment fragment, DragSelectRecyclerView recyclerView) {

        this.fragment = fragment;

        // activity and fragment are assigned before setupMediaSet, which uses both.
        activity = (AbstractGalleryActivity) fragment.getActivity();

        this.recyclerView = recyclerView;

        // The fragment's arguments are required here; "media-path" from them chooses the set that
        // every other part of the adapter reads.
        Bundle data = fragment.getArguments();
        mediaPath = data.getString("media-path");

        setupMediaSet(mediaPath);

        getContent = data.getBoolean("get-content", false);

        allowMultiple = data.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);

        mediaName = data.getString("media-name", "");

        itemLayoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        inflater = LayoutInflater.from(activity);
        // With stable IDs on, getItemId supplies the position itself as the ID.
        setHasStableIds(true);
        privateAlbumVisible = PrivacyManager.getInstance(activity).isEnabled();
    }

    public void setLayoutManager(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    private void setupMediaSet(String path) {
        // Built in dependency order: the loader and the selection manager report back to this
        // adapter, and the action helper wraps the selection manager created just before it.
        mediaSet = activity.getDataManager().getMediaSet(path);
        dataLoader = new SlidingImageCache(activity, mediaSet);
        dataLoader.setListener(this);
        dataLoader.setCallback(this);
        selectionManager = new SelectionManager(activity, false);
        selectionManager.setListener(this);
        selectionManager.setMediaSet(mediaSet);
        actionModeHelper = new ActionMenuHelper(activity, fragment, selectionManager);
        actionModeHelper.setActionListener(this);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void onResume() {
        dataLoader.start();
        actionModeHelper.resume();
        boolean show = PrivacyManager.getInstance(activity).isEnabled();
        // Only a change since the last snapshot counts; if the private album is open when it
        // changes, the page is left through onBackPressed.
        if (privateAlbumVisible != show) {
            privateAlbumVisible = show;
            if ("/local/private".equals(mediaPath)) {
                activity.onBackPressed();
            }
        }
    }

    public void onPause() {
        dataLoader.stop();
        actionModeHelper.pause();

    }

    public void onDestroy() {
        actionModeHelper.destroy();
        // Detaching the listeners stops loader and selection callbacks; onBindViewHolder checks
        // dataLoader for null, so binds after this do nothing.
        dataLoader.setListener(null);
        dataLoader.setCallback(null);
        dataLoader = null;
        selectionManager.setListener(null);
        selectionManager = null;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return fragment.onOptionsItemSelected(item);
    }

    @Override
    public void onActionSelected(int action) {
        // Action values other than 1, 2 and 3 are ignored.
        switch (action) {
            case 1: {
                if (allowMultiple) {
                    actionModeHelper.setPickMode(true, mediaName);
                    actionModeHelper.setMenuType(9);
                } else {
                    actionModeHelper.setMenuType(3);
                }
                actionModeHelper.show();
                // Rebinding every tile is needed because bindPhoto sets select-icon visibility
                // from the selection mode.
                notifyDataSetChanged();
                // The options menu is invalidated only in multi-pick mode, after pick mode has
                // changed the menu type.
                if (allowMultiple) {
                    ComponentInitializer.invalidateOptionsMenu(activity);
                }
            }
            break;
            case 2: {
                // In get-content mode this case finishes the activity as well as hiding the menu.
                if (getContent) {
                    activity.finish();
                }
                actionModeHelper.hide();
                notifyDataSetChanged();
            }
            break;
            case 3: {
                actionModeHelper.show();
                notifyDataSetChanged();
            }
            break;
        }
    }

    @Override
    public void onSelectionChanged(Path path, boolean selected) {
        int count = selectionManager.getSelectedCount();
        // The title is just the selected count as a decimal string, for example "3" with three
        // tiles selected.
        String format = String.valueOf(count);
        actionModeHelper.setTitle(format);
        actionModeHelper.updateSelection(path, selected);
    }

    public void setSelectionMode(boolean selectionMode) {
        selectionManager.setSelectionMode(selectionMode);
        // updateSelection follows the mode change, the same pair AlbumSelectAdapter runs on a long
        // press.
        selectionManager.updateSelection();
    }

    @Override
    public void onItemLoaded(int index) {
        // Fired as the loader fills a position; the rebind lets bindPhoto pick up the item that
        // was missing before.
        notifyItemChanged(index);
    }

    @Override
    public void onCountChanged(int count) {
        // A repeated count neither rebinds nor rebuilds the options menu.
        if (itemCount != count) {
            itemCount = count;
            notifyDataSetChanged();
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onVersionChanged() {
        notifyDataSetChanged();
    }

    @Override
    public boolean onLongClick(View v) {
        // Single-pick get-content mode never consumes long presses, and onCreateViewHolder
        // attaches no long-click listener there anyway.
        if ((getContent && !allowMultiple) || !ActivityUtils.isActivityValid(activity)) {
            return false;
        }
        if (v instanceof PhotoItem) {
            PhotoItem item = (PhotoItem) v;
            MediaItem mediaItem = item.getMediaItem();

            if (mediaItem != null) {
                Path path = mediaItem.getPath();
                // In selection mode a long press only adds; outside it the tile is toggled before
                // setSelectionMode, so it is already selected when the mode starts.
                if (selectionManager.isInSelectionMode()) {
                    if (!selectionManager.isItemSelected(path)) {
                        selectionManager.toggle(path);
                        item.setSelected(true);
                    }
                } else {
                    selectionManager.toggle(path);
                    setSelectionMode(true);
                }
            }

            boolean pad = ScreenUtils.isTablet(activity);

            if (!pad) {
                // Phones start drag-select anchored at the adapter position that onBindViewHolder
                // stored on the tile.
                int index = item.getPosition();
                recyclerView.setDragSelectActive(true, index, false);
            } else {
                // Tablets start a drag of the pressed item instead, and warn with a toast when
                // more than one item is selected.
                ContextMenuHelper.startDrag(mediaItem, v, activity);
                if (selectionManager.getSelectedCount() > 1) {
                    Toast.makeText(activity, R.string.drag_item_toast, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Reached for any view once the first check passes, so the press counts as handled.
        return true;
    }

    @Override
    public void onClick(View v) {

        // Taken before any other work, so the time stored for a large image is the moment of the
        // tap.
        long lastClickTime = System.currentTimeMillis();

        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }
        if (PhotoItem.class.isInstance(v)) {
            PhotoItem item = (PhotoItem) v;
            pressedItem = item;
            MediaItem mediaItem = item.getMediaItem();
            if (mediaItem == null) {
                return;
            }
            Path path = mediaItem.getPath();
            // Three outcomes: single pick returns the item's URI with a read grant and finishes,
            // selection mode or multi-pick toggles the tile, and otherwise the photo page opens.
            if (getContent && !allowMultiple) {
                Intent result = new Intent(null, mediaItem.getUri())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            } else if (selectionManager.isInSelectionMode() || allowMultiple) {
                selectionManager.toggle(path);
                item.setSelected(selectionManager.isItemSelected(mediaItem.getPath()));
            } else {
                // AlbumPolicy.canOpen can veto opening, and then the tap has no effect.
                if (!AlbumPolicy.canOpen(activity, mediaItem)) {
                    return;
                }
                int index = item.getSlotIndex();
                // Slot and inner index both hold the bound position, as bindPhoto sets them.
                int hint = item.getInnerIndex();

                String mediaSetPath = mediaSet.getObjectPath().toString();

                Bundle data = new Bundle();
                data.putInt("from_page", 2);
                data.putInt("index-slot", index);
                data.putInt("index-hint", hint);
                data.putString("media-set-path", mediaSetPath);
                data.putString("media-item-path", mediaItem.getPath().toString());
                // The photo page gets the adapter's count and the tile's rectangle, with its
                // position measured relative to the content view.
                data.putInt("media-item-count", itemCount);
                int[] location = new int[2];
                computeAbsoluteLocation(v, location);
                data.putInt("locationX", location[0]);
                data.putInt("locationY", location[1]);
                data.putInt("width", v.getWidth());
                data.putInt("height", v.getHeight());

                // Record when large images were opened.
                String key = mediaItem.getKey();
                if (mediaItem.getMediaType() == 2
                        && !TextUtils.isEmpty(key)) {
                    long size = mediaItem.getSize();
                    // The threshold is 1024 * 1024 = 1,048,576 bytes: a 2,000,000-byte image
                    // stores the tap time under its key in the "Gallery" preferences, a
                    // 500,000-byte one does not.
                    if (size >= 1024 * 1024) {
                        activity.getSharedPreferences("Gallery", Context.MODE_PRIVATE)
                                .edit().putLong(key, lastClickTime).apply();
                    }
                }
                Drawable drawable = item.getContent().getDrawable();
                activity.showPhotoPage(data, drawable);
                pressedItem = item;
            }
        }
    }

    /**
     * Adds the view's offset to location, so the caller passes a zeroed array. Walking up the
     * parents, it adds each ancestor's left and top and subtracts its scroll, and it stops at the
     * view whose id is android.R.id.content without adding that view's own offset. A tile at (100,
     * 300) in an unscrolled parent at (0, 80) that sits directly under the content view gives
     * (100, 380).
     */
    private void computeAbsoluteLocation(View v, int[] location) {
        location[0] += v.getLeft();
        location[1] += v.getTop();

        ViewParent viewParent = v.getParent();

        while (viewParent instanceof View) {
            View parent = (View) viewParent;
            int id = parent.getId();
            if (id == android.R.id.content) {
                return;
            }

            location[0] -= parent.getScrollX();
            location[1] -= parent.getScrollY();

            location[0] += parent.getLeft();
            location[1] += parent.getTop();
            viewParent = parent.getParent();
        }
        // These rounding steps are reached only when no ancestor has the content id, because
        // finding it returns early.
        location[0] = (int) (location[0] + 0.5f);
        location[1] = (int) (location[1] + 0.5f);
    }

    public boolean scrollToPositionIfVisible(int lastId, int currentId) {
        // True means the transition started from a tile already laid out; false means a scroll was
        // requested instead.
        return ensureItemVisible(currentId);
    }

    /**
     * Returns true only when the layout manager has a view at index, and then starts the transition
     * from it. Otherwise it hands index to the layout manager and returns false.
     */
    private boolean ensureItemVisible(int index) {
        View view = layoutManager.findViewByPosition(index);
        boolean seen = true;
        if (view == null) {
            seen = false;
            // With first 10 and last 29, index 45 anchors on 29 and index 3 anchors on 10, while
            // index 15 gets reference -1 and falls through to scrollToPosition when no view is
            // found for it.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            int last = layoutManager.findLastCompletelyVisibleItemPosition();
            // Anchor on the visible edge nearest to the target position.
            int reference = last;
            if (index <= last) {
                reference = first;
                if (index >= first) {
                    reference = -1;
                }
            }
            View anchor = layoutManager.findViewByPosition(reference);
            if (anchor != null) {
                int top = anchor.getTop();
                int pt = layoutManager.getPaddingTop();
                // The offset is the anchor's top minus the top padding. A top of 250 and a padding
                // of 16 give 234.
                int offset = top - pt;
                // Scrolling with this offset puts the target row's top where the anchor's top was.
                layoutManager.scrollToPositionWithOffset(index, offset);
            } else {
                layoutManager.scrollToPosition(index);
            }
        } else {
            startTransitionFrom(view);
        }
        return seen;
    }

    public void startTransitionFrom(View pressedView) {
        if (pressedView != null) {
            // pressedView is the row's item view; the PhotoItem inside it becomes the transition
            // source and stays hidden until setTransitionItemVisible(true).
            pressedItem = (PhotoItem) pressedView.findViewById(R.id.item);
            int[] pos = new int[2];
            // Screen coordinates here, unlike the content-relative ones that onClick sends.
            pressedItem.getLocationOnScreen(pos);

            pressedItem.setVisibility(View.INVISIBLE);
            PhotoDetailFragment fragment = (PhotoDetailFragment) this.fragment.findActivityFragmentByTag(PhotoDetailFragment.TAG);
            // Without a PhotoDetailFragment the tile is still hidden but no rectangle is sent.
            if (fragment != null) {
                fragment.setTransitionRect(pressedItem.getWidth(), pressedItem.getHeight(),
                        pos[0], pos[1]);
            }
        }
    }

    public void setTransitionItemVisible(boolean visible) {
        if (pressedItem != null) {
            pressedItem.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setItemHeight(int height) {
        // Only a new height rebuilds the template params and rebinds; a height of 240 gives
        // MATCH_PARENT by 240 params.
        if (height != itemHeight) {
            itemHeight = height;
            itemLayoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            notifyDataSetChanged();
        }
    }

    public void setColumnCount(int columnCount) {
        // layoutManager must already be set; an unchanged count leaves the span untouched.
        if (columnCount != this.columnCount) {
            this.columnCount = columnCount;
            layoutManager.setSpanCount(this.columnCount);
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photo_item, parent, false);
        PhotoViewHolder vh = new PhotoViewHolder(view, viewType);
        vh.photoItem.setOnClickListener(this);
        // Single-pick get-content tiles get only a click listener.
        if (!getContent || allowMultiple) {
            vh.photoItem.setOnLongClickListener(this);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        if (dataLoader != null) {
            // Uses the loader's own count rather than itemCount, and binds nothing while that
            // count is 0.
            int itemCount = dataLoader.getCount();

            if (itemCount > 0) {
                updatePrefetchRange(itemCount, position);

                PhotoItem item = ((PhotoViewHolder) viewHolder).photoItem;
                // Stored for onLongClick, which anchors drag-select at this position.
                item.setPosition(position);

                // Each mismatched tile gets its own copy of itemLayoutParams, so no two views
                // share one params object; until setItemHeight runs, itemHeight is 0 and the
                // template height is MATCH_PARENT.
                if (item.getLayoutParams().height != itemHeight) {
                    item.setLayoutParams(new RecyclerView.LayoutParams(itemLayoutParams));
                }

                bindPhoto(item, position);
            }
        }
    }

    /**
     * Applies a drag-select step to tiles that currently have a view holder; positions without one
     * are skipped, and position mCoveredFirstPosition is never toggled here. Tiles are selected
     * only when unselected and deselected only when selected, so repeating a call changes nothing.
     * Equal covered bounds deselect the new range; an upward covered range selects from covered
     * last to covered first and deselects new positions on both sides of it; a downward one
     * selects through covered last and deselects new positions outside it.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void updateRange(int mCoveredFirstPosition, int mCoveredLastPosition, int mNewFirstPosition, int mNewLastPosition) {
        PhotoItem item = null;
        // Example: covered 10..10 with new 8..12 deselects 8, 9, 11 and 12.
        if (mCoveredFirstPosition == mCoveredLastPosition) {
            for (int i = mNewFirstPosition; i <= mNewLastPosition; i++) {
                item = null;
                if (i == mCoveredFirstPosition) {
                    continue;
                }
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder != null) {
                    View view = viewHolder.itemView;
                    if (view instanceof PhotoItem) {
                        item = (PhotoItem) view;
                    }
                }
                if (item == null) {
                    continue;
                }
                MediaItem mediaItem = item.getMediaItem();
                if (mediaItem != null) {
                    Path path = mediaItem.getPath();
                    if (selectionManager.isItemSelected(path)) {
                        selectionManager.toggle(path);
                        item.setSelected(selectionManager.isItemSelected(path));
                    }
                }
            }
            return;
        }
        // Example: covered first 10, covered last 6 and new 4..12 select 6 to 9, then deselect 4
        // and 5, then 11 and 12.
        if (mCoveredLastPosition < mCoveredFirstPosition) {
            for (int i = mCoveredLastPosition; i <= mCoveredFirstPosition; i++) {
                item = null;
                if (i == mCoveredFirstPosition) {
                    continue;
                }
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder != null) {
                    View view = viewHolder.itemView;
                    if (view instanceof PhotoItem) {
                        item = (PhotoItem) view;
                    }
                }
                if (item == null) {
                    continue;
                }
                MediaItem mediaItem = item.getMediaItem();
                if (mediaItem != null) {
                    Path path = mediaItem.getPath();
                    if (!selectionManager.isItemSelected(path)) {
                        selectionManager.toggle(path);
                        item.setSelected(selectionManager.isItemSelected(path));
                    }
                }
            }

            if (mNewFirstPosition > -1 && mNewFirstPosition < mCoveredLastPosition) {
                for (int i = mNewFirstPosition; i < mCoveredLastPosition; i++) {
                    item = null;
                    if (i == mCoveredFirstPosition) {
                        continue;
                    }
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (viewHolder != null) {
                        View view = viewHolder.itemView;
                        if (view instanceof PhotoItem) {
                            item = (PhotoItem) view;
                        }
                    }
                    if (item == null) {
                        continue;
                    }
                    MediaItem mediaItem = item.getMediaItem();
                    if (mediaItem != null) {
                        Path path = mediaItem.getPath();
                        if (selectionManager.isItemSelected(path)) {
                            selectionManager.toggle(path);
                            item.setSelected(selectionManager.isItemSelected(path));
                        }
                    }
                }
            }

            if (mNewLastPosition > -1) {
                for (int i = mCoveredFirstPosition + 1; i <= mNewLastPosition; i++) {
                    item = null;
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (viewHolder != null) {
                        View view = viewHolder.itemView;
                        if (view instanceof PhotoItem) {
                            item = (PhotoItem) view;
                        }
                    }
                    if (item == null) {
                        continue;
                    }
                    MediaItem mediaItem = item.getMediaItem();
                    if (mediaItem != null) {
                        Path path = mediaItem.getPath();
                        if (selectionManager.isItemSelected(path)) {
                            selectionManager.toggle(path);
                            item.setSelected(selectionManager.isItemSelected(path));
                        }
                    }
                }
            }
            return;
        }
        // Example: covered 10..14 with new 10..17 selects 11 to 14 and deselects 15 to 17; the
        // pass below new first has nothing to do.
        for (int i = mCoveredFirstPosition; i <= mCoveredLastPosition; i++) {
            item = null;
            if (i == mCoveredFirstPosition) {
                continue;
            }
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null) {
                View view = viewHolder.itemView;
                if (view instanceof PhotoItem) {
                    item = (PhotoItem) view;
                }
            }
            if (item == null) {
                continue;
            }
            MediaItem mediaItem = item.getMediaItem();
            if (mediaItem != null) {
                Path path = mediaItem.getPath();
                if (!selectionManager.isItemSelected(path)) {
                    selectionManager.toggle(path);
                    item.setSelected(selectionManager.isItemSelected(path));
                }
            }
        }

        if (mNewLastPosition > -1 && mNewLastPosition > mCoveredLastPosition) {
            for (int i = mCoveredLastPosition + 1; i <= mNewLastPosition; i++) {
                item = null;
                if (i == mCoveredFirstPosition) {
                    continue;
                }
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder != null) {
                    View view = viewHolder.itemView;
                    if (view instanceof PhotoItem) {
                        item = (PhotoItem) view;
                    }
                }
                if (item == null) {
                    continue;
                }
                MediaItem mediaItem = item.getMediaItem();
                if (mediaItem != null) {
                    Path path = mediaItem.getPath();
                    if (selectionManager.isItemSelected(path)) {
                        selectionManager.toggle(path);
                        item.setSelected(selectionManager.isItemSelected(path));
                    }
                }
            }
        }

        if (mNewFirstPosition > -1) {
            for (int i = mNewFirstPosition; i < mCoveredFirstPosition; i++) {
                item = null;
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder != null) {
                    View view = viewHolder.itemView;
                    if (view instanceof PhotoItem) {
                        item = (PhotoItem) view;
                    }
                }
                if (item == null) {
                    continue;
                }
                MediaItem mediaItem = item.getMediaItem();
                if (mediaItem != null) {
                    Path path = mediaItem.getPath();
                    if (selectionManager.isItemSelected(path)) {
                        selectionManager.toggle(path);
                        item.setSelected(selectionManager.isItemSelected(path));
                    }
                }
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof PhotoViewHolder) {
            PhotoItem item = (PhotoItem) holder.itemView;
            // Cancels any load ImageWorker still has for the recycled tile's image view before the
            // holder is reused.
            ImageWorker.cancelLoad(item.getContent());
        }
        super.onViewRecycled(holder);
    }

    @Override
    public void onLoadingStarted() {
        fragment.setLayoutVisible(false);
    }

    @Override
    public void onLoadingFinished(boolean empty) {
        // The layout is shown only when the count last stored by onCountChanged is 0.
        fragment.setLayoutVisible(itemCount == 0);
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {

        private PhotoItem photoItem;

        public PhotoViewHolder(View itemView, int viewType) {
            super(itemView);
            // Every holder wraps the R.id.item tile found inside the inflated view.
            photoItem = (PhotoItem) itemView.findViewById(R.id.item);
        }
    }

    /**
     * Example with getSpanCount() = 4, position 50, findFirstVisibleItemPosition() = 40,
     * findLastVisibleItemPosition() = 59 and 100 items: start = min(42, 32) = 32 and
     * end = max(58, 75) = 75. The trailing margin is twice the leading one.
     */
    private void updatePrefetchRange(int itemCount, int position) {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // The span count is read from the layout manager on each bind, so the margins follow the
        // current column count.
        int columnCount = layoutManager.getSpanCount();
        int start, end;
        // Load a margin of rows around the bound position and the visible range.
        start = position - columnCount * 2;
        end = position + columnCount * 2;
        // A negative findFirstVisibleItemPosition() leaves only the window around the bound
        // position. The result is always clamped to 0..itemCount.
        if (layoutManager.findFirstVisibleItemPosition() >= 0) {
            start = Math.min(start, first - columnCount * 2);
            end = Math.max(end, last + columnCount * 4);
        }
        start = Math.max(0, start);
        end = Math.min(end, itemCount);
        dataLoader.setVisibleRange(start, end);
    }

    private void bindPhoto(PhotoItem item, int position) {
        // Positions outside the loader's window, or not loaded yet, are recycled; onItemLoaded's
        // notifyItemChanged brings them back here later.
        if (!dataLoader.isInVisibleRange(position)) {
            item.recycle();
            return;
        }

        MediaItem mediaItem = dataLoader.getItem(position);
        if (mediaItem == null) {
            item.recycle();
            return;
        }

        RecyclingImageView content = item.getContent();
        fragment.loadImage(mediaItem, content);

        // While AlbumPolicy is enabled, the item is cached only when the refreshed state is 10 and
        // the item's cache state is 1.
        if (AlbumPolicy.enabled) {
            AlbumPolicy.refresh();
            if (AlbumPolicy.state == 10 &&
                    mediaItem.getCacheState() == 1) {
                CachedItem.cacheItem(mediaItem);
            }
        }

        item.setMediaItem(mediaItem);
        item.setSlotIndex(position);
        // Both indices hold the position; onClick reads them back as index-slot and index-hint.
        item.setInnerIndex(position);
        // Select icons show in multi-pick mode even outside selection mode, which is why mode
        // changes call notifyDataSetChanged.
        item.setSelectIconVisible((getContent && allowMultiple) || selectionManager.isInSelectionMode());
        item.setSelected(selectionManager.isItemSelected(mediaItem.getPath()));
    }

    public ActionMenuHelper getActionModeHelper() {
        return actionModeHelper;
    }

    public void showDeleteAlbumAction() {
        // On a successful delete the selection is cleared and then only the album's own path is
        // toggled before the activity finishes, leaving that path as the single selected entry.
        actionModeHelper.registerAction(R.id.action_delete_album,
                new DeleteActionListener(activity) {

                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            selectionManager.clearSelection();
                            selectionManager.toggle(mediaSet.getObjectPath());
                            activity.finish();
                        }
                    }
                });

    }

}
