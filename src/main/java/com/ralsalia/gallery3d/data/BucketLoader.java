/*
 * Queries the MediaStore files table for rows of the chosen media types, sorted by datetaken then
 * _id, both descending. For each bucket it keeps only the first row it meets, so the
 * LinkedHashMap's insertion order puts buckets in the order of their newest item. Each entry
 * carries the bucket id, the bucket's display name and the parent folder of that first row's file.
 * The cursor is closed on every path, and cancellation is checked on each row and again after the
 * loop.
 */
package com.ralsalia.gallery3d.data;

import android.util.Log;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ralsalia.gallery3d.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lists the buckets (folders) that hold media of a type: 2 images, 4 videos, 6 both. The bucket
 * with the newest item comes first.
 */
public class BucketLoader {
    /**
     * queryBuckets reads these columns by position (0 id, 1 name, 2 data), so their order here
     * must not change.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATA,
    };

    /**
     * The selection on media_type for a type: 2 images, 4 videos, 6 both.
     */
    static String mediaTypeSelection(int type) {
        switch (type) {
            case MediaObject.MEDIA_TYPE_IMAGE:
                return "media_type=1";
            case MediaObject.MEDIA_TYPE_VIDEO:
                return "media_type=3";
            default:
                // Any type other than the image and video constants, 6 included, selects both
                // kinds.
                return "(media_type=1 OR media_type=3)";
        }
    }

    /**
     * Returns the buckets, or an empty array when the query fails or the job is cancelled.
     */
    public static BucketEntry[] queryBuckets(ThreadPool.JobContext jc, ContentResolver resolver,
                                             int type) {
        // Keyed by bucket id; iteration follows insertion order, which is the order buckets first
        // appear in the sorted rows.
        LinkedHashMap<Integer, BucketEntry> buckets = new LinkedHashMap<Integer, BucketEntry>();
        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), PROJECTION,
                mediaTypeSelection(type), null, "datetaken DESC, _id DESC");
        if (cursor == null) {
            Log.w("BucketLoader", "cannot open media database");
            return new BucketEntry[0];
        }
        try {
            // Cancellation stops the scan between rows.
            while (cursor.moveToNext() && !jc.isCancelled()) {
                int bucketId = cursor.getInt(0);
                // Later rows of a known bucket are older, so the folder comes from the bucket's
                // newest item.
                if (!buckets.containsKey(bucketId)) {
                    String data = cursor.getString(2);
                    // A null _data gives a null folder path.
                    String folder = data == null ? null : new File(data).getParent();
                    buckets.put(bucketId, new BucketEntry(bucketId, cursor.getString(1), folder));
                }
            }
        } finally {
            cursor.close();
        }
        // A partly scanned list is dropped, not returned.
        if (jc.isCancelled()) {
            return new BucketEntry[0];
        }
        ArrayList<BucketEntry> list = new ArrayList<BucketEntry>(buckets.values());
        return list.toArray(new BucketEntry[list.size()]);
    }

    public static class BucketEntry {
        public int bucketId;
        public String bucketName;
        private final String folderPath;

        public BucketEntry(int bucketId, String bucketName, String folderPath) {
            this.bucketId = bucketId;
            this.bucketName = bucketName;
            this.folderPath = folderPath;
        }

        /** The folder that holds the bucket's files. */
        public String getPath() {
            return folderPath;
        }
    }
}
