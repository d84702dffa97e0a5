/*
 * Keeps a snapshot of an album set's albums, item counts and covers for the thread that built the
 * loader, filled by a background LoaderThread. The thread sleeps until requestUpdate is called,
 * either by setActiveWindow or by the source's change listener. On waking, it rereads the album
 * list if the set's version has moved, then fetches the first item of each album in the active
 * window that has no cover yet. Every result is posted to the handler, so the snapshot fields are
 * only touched there. resume starts the thread and registers the listener, and pause undoes both.
 */
package com.ralsalia.gallery3d.app.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.CacheCallback;
import com.ralsalia.gallery3d.common.Equality;
import com.ralsalia.gallery3d.data.ChangeListener;
import com.ralsalia.gallery3d.data.DataManager;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaObject;
import com.ralsalia.gallery3d.data.MediaSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the albums of an album set in the background: the album list with each album's item
 * count whenever the set's version changes, and the cover of each album in the active window.
 * Results are applied and reported on the thread that made the loader.
 */
public class AlbumSetDataLoader {
    private final MediaSet source;
    private final int cacheSize;
    private final Handler handler;
    private final SourceListener sourceListener = new SourceListener();
    private DataListener dataListener;
    private CacheCallback cacheCallback;
    /**
     * Non-null only between resume and pause; each resume creates a new thread, so its loaded
     * version and cover flags start over.
     */
    private LoaderThread loaderThread;

    // Read and written on the handler's thread only.
    private MediaSet[] albums = new MediaSet[0];
    private int[] itemCounts = new int[0];
    private final HashMap<Integer, MediaItem> covers = new HashMap<Integer, MediaItem>();

    /**
     * Volatile because setActiveWindow writes these on the caller's thread while loadCovers reads
     * them on the loader thread.
     */
    private volatile int activeStart;
    private volatile int activeEnd;

    public AlbumSetDataLoader(AbstractGalleryActivity activity, MediaSet albumSet, int cacheSize) {
        this.source = albumSet;
        this.cacheSize = cacheSize;
        // Captures the constructing thread's looper, so the constructor must run on a looper
        // thread, and all results arrive on that thread.
        this.handler = new Handler(Looper.myLooper());
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    public void setCacheCallback(CacheCallback callback) {
        this.cacheCallback = callback;
    }

    public void resume() {
        // The null check keeps a repeated resume from starting a second thread or adding the
        // listener twice.
        if (source != null && loaderThread == null) {
            source.addListener(sourceListener);
            loaderThread = new LoaderThread();
            loaderThread.start();
        }
    }

    public void pause() {
        if (loaderThread != null) {
            loaderThread.terminate();
            loaderThread = null;
        }
        if (source != null) {
            source.removeListener(sourceListener);
        }
    }

    public int size() {
        return albums.length;
    }

    public MediaSet getMediaSet(int index) {
        return index >= 0 && index < albums.length ? albums[index] : null;
    }

    public int getItemCount(int index) {
        return index >= 0 && index < itemCounts.length ? itemCounts[index] : 0;
    }

    public MediaItem getCoverItem(int index) {
        return covers.get(index);
    }

    /**
     * The albums whose covers are wanted, end exclusive; at most cacheSize of them are loaded.
     */
    public void setActiveWindow(int start, int end) {
        // For example, start 10, end 50 and cacheSize 32 give an end of 42, so only albums 10 to
        // 41 get covers.
        end = Math.min(end, start + cacheSize);
        // An unchanged window does not wake the thread.
        if (start != activeStart || end != activeEnd) {
            activeStart = start;
            activeEnd = end;
            if (loaderThread != null) {
                loaderThread.requestUpdate();
            }
        }
    }

    private void applyAlbums(final MediaSet[] sets, final int[] counts, final boolean hasCollapseView) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (AlbumSetDataLoader.this) {
                    albums = sets;
                    itemCounts = counts;
                    // Covers are keyed by position in the old list, so they are cleared when the
                    // list is replaced.
                    covers.clear();
                }
                if (dataListener != null) {
                    // The count is set before onDataLoaded, so the listener already has the new
                    // size when it reacts.
                    dataListener.setItemCount(sets.length);
                    dataListener.onDataLoaded(sets.length, hasCollapseView);
                }
            }
        });
    }

    private void applyCover(final MediaSet[] sets, final int index, final MediaItem cover) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A cover loaded for a list that was replaced since is dropped.
                if (sets != albums) {
                    return;
                }
                covers.put(index, cover);
                if (dataListener != null) {
                    dataListener.onItemChanged(index);
                }
            }
        });
    }

    private void postLoading(final boolean loading) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cacheCallback == null) {
                    return;
                }
                if (loading) {
                    cacheCallback.onLoadingStarted();
                } else {
                    // Passes true when no albums have been loaded.
                    cacheCallback.onLoadingFinished(albums.length == 0);
                }
            }
        });
    }

    public interface DataListener {
        void onItemChanged(int index);

        void setItemCount(int count);

        void onDataLoaded(int count, boolean hasCollapseView);
    }

    private class SourceListener implements ChangeListener {
        @Override
        public void onContentChanged() {
            if (loaderThread != null) {
                loaderThread.requestUpdate();
            }
        }
    }

    private class LoaderThread extends Thread {
        private volatile boolean running = true;
        /**
         * Starts true, so the first pass loads without waiting for a request.
         */
        private boolean updateRequested = true;
        private boolean loading;
        private long loadedVersion = MediaObject.INVALID_DATA_VERSION;
        private MediaSet[] sets;
        private boolean[] coverLoaded;

        private void setLoading(boolean loading) {
            // Only changes of state are posted, so the callback sees started and finished
            // alternate.
            if (this.loading != loading) {
                this.loading = loading;
                postLoading(loading);
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (running) {
                synchronized (this) {
                    if (!updateRequested) {
                        // The pass ends only once the set itself has finished loading.
                        if (!source.needsReload()) {
                            setLoading(false);
                        }
                        // requestUpdate and terminate call notifyAll on this same monitor.
                        Equality.waitOn(this);
                        continue;
                    }
                    updateRequested = false;
                }
                setLoading(true);
                loadAlbums();
                loadCovers();
            }
            // After terminate, finishing is reported if a pass was still marked as loading.
            setLoading(false);
        }

        /**
         * Reads the album list again when the set's version moved; while the set is still loading
         * it waits for the set to report its change.
         */
        private void loadAlbums() {
            MediaSet[] newSets;
            int[] counts;
            boolean hasCollapseView;
            synchronized (DataManager.lock) {
                long version = source.getVersion();
                // When the version is unchanged, sets and coverLoaded are kept, so loadCovers only
                // fetches covers for albums that have newly entered the window.
                if (version == loadedVersion || source.needsReload()) {
                    return;
                }
                loadedVersion = version;
                List<MediaSet> list = new ArrayList<MediaSet>();
                for (int i = 0, n = source.getSubSetCount(); i < n; i++) {
                    MediaSet set = source.getSubMediaSet(i);
                    // Null subsets are skipped, so indices in the loader are positions in newSets,
                    // not subset indices of the source.
                    if (set != null) {
                        list.add(set);
                    }
                }
                newSets = list.toArray(new MediaSet[list.size()]);
                counts = new int[newSets.length];
                for (int i = 0; i < newSets.length; i++) {
                    counts[i] = newSets[i].getItemCount();
                }
                // The set reports collapsed albums left out of its list through isLoaded.
                hasCollapseView = source.isLoaded();
            }
            sets = newSets;
            // Fresh flags mean every album of the new list needs its cover again.
            coverLoaded = new boolean[newSets.length];
            applyAlbums(newSets, counts, hasCollapseView);
        }

        private void loadCovers() {
            if (sets == null) {
                return;
            }
            // activeEnd may exceed the list; a window of 0 to 32 over 5 albums covers indices 0 to
            // 4.
            int end = Math.min(activeEnd, sets.length);
            // Checking running lets terminate stop the loop between albums.
            for (int i = Math.max(0, activeStart); i < end && running; i++) {
                if (coverLoaded[i]) {
                    continue;
                }
                // The flag is set before fetching, so an empty album is not retried until the list
                // reloads.
                coverLoaded[i] = true;
                List<MediaItem> items;
                synchronized (DataManager.lock) {
                    items = sets[i].getMediaItems(0, 1);
                }
                if (items != null && !items.isEmpty() && items.get(0) != null) {
                    // The list is passed along so applyCover can drop the cover if the list has
                    // been replaced by then.
                    applyCover(sets, i, items.get(0));
                }
            }
        }

        public synchronized void requestUpdate() {
            updateRequested = true;
            notifyAll();
        }

        public synchronized void terminate() {
            running = false;
            notifyAll();
        }
    }
}
