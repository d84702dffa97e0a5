/*
 * Pages media items through a ViewPager for a detail screen, showing either one item alone or the
 * items of a filtered merged album. The constructor reads the fragment's arguments to resolve the
 * starting item and its index. In album mode it also builds an ImageWindow loader, a
 * SelectionManager and an ActionMenuHelper. instantiateItem inflates a page and records it in
 * itemViews by position, then bindItem picks the page's item, sets the burst badge and view flags,
 * and asks the fragment to load the image, with access-policy checks for images whose DRM state is
 * 1. The loader reports back through onWindowLoaded, which updates the count, shift and current
 * position; resumeLoading and pauseLoading start and stop it, and release detaches it.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.CacheCallback;
import com.ralsalia.gallery3d.app.fragment.PhotoDetailFragment;
import com.ralsalia.gallery3d.app.loader.ImageWindow;
import com.ralsalia.gallery3d.app.view.PhotoDetailView;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.ralsalia.gallery3d.data.BurstMediaObject;
import com.ralsalia.gallery3d.data.CachedItem;
import com.ralsalia.gallery3d.data.DataManager;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MergedAlbum;
import com.ralsalia.gallery3d.data.Path;
import com.ralsalia.gallery3d.picturegrouping.PictureGroupManager;
import com.ralsalia.gallery3d.ui.ActionMenuHelper;
import com.ralsalia.gallery3d.ui.DeleteActionListener;
import com.ralsalia.gallery3d.ui.SelectionManager;
import com.ralsalia.gallery3d.util.ContextMenuHelper;
import com.ralsalia.gallery3d.util.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for PhotoDetailFragment.
 */
public class PhotoDetailAdapter extends PagerAdapter implements
        View.OnLongClickListener,
         ImageWindow.WindowListener , CacheCallback {
    private static final String TAG = PhotoDetailAdapter.class.getSimpleName();
    private PhotoDetailFragment fragment;
    private AbstractGalleryActivity activity;
    private ViewPager viewPager;


    /**
     * Item named by the "media-item-path" argument; it is bound directly at focusIndex and is the
     * only item shown in single-item mode.
     */
    private MediaItem mediaItem = null;

    /**
     * When true there is exactly one page, and the loader, selection manager and menu helper are
     * never created, so they stay null.
     */
    private boolean singleItemOnly;
    private MergedAlbum mediaSet;
    /**
     * Position whose page is bound from mediaItem instead of the loader; bindItem sets it to -1
     * once it binds mediaItem that way, after which album pages come from the loader.
     */
    private int focusIndex;
    /**
     * Album page count, capped at maxLimit whenever maxLimit is not -1.
     */
    private int itemCount;
    private int maxLimit;

    /**
     * New count minus old count from the last window change, 0 on the first load and reset by
     * onLoadingFinished; a value of 1 makes onWindowLoaded copy the current page's drawable onto
     * the shifted page.
     */
    private int pageDelta;
    /**
     * Taken from the locator's exists flag; when false, onWindowLoaded hands the current item back
     * to the loader.
     */
    private boolean keepPosition = true;
    /**
     * Separates the first onWindowLoaded, which reads the item at currentPosition from the media
     * set, from later ones that follow the locator or an edited path.
     */
    private boolean firstUpdate = true;
    private LayoutInflater inflater;
    /**
     * Badge layouts currently visible: bindItem adds and removes them, destroyItem removes them,
     * and release sets the list to null.
     */
    public ArrayList<RelativeLayout> visibleLayouts = new ArrayList<>();
    /**
     * Live pages keyed by pager position; filled in instantiateItem, emptied in destroyItem, and
     * read by getPhotoViewAt, refreshItem and copyDrawable.
     */
    private Map<Integer, View> itemViews = new HashMap<>();
    private ImageWindow dataLoader;
    private SelectionManager selectionManager;
    private ActionMenuHelper actionMenu;
    /**
     * Last current page that reached the DRM access branch; dialog answers load into this view, so
     * they land on whichever page most recently set it.
     */
    private PhotoDetailView currentDetailView;


    public PhotoDetailAdapter(PhotoDetailFragment fragment, ViewPager pager) {
        this.fragment = fragment;
        this.activity = (AbstractGalleryActivity) fragment.getActivity();
        DataManager dataManager = activity.getDataManager();
        Bundle data = fragment.getArguments();
        this.viewPager = pager;
        String itemPathString = data.getString("media-item-path");
        Path itemPath = Path.fromString(itemPathString);
        singleItemOnly = data.getBoolean("is-single-item-only");
        mediaItem = (MediaItem) dataManager.getMediaObject(itemPath);
        if (!singleItemOnly) {
            mediaSet = (MergedAlbum) dataManager.getMediaSet("/filter/delete/{"
                    + data.getString("media-set-path") + "}");
            // -1 means the fragment carries no position yet, so the item is looked up in the set;
            // a position already present is kept.
            if (fragment.currentPosition == -1) {
                // With no media set the constructor returns early, leaving itemCount 0 and no
                // loader, so the pager has no pages and the loader-guarded methods do nothing.
                if(mediaSet==null){
                    Log.e(TAG,"bug 4354612,Monkey test close Permission,mMediaSet change into null");
                    return;
                }
                fragment.currentPosition = mediaSet.indexOfItem(itemPath, -1);
            }
            // Still not found: the path's prefix is swapped for the prefix of the group it maps
            // to, and the item and its index are resolved again from the rewritten path.
            if (fragment.currentPosition == -1) {
                PictureGroupManager pmManager = PictureGroupManager.getInstance();

                String prefix = itemPath.getPrefix();
                if (!TextUtils.isEmpty(prefix)) {
                    String gid = pmManager.getGroupKey(prefix);
                    if (!TextUtils.isEmpty(gid)) {
                        prefix = pmManager.getGroupPrefix(gid);
                        if (!TextUtils.isEmpty(prefix)) {
                            itemPath = Path.fromString(itemPathString.replace(itemPath.getPrefix(), prefix));
                            mediaItem = (MediaItem) dataManager.getMediaObject(itemPath);
                            fragment.currentPosition = mediaSet.indexOfItem(itemPath, -1);
                        }
                    }
                }
            }

            focusIndex = fragment.currentPosition;
            // An explicit "media-item-count" argument takes precedence over the set's count; the
            // cap then applies, e.g. 500 items with a limit of 200 gives 200 pages.
            int n = data.getInt("media-item-count", -1);
            if (n != -1) {
                itemCount = n;
            } else {
                itemCount = mediaSet.getItemCount();
            }
            maxLimit = data.getInt("media-item-max-limit", -1);
            if (maxLimit != -1) {
                itemCount = itemCount > maxLimit ? maxLimit : itemCount;
            }
            notifyDataSetChanged();
            // The adapter is both the window listener and the cache callback, so onWindowLoaded,
            // onLoadingStarted, onLoadingFinished and onItemRemoved all arrive here.
            dataLoader = new ImageWindow(activity, mediaSet);
            dataLoader.setListener(this);
            dataLoader.setCallback(this);
            selectionManager = new SelectionManager(activity, false);
            selectionManager.setMediaSet(mediaSet);
            actionMenu = new ActionMenuHelper(activity, selectionManager);
        }
    }

    /**
     * Starts the album loader; paired with pauseLoading, and a no-op in single-item mode or after
     * release.
     */
    public void resumeLoading() {
        if (!singleItemOnly && dataLoader != null) {
            dataLoader.start();
        }
    }

    public PhotoDetailView getPhotoViewAt(int pos) {
        if (itemViews != null) {
            View view = itemViews.get(pos);
            if (view != null) {
                return (PhotoDetailView) view.findViewById(R.id.imageView);
            }
        }
        return null;
    }

    public void pauseLoading() {
        if (!singleItemOnly && dataLoader != null) {
            dataLoader.stop();
        }
    }

    /**
     * Detaches listeners so loader and selection callbacks no longer reach this adapter;
     * afterwards visibleLayouts, and in album mode itemViews, are null, so pages must not be
     * instantiated or bound again.
     */
    public void release() {
        visibleLayouts = null;
        if (!singleItemOnly) {
            if (dataLoader != null) {
                dataLoader.setListener(null);
                dataLoader.setCallback(null);
                dataLoader = null;
            }
            if (selectionManager != null) {
                selectionManager.setListener(null);
                selectionManager = null;
            }
            if (itemViews != null) {
                itemViews.clear();
                itemViews = null;
            }
        }
    }

    @Override
    public int getCount() {
        return singleItemOnly ? 1 : itemCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page itself, so the page is its own key.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages whose stored position is at or past the current count return POSITION_NONE, so
        // notifyDataSetChanged drops them when the window shrinks; other pages keep their
        // position.
        PhotoDetailView item = (PhotoDetailView) ((View) object).findViewById(R.id.imageView);

        return item.getPosition() >= itemCount ? POSITION_NONE
                : item.getPosition();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (inflater == null) {
            inflater = LayoutInflater.from(activity);
        }
        View view = inflater.inflate(R.layout.photo_detail_adapter_item, container, false);
        container.addView(view);

        PhotoDetailView item = (PhotoDetailView) view.findViewById(R.id.imageView);
        // The fragment handles gestures, clicks and the badge button, while long presses come back
        // to this adapter for dragging.
        item.setGestureEventListener(fragment);
        item.setOnClickListener(fragment);
        item.setOnLongClickListener(this);
        item.setPosition(position);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.id_photoview_button);
        RelativeLayout ry = (RelativeLayout) view.findViewById(R.id.id_photoview_ry);
        // The badge's bottom margin depends on screen type: type 2 uses the burst-logo dimension,
        // any other type uses the small bottom margin.
        if (ScreenUtils.getScreenType(activity) == 2) {
            RelativeLayout.MarginLayoutParams lp = (RelativeLayout.MarginLayoutParams) ry.getLayoutParams();
            lp.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.burst_logo_margin_bottom);
            ry.setLayoutParams(lp);
        } else {
            RelativeLayout.MarginLayoutParams lp = (RelativeLayout.MarginLayoutParams) ry.getLayoutParams();
            lp.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.bottom_margin_small);
            ry.setLayoutParams(lp);
        }
        imageButton.setOnClickListener(fragment);
        // Registered before binding so position lookups during bindItem and later callbacks find
        // this page.
        itemViews.put(position,view);
        bindItem(item, ry, position);
        return view;
    }

    /**
     * Rebinds a page the pager already holds, used when the loader reports a removal; positions
     * with no live page are skipped.
     */
    private void refreshItem(int position) {
        if (itemViews != null) {
            View pageView = itemViews.get(position);
            if (pageView != null) {
                PhotoDetailView iView = (PhotoDetailView) pageView.findViewById(R.id.imageView);
                RelativeLayout ry = (RelativeLayout) pageView.findViewById(R.id.id_photoview_ry);
                bindItem(iView, ry, position);
            }
        }
    }

    /**
     * Picks the page's item: pages other than focusIndex come from the loader window, which yields
     * null while the loader is empty. For example, with focusIndex 5 and an empty loader, page 5
     * shows mediaItem and focusIndex becomes -1, while page 6 gets no item.
     */
    private void bindItem(PhotoDetailView iView, RelativeLayout ry, int position) {
        if (iView != null) {
            iView.reset();
            MediaItem item = null;
            if (position != focusIndex && !singleItemOnly) {
                if (dataLoader != null && dataLoader.getCount() > 0) {
                    prefetchAround(position);
                    item = dataLoader.getItem(position);
                } else {
                    item = null;
                }
            } else {
                // A focus item with DRM state 1 is still taken from the loader when it has data,
                // and focusIndex is kept in that case.
                if (mediaItem != null && mediaItem.getDrmState() == 1 && dataLoader != null) {
                    if (dataLoader != null && dataLoader.getCount() > 0) {
                        prefetchAround(position);
                        item = dataLoader.getItem(position);
                    } else {
                        item = null;
                    }
                } else {
                    focusIndex = -1;
                    item = mediaItem;
                }
            }
            if (item != null) {
                iView.setRotation(item.getRotation());
                // The badge shows only when the page belongs to a picture group and the item's
                // suffix has group type 2; otherwise it is hidden and dropped from visibleLayouts.
                if (getGroupPath(position) != null) {
                    PictureGroupManager pgm = PictureGroupManager.getInstance();
                    if (pgm.getGroupType(item.getPath().getSuffix()) == 2) {
                        ry.setVisibility(View.VISIBLE);
                        visibleLayouts.add(ry);
                    } else {
                        ry.setVisibility(View.INVISIBLE);
                        visibleLayouts.remove(ry);
                    }
                } else {
                    ry.setVisibility(View.INVISIBLE);
                    visibleLayouts.remove(ry);
                }
                // The fragment hears about item changes only for the page the pager is showing.
                if (position == getCurrentPosition()) {
                    fragment.onCurrentItemChanged(item);
                }
                int mediaType = item.getMediaType();
                switch (mediaType) {
                    case 2:
                        if (item.isGif()) iView.setIsGif(true);
                        break;
                    case 4:
                        iView.setIsVideo(true);
                        break;
                    case 8:
                        iView.setIsGif(true);
                        break;
                    default:
                        break;
                }
                if (item.getDrmState() == 1) {
                    iView.setIsDrm(true);
                    iView.setMediaItem(item);
                }
                // DRM-state-1 images of type 2 with a file path: off-screen album pages get no
                // real image (an empty placeholder in mode 10, a cleared drawable in mode 20). The
                // current page, or the only page, goes through checkMediaAccess. Every other item
                // loads directly.
                if (mediaType == 2 &&
                        item.getDrmState() == 1 && item != null && !TextUtils.isEmpty(item.getFilePath())) {
                    if (!singleItemOnly && position != getCurrentPosition()) {
                        if (AlbumPolicy.getInstance().mode == 10) {
                            fragment.setEmptyPhoto(iView);
                        } else if (AlbumPolicy.getInstance().mode == 20) {
                            iView.setImageDrawable(null);
                        }
                    } else {
                        // Kept so that a dialog answered later loads into this view.
                        currentDetailView = iView;
                        if (checkMediaAccess(item)) {
                            fragment.loadImage(item, iView);
                        } else {
                            // Access not granted: mode 10 shows the placeholder, while mode 20
                            // loads the image anyway.
                            if (AlbumPolicy.getInstance().mode == 10) {
                                fragment.setEmptyPhoto(iView);
                            } else if (AlbumPolicy.getInstance().mode == 20) {
                                fragment.loadImage(item, iView);
                            }

                        }
                    }
                } else {
                    fragment.loadImage(item, iView);
                }
            }
        }
    }

    /**
     * Checks run in order: in mode 10 a file whose kind differs from the target kind opens a
     * dialog and returns false, and the dialog may load the image later; a file the policy allows
     * returns true; anything else is decided by AlbumPolicy.checkAccess.
     */
    private boolean checkMediaAccess(final MediaItem mediaItem) {
        boolean isAccssed;
        String filePath = mediaItem.getFilePath();
        if (AlbumPolicy.getInstance().mode == 10) {
            CachedItem.prepareItem(mediaItem);
        }
        int kind = AlbumPolicy.getInstance().getKind(filePath);
        if (AlbumPolicy.getInstance().mode == 10 &&
                kind != AlbumPolicy.targetKind) {
            showMediaDialog(activity, mediaItem);
            isAccssed = false;
        } else if (AlbumPolicy.getInstance().isAllowed(filePath)) {
            isAccssed = true;
        } else {
            isAccssed = AlbumPolicy.checkAccess(activity,
                    kind, mediaItem);
        }
        return isAccssed;
    }

    /**
     * Acts on the file's policy kind. For a locked kind, a confirm dialog's positive button loads
     * the image into currentDetailView and any other button shows the placeholder. Otherwise, when
     * access is already granted the image loads at once; a hidden kind gets an info dialog that
     * only dismisses; every other kind gets the access dialog.
     */
    private void showMediaDialog(Context context, final MediaItem mediaItem) {
        int mediaKind = AlbumPolicy.getInstance().getPolicyKind(mediaItem.getFilePath(), AlbumPolicy.sDefaultKind);
        if (AlbumPolicy.lockedKind == mediaKind) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        fragment.loadImage(mediaItem, currentDetailView);
                    } else {
                        fragment.setEmptyPhoto(currentDetailView);
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            };
            AlbumPolicy.getInstance().showConfirmDialog(context, listener, null, mediaItem.getTitle());
        } else {
            if (AlbumPolicy.accessGranted) {
                fragment.loadImage(mediaItem, currentDetailView);
                return;
            } else if (AlbumPolicy.hiddenKind == mediaKind) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                AlbumPolicy.getInstance().showInfoDialog(context, listener, null);
            } else {
                AlbumPolicy.getInstance().showAccessDialog(context, mediaItem.getFilePath());
            }
        }
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Failures during teardown are printed and swallowed, so they never propagate to the
        // pager.
        try {
            View view = itemViews.get(position);
            if (view != null) {
                RelativeLayout ry = (RelativeLayout) view.findViewById(R.id.id_photoview_ry);
                visibleLayouts.remove(ry);
            }
            if (container.indexOfChild((View) object) < 3) {
                container.removeView((View) object);
            }
            if (itemViews.containsKey(position)) {
                itemViews.remove(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCurrentPosition() {
        // In single-item mode the only page is position 0.
        return singleItemOnly ? 0 : viewPager.getCurrentItem();
    }

    public int getIndexOfPath(String path, int defaultPosition) {
        return mediaSet.indexOfKey(path, defaultPosition);
    }

    public MediaItem getCurrentItem() {
        // Returns null when there are no pages, mediaItem in single-item mode, and otherwise the
        // loader's item at the pager position.
        return getCount() == 0 ? null : singleItemOnly ? mediaItem
                : getItemAt(viewPager.getCurrentItem());
    }

    public MediaItem getItemAt(int i) {
        // Returns null in album mode when there is no loader.
        return singleItemOnly ? mediaItem : (dataLoader != null ? dataLoader
                .getItem(i) : null);
    }

    @Override
    public void onItemRemoved(int i) {
        refreshItem(i);
    }

    @Override
    public boolean onLongClick(View view) {
        // Dragging starts only on tablets with a current item; returning false leaves the long
        // press unconsumed.
        if (getCurrentItem() != null
                && ScreenUtils.isTablet(activity)) {
            ContextMenuHelper
                    .startDrag(getCurrentItem(),
                            view, activity);
            return true;
        }
        return false;
    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFinished(boolean empty) {
        // Clears the shift and restores keepPosition, so the next window load starts from a
        // neutral state.
        pageDelta = 0;
        keepPosition = true;
    }

    /**
     * Moves the drawable of the page at position onto the page at position + pageDelta, resetting
     * that page first if it has content. For example, with pageDelta 1 and position 4, page 5
     * receives page 4's drawable.
     */
    private void copyDrawable(int position) {
        View oldView = itemViews.get(pageDelta + position);
        View newView = itemViews.get(position);
        if (oldView != null && newView != null) {
            PhotoDetailView oldPhotoView = (PhotoDetailView) oldView.findViewById(R.id.imageView);
            PhotoDetailView newPhotoView = (PhotoDetailView) newView.findViewById(R.id.imageView);
            if (oldPhotoView.hasContent()) {
                oldPhotoView.reset();
            }
            oldPhotoView.setImageDrawable(newPhotoView.getDrawable());
        }
    }

    @Override
    public void onWindowLoaded(int count, ImageWindow.ItemLocator locatorst) {
        if (maxLimit != -1 && count > maxLimit) {
            count = maxLimit;
        }
        if (itemCount != count) {
            // The first update records no shift; later, a change from 10 to 11 items gives
            // pageDelta 1.
            pageDelta = firstUpdate ? 0 : count - itemCount;
            itemCount = count;
            notifyDataSetChanged();
        }

        // Clamps the position to the last item, e.g. count 3 with position 5 gives 2; a count of 0
        // gives -1.
        if (count <= fragment.currentPosition) {
            fragment.currentPosition = count - 1;
        }
        if (locatorst != null) {
            int locator = locatorst.position;
            keepPosition = locatorst.exists;
            if (!firstUpdate) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // A pending edited-picture path wins over the locator, and writing back the empty
                // string consumes it so later loads ignore it.
                String path = prefs.getString("edit_picture_path", "");
                if (!TextUtils.isEmpty(path)) {
                    locator = getIndexOfPath(path, -1);
                    prefs.edit()
                            .putString("edit_picture_path", "").commit();
                } else {
                    if (pageDelta == 1) {
                        copyDrawable(fragment.currentPosition);
                    }
                    if (!keepPosition) {
                        updateMediaItem(getCurrentItem());
                    }
                }
                // A locator of -1 leaves the position unchanged.
                fragment.currentPosition = locator == -1 ? fragment.currentPosition
                        : locator;
            } else {
                // On the first update the item at the restored position becomes the fragment's
                // path and is handed to the loader.
                ArrayList<MediaItem> item = mediaSet.getMediaItems(
                        fragment.currentPosition, 1);
                if (item.size() > 0) {
                    MediaItem entry = item.get(0);
                    if (entry != null) {
                        fragment.setPath(entry.getPath().toString());
                        updateMediaItem(entry);
                    }
                }

            }
            // Jumps without animation so the shift is not shown as a scroll.
            viewPager.setCurrentItem(fragment.currentPosition, false);
            prefetchAround(getCurrentPosition());
            // An empty window closes the screen through a back press.
            if (count == 0) {
                activity.onBackPressed();
            }
            firstUpdate = false;
        }
    }

    @Override
    public void onLoadComplete() {
        notifyDataSetChanged();
    }

    public int getPendingOffset() {
        return pageDelta;
    }

    /**
     * Passes the item together with the fragment's current position to the loader; does nothing
     * without a loader.
     */
    public void updateMediaItem(MediaItem item) {
        if (dataLoader != null) {
            dataLoader.setCurrentItem(item, fragment.currentPosition);
        }
    }

    /**
     * Loader items are cast to CachedItem, and their numeric group key is looked up as a string;
     * returns null in single-item mode or when no item is found.
     */
    public String getGroupPath(int pos) {
        if (!singleItemOnly) {
            MediaItem item = getItemAt(pos);
            if (item != null) {
                CachedItem cachedItem = (CachedItem) item;
                return PictureGroupManager.getInstance().getGroupKey(
                        cachedItem.groupKey + "");
            }
        }
        return null;
    }

    public String getSetPath() {
        return singleItemOnly ? "" : mediaSet.getObjectPath().toString();
    }

    /**
     * Selects exactly this path and registers the delete action, with the burst flag from
     * isBurstMedia; after a successful delete the selection is reset to the same path.
     */
    public void onDeleteTarget(final Path path) {
        if (selectionManager != null) {
            selectionManager.clearSelection();
            selectionManager.toggle(path);
            actionMenu.addAction(R.id.action_delete,
                    new DeleteActionListener(activity) {
                        @Override
                        public void onResult(boolean result) {
                            if (result && selectionManager != null) {
                                selectionManager.clearSelection();
                                selectionManager
                                        .toggle(path);
                            }
                        }
                    }, isBurstMedia(path));
        }
    }

    /**
     * Both conditions must hold: the path's object is a BurstMediaObject and its prefix has group
     * type 2.
     */
    public boolean isBurstMedia(Path path) {
        if (path != null) {
            PictureGroupManager pmManager = PictureGroupManager
                    .getInstance();
            return BurstMediaObject.class.isInstance(path.getObject())
                    && pmManager.getGroupType(path.getPrefix()) == 2;
        }
        return false;
    }


    /**
     * Asks the loader to keep two positions on each side of the given one, clipped to the page
     * count. For example, with 10 pages, position 3 gives 1..5, position 0 gives 0..2, and
     * position 9 gives 7..10.
     */
    private void prefetchAround(int position) {
        if (dataLoader == null || dataLoader.getCount() <= 0) {
            return;
        }
        final int VIEW_OFFSET = 2;
        int start = Math.max(0, position - VIEW_OFFSET);
        int end = Math.min(getCount(), position + VIEW_OFFSET);
        dataLoader.setVisibleRange(start, end);
    }
}
