/*
 * Grid for choosing a photo: cell 0 is a take-photo button, and later cells show images of a local
 * image set loaded through a SlidingImageCache. Adapter positions are one ahead of cache indices:
 * onItemLoaded adds one, bindPhotoItem subtracts one, and the count is the cache total plus one.
 * Tapping a photo opens the editor after an edit-permission check, while tapping the button starts
 * the camera. setLayoutManager must be called before binding, since prefetchRange reads visible
 * positions from it; start and stop drive the cache, and destroy detaches it.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.loader.SlidingImageCache;
import com.ralsalia.gallery3d.app.view.PhotoItem;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.image.ImageWorker;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.PathConstants;

public class PickPhotoAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements
        View.OnClickListener,
        SlidingImageCache.CacheListener {
    private static final String tag = PickPhotoAdapter.class.getSimpleName();
    private SlidingImageCache mediaLoader;
    /**
     * Starts at 1 so only the button cell shows until the cache reports a count.
     */
    private int itemCount = 1;
    private AbstractGalleryActivity activity;
    private LayoutInflater inflater;
    private GridLayoutManager layoutManager;
    private String currentPath;

    public PickPhotoAdapter(Context context) {
        this.activity = (AbstractGalleryActivity) context;
        currentPath = "/local/image/" + PathConstants.localImagePath;
        loadMediaSet(currentPath);
        inflater = LayoutInflater.from(activity);
        setHasStableIds(true);
    }

    public void setLayoutManager(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }


    private void loadMediaSet(String path) {
        MediaSet mediaSet = activity.getDataManager().getMediaSet(path);
        mediaLoader = new SlidingImageCache(activity, mediaSet);
        mediaLoader.setListener(this);
    }

    /**
     * Same path is ignored; otherwise the old cache is stopped and detached, a new one is built,
     * the grid drops back to the button cell alone, and loading restarts.
     */
    public void setItems(String path) {
        if (!path.equals(currentPath)) {
            currentPath = path;
            mediaLoader.stop();
            mediaLoader.setListener(null);
            loadMediaSet(path);
            itemCount = 1;
            notifyDataSetChanged();
            mediaLoader.start();
        }
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the stable id declared in the constructor.
        return position;
    }


    public void start() {
        mediaLoader.start();
    }

    public void stop() {
        mediaLoader.stop();
    }

    public void destroy() {
        mediaLoader.setListener(null);
        mediaLoader = null;
    }


    @Override
    public void onItemLoaded(int index) {
        // Cache index 0 is adapter position 1; while the activity is processing, the whole grid is
        // refreshed instead of a single cell.
        int position = index + 1;
        if (activity.isProcessing()) {
            notifyDataSetChanged();
        } else {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onCountChanged(int totalCount) {
        // Adds one for the button cell and refreshes only when the total changes.
        int count = totalCount + 1;
        if (itemCount != count) {
            itemCount = count;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onVersionChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored once the activity is no longer valid; any view that is not a
        // PhotoItem counts as the camera button.
        if (ActivityUtils.isActivityValid(activity)) {
            if (view instanceof PhotoItem) {
                PhotoItem item = (PhotoItem) view;
                MediaItem mediaItem = item.getMediaItem();
                if (mediaItem == null
                        || !AlbumPolicy.canEdit(activity, mediaItem)) {
                    return;
                }
                // The media item's string form is passed to the editor as "photoPath".
                String editFilePath = mediaItem.toString();
                if (!TextUtils.isEmpty(editFilePath)) {
                    Intent intent = new Intent(activity, EditImageActivity.class);
                    intent.putExtra("source", "source_create_edit");
                    intent.putExtra("photoPath", editFilePath);
                    activity.startActivity(intent);
                    Analytics.getInstance().logEvent("Edit_PV", "source", "create_edit");
                }
            } else {
                ComponentInitializer.startCamera(activity);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // the first cell is the take-photo button
        return position == 0 ? 17 : 16;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 17) {
            View view = inflater.inflate(R.layout.pick_pic_take_photo_item, parent, false);
            holder = new TakePhotoHolder(view);
            ((TakePhotoHolder) holder).takePhotoButton.setOnClickListener(this);
        } else {
            View view = inflater.inflate(R.layout.pick_pic_photo_item, parent, false);
            holder = new PhotoHolder(view);
            ((PhotoHolder) holder).photoItem.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only photo cells are bound; the range is clamped with the cache's own count, not the
        // adapter count.
        int itemCount = mediaLoader.getCount();
        if (holder instanceof PhotoHolder) {
            PhotoHolder photoHolder = (PhotoHolder) holder;
            prefetchRange(itemCount, position);
            bindPhotoItem(photoHolder.photoItem, position);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder != null && holder instanceof PhotoHolder) {
            ImageWorker.cancelLoad(((PhotoHolder) holder).photoItem.getContent());
        }
        super.onViewRecycled(holder);
    }

    /**
     * Widens the cache range around both the bound cell and the visible rows. For example, with 3
     * columns, binding position 20 and visible cells 10..25: start = min(14, 4) = 4, end = max(26,
     * 37) = 37, then both are clamped to 0 and the count. With nothing visible, only two rows on
     * each side of the bound cell are kept.
     */
    private void prefetchRange(int itemCount, int packPosition) {
        int visibleFirst = layoutManager.findFirstVisibleItemPosition();
        int visibleLast = layoutManager.findLastVisibleItemPosition();
        int spanCount = layoutManager.getSpanCount();
        int start = packPosition - spanCount * 2;
        int end = packPosition + spanCount * 2;
        if (layoutManager.findFirstVisibleItemPosition() >= 0) {
            start = Math.min(start, visibleFirst
                    - (spanCount * 2));
            end = Math.max(end, visibleLast
                    + (spanCount * 4));
        }
        start = Math.max(0, start);
        end = Math.min(end, itemCount);
        mediaLoader.setVisibleRange(start, end);
    }

    private void bindPhotoItem(PhotoItem item, int packPosition) {
        int position = packPosition - 1;
        // Cells outside the cache range, or whose item has not loaded yet, are recycled instead of
        // showing stale content.
        if (!mediaLoader.isInVisibleRange(position)) {
            item.recycle();
        } else {
            MediaItem mediaItem = mediaLoader.getItem(position);
            if (mediaItem == null) {
                item.recycle();
            } else {
                loadThumbnail(mediaItem, item.getContent(), null);
                item.setMediaItem(mediaItem);
                item.setSlotIndex(position);
                item.setInnerIndex(position);
            }
        }
    }


    /**
     * Does nothing when the activity has no image manager.
     */
    public void loadThumbnail(MediaItem item,
                              ImageView loadView,
                              ImageWorker.LoadCallback loadCallback) {
        ImageWorker imageBase = activity.getImageManager();
        if (imageBase != null) {
            imageBase.loadImageWithCallback(item, loadView, loadCallback);
        }
    }

    /**
     * Holder for cell 0; its button is wired to this adapter in onCreateViewHolder.
     */
    class TakePhotoHolder extends RecyclerView.ViewHolder {
        private ImageButton takePhotoButton;

        TakePhotoHolder(View itemView) {
            super(itemView);
            takePhotoButton = (ImageButton) itemView.findViewById(R.id.item);
        }
    }

    /**
     * Holder for photo cells; its PhotoItem carries the media item that onClick reads.
     */
    class PhotoHolder extends RecyclerView.ViewHolder {
        private PhotoItem photoItem;

        PhotoHolder(View photoView) {
            super(photoView);
            photoItem = (PhotoItem) photoView.findViewById(R.id.item);
        }
    }
}
