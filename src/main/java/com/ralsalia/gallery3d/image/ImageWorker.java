/*
 * Shows media items in ImageViews in two stages. The first stage looks for a small bitmap in a
 * shared ImageCache. On a miss, a background LoadTask reads the thumbnail cache or requests the
 * image from the item, caches it and applies it. The public display methods build a CacheKey and
 * pass it to loadCachedOrFetch. Their callbacks then start a larger Glide decode, sized from the
 * view, the screen or a memory budget. A TaskDrawable left in the view links the view to its
 * running LoadTask, so a new request can cancel the old one or skip a duplicate, and late results
 * are dropped. pause and resume hold workers on pauseLock, and a cache invalidate run through
 * CacheTask notifies the registered listeners.
 */
package com.ralsalia.gallery3d.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Process;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.app.view.ImageSource;
import com.ralsalia.gallery3d.app.view.PhotoDetailView;
import com.ralsalia.gallery3d.common.BitmapUtils;
import com.ralsalia.gallery3d.data.ImageRequest;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.ralsalia.gallery3d.util.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class ImageWorker {
    private ImageCache imageCache;
    /**
     * At most one pending bitmap is held; loadDetailImage clears it on every call, whether or not
     * its uri matches.
     */
    private PendingBitmap pendingLoad;
    protected int thumbnailSize, previewSize;
    /**
     * LoadTask reads this under pauseLock and waits while it is true; change it only through
     * onResult so waiting workers are woken.
     */
    protected boolean paused = false;
    private Bitmap placeholderBitmap;
    /**
     * When true, a placeholder bitmap is shown inside the TaskDrawable during a load and when a
     * load returns nothing.
     */
    private boolean showPlaceholder = false;
    public static int unsetValue = -1;
    private Context context;
    protected Resources resources;
    private boolean fadeIn = false;
    /**
     * When true, LoadTask skips both cache and fetch and drops its progress and final results.
     */
    private boolean disabled = false;
    private Executor executor;
    private List<UpdateListener> listeners;
    /**
     * Guards paused and is the monitor that workers wait on; onResult and LoadTask.onCancelled
     * call notifyAll on it.
     */
    private final Object pauseLock = new Object();

    /**
     * Holds the most recently started scale task; each scaleBitmapAsync call replaces it.
     */
    private AsyncTask<Void, Void, Bitmap> loadTask;
    /**
     * Mutable ARGB_8888 copy of the empty_photo drawable, which LoadTask substitutes for type-1
     * items under the AlbumPolicy mode check.
     */
    public Bitmap emptyPhotoBitmap;

    /**
     * initialize queues a cache flush (CacheTask code 1) before the sizes are read. The executor
     * comes from the application's thread pool, so the context must belong to a GalleryApp.
     * emptyPhotoBitmap is made here only when AlbumPolicy allows it; otherwise setEmptyPhoto
     * creates it later.
     */
    protected ImageWorker(final Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.imageCache = ImageCache.getInstance(context);
        initialize();
        previewSize = resources.getDimensionPixelSize(R.dimen.size_preview);
        thumbnailSize = resources.getDimensionPixelSize(R.dimen.size_thumbnail);
        executor = ((GalleryApp) context.getApplicationContext()).getThreadPool().getExecutor();
        listeners = new ArrayList<>();
        if (AlbumPolicy.enabled && AlbumPolicy.mode == 0x0a) {
            emptyPhotoBitmap = ((BitmapDrawable) context.getDrawable(R.drawable.empty_photo)).getBitmap()
                    .copy(Bitmap.Config.ARGB_8888, true);
        }
        setPlaceholderId(R.drawable.empty_photo);
    }

    /**
     * Creates emptyPhotoBitmap on first use. A null view is allowed, and then only the bitmap is
     * prepared.
     */
    public void setEmptyPhoto(Context context, PhotoDetailView imageView) {
        if (emptyPhotoBitmap == null)
            emptyPhotoBitmap = ((BitmapDrawable) context.getDrawable(R.drawable.empty_photo)).getBitmap()
                    .copy(Bitmap.Config.ARGB_8888, true);
        if(imageView != null){
            imageView.setImageDrawable(createDrawable(emptyPhotoBitmap));
        }
    }

    /**
     * Uses a type-2 key. The callback gets the success flag and whether the bitmap is at least as
     * wide as it is tall.
     */
    public void loadImageWithCallback(MediaItem item, ImageView imageView, LoadCallback c) {
        if (item == null || imageView == null) {
            return;
        }
        loadCachedOrFetch(new CacheKey(item, 2), imageView, c);
    }

    public void loadImage(MediaItem item, ImageView imageView, LoadCallback c) {
        loadImageWithCallback(item, imageView, c);
    }

    /**
     * Type-1 items stop after the small cached or fetched image. Other items get a type-2 small
     * image first, and its callback then runs loadSizedImage with the landscape flag from that
     * image. On a cache hit the callback runs at once on the calling thread.
     */
    public void displayImage(final MediaItem item, final ImageView imageView) {
        if (item == null || imageView == null) {
            return;
        }

        CacheKey cacheKey;

        if (item.getItemType() == 1) {
            cacheKey = new CacheKey(item, 1);
            loadCachedOrFetch(cacheKey, imageView, null);
            return;
        }

        cacheKey = new CacheKey(item, 2);
        loadCachedOrFetch(cacheKey, imageView, new LoadCallback() {

            @Override
            public void onLoaded(boolean success, boolean isLandscape) {
                loadSizedImage(item, imageView, isLandscape);
            }
        });
    }

    /**
     * Behaves like displayImage, but the second stage uses the view's measured size instead of
     * screen-based sizing.
     */
    public void displayWithGlide(final MediaItem item, final ImageView imageView) {
        if (item == null || imageView == null) {
            return;
        }

        CacheKey cacheKey;

        if (item.getItemType() == 1) {
            cacheKey = new CacheKey(item, 1);
            loadCachedOrFetch(cacheKey, imageView, null);
            return;
        }

        cacheKey = new CacheKey(item, 2);
        loadCachedOrFetch(cacheKey, imageView, new LoadCallback() {

            @Override
            public void onLoaded(boolean success, boolean isLandscape) {
                // A view that is not measured yet reports zero, and then the Glide stage is
                // skipped and the small image stays.
                if (imageView.getMeasuredWidth() > 0 && imageView.getMeasuredHeight() > 0) {
                    // The current drawable is the Glide placeholder, so the small image stays
                    // visible while decoding. The MediaStoreSignature combines mime type,
                    // modification date and rotation, so a changed file misses Glide's cache.
                    Glide.with(context)
                            .load(item.getUri()).asBitmap()
                            .placeholder(imageView.getDrawable()).dontAnimate().dontTransform()
                            .signature(new MediaStoreSignature(item.getMimeType(), item.getDateModified(), item.getRotation()))
                            .override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight())
                            .priority(Priority.IMMEDIATE).into(imageView);
                }
            }
        });
    }

    /**
     * Same first stage as displayImage, but the follow-up is decodeAndLoad, which sizes the decode
     * against a memory budget.
     */
    public void displayThumbnail(final MediaItem item, final ImageView imageView) {

        if (item == null || imageView == null) {
            return;
        }
        CacheKey cacheKey = new CacheKey(item, 2);
        loadCachedOrFetch(cacheKey, imageView, new LoadCallback() {

            @Override
            public void onLoaded(boolean success, boolean isLandscape) {
                decodeAndLoad(item, imageView, isLandscape);
            }
        });
    }

    /**
     * Picks the Glide target size. A view area at or below (displaySize/scaleRatio)² counts as too
     * small, and then the screen width is used instead. For example, with displaySize 1080 and
     * scaleRatio 2 the limit is 540² = 291600, so a 300x300 view (90000) gets width
     * screenWidth*previewRatio and a height from the item's aspect ratio. Larger views are scaled
     * up by scaleRatio.
     */
    public void loadSizedImage(MediaItem item, ImageView imageView, boolean isLandscape) {

        int targetWidth = imageView.getMeasuredWidth();
        int targetHeight = imageView.getMeasuredHeight();
        if (targetWidth * targetHeight <= ((ScreenUtils.displaySize / ScreenUtils.scaleRatio) *
                (ScreenUtils.displaySize / ScreenUtils.scaleRatio))) {
            // Defaults to the screen's aspect ratio when the item width is 0, which avoids a
            // division by zero.
            float scale = (float) ScreenUtils.screenHeight / (float) ScreenUtils.screenWidth;
            if (item.getWidth() != 0) {
                scale = (float) item.getHeight() / (float) item.getWidth();
            }
            targetWidth = (int) (ScreenUtils.screenWidth * ScreenUtils.previewRatio);
            targetHeight = (int) (scale * (ScreenUtils.screenWidth * ScreenUtils.previewRatio));
        } else {
            targetWidth = (int) (targetWidth * ScreenUtils.scaleRatio);
            targetHeight = (int) (targetHeight * ScreenUtils.scaleRatio);
        }
        // Zero or negative targets skip the Glide request entirely.
        if (targetWidth > 0 && targetHeight > 0) {
            Glide.with(context)
                    .load(item.getUri()).asBitmap()
                    .placeholder(imageView.getDrawable()).dontAnimate().dontTransform()
                    .signature(new MediaStoreSignature(item.getMimeType(), item.getDateModified(), item.getRotation()))
                    .override(targetWidth, targetHeight)
                    .priority(Priority.IMMEDIATE).into(imageView);
        }
    }

    /**
     * A bounds-only decode reads the file's dimensions without loading pixels; if that fails, the
     * item's stored size is used instead. The pixel budget is
     * (screenHeight*memoryRatio)*(screenWidth*memoryRatio). Images over budget are resized to
     * about the budget with their aspect kept. Images over largeImageRatio times the budget are
     * also multiplied by scaleRatio and flagged as large.
     */
    public synchronized void decodeAndLoad(final MediaItem item, final ImageView imageView,
                                final boolean isLandscape) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item.getFilePath(), options);
        int width, height;
        if (options.outWidth != 0 && options.outHeight != 0) {
            width = options.outWidth;
            height = options.outHeight;
        } else {
            width = item.getWidth();
            height = item.getHeight();
        }
        // With no usable size from either source nothing is loaded and the view keeps its current
        // image.
        if ((width != 0) && (height != 0)) {
            final int realSize = width * height;
            final float imageMemory = ScreenUtils.screenHeight * ScreenUtils.getMemoryRatio()
                    * (ScreenUtils.screenWidth * ScreenUtils.getMemoryRatio());
            BitmapTypeRequest<Uri> bm = Glide.with(context)
                    .load(item.getUri())
                    .asBitmap();
            bm.placeholder(imageView.getDrawable());
            // Example: budget 1000x2000 = 2,000,000 and image 4000x3000 = 12,000,000, so ratio
            // 0.75. Then width = sqrt(2,000,000/0.75) ≈ 1633 and height = 1224, which is about the
            // budget.
            boolean scaleStatus = realSize > (int) imageMemory;
            // Set only for images far above the memory budget
            boolean largeImage = false;
            if (scaleStatus) {
                float imageRatio = 1.0F * height / width;
                int imageWidth = 0;
                int imageHeight = 0;
                if (realSize > ScreenUtils.largeImageRatio * imageMemory) {
                    imageWidth = (int) (ScreenUtils.scaleRatio * Math.sqrt(imageMemory / imageRatio));
                    imageHeight = (int) (imageWidth * imageRatio);
                    largeImage = true;
                } else {
                    imageWidth = (int) Math.sqrt(imageMemory / imageRatio);
                    imageHeight = (int) (imageWidth * imageRatio);
                }
                bm.override(imageWidth, imageHeight);
            }
            // These capture the full file dimensions for the large-image path, whereas the normal
            // path reads the decoded bitmap's size.
            final int imageWidth = width;
            final int imageHeight = height;
            final boolean final_scaleStatus = largeImage;
            // For large images, a PhotoDetailView gets the uri with the full dimensions plus the
            // decoded bitmap as its preview. Other views get the bitmap directly, or rotated
            // through scaleBitmapAsync. For normal images, a side of 4096 or more goes to
            // scaleBitmapAsync in fixed-size mode; the third argument tells it which side to fix.
            BitmapImageViewTarget bt = new BitmapImageViewTarget(imageView) {

                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                    if (bitmap != null) {
                        if (final_scaleStatus) {
                            if (imageView instanceof PhotoDetailView) {
                                ((PhotoDetailView) imageView).setImage(
                                        ImageSource.fromUri(item.getUri()).withDimensions(imageWidth, imageHeight),
                                        ImageSource.fromBitmap(bitmap));
                            } else {
                                int orientation = item.getRotation();
                                if (orientation == 0) {
                                    imageView.setImageDrawable(createDrawable(bitmap));
                                } else {
                                    scaleBitmapAsync(bitmap, imageView, true, imageHeight, imageWidth, false, orientation, isLandscape);
                                }
                            }
                        } else {
                            int bmHeight = bitmap.getHeight();
                            int bmWidth = bitmap.getWidth();
                            if (bmHeight >= 4096) {
                                scaleBitmapAsync(bitmap, imageView, false, bmHeight, bmWidth, true,
                                    item.getRotation(), isLandscape);
                            } else if (bmWidth >= 4096) {
                                scaleBitmapAsync(bitmap, imageView, true, bmHeight, bmWidth, true,
                                    item.getRotation(), isLandscape);
                            } else {
                                int orientation = item.getRotation();
                                if (orientation == 0) {
                                    imageView.setImageDrawable(createDrawable(bitmap));
                                } else {
                                    scaleBitmapAsync(bitmap, imageView, true, bmHeight, bmWidth,
                                            false, orientation, isLandscape);
                                }
                            }
                        }
                    }
                    // After each delivery, the long stored under the file path in the "Gallery"
                    // preferences is removed if it is positive. This runs even when the bitmap is
                    // null.
                    SharedPreferences share = context.getSharedPreferences("Gallery", Context.MODE_PRIVATE);
                    String path = item.getFilePath();
                    long gifTime = share.getLong(path, 0);
                    if (gifTime > 0) {
                        share.edit().remove(path).apply();
                    }
                }
            };
            bm.signature(new MediaStoreSignature(item.getMimeType(), item.getDateModified(), item.getRotation()));
            boolean isFolder = false;
            // Views with the id_slideShowAdapter id keep Glide's default format; all other views
            // prefer ARGB_8888.
            try {
                if (imageView.getId() == R.id.id_slideShowAdapter) {
                    isFolder = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isFolder) {
                bm.format(DecodeFormat.PREFER_ARGB_8888);
            }
            // Skipping the memory cache makes each call decode again; the result goes to the
            // target above.
            bm.skipMemoryCache(true).into(bt);
        }
    }

    /**
     * Resizes or rotates off the main thread. Parameters are copied into finals for the anonymous
     * task. The view is held weakly so a pending task does not keep it alive. Fixed-size mode
     * (isCurrentMemory) sets one side to 4096*scaleRatio. The other mode only shrinks when the
     * longer side is over 4096.
     */
    private synchronized void scaleBitmapAsync(Bitmap bitmap,
                                               ImageView imageView, Boolean isLandscape_before, int finalHeight, int finalWidth,
                                               boolean isCurrentMemory, int orientation, boolean isLandscape) {
        final WeakReference<ImageView> imageViewReference = new WeakReference<>(imageView);
        final Bitmap bm = bitmap;
        final Boolean landscape = isLandscape_before;
        final int height = finalHeight;
        final int width = finalWidth;
        final boolean current_memory = isCurrentMemory;
        final int rotation = orientation;
        final boolean isLand = isLandscape;
        final int memory = 4096;
        loadTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... arg0) {
                try {
                    Bitmap newbm = bm;
                    boolean isLandscape = landscape;
                    int finalWidth = width;
                    int finalHeight = height;
                    boolean isCurrentMemory = current_memory;
                    int orientation = rotation;
                    boolean mOrientationDetermined = isLand;
                    // When a rotation is recorded, the bitmap is rotated only if its shape
                    // disagrees with the expected orientation. The dimensions are then read again
                    // and the landscape flag is reset to whether the height is under 4096.
                    if (orientation != 0) {
                        // Rotate only when the bitmap's shape differs from the expected orientation
                        boolean widthFirst = finalWidth >= finalHeight;
                        if (mOrientationDetermined != widthFirst) {
                            newbm = BitmapUtils.rotateBitmap(bm, orientation, false);
                        }
                        finalWidth = newbm.getWidth();
                        finalHeight = newbm.getHeight();
                        isLandscape = finalHeight < memory;
                    }
                    if (!isCurrentMemory) {
                        try {
                            int bmwidth;
                            int bmheight;
                            // The factor is 4096*scaleRatio divided by the longer side when that
                            // side exceeds 4096, and 1 otherwise. The longer side then becomes
                            // that side times the factor.
                            int scale = Math.max(finalWidth, finalHeight);
                            float scalue;
                            if (memory < scale) {
                                scalue = (float) memory * ScreenUtils.scaleRatio / (float) scale;
                            } else {
                                scalue = 1.0f;
                            }
                            if (finalWidth > finalHeight) {
                                bmwidth = (int) (scale * scalue);
                                bmheight = (int) (1.0f * bmwidth * (scalue * (float) finalHeight / (float) finalWidth));
                            } else {
                                bmheight = (int) (scale * scalue);
                                bmwidth = (int) (1.0f * bmheight * (scalue * (float) finalWidth / (float) finalHeight));
                            }
                            newbm = Bitmap.createScaledBitmap(newbm, bmwidth, bmheight, true);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Fixed-size example: with scaleRatio 0.5, the fixed side is 2048. A
                        // landscape 5000x3000 bitmap then becomes 2048 wide and 3000/5000*2048 =
                        // 1228 tall.
                        int bmwidth = (int) (4096 * ScreenUtils.scaleRatio);
                        int bmheight = 0;
                        if (isLandscape) {
                            bmheight = (int) (1.0F * finalHeight / finalWidth * bmwidth);
                            try {
                                newbm.setConfig(BitmapUtils.getConfig(newbm));
                                newbm = Bitmap.createScaledBitmap(newbm, bmwidth, bmheight, true);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        } else {
                            bmheight = (int) (1.0F * finalWidth / finalHeight * bmwidth);
                            try {
                                newbm.setConfig(BitmapUtils.getConfig(newbm));
                                newbm = Bitmap.createScaledBitmap(newbm, bmheight, bmwidth, true);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return newbm;
                } catch (Error e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    if (imageView.getDrawable() != null && result != null) {
                        float drawableWidth = imageView.getDrawable().getIntrinsicWidth();
                        float drawableHeight = imageView.getDrawable().getIntrinsicHeight();
                        // The result is applied only when its landscape or portrait shape matches
                        // the current drawable's, so a late result does not replace a differently
                        // shaped image. With no drawable it is set whenever result is not null.
                        boolean same = (result.getWidth() > result.getHeight()) == (drawableWidth > drawableHeight);
                        if (same) {
                            imageView.setImageDrawable(createDrawable(result));
                        }
                    } else if (result != null) {
                        imageView.setImageDrawable(createDrawable(result));
                    }
                }
            }

        };
        loadTask.execute();
    }

    /**
     * On a mini-cache hit the bitmap is set and the callback runs at once with success true; a
     * square counts as landscape. A recycled cached bitmap makes both the mini and the thumbnail
     * entries invalid, and the code falls through to a fresh load. If the view already runs a task
     * for the same item, nothing new starts and this call's callback never fires.
     */
    private void loadCachedOrFetch(CacheKey cacheKey, ImageView imageView,
                                   LoadCallback c) {
        if (cacheKey == null) {
            return;
        }
        String miniKey = cacheKey.getMiniKey();
        if (imageView != null && imageCache != null) {
            BitmapDrawable bitmapDrawable = imageCache.getMiniDrawable(miniKey);
            if (bitmapDrawable != null) {
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    imageView.setImageBitmap(bitmap);
                    if (c != null) {
                        c.onLoaded(true, bitmap.getWidth() >= bitmap.getHeight());
                    }
                    return;
                } else {
                    imageCache.invalidate(miniKey, cacheKey.getThumbnailKey());
                }
            }
        }
        Bitmap bitmap = null;

        // The placeholder is shown inside the TaskDrawable only when showPlaceholder is set;
        // otherwise the TaskDrawable wraps a null bitmap.
        if (bitmap == null && showPlaceholder) {
            bitmap = placeholderBitmap;
        }
        if (shouldReload(cacheKey, imageView)) {
            LoadTask task = new LoadTask(context, cacheKey, imageView, c);
            if(imageView != null){
                // Putting the TaskDrawable in the view is what lets shouldReload, cancelLoad and
                // LoadTask.getTargetView find this task later.
                imageView.setImageDrawable(new TaskDrawable(resources, bitmap, task));
            }
            task.executeOnExecutor(executor);
        }
    }

    /**
     * Like the public loaders, it returns early on a null item or view, so loadCachedOrFetch never
     * sees a null view from here.
     */
    private void loadWithType(MediaItem item, ImageView imageView,
                              LoadCallback c, int type) {

        if (item == null || imageView == null) {
            return;
        }

        CacheKey cacheKey = new CacheKey(item, type);
        loadCachedOrFetch(cacheKey, imageView, c);
    }

    // For thumbnail loading.
    public void loadThumbnail(MediaItem item, ImageView imageView,
                              LoadCallback c) {
        loadWithType(item, imageView, c, 2);
    }

    /**
     * Consumes pendingLoad before matching, so a pending bitmap for another uri is discarded. If
     * it matches, the detail view gets the future's bitmap after the small image; otherwise
     * decodeAndLoad runs. A null view still starts a LoadTask, but that task has no target, so the
     * callback never fires.
     */
    public void loadDetailImage(final MediaItem item,
                                final PhotoDetailView imageView) {
        if (item == null) {
            return;
        }
        // Try to load from thumbnail cache
        CacheKey cacheKey = new CacheKey(item, 2);
        Uri uri = item.getUri();
        final PendingBitmap usePending = pendingLoad;
        pendingLoad = null;
        if (usePending != null && usePending.matchesUri(uri)) {
            loadCachedOrFetch(cacheKey, imageView, new DetailCallback(item, uri, imageView, context) {

                @Override
                protected void onResult(boolean isLandscape) {
                    setFromPendingBitmap(imageView, usePending);
                }

            });
        } else {
            loadCachedOrFetch(cacheKey, imageView, new DetailCallback(item, uri, imageView, context) {

                @Override
                protected void onResult(boolean isLandscape) {
                    decodeAndLoad(item, imageView, isLandscape);
                }

            });
        }
    }

    /**
     * future.get may block, so it runs on the executor. The view update is posted back to the
     * view's thread and uses the same shape check as scaleBitmapAsync, so a mismatched late bitmap
     * is ignored.
     */
    private void setFromPendingBitmap(final PhotoDetailView imageView, final PendingBitmap usePending) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = usePending.getBitmap();
                if (bitmap != null && (!bitmap.isRecycled()))
                    imageView.post(new Runnable() {

                        @Override
                        public void run() {
                            if (imageView.getDrawable() != null) {
                                float drawableWidth = imageView.getDrawable().getIntrinsicWidth();
                                float drawableHeight = imageView.getDrawable().getIntrinsicHeight();
                                boolean same = (bitmap.getWidth() > bitmap.getHeight()) == (drawableWidth > drawableHeight);
                                if (same) {
                                    imageView.setImageDrawable(createDrawable(bitmap));
                                }
                            } else {
                                imageView.setImageDrawable(createDrawable(bitmap));
                            }
                        }
                    });
            }
        });
    }

    /**
     * Decodes the resource at once on the calling thread and replaces the previous placeholder.
     */
    public void setPlaceholderId(int placeholderId) {
        this.placeholderBitmap = BitmapFactory.decodeResource(resources,
                placeholderId);
    }

    public interface LoadCallback {
        public void onLoaded(boolean success, boolean isLandscape);
    }

    /**
     * Cancels the LoadTask tied to the view and clears any Glide request on it, so a reused view
     * receives neither old result.
     */
    public static void cancelLoad(ImageView imageView) {
        LoadTask task = getBitmapTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
        Glide.clear(imageView);
    }

    public static void cancelWork(ImageView imageView) {
        cancelLoad(imageView);
    }

    public static boolean hasJellyBean() {
        return ImageUtil.isJellyBeanOrLater();
    }

    /**
     * Keys compare by toString, which is the item id alone. So two requests for one item count as
     * the same even if the type or date differs, and then false is returned. A task for a
     * different item is cancelled and true is returned; a view with no task also gets true.
     */
    public static boolean shouldReload(Object key, ImageView imageView) {
        boolean result = true;
        LoadTask task = getBitmapTask(imageView);
        if (task != null) {
            CacheKey oldKey = task.key;
            if (oldKey != null && oldKey.toString().equals(key.toString())) {
                result = false;
            } else {
                task.cancel(true);
            }
        }

        return result;
    }

    /**
     * Returns null when the view shows no TaskDrawable or the weakly held task has been collected.
     */
    private static LoadTask getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof TaskDrawable) {
                return ((TaskDrawable) drawable).getTask();
            }
        }

        return null;
    }

    /**
     * With fadeIn set, the image fades from transparent to the drawable over 200 ms.
     */
    private void setImageWithFade(ImageView imageView, Drawable drawable) {
        if (fadeIn) {
            TransitionDrawable drawable2 = new TransitionDrawable(
                    new Drawable[] {new ColorDrawable(0x00000000), drawable});
            imageView.setImageDrawable(drawable2);
            drawable2.startTransition(200);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Wraps the bitmap in a drawable and stores it in the mini or thumbnail cache. When isDCIM is
     * true the drawable is returned but not cached. The result is null when the bitmap is null or
     * the cache has been destroyed.
     */
    private BitmapDrawable cacheBitmap(String key, Bitmap bitmap, boolean isMiniThumbnail, boolean isDCIM) {
        BitmapDrawable drawable = null;
        if (bitmap != null && imageCache != null) {
            drawable = createDrawable(bitmap);
            if (!isDCIM) {
                if (isMiniThumbnail) {
                    imageCache.putMini(key, drawable);
                } else {
                    imageCache.putThumbnail(key, drawable);
                }
            }
        }
        return drawable;
    }

    /**
     * success is true only when the loaded drawable was set. With a placeholder the callback still
     * runs, with false. With neither a drawable nor a placeholder, the callback does not run.
     */
    private void applyDrawable(BitmapDrawable drawable, ImageView imageView, LoadCallback c) {
        boolean success = false;
        if (imageView != null) {
            if (drawable != null) {
                setImageWithFade(imageView, drawable);
                success = true;
            } else {
                if (showPlaceholder) {
                    drawable = new BitmapDrawable(resources, placeholderBitmap);
                    setImageWithFade(imageView, drawable);
                }
            }
        }
        if (c != null && drawable != null) {
            c.onLoaded(success, (drawable.getBitmap().getWidth() >= drawable.getBitmap().getHeight()) ? true : false);
        }
    }

    protected void flushCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    protected void clearCache() {
        if (imageCache != null) {
            imageCache.clear();
        }
    }

    protected void closeCache() {
        if (imageCache != null) {
            imageCache.close();
        }
    }

    /**
     * Nulling the field makes later loads skip all cache reads and writes.
     */
    protected void destroyCache() {
        if (imageCache != null) {
            imageCache.release();
            imageCache = null;
        }
    }

    /**
     * params[0] selects the operation: 0 clear, 1 flush, 2 close, 3 destroy, 4
     * invalidate(params[1], params[2]). Other codes do nothing and are returned unchanged.
     */
    protected class CacheTask extends AsyncTask<Object, Void, Integer> {
        protected Integer runOperation(Object... params) {
            int operationCode = (Integer) params[0];
            String key;
            switch (operationCode) {
                case 0:
                    clearCache();
                    break;
                case 1:
                    flushCache();
                    break;
                case 2:
                    closeCache();
                    break;
                case 3:
                    destroyCache();
                    break;
                case 4:
                    key = (String) params[1];
                    String oldKey = (String) params[2];
                    imageCache.invalidate(key, oldKey);
                    break;

            }
            return operationCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            switch (result) {
                case 4:
                    notifyListeners();
                    break;

            }
        }

        @Override
        protected Integer doInBackground(Object... params) {
            return runOperation(params);
        }

    }

    public interface UpdateListener {
        public void onUpdate();
    }

    /**
     * Adding the modification date to cacheKey gives an edited file new cache entries.
     * getThumbnailKey uses a different suffix for type 2 than for other types.
     */
    public class CacheKey {
        final String itemId;
        final String cacheKey;
        final int type;
        private MediaItem item;

        public CacheKey(MediaItem item, int type) {
            this.item = item;
            this.itemId = item.toString();
            this.cacheKey = item.toString() + item.getDateModified();
            this.type = type;
        }

        public MediaItem getItem() {
            return item;
        }

        public String getMiniKey() {
            return cacheKey + ":mini";
        }

        public String getThumbnailKey() {
            if (type == 2) {
                return cacheKey + ":thumbnail_4_moments";
            }
            return cacheKey + ":thumbnail";
        }

        /**
         * Returns the id without the date or type; shouldReload relies on this to treat requests
         * for one item as the same.
         */
        public String toString() {
            return itemId;
        }
    }

    /**
     * Runs the slow path for loadCachedOrFetch. It waits while paused, tries the thumbnail cache,
     * then requests and rotates the image from the item. It stores the result and delivers it only
     * if the view still points at this task.
     */
    private class LoadTask extends AsyncTask<Void, BitmapDrawable, BitmapDrawable> {
        private CacheKey key;
        private final LoadCallback callback;
        private final WeakReference<ImageView> viewRef;
        private ImageRequest fetcher;
        private Context context;

        public LoadTask(Context context, CacheKey key, final ImageView imageView, LoadCallback callback) {
            this.context = context;
            this.key = key;
            if (imageView != null)
                this.viewRef = new WeakReference<>(imageView);
            else
                this.viewRef = null;
            this.callback = callback;

        }

        @Override
        protected BitmapDrawable doInBackground(Void... arg0) {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                int type = key.type;
                final MediaItem item = key.getItem();
                String miniKey = key.getMiniKey();
                String thumbnailKey = key.getThumbnailKey();
                Bitmap bitmap = null;
                boolean hasMiniThumbnail = false;
                synchronized (pauseLock) {
                    // The loop checks again after each wake, so a task cancelled or released by
                    // onResult(false) stops waiting.
                    while (paused && !isCancelled()) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (imageCache != null && !isCancelled() && !disabled) {
                    bitmap = imageCache.getThumbnail(thumbnailKey);
                    // True when the thumbnail cache had the bitmap. The flag stops the bitmap
                    // being stored in the thumbnail cache again further down.
                    hasMiniThumbnail = bitmap != null;
                }

                // A fetch failure is logged and leaves bitmap null. Rotation applies only to
                // fetched bitmaps, because cached ones were stored after rotation.
                if (bitmap == null && !isCancelled() && !disabled && item != null) {
                    fetcher = (ImageRequest) item.requestImage(type);
                    try {
                        bitmap = fetcher.loadBitmap();
                    } catch (Exception e) {
                        Log.d("ImageWorker", "request bitmap failed -- item = " + item, e);
                    }
                    int rotation = item.getRotation();
                    if (bitmap != null) {
                        if (rotation != 0) {
                            bitmap = BitmapUtils.rotateBitmap(bitmap, rotation, true);
                        }
                    }
                }
                final MediaItem keyItem = key.getItem();
                // For type-1 items, AlbumPolicy is refreshed and, under its mode check,
                // emptyPhotoBitmap replaces a missing result or an item that is not available.
                if (bitmap == null) {
                    if (keyItem != null && keyItem.getItemType() == 1) {
                        AlbumPolicy.refresh();
                        if (AlbumPolicy.mode == 0x0a) {
                            bitmap = emptyPhotoBitmap;
                        }
                    }
                } else {
                    if (keyItem != null && keyItem.getItemType() == 1) {
                        AlbumPolicy.refresh();
                        if (AlbumPolicy.mode == 0x0a) {
                            if (!(keyItem.isAvailable())) {
                                bitmap = emptyPhotoBitmap;
                            }
                        }
                    }
                }
                // Type-1 results are returned without caching. Other results always go into the
                // mini cache. They go into the thumbnail cache only when they did not come from
                // it.
                if (bitmap != null) {
                    if (keyItem != null && keyItem.getItemType() == 1) {
                        return cacheBitmap(miniKey, bitmap, true, true);
                    } else {
                        BitmapDrawable miniDrawable = createDrawable(bitmap);
                        cacheBitmap(miniKey, bitmap, true, false);
                        if (!hasMiniThumbnail) {
                            return cacheBitmap(thumbnailKey, bitmap, false, false);
                        }
                        return miniDrawable;
                    }
                }
            } catch (Error e) {
                return null;
            }
            return null;
        }

        /**
         * Applies an intermediate drawable without running the callback, under the same cancel and
         * target checks as the final result.
         */
        @Override
        protected void onProgressUpdate(BitmapDrawable... progress) {
            if (isCancelled() || disabled) {
                return;
            }
            ImageView imageView = getTargetView();
            if (imageView != null) {
                applyDrawable(progress[0], imageView, null);
            }
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            // A result for a reused or collected view is dropped, so the callback does not fire
            // for a view that now belongs to another item.
            if (isCancelled() || disabled) {
                return;
            }
            ImageView imageView = getTargetView();
            if (imageView == null) {
                return;
            }
            applyDrawable(drawable, imageView, callback);
        }

        /**
         * Cancels any request still in flight for the item and wakes the workers waiting on
         * pauseLock so they check their state again.
         */
        @Override
        protected void onCancelled(BitmapDrawable d) {
            if (fetcher != null) {
                fetcher.cancel();
            }
            super.onCancelled(d);
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        /**
         * Returns null when the view is gone or now holds a different task's TaskDrawable, which
         * means it was reused for another item.
         */
        private ImageView getTargetView() {
            ImageView imageView = null;
            if (viewRef == null) {
                return null;
            }
            imageView = viewRef.get();
            if (imageView != null) {
                if (this != getBitmapTask(imageView)) {
                    imageView = null;
                }
            }
            return imageView;
        }

    }

    /**
     * Holds the task weakly, so the drawable left in a view does not keep a finished task alive.
     */
    public static class TaskDrawable extends BitmapDrawable {
        private final WeakReference<LoadTask> taskRef;

        public TaskDrawable(Resources resources, Bitmap bm, LoadTask task) {
            super(resources, bm);
            taskRef = new WeakReference<>(task);
        }

        public LoadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Queues a cache flush (operation code 1) on a background task.
     */
    public void initialize(){
        new CacheTask().execute(1);
    }

    /**
     * ImageUtils decides between a plain BitmapDrawable and a RecyclableDrawable.
     */
    public BitmapDrawable createDrawable(Bitmap bitmap) {
        return (ImageUtils.useBitmapDrawable() ? new BitmapDrawable(resources, bitmap)
                : new RecyclableDrawable(resources, bitmap));
    }

    public void resume() {
        onResult(false);
    }

    /**
     * true pauses the workers. false resumes them and calls notifyAll, because waiting tasks
     * re-check paused only when woken.
     */
    public void onResult(boolean value) {
        synchronized (pauseLock) {
            paused = value;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    public void pause() {
        onResult(true);
    }

    /**
     * Runs on whatever thread calls it; CacheTask calls it from onPostExecute after an invalidate.
     */
    public void notifyListeners() {
        if (listeners != null) {
            for (UpdateListener listener : listeners) {
                listener.onUpdate();
            }
        }
    }

    public void addListener(UpdateListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(UpdateListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Only one pending load is kept; a later call replaces an earlier one that was not consumed.
     */
    public void setPendingLoad(Uri uri, Future<Bitmap> future) {
        pendingLoad = new PendingBitmap(uri, future);
    }

    public void setShowPlaceholder(boolean show) {
        showPlaceholder = show;
    }

    /**
     * The success flag is ignored. Nothing happens without a view. A type-1 item marked for direct
     * load is handed to showMediaItem. A view showing a GIF gets the uri directly. Everything else
     * goes to onResult with the landscape flag.
     */
    public abstract static class DetailCallback implements LoadCallback {
        protected Uri uri;
        protected Context context;
        protected PhotoDetailView view;
        protected MediaItem item;

        public DetailCallback(MediaItem item, Uri uri, PhotoDetailView view, Context context) {
            this.item = item;
            this.uri = uri;
            this.view = view;
            this.context = context;
        }

        @Override
        public void onLoaded(boolean success, boolean isLandscape) {

            if (view == null) {
                return;
            }
            if (item.isDirectLoad()
                    && item.getItemType() == 1) {
                view.showMediaItem(item);
                return;
            }

            if (view.getIsGif()) {
                view.setImageURI(uri);
            } else {
                onResult(isLandscape);
            }
        }

        protected abstract void onResult(boolean isLandscape);

    }

    /**
     * Pairs a uri with a future bitmap, so loadDetailImage can use the bitmap only when it is for
     * the same uri.
     */
    public static class PendingBitmap {
        private Uri uri;
        private Future<Bitmap> future;

        public PendingBitmap(Uri uri, Future<Bitmap> future) {
            this.uri = uri;
            this.future = future;
        }

        public boolean matchesUri(Uri uri) {
            return this.uri.equals(uri);
        }

        /**
         * Blocks until the future completes, so call it off the main thread as
         * setFromPendingBitmap does. Returns null if interrupted or if the computation failed.
         */
        public Bitmap getBitmap() {
            try {
                return future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
