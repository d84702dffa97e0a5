/*
 * Mirrors a MediaSet in a ring of 500 slots, with absolute index i kept at slot i % 500, covering
 * a cache window centred on the visible range. setVisibleRange moves the window and clears slots
 * that fall out of it. A background CacheLoaderThread then repeatedly asks, on the handler's
 * thread, which slots are stale against the source's version, loads up to 64 items from the source
 * under DataManager.lock, and applies them back on the handler's thread while it waits. The
 * listener hears of count, version and item changes, and the callback hears when loading starts
 * and stops. start must be called before anything loads; stop ends the thread and unregisters from
 * the source.
 */
package com.ralsalia.gallery3d.app.loader;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.CacheCallback;
import com.ralsalia.gallery3d.common.Equality;
import com.ralsalia.gallery3d.data.ChangeListener;
import com.ralsalia.gallery3d.data.DataManager;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Keeps a window of up to 500 media items around the visible range, loaded in the background.
 */
public class SlidingImageCache {
    /**
     * Ring size, and therefore the widest possible cache window.
     */
    private static final int MAX_ITEM_COUNT = 500;
    /**
     * Most items one pass loads, so a large window fills over several loader passes.
     */
    private static final int MAX_UPDATE_COUNT = 64;
    private static final int MSG_RUN_OBJECT = 3;
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_LOAD_FINISH = 2;
    /**
     * Slot arrays indexed by position % MAX_ITEM_COUNT; a version of -1 marks a slot not loaded
     * for any version, and cachedKeys holds each item's own data version so unchanged items are
     * neither replaced nor reported again.
     */
    private final MediaItem[] cachedItems;
    private final long[] cachedVersions;
    private final long[] cachedKeys;
    private CacheCallback callback;
    private final MediaSet dataSource;
    private DataChangeListener changeListener = new DataChangeListener();
    private CacheLoaderThread loaderThread;
    /**
     * Source version the cache last applied; -1 until the first apply.
     */
    private long dataVersion;
    /**
     * Version at which a pass asked for items but got none; FetchResultTask returns null for that
     * version so the loader stops asking until the version moves.
     */
    private long pendingVersion;
    private Handler handler;
    private long lastVersion = 0;
    private int totalCount, pendingCount;
    /**
     * visible* is the range the caller shows and cache* the window kept loaded; both are half-open
     * [start, end) absolute indexes.
     */
    private int visibleStart, visibleEnd;
    private int cacheStart, cacheEnd;
    /**
     * Held weakly so the cache does not keep the listener alive; every notification first checks
     * that it is still there.
     */
    private WeakReference<SlidingImageCache.CacheListener> listenerRef;

    public SlidingImageCache(AbstractGalleryActivity activity, MediaSet mediaSet) {
        dataVersion = -1;
        pendingVersion = -1;
        pendingCount = 0;
        totalCount = 0;
        visibleStart = 0;
        visibleEnd = 0;
        cacheStart = 0;
        this.cacheEnd = 0;
        this.dataSource = mediaSet;
        this.cachedItems = new MediaItem[MAX_ITEM_COUNT];
        this.cachedVersions = new long[MAX_ITEM_COUNT];
        this.cachedKeys = new long[MAX_ITEM_COUNT];
        Arrays.fill(this.cachedKeys, -1L);
        Arrays.fill(this.cachedVersions, -1L);
        // The no-argument Handler binds to the constructing thread's looper, so the callback and
        // every task given to runOnLoaderThread run on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    default:
                        return;
                    case MSG_LOAD_START:
                        if (SlidingImageCache.this.callback != null)
                            SlidingImageCache.this.callback.onLoadingStarted();
                        return;
                    case MSG_LOAD_FINISH:
                        if (SlidingImageCache.this.callback != null)
                            SlidingImageCache.this.callback.onLoadingFinished(false);
                        return;
                    // Runs a FutureTask posted by runOnLoaderThread, which completes it for the
                    // waiting loader thread.
                    case MSG_RUN_OBJECT:
                        ((Runnable) message.obj).run();
                }
            }
        };
    }

    /**
     * Registers for content changes and starts a fresh loader, which begins with an update already
     * requested and so fetches at once.
     */
    public void start() {
        if (this.dataSource != null) {
            this.dataSource.addListener(this.changeListener);
            this.loaderThread = new CacheLoaderThread();
            this.loaderThread.start();
        }
    }

    /**
     * The thread reference is dropped, so later range or content changes request nothing until
     * start is called again.
     */
    public void stop() {
        if (this.loaderThread != null)
            this.loaderThread.terminate();
        this.loaderThread = null;
        if (this.dataSource != null)
            this.dataSource.removeListener(this.changeListener);
    }

    public int getCount() {
        return this.totalCount;
    }

    /**
     * Indexes outside the visible range are read straight from the source, one item per call;
     * inside it the slot may still be null if that item has not loaded yet.
     */
    public MediaItem getItem(int index) {
        if (!isInVisibleRange(index))
            return this.dataSource.getMediaItems(index, 1).get(0);
        index %= MAX_ITEM_COUNT;
        return this.cachedItems[index];
    }

    public boolean isInVisibleRange(int index) {
        return (index >= this.visibleStart) && (index < this.visibleEnd);
    }

    private void clearSlot(int index) {
        this.cachedItems[index] = null;
        this.cachedKeys[index] = -1L;
        this.cachedVersions[index] = -1;
    }

    /**
     * Moves the cache window and clears slots that no longer belong to it. Disjoint windows clear
     * every old slot; overlapping ones clear only the old head before start and the old tail from
     * end, e.g. old 0–500 and new 100–600 clear the slots of 0–99, which the ring reuses for
     * 500–599. The loader is then asked to fill the new part.
     */
    private void updateCacheRange(int start, int end) {
        if ((start == this.cacheStart) && (end == this.cacheEnd))
            return;

        int oldStart = this.cacheStart;
        int oldEnd = this.cacheEnd;
        synchronized (SlidingImageCache.this) {
            this.cacheStart = start;
            this.cacheEnd = end;
        }
        long[] keys = this.cachedKeys;
        long[] versions = this.cachedVersions;
        if ((start >= oldEnd) || (oldStart >= end)) {
            for (int i = oldStart; i < oldEnd; ++i)
                clearSlot(i % MAX_ITEM_COUNT);
        } else {
            for (int i = oldStart; i < start; ++i)
                clearSlot(i % MAX_ITEM_COUNT);
            for (int i = end; i < oldEnd; ++i)
                clearSlot(i % MAX_ITEM_COUNT);
        }
        if (this.loaderThread != null)
            this.loaderThread.requestUpdate();
    }

    /**
     * Centres a window of up to 500 indexes on the middle of the visible range, clamped inside the
     * data: with 2000 items and visible 900–940, the centre 920 gives 920 - 250 = 670, so the
     * window is 670–1170; with 100 items it is 0–100. The window moves only when the visible range
     * escapes it or the new start differs from the current one by more than 32, so small scrolls
     * cause no reload.
     */
    public void setVisibleRange(int start, int end) {
        if ((start == visibleStart) && (end == visibleEnd))
            return;
        // Callers must pass a range no longer than the ring and not past the current count.
        Equality.assertTrue((start <= end) && (end - start <= cachedItems.length) && (end <= totalCount));

        int length = cachedItems.length;
        this.visibleStart = start;
        this.visibleEnd = end;
        // An empty range is recorded but leaves the cache window where it is.
        if (start == end)
            return;
        int i = Equality.clamp((start + end) / 2 - length / 2, 0, Math.max(0, this.totalCount - length));
        int j = Math.min(length + i, this.totalCount);
        if ((this.cacheStart > start) || (this.cacheEnd < end) || (Math.abs(i - this.cacheStart) > 32))
            updateCacheRange(i, j);
    }

    public void setListener(CacheListener listener) {
        this.listenerRef = new WeakReference(listener);
    }

    public void setCallback(CacheCallback cacheCallback) {
        this.callback = cacheCallback;
    }

    /**
     * Posts the callable to the handler's thread and blocks the caller until it has run, returning
     * its result; an interrupt returns null and an exception inside the callable is rethrown as
     * RuntimeException. Calling it on the handler's own thread would wait for a message only that
     * thread can run.
     */
    private <T> T runOnLoaderThread(Callable<T> callable) {
        Object rst = null;
        FutureTask task = new FutureTask(callable);
        this.handler.sendMessage(this.handler.obtainMessage(MSG_RUN_OBJECT, task));
        try {
            rst = task.get();
        } catch (InterruptedException exception) {
        } catch (ExecutionException exception) {
            throw new RuntimeException(exception);
        }
        return (T) rst;
    }

    public interface CacheListener {
        void onCountChanged(int count);

        void onItemLoaded(int index);

        void onVersionChanged();
    }

    /**
     * One loader pass: what to fetch (startIndex, count), the total and version it was judged
     * against, and the loaded items.
     */
    private static class FetchResult {
        public int count;
        public ArrayList<MediaItem> items;
        public int startIndex;
        public int totalCount;
        public long version;
    }

    private class ApplyResultTask implements Callable {
        private FetchResult fetchResult;

        public ApplyResultTask(FetchResult fetchResult) {
            this.fetchResult = fetchResult;
        }

        public Object call() throws Exception {
            return applyResult();
        }

        /**
         * Runs on the handler's thread. It first applies any new total, trimming the cache and
         * visible ends to it, and any new version, notifying the listener of each. With no items
         * it records pendingVersion when items had been asked for, so the next FetchResultTask
         * returns null instead of asking again.
         */
        public Void applyResult() throws Exception {
            int startIndex = 0;
            int endIndex = 0;

            FetchResult localResult = this.fetchResult;
            if (SlidingImageCache.this.totalCount != localResult.totalCount) {
                SlidingImageCache.this.totalCount = localResult.totalCount;
                if (SlidingImageCache.this.listenerRef != null && SlidingImageCache.this.listenerRef.get() != null)
                    SlidingImageCache.this.listenerRef.get().onCountChanged(SlidingImageCache.this.totalCount);
                if (SlidingImageCache.this.cacheEnd > SlidingImageCache.this.totalCount) {
                    SlidingImageCache.this.cacheEnd = SlidingImageCache.this.totalCount;
                }
                if (SlidingImageCache.this.visibleEnd > SlidingImageCache.this.totalCount) {
                    SlidingImageCache.this.visibleEnd = SlidingImageCache.this.totalCount;
                }
            }
            if (SlidingImageCache.this.dataVersion != localResult.version) {
                SlidingImageCache.this.dataVersion = localResult.version;
                if (SlidingImageCache.this.listenerRef != null && SlidingImageCache.this.listenerRef.get() != null)
                    SlidingImageCache.this.listenerRef.get().onVersionChanged();
            }
            ArrayList<MediaItem> items = localResult.items;
            SlidingImageCache.this.pendingVersion = -1;
            if (items == null || items.isEmpty()) {
                if (localResult.count <= 0)
                    return null;
                SlidingImageCache.this.pendingVersion = localResult.version;
                return null;
            }
            // The window may have moved during the fetch, so only the overlap of the fetched
            // indexes and the current window is stored; e.g. items fetched for 600–664 with the
            // window now at 0–630 store only 600–629.
            startIndex = Math.max(localResult.startIndex, SlidingImageCache.this.cacheStart);
            endIndex = Math.min(localResult.startIndex + items.size(), SlidingImageCache.this.cacheEnd);
            for (int i = startIndex; i < endIndex; ++i) {
                int index = i % MAX_ITEM_COUNT;
                // The slot is marked current even when its item is null or unchanged, so it is not
                // fetched again at this version.
                SlidingImageCache.this.cachedVersions[index] = localResult.version;

                MediaItem item = items.get(i - localResult.startIndex);
                if (item != null) {
                    long key = item.getDataVersion();
                    // An item whose data version matches the one already stored is kept and not
                    // reported.
                    if (SlidingImageCache.this.cachedKeys[index] != key) {
                        SlidingImageCache.this.cachedKeys[index] = key;
                        SlidingImageCache.this.cachedItems[index] = item;
                        if (SlidingImageCache.this.listenerRef != null && SlidingImageCache.this.listenerRef.get() != null
                                && i >= SlidingImageCache.this.visibleStart && i < SlidingImageCache.this.visibleEnd)
                            SlidingImageCache.this.listenerRef.get().onItemLoaded(i);
                    }
                }
            }
            return null;
        }
    }

    private class FetchResultTask implements Callable {
        private final long version;

        public FetchResultTask(long version) {
            this.version = version;
        }

        public Object call() throws Exception {
            return prepareResult();
        }

        /**
         * Runs on the handler's thread. It reports nothing to do when this source version already
         * gave an empty fetch. Otherwise it finds the first window slot whose version differs from
         * the source's and asks for up to 64 items from there; e.g. window 670–1170 with 670–733
         * current gives startIndex 734 and count 64. If every slot is current but the cache's
         * version lags, it returns count 0 so only total and version are refreshed; null lets the
         * loader wait.
         */
        public FetchResult prepareResult() throws Exception {
            if (SlidingImageCache.this.pendingVersion == this.version) {
                return null;
            }
            FetchResult fetchResult = new FetchResult();
            long cacheVersion = this.version;
            // The result carries the cache's own version; the loader compares it with the source
            // version to decide whether to re-read the total.
            fetchResult.version = SlidingImageCache.this.dataVersion;
            fetchResult.totalCount = SlidingImageCache.this.totalCount;

            long[] versions = SlidingImageCache.this.cachedVersions;
            int start = SlidingImageCache.this.cacheStart;
            int end = SlidingImageCache.this.cacheEnd;

            for (int i = start; i < end; ++i) {
                if (versions[i % MAX_ITEM_COUNT] != cacheVersion) {
                    fetchResult.startIndex = i;
                    fetchResult.count = Math.min(MAX_UPDATE_COUNT, end - i);
                    return fetchResult;
                }
            }
            if (SlidingImageCache.this.dataVersion != this.version)
                return fetchResult;
            return null;
        }
    }

    /**
     * Any change in the source asks the loader for another pass.
     */
    private class DataChangeListener implements ChangeListener {
        @Override
        public void onContentChanged() {
            if (SlidingImageCache.this.loaderThread != null)
                SlidingImageCache.this.loaderThread.requestUpdate();
        }
    }

    private class CacheLoaderThread extends Thread {
        private boolean loading = false;
        private volatile boolean running = true;
        private volatile boolean updateRequested = true;

        /**
         * Sends start or finish to the handler only on a change, so the callback sees one message
         * per loading period.
         */
        private void setLoading(boolean loading) {
            if (this.loading != loading) {
                this.loading = loading;
                SlidingImageCache.this.handler.sendEmptyMessage(loading ? MSG_LOAD_START : MSG_LOAD_FINISH);
            }
        }

        /**
         * Loops until terminated: each pass reads the source version, asks FetchResultTask what is
         * stale, loads it and hands it to ApplyResultTask. It waits only when the last pass found
         * nothing and no update has been requested, first turning the loading state off unless the
         * source still needs a reload.
         */
        public void run() {
            FetchResult task = null;
            boolean noNewData = false;

            long version;

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (running && SlidingImageCache.this.dataSource != null) {
                synchronized (this) {
                    // requestUpdate and terminate set their flags under this same lock and notify
                    // it.
                    if (!running || updateRequested || !noNewData) {
                        updateRequested = false;
                    } else {
                        if (!SlidingImageCache.this.dataSource.needsReload())
                            setLoading(false);
                        Equality.waitOn(this);
                        continue;
                    }
                }
                setLoading(true);
                // load data
                synchronized (DataManager.lock) {
                    version = SlidingImageCache.this.dataSource.getVersion();
                }
                task = (FetchResult) SlidingImageCache.this.runOnLoaderThread(new FetchResultTask(version));

                noNewData = (task == null);
                if (noNewData)
                    continue;

                synchronized (DataManager.lock) {
                    // When the cache's version lags the source, the total is re-read so
                    // ApplyResultTask publishes the new count together with the new version.
                    if (task.version != version) {
                        task.totalCount = SlidingImageCache.this.dataSource.getTotalCount();
                        task.version = version;
                    }
                    // Items are read in the same locked block as any total re-read, so both
                    // reflect one state of the source.
                    if (task.count > 0)
                        task.items = SlidingImageCache.this.dataSource.getMediaItems(task.startIndex, task.count);
                }

                SlidingImageCache.this.runOnLoaderThread(new ApplyResultTask(task));

                lastVersion = version;
            }
            setLoading(false);
        }

        /**
         * Sets the flag and wakes a waiting loader; callers on any thread go through this object's
         * lock.
         */
        public synchronized void requestUpdate() {
            this.updateRequested = true;
            notifyAll();
        }

        /**
         * Stops the loop after its current pass and wakes it if it is waiting.
         */
        public synchronized void terminate() {
            this.running = false;
            notifyAll();
        }
    }
}
