/*
 * Base of the album grid adapters. The constructor reads the fragment's arguments and builds an
 * AlbumSetDataLoader over the media set named by "media-path". It also builds a SelectionManager
 * with its ActionMenuHelper, and registers this adapter as the loader's data and cache listener.
 * The loader reports counts and changes through setItemCount, onDataLoaded and onItemChanged,
 * which update itemCount and notify the RecyclerView. Binding reads each album, its count and its
 * cover back from the loader by position, and moves the loader's active window around that
 * position. The fragment must forward onStart, onStop and onDestroy to resume, pause and detach
 * the loader, and subclasses supply onClick and onLongClick.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.AlbumActivity;
import com.ralsalia.gallery3d.app.CacheCallback;
import com.ralsalia.gallery3d.app.CollapseAlbumsActivity;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.app.loader.AlbumSetDataLoader;
import com.ralsalia.gallery3d.app.view.AlbumItem;
import com.ralsalia.gallery3d.app.view.CollapseAlbumItem;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.data.Path;
import com.ralsalia.gallery3d.ui.ActionMenuHelper;
import com.ralsalia.gallery3d.ui.SelectionManager;

import java.util.List;

/*
 * Base class to show an album list.
*/
public abstract class AbstractAlbumAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener, AlbumSetDataLoader.DataListener, CacheCallback, SelectionManager.SelectionListener {

    /**
     * Supplies the arguments and the activity, loads covers into image views, and receives the
     * layout visibility flag from the loading callbacks.
     */
    protected GalleryFragment fragment;
    /**
     * Template for album item sizes: MATCH_PARENT in both directions until setItemHeight replaces
     * it with a fixed height. onBindViewHolder copies it into any item whose height differs from
     * itemHeight.
     */
    protected RecyclerView.LayoutParams itemLayoutParams;
    protected AbstractGalleryActivity activity;
    /**
     * Holds the collapse view bound most recently; every bind of view type 2 overwrites it.
     */
    protected CollapseAlbumItem collapseItem;
    protected GridLayoutManager layoutManager;
    protected SelectionManager selectionManager ;
    protected ActionMenuHelper selectionMenu;
    /**
     * Also picks the collapsed path in openCollapseView.
     */
    private String mediaPath;
    /**
     * In picking mode, long clicks are not registered on album items, and openAlbum forwards the
     * picking flags to the next activity.
     */
    protected boolean getContent;
    protected AlbumSetDataLoader albumData;
    protected boolean allowMultiple;
    /**
     * Stays 0 until setItemHeight is called with a different value.
     */
    protected int itemHeight;
    /**
     * Set only by onDataLoaded; when true, one extra row is counted on top of the loader's count.
     */
    protected boolean hasHeader = false;
    protected int mediaId;
    /**
     * Set by subclasses after this constructor has run. Mode 8 shifts album positions down by one
     * when binding and when computing the window. The value is also handed to the selection menu.
     */
    protected int viewMode;
    /**
     * Row count reported to the RecyclerView; only setItemCount and onDataLoaded change it.
     */
    protected int itemCount;
    /**
     * Holder for view type 0; binding only sets its image.
     */
    protected class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.new_album_header_img);
            title = (TextView) itemView.findViewById(R.id.new_album_header_title);
        }
    }

    protected class AlbumViewHolder extends RecyclerView.ViewHolder {
        public AlbumItem item;
        public AlbumViewHolder(View itemView) {
            super(itemView);
            item = (AlbumItem) itemView.findViewById(R.id.item);
        }
    }

    protected class CollapseViewHolder extends RecyclerView.ViewHolder {
        public CollapseAlbumItem item;
        public CollapseViewHolder(View itemView) {
            super(itemView);
            item = (CollapseAlbumItem) itemView.findViewById(R.id.item);
        }
    }

    /**
     * The fragment's arguments must be non-null and its activity must be an
     * AbstractGalleryActivity. Missing keys default to false for both flags and to 1 for media-id.
     */
    public AbstractAlbumAdapter(GalleryFragment fragment, GridLayoutManager manager) {
        this.fragment = fragment;
        layoutManager = manager;
        activity = (AbstractGalleryActivity) fragment.getActivity();
        Bundle data = fragment.getArguments();
        mediaPath = data.getString("media-path");
        getContent = data.getBoolean("get-content", false);
        allowMultiple = data.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        mediaId = data.getInt("media-id", 1);
        itemLayoutParams =  new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
        // Runs before any subclass constructor body. The loader and selection manager therefore
        // already exist when a subclass sets viewMode or reads more arguments.
        loadAlbums(mediaPath);
        // Ids come from getItemId, which returns the position, so an id names a slot rather than a
        // particular album.
        setHasStableIds(true);
    }

    /**
     * Sets the shared data manager's getContentMode flag before getMediaSet is called. The flag
     * stays set for every later user of that data manager.
     */
    private void loadAlbums(String mediaPath) {
        if (getContent) {
            GalleryAppImpl.getInstance().getDataManager().getContentMode = true;
        } else {
            GalleryAppImpl.getInstance().getDataManager().getContentMode = false;
        }
        MediaSet albumSet = activity.getDataManager().getMediaSet(mediaPath);
        albumData = new AlbumSetDataLoader(activity, albumSet, 64);
        albumData.setDataListener((AlbumSetDataLoader.DataListener) this);
        albumData.setCacheCallback((CacheCallback) this);
        selectionManager = new SelectionManager(activity, false);
        selectionManager.setListener(this);
        // The selection manager works over the same album set that the loader reads.
        selectionManager.setMediaSet(albumSet);
        selectionMenu = new ActionMenuHelper(activity, fragment, selectionManager);
    }

    public boolean isInSelectionMode() {
        // Null-checked, so it is safe to call before loadAlbums has run; it then returns false.
        return selectionManager != null && selectionManager.isInSelectionMode();
    }

    public void setSelectionMode(boolean selected) {
        // The mode is switched first so that updateSelection sees the new mode.
        selectionManager.setSelectionMode(selected);
        selectionManager.updateSelection();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return itemCount ;
    }

    public void onStart() {
        albumData.resume();
    }

    public void onStop() {
        albumData.pause();
    }

    /**
     * Clears both callbacks so the loader stops calling back into this adapter. The loader itself
     * is not paused here; onStop does that.
     */
    public void onDestroy() {
        albumData.setCacheCallback((CacheCallback) null);
        albumData.setDataListener((AlbumSetDataLoader.DataListener) null);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View item = null;
        switch (viewType) {
            case 0: {
                item = LayoutInflater.from(activity)
                        .inflate(R.layout.new_album_header, parent, false);
                holder = new HeaderViewHolder(item);
                item.setOnClickListener(this);
                break;
            }
            case 1: {
                item = LayoutInflater.from(activity)
                        .inflate(R.layout.album_item, parent, false);
                holder = new AlbumViewHolder(item);
                item.setOnClickListener(this);
                // Long click exists only outside picking mode.
                if (!getContent) {
                    item.setOnLongClickListener(this);
                }
                break;
            }
            case 2: {
                item = LayoutInflater.from(activity)
                        .inflate(R.layout.item_collapse_album, parent, false);
                holder = new CollapseViewHolder(item);
                item.setOnClickListener(this);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0: {
                HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
                headerHolder.image.setImageResource(R.drawable.ic_add_album);
                break;
            }
            case 1: {
                // In view mode 8, adapter position p maps to loader slot p - 1.
                if (viewMode == 8) {
                    position--;
                }
                int count = albumData.size();
                AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
                // With an empty loader the holder is left as it was, unbound.
                if (count > 0) {
                    // The window is moved before binding so the loader covers the slot about to be
                    // read.
                    updateVisibleRange(count, position);
                    AlbumItem item = viewHolder.item;

                    // A fresh LayoutParams copy is set only when the height differs, which avoids
                    // a layout request on every bind.
                    if (item.getLayoutParams().height != itemHeight) {
                        item.setLayoutParams(new RecyclerView.LayoutParams(itemLayoutParams));
                    }

                    // The template width is MATCH_PARENT, so the cover is measured unspecified in
                    // width and exact in height once a height is set.
                    int width = toMeasureSpec(itemLayoutParams.width);
                    int height = toMeasureSpec(itemLayoutParams.height);
                    item.getCover().measure(width, height);
                    bindAlbumItem(item, position);
                }
                break;
            }
            case 2: {
                collapseItem = ((CollapseViewHolder) holder).item;
                collapseItem.setSelectionMode(isInSelectionMode());
                // The collapsed sets are listed anew on every bind of this row.
                List<MediaSet> albumSet = MediaSet.getCollapsedSets(activity);
                int itemCount = albumSet.size();
                collapseItem.setAlbumItemCount(
                        activity.getResources().getQuantityString(R.plurals.collapse_count, itemCount, itemCount));
                collapseItem.resetCovers();
                // At most four covers are filled, each from the first item of a set. A set with no
                // items leaves its cover as resetCovers left it.
                int showCount = Math.min(4, itemCount);
                for (int i = 0; i < showCount; i++) {
                    MediaSet set = albumSet.get(i);
                    List<MediaItem> items = set.listAllItems();
                    if (items != null && items.size() > 0) {
                        MediaItem item = items.get(0);
                        ImageView imageView = collapseItem.getCoverView(i);
                        fragment.loadImage(item, imageView);
                    }
                }
                // Example: with 2 collapsed sets showCount is 2, so the loop clears covers 3 and
                // then 2.
                if (showCount < 4) {
                    // clear the unused cover views
                    for (int i = 0; i < 4 - showCount; i++) {
                        collapseItem.clearCover(4 - i - 1);
                    }
                }
                break;
            }
        }
    }

    /**
     * Asks the loader to keep slots around both the bound position and the visible rows. Example:
     * spanCount 3, position 20, first visible 15, last visible 26, total 30. The threshold is 6,
     * so start is min(14, 9) = 9 and end is max(32, 38) = 38, which is clamped to 30. The window
     * becomes 9 to 30.
     */
    protected void updateVisibleRange(int total, int position) {
        int collapseOffset = viewMode == 8 ? -1 : 0;
        int firstVisible = layoutManager.findFirstVisibleItemPosition() + collapseOffset;
        int endVisible = layoutManager.findLastVisibleItemPosition() + collapseOffset;
        int spanCount = layoutManager.getSpanCount();
        int threadhold = spanCount * 2;
        int start = position - threadhold;
        int end = position + 4 * spanCount;
        // findFirstVisibleItemPosition is -1 when nothing is laid out yet; the window then depends
        // on position alone.
        if (layoutManager.findFirstVisibleItemPosition() >= 0) {
            start = Math.min(start, firstVisible - threadhold);
            end = Math.max(end, endVisible + 4 * spanCount);
        }

        start = Math.max(0, start);
        end = Math.min(end, total);
        albumData.setActiveWindow(start, end);
    }

    /**
     * A non-negative size gives an EXACTLY spec. MATCH_PARENT or WRAP_CONTENT, being negative,
     * gives UNSPECIFIED with size 0.
     */
    private static int toMeasureSpec(int size) {
        return size >= 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * Holds the loader's monitor while it reads the set, count and cover for one slot, so the
     * three are read together. A null set leaves the item as it was.
     */
    private void bindAlbumItem(AlbumItem item, int position) {
        synchronized (albumData) {
            MediaSet set = albumData.getMediaSet(position);
            if (set != null) {
                item.setAlbum(set);
                item.setAlbumItemCount(albumData.getItemCount(position));
                MediaItem cover = albumData.getCoverItem(position);
                // The slot index is updated on every bind. Click handlers read it back.
                item.setSlotIndex(position);
                if (cover != null) {
                    if (AlbumPolicy.IMAGE_COVER_ENABLED && cover.getMediaType() == 1) {
                        fragment.loadImage(cover, item.getCover());
                    } else {
                        fragment.loadThumbnail(cover, item.getCover());
                    }
                }
                boolean selectionMode = false;
                // Outside selection mode, the selected flag is still refreshed from the manager,
                // and then the mode is turned off on the item.
                if (selectionManager != null) {
                    selectionMode = selectionManager.isInSelectionMode();
                    item.setSelected(selectionManager.isItemSelected(set.getObjectPath()));
                }
                item.setSelectionMode(selectionMode);
            }
        }
    }

    /**
     * An unchanged height does nothing. Otherwise the template is rebuilt and all rows rebound,
     * and each item's height is corrected in onBindViewHolder.
     */
    public void setItemHeight(int height) {
        if (height != this.itemHeight) {
            this.itemHeight = height;
            itemLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemChanged(int index) {
        // The loader's index is used directly as the adapter position, with no view mode 8 offset.
        notifyItemChanged(index);
    }

    @Override
    public void setItemCount(int count) {
        // An equal count causes no refresh.
        if (itemCount != count) {
            itemCount = count;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onDataLoaded(int leftCount, boolean hasCollapseView) {
        hasHeader  = hasCollapseView;
        if (hasHeader) {
            itemCount = leftCount + 1;
        } else {
            itemCount = leftCount;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onLoadingStarted() {
        fragment.setLayoutVisible(false);
    }

    @Override
    public void onLoadingFinished(boolean empty) {
        // Passes whether the adapter currently has no rows; the empty argument is not read.
        fragment.setLayoutVisible(itemCount == 0);
    }

    @Override
    public void onActionSelected(int actionId) {
        // Every handled action shows the toolbar, then shows, hides or refreshes the selection
        // menu, then rebinds every row so items pick up the selection mode. Other ids are ignored.
        switch (actionId) {
            case 1:
                activity.showToolbar();
                selectionMenu.setViewMode(viewMode);
                selectionMenu.show();
                notifyDataSetChanged();
                break;
            case 2:
                activity.showToolbar();
                selectionMenu.hide();
                notifyDataSetChanged();
                break;
            case 3:
                activity.showToolbar();
                selectionMenu.refresh();
                notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onSelectionChanged(Path path, boolean selected) {
        // The menu title is the number of selected albums.
        selectionMenu.setTitle(String.valueOf(selectionManager.getSelectedCount()));
        selectionMenu.updateSelection(path, selected);
    }

    public int getFirstCompletelyVisiblePosition() {
        return layoutManager.findFirstCompletelyVisibleItemPosition();
    }

    /**
     * The album path, name and item count go to AlbumActivity. Picking flags are added only in
     * picking mode. The result comes back to the activity under request code 107.
     */
    protected void openAlbum(MediaSet album, int childCount) {
        String mediaPath = album.getObjectPath().toString();
        String albumName = album.getName();
        Bundle data = new Bundle();
        data.putString("media-path", mediaPath);
        data.putString("media-name", albumName);
        data.putInt("media-item-count", childCount);
        Intent intent = new Intent(activity, AlbumActivity.class);
        if (getContent) {
            data.putBoolean("get-content", getContent);
            data.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        }
        intent.putExtras(data);
        activity.startActivityForResult(intent, 107);
        activity.overridePendingTransition(
                R.anim.slide_in_right_short, R.anim.slide_out_right_short);
    }

    protected void openCollapsedAlbums() {
        openCollapseView(false);
    }

    /**
     * Always passes the picking flags, even when false. "select-path" is added only when
     * requested.
     */
    protected void openCollapseView(boolean selectPath) {
        Bundle data = new Bundle();
        data.putBoolean("get-content", getContent);
        data.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);

        String collapsedPath = "/local/collapsed";

        // The collapsed path follows the current media path: "/local/image" gives
        // "/local/collapsed_image" and "/local/video" gives "/local/collapsed_video". An empty or
        // unmatched path keeps "/local/collapsed".
        if (!TextUtils.isEmpty(mediaPath)) {
            switch (mediaPath) {
                case "/local/all":
                case "/local/select/all":
                    collapsedPath = "/local/collapsed";
                    break;
                case "/local/image":
                    collapsedPath = "/local/collapsed_image";
                    break;
                case "/local/video":
                    collapsedPath = "/local/collapsed_video";
                    break;
            }
        }
        data.putString("media-path", collapsedPath);
        if (selectPath) {
            data.putBoolean("select-path", true);
        }

        Intent intent = new Intent(activity, CollapseAlbumsActivity.class);
        intent.putExtras(data);
        activity.startActivityForResult(intent, 106);
    }

    /**
     * Does nothing if the activity is no longer valid.
     */
    protected void selectAlbumAt(int position) {
        if (ActivityUtils.isActivityValid(activity)) {
            MediaSet album = albumData.getMediaSet(position);
            returnAlbumPath(album);
        }
    }

    /**
     * Returns the album's folder with a trailing slash, for example "DCIM/Camera" becomes
     * "DCIM/Camera/", and finishes with RESULT_OK. A null album or an empty path leaves the
     * activity open with no result set.
     */
    protected void returnAlbumPath(MediaSet album) {
        if (album != null) {
            String path = album.getFilePath();
            if (!TextUtils.isEmpty(path)) {
                Intent result = new Intent();
                result.putExtra("path-return",  path + "/");
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        }
    }
}
