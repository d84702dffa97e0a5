/*
 * Keeps a 20-slot ring of MediaItems from a MediaSet around the visible range, filled by a
 * background thread. setVisibleRange picks a loaded range centered on what is visible. shiftWindow
 * then clears the slots that fall out of that range and wakes LoaderThread; content changes from
 * the MediaSet also wake it. Each loader pass runs FetchTask on the handler thread to find the
 * first stale slot, reads items from the MediaSet on its own thread, and runs UpdateTask back on
 * the handler thread to store them and notify the WindowListener. start() launches the loader and
 * stop() ends it, while the CacheCallback hears loading start and finish through handler messages.
 */
package com.ralsalia.gallery3d.app.loader;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.CacheCallback;
import com.ralsalia.gallery3d.common.Equality;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.util.ComponentInitializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ImageWindow {

    /**
     * Ring capacity: position k lives in slot k % 20, so the loaded range spans at most 20
     * positions.
     */
    private static final int IMAGE_INFO_SIZE = 20;
    /**
     * How far the centered start may drift from loadedStart before setVisibleRange reloads,
     * provided the visible range is still covered.
     */
    private static final int MAX_BITMAP_WINDOW_SIZE = 5;
    private static final int MSG_UPDATE_IMAGE_REQUEST = 3;
    private static final int MSG_LOAD_DATA_START = 1;
    private static final int MSG_LOAD_DATA_COMPLETE = 2;
    private final AbstractGalleryActivity activity;
    private CacheCallback callback;
    private final MediaItem[] items;

    /**
     * Visible range [windowStart, windowEnd), set by setVisibleRange and cut back to totalCount by
     * UpdateTask when the count shrinks.
     */
    private int windowStart;

    private int windowEnd;

    /**
     * Range [loadedStart, loadedEnd) the loader keeps filled; written under this object's monitor
     * in shiftWindow and read by FetchTask on the handler thread.
     */
    private int loadedStart;
    private int loadedEnd;

    private final MediaSet dataSource;

    private ChangeListener windowListener = new ChangeListener();

    private LoaderThread loaderThread;
    private long lastLoadedKey = 0;

    /**
     * Data-source version of the last applied load, -1 before the first one; FetchTask compares it
     * with the current version to decide whether anything is left to do.
     */
    private long dataVersion = -1;
    /**
     * Set by UpdateTask to a version whose load asked for items but got none; while it matches,
     * FetchTask returns null for that version, and every applied result resets it first.
     */
    private long pendingVersion = -1;

    private int reserved = 0;

    private int totalCount = 0;//the total count of the video or images;

    private Object dataLock = new Object();

    /**
     * Per slot, the data-source version the slot was last loaded for; -1 marks a slot that must be
     * fetched.
     */
    private final long[] itemVersions;
    /**
     * Per slot, the stored item's getDataVersion() value, letting UpdateTask skip storing and
     * reporting an item that has not changed.
     */
    private final long[] slotVersions;

    private WindowListener listener;

    private int currentPosition; //current index in the cursor;
    private MediaItem currentItem; //guarded by dataLock; read when the loader thread builds an ItemLocator

    /**
     * Built without a Looper argument, so it runs on the thread that constructs this object;
     * FetchTask and UpdateTask execute there.
     */
    private Handler handler;

    public ImageWindow(AbstractGalleryActivity activity, MediaSet dataSource) {
        this.activity = activity;
        this.dataSource = dataSource;
        items = new MediaItem[IMAGE_INFO_SIZE];
        itemVersions = new long[IMAGE_INFO_SIZE];
        slotVersions = new long[IMAGE_INFO_SIZE];
        // Every slot starts at -1 so the first fetch treats the whole loaded range as stale.
        Arrays.fill(slotVersions, -1L);
        Arrays.fill(itemVersions, -1L);
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_LOAD_DATA_START:
                        if (ImageWindow.this.callback != null){
                            ImageWindow.this.callback.onLoadingStarted();
                        }
                        break;
                    case MSG_LOAD_DATA_COMPLETE:
                        if (ImageWindow.this.callback != null){
                            ImageWindow.this.callback.onLoadingFinished(false);
                        }
                        break;
                    // Runs the FutureTask posted by runOnHandler, which releases the loader thread
                    // waiting in task.get().
                    case MSG_UPDATE_IMAGE_REQUEST:
                        ((Runnable) message.obj).run();
                        break;
                }
            }
        };
    }

    /**
     * Registers the content listener and launches a new LoaderThread; the thread starts with dirty
     * set, so it fetches at once.
     */
    public void start() {
        if (dataSource != null) {
            dataSource.addListener(windowListener);
        }
        loaderThread = new LoaderThread();
        loaderThread.start();
    }

    /**
     * Asks the loader to leave its loop and drops the reference, so later requestUpdate calls from
     * shiftWindow or content changes do nothing; then unregisters from the MediaSet.
     */
    public void stop() {
        if (loaderThread != null) {
            loaderThread.shutdown();
            loaderThread = null;
        }
        if (dataSource != null) {
            dataSource.removeListener(windowListener);
        }
    }

    /**
     * Only UpdateTask changes this, on the handler thread, after the loader has read
     * getItemCount().
     */
    public int getCount() {
        return totalCount;
    }

    /**
     * Reads slot index % 20, so positions 3 and 23 share slot 3; the slot holds this index's item
     * only while index lies in the loaded range, and it is null until loaded or after being
     * cleared.
     */
    public MediaItem getItem(int index) {
        if (!isInWindow(index)) {
        }
        return items[index % items.length];
    }

    /**
     * Half-open test: with a window of [10, 15), index 15 is outside.
     */
    public boolean isInWindow(int index)
    {
      boolean bool = false;
      if ((index >= this.windowStart) && (index < this.windowEnd)) {
          bool = true;
      }
      return bool;
    }

    /**
     * Takes a slot number, not a position; resetting both versions to -1 makes the next FetchTask
     * pass treat the slot as stale.
     */
    private void onItemRemoved(int index) {
        items[index] = null;
        slotVersions[index] = -1L;
        itemVersions[index] = -1L;
    }

    /**
     * Moves the loaded range and clears only the slots whose positions leave it, so overlapping
     * slots keep their items.
     */
    private void shiftWindow(int start, int end) {
        if (start == loadedStart && end == loadedEnd) {
            return;
        }

        // Make changes to shared variable in synchronized way
        int oldEnd = loadedEnd;
        int oldStart = loadedStart;

        synchronized (this) {
            loadedStart = start;
            loadedEnd = end;
        }

        // Disjoint ranges clear every old slot; otherwise only the parts before the new start and
        // after the new end are cleared. Example: moving from [0, 20) to [5, 25) clears positions
        // 0 to 4, and their slots 0 to 4 then hold 20 to 24.
        if (start >= oldEnd || oldStart >= end) {
            for (int i = oldStart; i < oldEnd; ++i) {
                onItemRemoved(i % IMAGE_INFO_SIZE);
            }
        } else {
            for (int i = oldStart; i < start; ++i) {
                onItemRemoved(i % IMAGE_INFO_SIZE);
            }
            for (int i = end, n = oldEnd; i < n; ++i) {
                onItemRemoved(i % IMAGE_INFO_SIZE);
            }
        }

        // Wakes the loader so FetchTask sees the cleared slots.
        if (loaderThread != null) {
            loaderThread.requestUpdate();
        }
    }

    public void setVisibleRange(int start, int end) {
        if (start == windowStart && end == windowEnd) {
            return;
        }
        // Requires start <= end, a width of at most 20 and an end within totalCount.
        Equality.assertTrue(start <= end && end - start <= items.length && end <= totalCount);
        int length = items.length;
        windowStart = start;
        windowEnd = end;

        if (start == end) {
            return; // Empty range
        }

        // Example with totalCount 100 and visible [40, 46): center 43 gives a candidate start of
        // 33, which is passed to clamp with bounds 0 and 80; a start of 33 gives an end of min(53,
        // 100) = 53. These locals shadow the fields already set above.
        int center = (start + end) / 2;
        int size = length;
        int contentStart = 0;
        int contentEnd = totalCount;
        int windowStart = Equality.clamp(center - size / 2, contentStart, Math.max(contentStart, contentEnd - size));
        int windowEnd = Math.min(windowStart + size, contentEnd);

        // Keeps the current load when it covers the visible range and its start is within 5 of the
        // new start: loaded [30, 50) and a new start of 33 differ by 3, so nothing moves.
        if (loadedStart <= start && loadedEnd >= end
                && Math.abs(windowStart - loadedStart) <= MAX_BITMAP_WINDOW_SIZE) {
            return;
        }
        shiftWindow(windowStart, windowEnd);
    }

    public void setListener(WindowListener listener) {
        this.listener = listener;
    }

    public void setCallback(CacheCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs c on the handler thread, after dropping any queued update request and posting at the
     * front of the queue, and blocks the caller until it finishes; any failure, including
     * interruption, yields null. Calling it from the handler's own thread would wait forever,
     * since the task could never run.
     */
    private <T> T runOnHandler(Callable<T> c) {
        FutureTask<T> task = new FutureTask<T>(c);
        handler.removeMessages(MSG_UPDATE_IMAGE_REQUEST);
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_UPDATE_IMAGE_REQUEST, task));
        try {
            return task.get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called by the page to record what is shown; the item is written under dataLock because
     * ItemLocator reads it on the loader thread.
     */
    public void setCurrentItem(MediaItem item, int position) {
        currentPosition = position;
        synchronized (dataLock) {
            this.currentItem = item;
        }
    }

    /**
     * Runs on the loader thread, which keeps the MediaStore query in the ItemLocator constructor
     * off the handler thread; ComponentInitializer.init() runs first because that query uses its
     * gallery projection.
     */
    private ItemLocator createItemLocator() {
        ComponentInitializer.init();
        return new ItemLocator();
    }

    /**
     * onWindowLoaded fires when the total count changes, onLoadComplete when the data version
     * changes, and onItemRemoved once for each visible position whose slot just received a new
     * item.
     */
    public interface WindowListener {
        public void onWindowLoaded(int size, ItemLocator obj);

        public void onItemRemoved(int pos);

        public void onLoadComplete();
    }

    /**
     * Passed between threads: FetchTask fills version, totalCount, start and count, the loader
     * thread adds items and possibly locator, and UpdateTask applies the result.
     */
    private static class LoadResult {
        public long version;
        public int totalCount;

        public ItemLocator locator;

        public int start;
        public int count;
        public ArrayList<MediaItem> items;
    }


    /**
     * A MediaSet change only marks the loader dirty; the reload itself happens on its next loop
     * pass.
     */
    private class ChangeListener implements com.ralsalia.gallery3d.data.ChangeListener {
        @Override
        public void onContentChanged() {
            if (loaderThread != null) {
                loaderThread.requestUpdate();
            }
        }
    }

    /**
     * Finds where the current item sits after the count changes. It checks MediaStore for a row
     * with the item's file path, then asks the MediaSet for the item's index, passing the last
     * known position along.
     */
    public class ItemLocator {
        private final String volumeName = "external";
        private final Uri contentUri = MediaStore.Files.getContentUri(volumeName);
        private final String selection = "( ( media_type=1 OR media_type=3 ) AND _data=? )";
        private final String sortOrder = "datetaken DESC, _id DESC";

        public int position;
        public boolean exists;

        public ItemLocator() {
            position = resolvePosition();
        }

        /**
         * Falls back to currentPosition when the row is missing, when there is no data source or
         * when there is no current item.
         */
        private int resolvePosition() {
            exists = queryExists();
            int position = -1;
            MediaItem item;
            synchronized (dataLock) {
                item = currentItem;
            }
            if (exists && dataSource != null) {
                if (item != null) {
                    position = dataSource.indexOfItem(item.getPath(), currentPosition);
                } else {
                    position = currentPosition;
                }
            } else {
                position = currentPosition;
            }
            return position;
        }

        /**
         * Returns true unless the query ran and found zero rows: a missing resolver, item, path or
         * projection, an SQLException or a null cursor all count as existing. The whole query runs
         * under dataLock, so setCurrentItem waits for it.
         */
        private boolean queryExists() {
            ContentResolver contentResolver = activity.getContentResolver();
            boolean r = false;
            synchronized (dataLock) {
                if (contentResolver != null && currentItem != null) {
                    if (isUnavailable()) {
                        r = true;
                    } else {
                        Cursor cursor = null;
                        try {
                            cursor = contentResolver.query(contentUri, ComponentInitializer.getGalleryProjection(),
                                    selection, new String[]{currentItem.getFilePath()}, sortOrder);
                        } catch (SQLException e) {
                        }

                        if (cursor == null) {
                            r = true;
                        } else {
                            r = cursor.getCount() > 0;
                            cursor.close();
                        }
                    }
                } else {
                    r = true;
                }
            }
            return r;
        }

        /**
         * Called only under dataLock, after currentItem was checked to be non-null.
         */
        private boolean isUnavailable() {
            return contentUri == null || ComponentInitializer.getGalleryProjection() == null
                    || currentItem.getFilePath() == null;
        }
    }

    /**
     * Runs on the handler thread, the same thread as UpdateTask, and reports the next block of
     * positions to load.
     */
    private class FetchTask implements Callable<LoadResult> {
        private final long version;

        public FetchTask(long version) {
            this.version = version;
        }

        /**
         * Returns null when this version's last load produced no items, or when every loaded slot
         * carries version and dataVersion already equals it. Otherwise it returns from the first
         * stale position: with loaded [30, 50) and slots 30 to 34 current, start is 35 and count
         * is min(20, 15) = 15. When all slots are current but dataVersion is older, a result with
         * count 0 still comes back, so UpdateTask can record the new version and count.
         */
        public LoadResult buildResult() throws Exception {
            if (ImageWindow.this.pendingVersion == version) {
                return null;
            }
            LoadResult result = new LoadResult();
            // Carries the previously applied version; the loader compares it with the current one
            // to decide whether to re-read the item count.
            result.version = ImageWindow.this.dataVersion;
            result.totalCount = ImageWindow.this.totalCount;
            long[] versions = ImageWindow.this.itemVersions;
            int i = ImageWindow.this.loadedStart;
            int j = ImageWindow.this.loadedEnd;
            for (int k = i; ; k++) {
                if (k >= j) {
                    if ((ImageWindow.this.dataVersion == version)) {
                        result = null;
                    }
                    return result;
                }
                if (versions[(k % versions.length)] != version) {
                    result.start = k;
                    result.count = Math.min(IMAGE_INFO_SIZE, j - k);
                    return result;
                }
            }
        }


        @Override
        public LoadResult call() throws Exception {
            return buildResult();
        }
    }

    private class UpdateTask implements Callable<Void> {
        private LoadResult result;

        public UpdateTask(LoadResult result) {
            this.result = result;
        }

        /**
         * Reports the count first, then the version, then each updated position; nothing is sent
         * without a listener or a result.
         */
        private void notifyChanges(boolean totalChanged, boolean dataChanged,
                ArrayList<Integer> updatePos) {
            if (listener != null && result != null) {
                if (totalChanged) {
                    listener
                            .onWindowLoaded(ImageWindow.this.totalCount, result.locator);
                }
                if (dataChanged) {
                    listener.onLoadComplete();
                }
                Iterator<Integer> iter = updatePos.iterator();
                while (iter.hasNext()) {
                    int i = iter.next().intValue();
                    listener.onItemRemoved(i);
                }
            }
        }

        public Void applyResult() throws Exception {
            boolean dataChanged = false;
            boolean totalChanged = false;
            LoadResult loadResult = this.result;
            ArrayList<Integer> updatePos = new ArrayList<Integer>();

            // A new count also trims loadedEnd and windowEnd so that neither points past the last
            // item.
            if (ImageWindow.this.totalCount != loadResult.totalCount) {
                ImageWindow.this.totalCount = loadResult.totalCount;
                totalChanged = true;
                if (ImageWindow.this.loadedEnd > ImageWindow.this.totalCount) {
                    ImageWindow.this.loadedEnd = ImageWindow.this.totalCount;
                }
                if (ImageWindow.this.windowEnd > ImageWindow.this.totalCount) {
                    ImageWindow.this.windowEnd = ImageWindow.this.totalCount;
                }
            }

            if (ImageWindow.this.dataVersion != loadResult.version) {
                ImageWindow.this.dataVersion = loadResult.version;
                dataChanged = true;
            }

            ArrayList<MediaItem> items = loadResult.items;
            // Cleared on every apply and set again only when items were requested but none came
            // back, which pauses FetchTask for that version.
            ImageWindow.this.pendingVersion = -1L;
            if ((items == null) || (items.isEmpty())) {
                if (loadResult.count > 0) {
                  ImageWindow.this.pendingVersion = loadResult.version;
                }
                notifyChanges(totalChanged, dataChanged, updatePos);
                return null;
            }
            // Stores only the part still inside the loaded range, which may have moved while the
            // loader read items: a fetched start of 35 with 15 items and a loaded range now at
            // [40, 60) stores positions 40 to 49 from list indexes 5 to 14.
            int i = Math.max(loadResult.start, ImageWindow.this.loadedStart);
            int j = Math.min(loadResult.start + items.size(),
                    ImageWindow.this.loadedEnd);
            for (int k = i; k < j; k++) {
                int m = k % IMAGE_INFO_SIZE;
                // The slot is marked loaded even when the item is null or unchanged, so it is not
                // fetched again for this version.
                ImageWindow.this.itemVersions[m] = loadResult.version;
                MediaItem item = items.get(k - loadResult.start);
                if (item == null) continue;
                long tempversion = item.getDataVersion();
                // An item whose data version matches the slot's is left in place and is not
                // reported.
                if (ImageWindow.this.slotVersions[m] == tempversion) continue;
                ImageWindow.this.slotVersions[m] = tempversion;
                ImageWindow.this.items[m] = item;
                if ((listener != null)
                        && (k >= ImageWindow.this.windowStart) && (k < ImageWindow.this.windowEnd)) {
                    updatePos.add(k);
                }
            }
            notifyChanges(totalChanged, dataChanged, updatePos);
            return null;
        }

        @Override
        public Void call() throws Exception {
            return applyResult();
        }
    }

    /**
     * Background loop: it waits while nothing is dirty and the last fetch found no work; otherwise
     * it fetches the next block, reads it from the MediaSet and applies it on the handler thread.
     */
    private class LoaderThread extends Thread {
        private volatile boolean running = true;
        private volatile boolean dirty = true;
        /**
         * Last loading state sent to the handler, so only a change of state posts
         * MSG_LOAD_DATA_START or MSG_LOAD_DATA_COMPLETE.
         */
        private boolean notified = false;

        private void setLoading(boolean loading) {
            if (notified != loading) {
                notified = loading;
                handler.sendEmptyMessage(loading ? MSG_LOAD_DATA_START
                        : MSG_LOAD_DATA_COMPLETE);
            }
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Without a data source the thread ends at once and sends no loading messages.
            if (dataSource == null) return;
            // set once a fetch finds nothing left to load
            boolean updateComplete = false;
            while (running) {
                synchronized (this) {
                    // Idles only once a pass found nothing to do and no update was requested.
                    // Loading is reported finished unless the MediaSet still needs a reload.
                    // Equality.waitOn(this) is entered holding this monitor, which requestUpdate
                    // and shutdown notify.
                    if (running && !dirty && updateComplete) {
                        if (!dataSource.needsReload()) {
                            setLoading(false);
                        }
                        if (pendingVersion != -1L) {
                        }
                        Equality.waitOn(this);
                        if (running && pendingVersion != -1L) {
                        }
                        continue;
                    }
                    // Cleared under the monitor before fetching, so a requestUpdate that arrives
                    // mid-pass sets it again and forces another pass.
                    dirty = false;
                }
                setLoading(true);
                long version = dataSource.getVersion();
                // Blocks until the handler thread has computed the next block; null means nothing
                // is left for this version.
                LoadResult result = runOnHandler(new FetchTask(version));
                updateComplete = result == null;
                if (updateComplete) {
                    continue;
                }
                // The data changed since the last apply, so the count is re-read here, off the
                // handler thread, and a locator is built only when the count differs.
                if (result.version != version) {
                    result.totalCount = dataSource.getItemCount();
                    if (totalCount != result.totalCount) {
                        result.locator = createItemLocator();
                    }
                    result.version = version;
                }
                if (result.count > 0) {
                    // The item read happens on this thread; UpdateTask then applies the items on
                    // the handler thread.
                    result.items = dataSource.getMediaItems(result.start, result.count);
                }
                runOnHandler(new UpdateTask(result));
                lastLoadedKey = version;
            }
            // Reached after shutdown; it sends the completion message if loading was last reported
            // as started.
            setLoading(false);
        }

        /**
         * Synchronized so that notifyAll is legal and the dirty flag pairs with the idle check in
         * run().
         */
        public synchronized void requestUpdate() {
            dirty = true;
            notifyAll();
        }

        /**
         * Clears running and wakes the loop; the thread stops at its next check of running, not in
         * the middle of a pass.
         */
        public synchronized void shutdown() {
            running = false;
            notifyAll();
        }
    }
}
