/*
 * Narrows the local media album to one bucket by adding a bucket_id condition to the parent's
 * selection, with the bucket id as its only argument. The constructor picks images or videos. When
 * no name is given, it queries the newest row of the bucket for the display name and the parent
 * folder of that file.
 */
package com.ralsalia.gallery3d.data;

import android.database.Cursor;
import android.provider.MediaStore;

import com.ralsalia.gallery3d.app.GalleryApp;

import java.io.File;

/**
 * The images, or the videos, of one bucket (folder), newest first. A bucket album made from its
 * path alone reads its name and folder from its newest item.
 */
public class LocalBucketAlbum extends LocalMediaAlbum {
    private final int bucketId;
    private String name;

    public LocalBucketAlbum(Path path, GalleryApp app, int bucketId, boolean isImage,
                            String name) {
        super(path, isImage ? TYPE_IMAGE : TYPE_VIDEO, app);
        // Set before readBucket, since the query's selection arguments read bucketId.
        this.bucketId = bucketId;
        this.name = name;
        if (name == null) {
            readBucket();
        }
    }

    private void readBucket() {
        Cursor cursor = app.getContentResolver().query(FILES_URI, new String[]{
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA}, getSelection(), getSelectionArgs(), SORT_ORDER);
        // With a null cursor or an empty bucket, name stays null and getTitle gives an empty
        // string.
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
                String data = cursor.getString(1);
                path = data == null ? null : new File(data).getParent();
            }
        } finally {
            cursor.close();
        }
    }

    public int getBucketId() {
        return bucketId;
    }

    @Override
    protected String getSelection() {
        return super.getSelection() + " AND bucket_id = ?";
    }

    @Override
    protected String[] getSelectionArgs() {
        return new String[]{String.valueOf(bucketId)};
    }

    @Override
    public String getTitle() {
        return name == null ? "" : name;
    }
}
