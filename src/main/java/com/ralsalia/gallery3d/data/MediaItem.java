package com.ralsalia.gallery3d.data;

import android.graphics.Bitmap;
import android.net.Uri;

import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.util.ThreadPool;

/**
 * One photo or video. Bitmaps come from newLoadJob: kind 1 is a thumbnail scaled to fit, kind 2
 * a square micro thumbnail.
 */
public abstract class MediaItem extends MediaObject {
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_MICROTHUMBNAIL = 2;

    private static final int THUMBNAIL_TARGET_SIZE = 640;
    private static final int MICROTHUMBNAIL_TARGET_SIZE = 200;

    /** The MediaStore media_type: 1 image, 3 video. */
    public int mMediaType;
    private GalleryFragment.State state;

    public MediaItem(Path path, long version) {
        super(path, version);
    }

    public static int getSizeFor(int kind) {
        switch (kind) {
            case TYPE_THUMBNAIL:
                return THUMBNAIL_TARGET_SIZE;
            case TYPE_MICROTHUMBNAIL:
                return MICROTHUMBNAIL_TARGET_SIZE;
            default:
                throw new RuntimeException("should only request thumb/microthumb from cache");
        }
    }

    public abstract ThreadPool.Job<Bitmap> newLoadJob(int kind);

    /**
     * Returns an ImageRequest that loads this item's bitmap of the given kind.
     */
    public Object requestImage(int type) {
        return new ImageRequest(this, type);
    }

    public Path getPath() {
        return mPath;
    }

    public String getItemPath() {
        return mPath.toString();
    }

    public String getFilePath() {
        return null;
    }

    /** The file path, under which the item is also remembered in preferences. */
    @Override
    public String getKey() {
        return getFilePath();
    }

    public Uri getUri() {
        return null;
    }

    public String getMimeType() {
        return "";
    }

    public long getSize() {
        return 0;
    }

    public long getDateModified() {
        return 0;
    }

    /** The time taken in milliseconds; items are ordered by it. */
    public long getDateInMs() {
        return 0;
    }

    public int getRotation() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getMaxSize() {
        return Math.max(getWidth(), getHeight());
    }

    public int getSampleSize() {
        return 1;
    }

    public String getTitle() {
        return "";
    }

    public int getSubCount() {
        return 0;
    }

    public int getFlags() {
        return 0;
    }

    /** 2 for an image, 4 for a video. */
    public int getMediaType() {
        return mMediaType == 3 ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE;
    }

    public boolean isGif() {
        return "image/gif".equalsIgnoreCase(getMimeType());
    }

    public FaceTag[] getFaceTags() {
        return null;
    }

    /** 1 for a DRM-protected item, whose bitmaps are never cached, else 0. */
    public int getItemType() {
        return getDrmState() == 1 ? 1 : 0;
    }

    /** False only for a DRM-protected item without valid rights. */
    public boolean isAvailable() {
        return getDrmState() != 1 || isDrmRightsValid();
    }

    /** True for a DRM-protected item that may be shown as it is. */
    public boolean isDirectLoad() {
        return getDrmState() == 1 && isDrmRightsValid();
    }

    /** 1 while the item's DRM type still has to be stored in the CacheService, else 0. */
    public int getCacheState() {
        return 0;
    }

    /** 1 for a DRM-protected file, else 0. */
    public int getDrmState() {
        return 0;
    }

    public int getDrmMethod() {
        return 0;
    }

    public boolean isDrmRightsValid() {
        return false;
    }

    /** 1 for an item in the private album, else 0. */
    public int getPrivateState() {
        return 0;
    }

    public void setState(GalleryFragment.State state) {
        this.state = state;
    }

    @Override
    public String toString() {
        String filePath = getFilePath();
        return filePath != null ? filePath : mPath.toString();
    }
}
