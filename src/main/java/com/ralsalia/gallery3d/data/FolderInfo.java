package com.ralsalia.gallery3d.data;

import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.util.PathConstants;

import java.util.ArrayList;

/**
 * One folder of the photo picker: its name, media path, item count and cover. type is 1 for all
 * photos, 2 for the camera folder, 3 for the folder last chosen (the return path), 0 for any
 * other.
 */
public class FolderInfo {
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_ALL = 1;
    public static final int TYPE_CAMERA = 2;
    public static final int TYPE_CHOSEN = 3;

    public String name;
    public String path;
    public int count;
    public MediaItem cover;
    public int type;

    public static FolderInfo fromMediaSet(MediaSet set) {
        FolderInfo info = new FolderInfo();
        info.name = set.getTitle();
        info.path = set.getObjectPath().toString();
        info.count = set.getItemCount();
        ArrayList<MediaItem> items = set.getMediaItems(0, 1);
        info.cover = items.isEmpty() ? null : items.get(0);
        String returnPath = GalleryAppImpl.getInstance().getDataManager().getReturnPath();
        if (set instanceof LocalBucketAlbum
                && ((LocalBucketAlbum) set).getBucketId() == PathConstants.CAMERA_BUCKET_ID) {
            info.type = TYPE_CAMERA;
        } else if (set instanceof LocalBucketAlbum || set instanceof MergeAlbum) {
            info.type = returnPath != null && returnPath.equals(set.getPath())
                    ? TYPE_CHOSEN : TYPE_OTHER;
        } else if (set instanceof LocalMediaAlbum) {
            info.type = TYPE_ALL;
        } else {
            info.type = TYPE_OTHER;
        }
        return info;
    }
}
