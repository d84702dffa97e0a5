/*
 * Walks the device's JPEG and PNG images, newest modification first, and hands those whose path
 * looks like a camera or pictures folder to BaseLoader.loadItem for hashing on a fixed thread
 * pool. Every other row goes to skipItem so progress still advances. Before the walk it reports
 * the row count and schedules the callback's timeout from it. The returned list is the shared
 * results list, which pool tasks may keep filling until shutdown returns.
 */
package com.bramerel.cleaner.loader;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bramerel.cleaner.util.ImageItem;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SimilarLoader extends BaseLoader {
    public static String TAG = SimilarLoader.class.getSimpleName();
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Keeps between 2 and 4 workers: 8 CPUs give min(7, 4) = 4, while 2 CPUs give min(1, 4) = 1,
     * which is raised to 2.
     */
    private static final int THREAD_COUNT = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAX_POOL_SIZE = ((CPU_COUNT * 2) + 1);
    private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(128);
    private ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "DefaultSimilarLoader #" + counter.getAndIncrement());
        }
    };

    public SimilarLoader() {
        this.executor = Executors.newFixedThreadPool(THREAD_COUNT);
    }

    /**
     * True when the path contains any of the listed fragments; a null or empty path is never a
     * camera path.
     */
    private boolean isCameraPath(ImageItem imageItem, String path) {
        return !TextUtils.isEmpty(path) && (
                path.contains("/DCIM/100MEDIA") ||
                        path.contains("/DCIM/Camera/") ||
                        path.contains("DCIM/100Andro") ||
                        path.contains("相机") ||
                        path.contains("DCIM") ||
                        path.contains("Pictures")
        );
    }

    @Override
    public List<ImageItem> queryItems() {
        Cursor cursor = null;
        try {
            // Without a context nothing is queried and the results list comes back as it is.
            if (context == null) return results;
            String[] selections = new String[]{"image/jpeg", "image/png"};
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "mime_type=? or mime_type=?", selections, "date_modified DESC ");
            if (cursor != null) {
                // 1-based index of the row, passed along with each loaded or skipped item.
                int start = 1;
                // An empty query reports no count, schedules no timeout and leaves the cursor for
                // the close below.
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    reportCount(count);
                    if (callback != null) {
                        callback.scheduleTimeout(count);
                    }
                    while (!isCancelled()) {
                        String path = cursor.getString(cursor.getColumnIndex("_data"));
                        long mediaId = cursor.getLong(cursor.getColumnIndex("_id"));
                        long dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                        long size = cursor.getLong(cursor.getColumnIndex("_size"));
                        ImageItem imageItem = new ImageItem("", path);
                        imageItem.size = size;
                        imageItem.mediaId = mediaId;
                        imageItem.dateModified = dateModified;
                        // Checked again after reading the row, so a cancel during the read stops
                        // the walk before dispatch.
                        if (isCancelled()) break;
                        if (isCameraPath(imageItem, imageItem.path)) {
                            loadItem(imageItem, start);
                            start++;
                        } else {
                            // A null item is reported so the running counter still counts this
                            // row.
                            skipItem(null, start);
                            start++;
                        }
                        if (!cursor.moveToNext()) break;
                    }
                    cursor.close();
                }
            }
        } catch (Throwable th2) {
            // Any failure during the query or the walk is logged, and whatever results exist so
            // far are returned.
            th2.printStackTrace();
        }

        // Closes the cursor when the query was empty or an exception cut the walk short before the
        // in-loop close.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return results;
    }
}
