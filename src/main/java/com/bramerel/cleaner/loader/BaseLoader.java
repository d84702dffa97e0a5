/*
 * Hashes media images on a worker pool and reports progress to a ScanThread. A subclass's
 * queryItems passes each row to loadItem or skipItem; loadItem runs processItem on the executor,
 * or inline when there is none. processItem fetches a thumbnail, asks the HashComparator for a
 * hash and keeps the item only when that hash is non-empty. Pool threads share the results list
 * and the counter, so the list is locked and the counter is atomic. Call shutdown before
 * getResults to be sure every queued item is in.
 */
package com.bramerel.cleaner.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bramerel.cleaner.hash.HashComparator;
import com.bramerel.cleaner.scan.ScanThread;
import com.bramerel.cleaner.util.BitmapUtils;
import com.bramerel.cleaner.util.ImageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseLoader {
    Context context = null;
    /**
     * Written from pool threads, so every add goes through addResult's lock.
     */
    final List<ImageItem> results = new ArrayList<ImageItem>();
    ScanThread callback;
    /**
     * Running number sent with each reported item, whether hashed or skipped; the first report
     * carries 1.
     */
    private AtomicInteger counter = new AtomicInteger();
    ExecutorService executor;
    HashComparator hasher;

    public abstract List<ImageItem> queryItems();

    private void reportItem(ImageItem imageItem) {
        if (callback != null && !callback.isCancelled()) {
            callback.sendItem(imageItem, counter.incrementAndGet());
        }
    }

    private void processItem(ImageItem imageItem) {
        if (isCancelled()) return;
        // An item with no context or a negative mediaId is neither hashed nor reported, so the
        // counter does not advance for it.
        if (context != null && imageItem.mediaId >= 0L) {
            Bitmap bitmap = BitmapUtils.getThumbnail(context, imageItem.mediaId);
            String hash = null;
            if (bitmap != null && hasher != null) {
                hash = hasher.computeHash(bitmap, imageItem);
            }
            if (!TextUtils.isEmpty(hash)) {
                addResult(imageItem);
            }
            reportItem(imageItem);
        }
    }

    private void addResult(ImageItem imageItem) {
        synchronized (results) {
            results.add(imageItem);
        }
    }

    private void dispatch(ImageItem imageItem, int type) {
        if (executor == null) {
            processItem(imageItem);
            return;
        }
        LoadTask task = new LoadTask(imageItem, type);
        executor.execute(task);
    }

    public final void reportCount(int count) {
        if (callback != null && !callback.isCancelled()) {
            callback.sendProgress(count);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHasher(HashComparator hasher1) {
        this.hasher = hasher1;
    }

    public void setCallback(ScanThread loadCallback) {
        this.callback = loadCallback;
    }

    public final void loadItem(ImageItem imageItem, int i) {
        // A null item or a loader with no callback is ignored; once cancelled, each further call
        // sends finish instead of queuing work.
        if (imageItem != null && callback != null) {
            if (callback.isCancelled()) {
                callback.sendFinish();
                return;
            }
            dispatch(imageItem, i);
        }
    }

    /**
     * Reports without hashing, so progress still counts rows that are never examined; the item may
     * be null.
     */
    public final void skipItem(ImageItem imageItem, int i) {
        if (!isCancelled()) {
            reportItem(imageItem);
        }
    }

    public final boolean isCancelled() {
        // A missing callback counts as cancelled, so nothing is processed or reported before
        // setCallback.
        return callback == null || callback.isCancelled();
    }

    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
            // Blocks until every queued task has finished.
            try {
                // Loops in case awaitTermination returns false; an interrupt logs and returns
                // without waiting further.
                while (!executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)) {
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public List<ImageItem> getResults() {
        List<ImageItem> list;
        synchronized (results) {
            // Hands back the live list rather than a copy, so later adds by pool threads show
            // through it.
            list = results;
        }
        return list;
    }

    private class LoadTask implements Runnable {
        public final ImageItem item;
        public int type;

        public LoadTask(ImageItem item2, int type2) {
            this.item = item2;
            this.type = type2;
        }

        @Override
        public void run() {
            // Any throwable from one item is swallowed, so the worker goes on to its next queued
            // task.
            try {
                processItem(item);
            } catch (Throwable th) {
            }
        }
    }
}
