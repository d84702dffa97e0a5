/*
 * Feeds a grid whose position 0 is an ad cell and whose later positions show at most nine recent
 * photos from one local image bucket. A SlidingImageCache built in the constructor loads the
 * photos. It calls back into onCountChanged, onItemLoaded and onVersionChanged, which turn cache
 * events into RecyclerView notifications. Each photo position maps to cache index position - 1,
 * and binding a photo cell first moves the cache window with loadRange before binding the item.
 * The owner must call setLayoutManager before any bind or scroll, resume and pause to start and
 * stop the cache, and release after the last of these, since it drops the loader.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.CacheCallback;
import com.ralsalia.gallery3d.app.fragment.CreateFragment;
import com.ralsalia.gallery3d.app.fragment.PhotoDetailFragment;
import com.ralsalia.gallery3d.app.loader.SlidingImageCache;
import com.ralsalia.gallery3d.app.view.PhotoItem;
import com.ralsalia.gallery3d.app.view.RecyclingImageView;
import com.ralsalia.gallery3d.cloudcontrol.iconurl.IconUrlManager;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.image.ImageWorker;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.ralsalia.gallery3d.util.PathConstants;
import com.ralsalia.gallery3d.util.PlayStoreUtil;

import java.io.File;

public class CreateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, SlidingImageCache.CacheListener, CacheCallback {

    private AbstractGalleryActivity activity;
    private CreateFragment fragment;
    private LayoutInflater inflater;
    private GridLayoutManager layoutManager;
    private SlidingImageCache loader;

    /**
     * The cell last opened by a photo click or prepared by prepareTransition; setTransitionVisible
     * shows or hides it. Null until one of those runs.
     */
    private PhotoItem transitionItem;

    /**
     * Adapter size: the clamped photo count plus one for the ad cell. It starts at 1 so the ad
     * cell shows before the cache reports a count, and only onCountChanged changes it.
     */
    private int itemCount = 1;
    private MediaSet mediaSet;

    /**
     * Ad data set by loadAdConfig. onBindViewHolder clears the image path and target when its own
     * check fails, and onClick uses a fixed package when the target is empty.
     */
    private String adTitle;
    private String adTargetUrl;
    private String adImagePath;

    public CreateAdapter(CreateFragment fragment) {
        this.fragment = fragment;
        this.activity = (AbstractGalleryActivity) fragment.getActivity();
        initLoader();
        this.inflater = LayoutInflater.from(activity);
        // Ids equal positions (see getItemId), so an id stays with a position, not with a
        // particular photo.
        setHasStableIds(true);
    }

    public void setLayoutManager(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    private void initLoader() {
        // The set path is built from the bucket constant. The cache gets this set, and this
        // adapter serves as both its listener and its callback.
        this.mediaSet = activity.getDataManager().getMediaSet("/local/image/" + PathConstants.BUCKET_ID);
        this.loader = new SlidingImageCache(activity, mediaSet);
        this.loader.setListener((SlidingImageCache.CacheListener) this);
        this.loader.setCallback((CacheCallback) this);
    }

    private void loadAdConfig(){
        // Reads icon path, package name and title under one fixed key. The fields change only when
        // path and package are non-empty and the icon file exists; otherwise they keep their
        // earlier values.
        String iconPath=IconUrlManager.getInstance().getIconPath("10001");
        String packageName=IconUrlManager.getInstance().getPackageName("10001");
        String title=IconUrlManager.getInstance().getExtra("10001");
        if(!TextUtils.isEmpty(iconPath)
                &&!TextUtils.isEmpty(packageName)
                &&new File(iconPath).exists()){
            adImagePath=iconPath;
            adTargetUrl=packageName;
            adTitle=title;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void resume() {
        loader.start();
    }

    public void pause() {
        loader.stop();
    }

    /**
     * Detaches this adapter from the cache and drops the reference. It must come after the last
     * resume, pause, bind or loadRange, all of which use the loader.
     */
    public void release() {
        loader.setListener((SlidingImageCache.CacheListener) null);
        loader.setCallback((CacheCallback) null);
        loader = null;
    }

    @Override
    public void onItemLoaded(int index) {
        // Cache index 0 is adapter position 1, because position 0 is the ad cell. While action
        // mode is active the whole list is refreshed instead of one cell.
        int position = index + 1;
        if (activity.isActionModeActive()) {
            notifyDataSetChanged();
        } else {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onCountChanged(int count) {
        // A count of 12 gives 9 + 1 = 10 cells. A refresh happens only when that number changes,
        // so growth beyond nine photos triggers none.
        int newCount = getDisplayCount(count);
        if (this.itemCount != newCount) {
            this.itemCount = newCount;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onVersionChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }

        if (view instanceof PhotoItem) {
            PhotoItem item = (PhotoItem) view;
            MediaItem mediaItem = item.getMediaItem();
            // Photos the album policy refuses are ignored. The editor receives the item's string
            // form as the photo path, and transitionItem is set even when that string is empty.
            if (mediaItem != null && AlbumPolicy.canOpen(activity, mediaItem)) {
                String path = mediaItem.toString();
                if(!TextUtils.isEmpty(path)) {
                    Intent intent = new Intent(activity, EditImageActivity.class);
                    intent.putExtra("source", "source_create_recent");
                    intent.putExtra("photoPath", path);
                    activity.startActivity(intent);
                    Analytics.getInstance().logEvent("Edit_PV", "source", "create_recent");
                }
                transitionItem = item;
            }

        } else {
            // Any non-photo click is the ad image: it launches the configured app, or the fixed one
            // when none is configured. The analytics event is logged only when the launch
            // succeeds. On failure, that app's store page opens instead.
            boolean isOpenApp = true;
            String target = TextUtils.isEmpty(adTargetUrl)
                    ? "com.selfiecamera.sweet.selfie.camera" : adTargetUrl;
            if (!PlayStoreUtil.startAppOrPackage(activity, (Intent) null, target)) {
                isOpenApp = false;
                PlayStoreUtil.openPlayStoreListing(activity, target, null);
            }
            if(isOpenApp) {
                Bundle params = new Bundle(3);
                params.putString("event_name", "Diversion_PV");
                params.putString("source", "2");
                params.putString("isOpenApp", "2");
                Analytics.getInstance().logEvent(params);
            }
        }
    }

    /**
     * Returns true when no scroll is needed: for positions 0 and 1, or when the target view is
     * already laid out, in which case the transition is prepared from it. Otherwise it scrolls and
     * returns false, so the caller should try again after layout. A target past the last fully
     * visible cell, or before the first, scrolls to that edge cell's offset. Inside that range pos
     * is -1, and when no view is found for pos a plain scrollToPosition is used.
     */
    public boolean scrollToItem(int position) {
        boolean ready = true;
        if (position > 1) {
            View v = layoutManager.findViewByPosition(position);
            if (v == null) {
                ready = false;
                int min = layoutManager.findFirstCompletelyVisibleItemPosition();
                int max = layoutManager.findLastCompletelyVisibleItemPosition();
                int pos = position > max ? max : (position < min ? min : -1);
                v = layoutManager.findViewByPosition(pos);
                if (v != null) {
                    // The edge cell's top minus the layout padding, so the target lands where that
                    // cell sits now.
                    int top = v.getTop() - layoutManager.getPaddingTop();
                    layoutManager.scrollToPositionWithOffset(position, top);
                } else {
                    layoutManager.scrollToPosition(position);
                }
            } else {
                prepareTransition(v);
            }
        }
        return ready;
    }

    /**
     * Finds the PhotoItem in the given cell and hides it. It passes the item's size and screen
     * position to the detail fragment when one is attached under DETAIL_TAG;
     * setTransitionVisible(true) shows the item again.
     */
    public void prepareTransition(View v) {
        if (v != null) {
            transitionItem = (PhotoItem) v.findViewById(R.id.item);
            int location[] = new int[2];
            transitionItem.getLocationOnScreen(location);
            transitionItem.setVisibility(View.INVISIBLE);

            PhotoDetailFragment fragment = (PhotoDetailFragment) this.fragment
                    .findActivityFragmentByTag(PhotoDetailFragment.DETAIL_TAG);
            if (fragment != null) {
                fragment.setTransitionRect(transitionItem.getWidth(), transitionItem.getHeight(),
                        location[0], location[1]);
            }
        }
    }

    public void setTransitionVisible(boolean visible) {
        if (transitionItem != null) {
            transitionItem.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setSpanCount(int spanCount) {
        layoutManager.setSpanCount(spanCount);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // 17 marks the ad cell at position 0 and 16 every photo cell; onCreateViewHolder branches
        // on these values.
        return position == 0 ? 17 : 16;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View itemView;
        if (viewType == 17) {
            itemView = inflater.inflate(R.layout.create_ad_item, parent, false);
            // The click listener goes on the inner image view or PhotoItem, not on the cell root,
            // so onClick receives those views.
            holder = new AdViewHolder(itemView);
            ((AdViewHolder) holder).adImage.setOnClickListener(this);
        } else {
            itemView = inflater.inflate(R.layout.create_photo_item, parent, false);
            holder = new PhotoViewHolder(itemView);
            ((PhotoViewHolder) holder).photoItem.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cache count is clamped to nine before loadRange uses it as the upper bound of the
        // window.
        int totalMediaCount = clampCount(loader.getCount());
        if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            loadRange(totalMediaCount, position);
            bindPhotoItem(photoViewHolder.photoItem, position);
        } else if (holder instanceof AdViewHolder) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            // Ad config is reloaded and the icon file decoded on every bind of the ad cell. If the
            // file or the target is missing, both are cleared and the bundled default image is
            // shown.
            loadAdConfig();
            if(!TextUtils.isEmpty(adImagePath)
                    && !TextUtils.isEmpty(adTargetUrl)
                    && new File(adImagePath).exists()){
                adViewHolder.adImage.setImageBitmap(BitmapFactory.decodeFile(adImagePath));
            }else{
                adImagePath = null;
                adTargetUrl = null;
                adViewHolder.adImage.setImageResource(R.drawable.create_recent_ad_default);
            }
        }
    }

    /**
     * True when every cell shown (the ad cell and the recent photos) fits in that many spans, that
     * is, in one row.
     */
    public boolean isFullSpan(int spanCount) {
        return itemCount <= spanCount;
    }

    private int clampCount(int count) {
        // Limits the recent list to nine photos: 15 gives 9, 4 stays 4.
        return count > 9 ? 9 : count;
    }

    private int getDisplayCount(int count) {
        return clampCount(count) + 1;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder != null) {
            if (holder instanceof PhotoViewHolder) {
                // Cancels the image work of the recycled photo view; ad cells have none to cancel.
                ImageWorker.cancelWork(
                        ((PhotoViewHolder) holder).photoItem.getContent());
            }
        }
        super.onViewRecycled(holder);
    }

    @Override
    public void onLoadingFinished(boolean loading) {}

    /**
     * Clears the fragment's loading state when the cache reports it has finished;
     * onLoadingFinished above does nothing.
     */
    @Override
    public void onLoadFinished() {
        fragment.setLoading(false);
    }

    private void loadRange(int totalMediaCount, int viewPosition) {
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        int columnNums = layoutManager.getSpanCount();
        // The window covers two rows, columnNums * 2, on each side of viewPosition. When
        // findFirstVisibleItemPosition() is non-negative it widens to firstVisibleItem minus two
        // rows and lastVisibleItem plus four rows. It is then clamped to [0, totalMediaCount].
        // Example: 3 columns, position 5 and 9 photos give -1..11, clamped to 0..9.
        int start = viewPosition - columnNums * 2;
        int end = viewPosition + columnNums * 2;
        if (layoutManager.findFirstVisibleItemPosition() >= 0) {
            start = Math.min(start, firstVisibleItem - columnNums * 2);
            end = Math.max(end, lastVisibleItem + columnNums * 4);
        }
        start = Math.max(0, start);
        end = Math.min(end, totalMediaCount);
        this.loader.setVisibleRange(start, end);
    }

    private void bindPhotoItem(PhotoItem item, int position) {
        // Adapter position 1 is cache index 0. Cells outside the cache window, or with no item
        // loaded yet, are recycled to empty and filled later when onItemLoaded notifies their
        // position.
        int index = position - 1;
        if (!this.loader.isInVisibleRange(index)) {
            item.recycle();
            return;
        }

        MediaItem mediaItem = this.loader.getItem(index);
        if (mediaItem == null) {
            item.recycle();
            return;
        }

        RecyclingImageView mImageView = item.getContent();
        // The fragment loads the thumbnail; slot index and inner index are both the cache index.
        fragment.loadImage(mediaItem, mImageView);
        item.setMediaItem(mediaItem);
        item.setSlotIndex(index);
        item.setInnerIndex(index);
    }

    /**
     * Holds the ad image view, which receives the ad clicks.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {

        private ImageView adImage;

        public AdViewHolder(View itemView) {
            super(itemView);
            adImage = (ImageView) itemView.findViewById(R.id.ad_item);
        }
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {

        private PhotoItem photoItem;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoItem = (PhotoItem) itemView.findViewById(R.id.item);
        }
    }
}
