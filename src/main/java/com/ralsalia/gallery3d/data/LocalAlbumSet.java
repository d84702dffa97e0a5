/*
 * Keeps the list of local albums up to date: it queries media buckets on a thread pool, wraps each
 * bucket as an album and appends the special albums. Change listeners, the media store observer
 * and the bucket watcher only mark a change and call requestLoad. getVersion then restarts the
 * load or re-filters the last result. onFutureDone stores the finished list in pendingAlbums and
 * posts notifyListeners to the main thread. The next getVersion moves pendingAlbums into albums,
 * which getSubMediaSet and getSubSetCount read. getVersion and onFutureDone share state and are
 * both synchronized on this set.
 */
package com.ralsalia.gallery3d.data;

import android.database.Cursor;
import android.hardware.display.DisplayManagerGlobal;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryActivity;
import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.collage.CollageFileUtils;
import com.ralsalia.gallery3d.common.Equality;
import com.ralsalia.gallery3d.util.AlbumSortConfig;
import com.ralsalia.gallery3d.util.PathConstants;
import com.ralsalia.gallery3d.util.PrivacyManager;
import com.ralsalia.gallery3d.util.ThreadPool;
import com.ralsalia.gallery3d.util.Future;
import com.ralsalia.gallery3d.util.FutureListener;
import com.ralsalia.gallery3d.picturegrouping.PictureGroupManager;
import com.ralsalia.gallery3d.cache.CacheService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// This presents a list of local albums.
public class LocalAlbumSet extends MediaSet implements
        FutureListener<ArrayList<MediaSet>> {

    public static final Path ALL_PATH = Path.fromString("/local/all");
    public static final Path IMAGE_PATH = Path.fromString("/local/image");
    public static final Path VIDEO_PATH = Path.fromString("/local/video");
    public static final Path FACE_PATH = Path.fromString("/local/faceshow");
    public static final Path SLOW_MOTION_PATH = Path.fromString("/local/slowmotion");

    /**
     * Both URIs go to the MediaChangeNotifier, so changes to either images or videos on external
     * storage count as a change to this set.
     */
    private static final Uri[] CONTENT_URIS = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI };

    /**
     * Defaults in setFlags' order: includeAllAlbum false, useBucketFilter false, showSpecialAlbums
     * true.
     */
    private static final boolean[] DEFAULT_FLAGS = { false, false, true };

    private boolean loading;
    /**
     * Only the result of this future is accepted in onFutureDone; a replaced or cancelled task's
     * result is ignored.
     */
    private Future<ArrayList<MediaSet>> loadTask;
    /**
     * A filtered list that getVersion has not yet published; non-null means the next getVersion
     * swaps it into albums.
     */
    private ArrayList<MediaSet> pendingAlbums;
    /**
     * The unfiltered result of the last finished load, kept so a bucket watcher change can be
     * re-filtered without a new query; null while a load is running.
     */
    private ArrayList<MediaSet> loadedAlbums;
    /**
     * The list readers see; it is replaced as a whole, never changed in place.
     */
    private ArrayList<MediaSet> albums = new ArrayList<MediaSet>();

    private CacheService mediaCache = null;
    private final PictureGroupingListener groupingListener = new PictureGroupingListener();
    private final AlbumChangeListener albumChangeListener = new AlbumChangeListener();
    private final DataChangeListener dataChangeListener = new DataChangeListener();
    private final MediaScanListener mediaScanListener = new MediaScanListener();

    private boolean includeAllAlbum = false;
    private boolean useBucketFilter = false;
    private boolean showSpecialAlbums = true;

    /**
     * runningThread and pendingThread are guarded by lock, so at most one reload thread runs and
     * at most one waits.
     */
    private Thread runningThread = null;
    private Thread pendingThread = null;
    private Object lock = new Object();

    private final GalleryApp app;
    private final Handler mainHandler;
    private final int albumType;
    private final MediaChangeNotifier mediaStoreObserver;
    private final BucketWatcher bucketWatcher;
    private final String title;

    /**
     * Registers listeners with the grouping manager, cache service, data manager and sort config,
     * so creating this set starts receiving change callbacks at once.
     */
    public LocalAlbumSet(Path path, GalleryApp application) {
        super(path, nextVersionNumber());
        this.app = application;
        mainHandler = new Handler(application.getMainLooper());
        albumType = albumTypeOf(path);
        mediaStoreObserver = new MediaChangeNotifier(this,
                CONTENT_URIS, application);
        bucketWatcher = new BucketWatcher(this, application);
        title = application.getResources().getString(R.string.set_label_local_albums);
        mediaCache = this.app.getCacheService();
        PictureGroupManager.getInstance().addListener(groupingListener);
        mediaCache.addListener(albumChangeListener);
        this.app.getDataManager().addListener(dataChangeListener);
        AlbumSortConfig.getInstance().addListener(mediaScanListener);
    }

    // On the main thread the reload runs on a worker thread; at most one is queued.
    private void requestLoad() {
        // Callbacks on the main thread must not block on the synchronized getVersion, so the work
        // moves to a thread; other threads call it directly.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            synchronized (lock) {
                // A second request while one is still queued is merged into that one, because the
                // queued getVersion will see every changed flag set so far.
                if (pendingThread == null) {
                    pendingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getVersion();
                            // After its own getVersion, the thread hands over to a request queued
                            // while it ran.
                            startPendingThread();
                        }
                    });
                    startPendingThread();
                }
            }
        } else {
            getVersion();
        }
    }

    private void startPendingThread() {
        synchronized (lock) {
            // Starts the queued thread only when no thread runs, the caller is the finishing
            // runner, or the runner has died; otherwise the runner's own call to
            // startPendingThread picks it up later.
            if (runningThread == null || runningThread == Thread.currentThread()
                    || !runningThread.isAlive()) {
                if (pendingThread != null) {
                    runningThread = pendingThread;
                    pendingThread = null;
                    runningThread.start();
                } else {
                    // Nothing is queued, so the slot is cleared and the next request starts at
                    // once.
                    runningThread = null;
                }
            }
        }
    }

    public LocalAlbumSet(Path path, GalleryApp application, boolean... flags) {
        this(path, application);
        setFlags(flags);
    }

    /**
     * Flags are applied by position over the defaults, so missing ones keep them; e.g. a single
     * true enables includeAllAlbum and leaves useBucketFilter false and showSpecialAlbums true.
     * More than three flags throw ArrayIndexOutOfBoundsException.
     */
    private void setFlags(boolean... flags) {
        boolean[] f = DEFAULT_FLAGS.clone();
        for (int i = 0; i < flags.length; i++) {
            f[i] = flags[i];
        }
        includeAllAlbum = f[0];
        useBucketFilter = f[1];
        showSpecialAlbums = f[2];
    }

    private static int albumTypeOf(Path path) {
        // The type comes from the second segment of the split path; a path with fewer than two
        // segments is rejected.
        String[] s = path.split();
        if (s.length < 2) {
            throw new IllegalArgumentException(path.toString());
        }
        return getTypeFromString(s[1]);
    }

    @Override
    public MediaSet getSubMediaSet(int paramInt) {
        // Reads the field once so a concurrent swap in getVersion cannot change the list between
        // the size check and get. A negative index still throws.
        List<MediaSet> currentAlbums = this.albums;
        MediaSet localMediaSet = null;
        if (currentAlbums == null) {
            return localMediaSet;
        } else {
            if (paramInt >= currentAlbums.size())
                return localMediaSet;
        }
        localMediaSet = currentAlbums.get(paramInt);
        return localMediaSet;
    }

    @Override
    public int getSubSetCount() {
        List<MediaSet> currentAlbums = this.albums;
        return (currentAlbums == null ? 0 : currentAlbums.size());
    }

    @Override
    public String getTitle() {
        return title;
    }

    private int countMediaInBucket(int id) {
        // Counts rows with a count(*) projection over the Files table instead of loading them.
        Uri uriQuery = MediaStore.Files.getContentUri("external");

        String[] projection =
            new String[] {
                "count(*)"
            };
        String selection = null;

        // For the panorama and gif buckets the count is limited to that bucket and to media_type 1
        // or 3, the MediaStore image and video types; any other id leaves selection null, so the
        // whole table is counted.
        if (id == PathConstants.PANORAMA_BUCKET_ID) {
            selection = "bucket_id=" + PathConstants.PANORAMA_BUCKET_ID
                    + " and " + "(media_type=1 or media_type=3)";
        }
        if (id == PathConstants.GIF_BUCKET_ID) {
            selection = "bucket_id=" + PathConstants.GIF_BUCKET_ID
                    + " and " + "(media_type=1 or media_type=3)";
        }
        Cursor cursor = null;

        cursor = app.getContentResolver().query(uriQuery, projection,
                selection, null, null);

        int cnt = 0;
        // A null or empty cursor gives a count of 0.
        if (cursor != null && cursor.getCount() > 0) {
            Equality.assertTrue(cursor.moveToNext());
            cnt = cursor.getInt(0);
            cursor.close();
        }
        return cnt;
    }

    /**
     * Holding DataManager.LOCK makes the lookup and creation in getOrCreateAlbum one step for
     * other code that uses the same lock.
     */
    private MediaSet getMomentsAlbum(DataManager manager, int type) {
        synchronized (DataManager.LOCK) {
            Path path;
            switch (type) {
            case 2:
                path = Path.fromString("/local/moments/image");
                break;

            case 4:
                path = Path.fromString("/local/moment/video");
                break;

            default:
                path = Path.fromString("/local/moments");
                break;
            }

            return getOrCreateAlbum(manager, type, path);
        }
    }

    /**
     * Reuses the object the data manager already has for the path; otherwise builds one for type
     * 2, 4 or 6 and rejects any other type.
     */
    private MediaSet getOrCreateAlbum(DataManager manager, int type, Path path) {
        MediaObject object = manager.getMediaObject(path);
        if (object != null) {
            return (MediaSet) object;
        }
        switch (type) {
            case 2:
                return new LocalMediaAlbum(path, 0, app);
            case 4:
                return new LocalMediaAlbum(path, 1, app);
            case 6:
                return new LocalMediaAlbum(path, app);
            default:
                throw new IllegalArgumentException(String.valueOf(type));
        }
    }

    private MediaSet getTypedAlbum(DataManager manager, int type) {
        Path path = null;
        if (this.albumType == 2) {
            path = LocalMomentsAlbum.IMAGE_PATH;
        } else if (this.albumType == 4) {
            path = LocalMomentsAlbum.VIDEO_PATH;
        } else if (this.albumType == 6) {
            path = LocalMomentsAlbum.ALL_PATH;
        } else {
            throw new IllegalArgumentException("The type is invallidate.");
        }
        return getOrCreateTypedAlbum(manager, type, path);
    }

    /**
     * For type 6 it calls itself for the image and video paths and merges the two albums; the
     * nested synchronized block on the same lock can be re-entered by the same thread.
     */
    private MediaSet getOrCreateTypedAlbum(DataManager manager, int type, Path path) {
        synchronized (DataManager.LOCK) {
            MediaSet localAlbum = (MediaSet) manager.getMediaObject(path);
            if (localAlbum != null) {
                return localAlbum;
            }
            switch (type) {
            case 2:
                localAlbum = new LocalMomentsAlbum(path, app, true);
                break;
            case 4:
                localAlbum = new LocalMomentsAlbum(path, app, false);
                break;
            case 6:
                localAlbum = new MergeAlbum(path, DataManager.DEFAULT_COMPARATOR,
                        new MediaSet[] { getOrCreateTypedAlbum(manager, 2, LocalMomentsAlbum.IMAGE_PATH),
                                getOrCreateTypedAlbum(manager, 4, LocalMomentsAlbum.VIDEO_PATH) }, 0);
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(type));
            }
            return localAlbum;
        }
    }

    private MediaSet getOrCreateBucketAlbum(DataManager manager, int type, Path
            path, int bucketId, String bucketName) {
        synchronized (DataManager.LOCK) {
            MediaSet album = null;
            // The album sits at the child of the given path named by the bucket id, so each bucket
            // maps to one path per type.
            Path p = path.getChild(bucketId);
            album = (MediaSet) manager.getMediaObject(p);
            if (album != null) {
                // A reused album is asked for its version first so its own contents are up to date
                // before the caller reads its item count.
                album.getVersion();
                return album;
            } else {
                switch (type) {
                case 2:
                    return new LocalBucketAlbum(p, app, bucketId, true, bucketName);
                case 4:
                    return new LocalBucketAlbum(p, app, bucketId, false, bucketName);
                case 6:
                    // Type 6 merges an image and a video bucket album for the same bucket id, each
                    // created or reused under IMAGE_PATH and VIDEO_PATH.
                    return new MergeAlbum(p, DataManager.DEFAULT_COMPARATOR,
                            new MediaSet[] { getOrCreateBucketAlbum(manager, 2, IMAGE_PATH, bucketId, bucketName),
                                    getOrCreateBucketAlbum(manager, 4, VIDEO_PATH, bucketId, bucketName) },
                            bucketId);
                default:
                    throw new IllegalArgumentException(String.valueOf(type));
                }
            }
        }
    }

    @Override
    public synchronized boolean needsReload() {
        // True from submitting a load until onFutureDone accepts its result.
        return this.loading;
    }

    @Override
    public synchronized long getVersion() {
        // Restart the load when a listener or the wifi display state reports a change.
        int activeDisplayState = DisplayManagerGlobal.getInstance().getWifiDisplayStatus().getActiveDisplayState();
        // With no change flag set and the same wifi display state, only a bucket watcher change
        // needs work, and only if a loaded result exists to re-filter.
        if (!this.groupingListener.changed &&
                !this.mediaStoreObserver.hasChanged() &&
                !this.albumChangeListener.changed &&
                !this.dataChangeListener.changed &&
                GalleryActivity.wifiDisplayState == activeDisplayState &&
                !this.mediaScanListener.changed) {
            if (this.bucketWatcher.hasChanged() && this.loadedAlbums != null) {
                this.pendingAlbums = filterCollapsed(app.getContext(), this.loadedAlbums, this.useBucketFilter);
                this.loaded = hasMoreItems(this.pendingAlbums, this.loadedAlbums);
                // loaded ends up true only when the bucket filter is off and hasMoreItems holds
                // for the filtered and unfiltered lists.
                this.loaded = (this.useBucketFilter || !hasMoreItems(this.pendingAlbums, this.loadedAlbums)) ? false : true;
            }
        } else {
            // Any change restarts the load: the old task is cancelled, a new one is submitted with
            // this set as its listener, and the flags are cleared so changes arriving during this
            // load trigger another.
            GalleryActivity.wifiDisplayState = activeDisplayState;
            if (this.loadTask != null) this.loadTask.cancel();
            this.loading = true;
            this.loadTask = this.app.getThreadPool().submit(new AlbumLoader(), this);
            this.groupingListener.changed = false;
            this.albumChangeListener.changed = false;
            this.dataChangeListener.changed = false;
            this.mediaScanListener.changed = false;
            // Clearing the last result stops a bucket watcher change from re-filtering stale data
            // while the new load runs.
            this.loadedAlbums = null;
            this.loaded = false;
        }
        // Publishing happens here, not in onFutureDone, so albums changes only inside getVersion;
        // each album is refreshed and dataVersion is bumped so readers see a new version.
        if (this.pendingAlbums != null) {
            this.albums = this.pendingAlbums;
            this.pendingAlbums = null;
            Iterator<MediaSet> iteratorAlbum = this.albums.iterator();
            while(iteratorAlbum.hasNext()) {
                MediaSet mediaAlbum = iteratorAlbum.next();
                mediaAlbum.getVersion();
            }
            dataVersion = nextVersionNumber();
        }
        return dataVersion;
    }

    /**
     * Runs on the thread pool and returns the unfiltered album list, or null when cancelled before
     * any album is built.
     */
    private class AlbumLoader implements ThreadPool.Job {

        @Override
        public Object run(ThreadPool.JobContext jc) {
            return loadAlbums(jc);
        }

        public ArrayList<MediaSet> loadAlbums(ThreadPool.JobContext jc) {
            BucketLoader.BucketEntry[] entries = BucketLoader.queryBuckets(jc, app
                    .getContentResolver(), albumType);
            ArrayList<MediaSet> pending = null;

            if (!jc.isCancelled()) {
                pending = new ArrayList<MediaSet>();
                // The camera folder on removable storage is known only when such storage is
                // present; otherwise currentCamPath stays null and the camera check never matches.
                String sdCardPath = CollageFileUtils.getRemovableStoragePath(GalleryAppImpl.getInstance().getContext());
                String currentCamPath = null;
                if (!TextUtils.isEmpty(sdCardPath)) {
                    currentCamPath = sdCardPath + "/DCIM/Camera";
                }
                DataManager manager = app.getDataManager();
                for (BucketLoader.BucketEntry entry : entries) {
                    MediaSet album = getOrCreateBucketAlbum(manager, albumType,
                            objectPath, entry.bucketId, entry.bucketName);
                    // Buckets whose album has no items are left out entirely.
                    if (album.getItemCount() == 0) {
                        continue;
                    } else {
                        album.path = entry.getPath();
                        // Each kept album gets a fixed count value by bucket: download 6,
                        // screenshot 8, a path under the removable camera folder 2, any other
                        // bucket 11, panorama 1 and gif 2.
                        if (entry.bucketId != PathConstants.PANORAMA_BUCKET_ID
                                && entry.bucketId != PathConstants.GIF_BUCKET_ID) {
                            if (entry.bucketId == PathConstants.DOWNLOAD_BUCKET_ID) {
                                album.count = 6;
                            } else if (entry.bucketId == PathConstants.SCREENSHOT_BUCKET_ID) {
                                album.count = 8;
                            } else if (!TextUtils.isEmpty(album.path) && !TextUtils.isEmpty(currentCamPath) && album.path.startsWith(currentCamPath)) {
                                album.count = 2;
                            } else {
                                album.count = 11;
                            }
                        } else {
                            // Panorama and gif buckets get a second check with a direct count
                            // query and are skipped when it returns 0, even though their album
                            // reported items.
                            int count = countMediaInBucket(entry.bucketId);
                            if (entry.bucketId == PathConstants.PANORAMA_BUCKET_ID) {
                                album.count = 1;
                            } else {
                                album.count = 2;
                            }

                            // Skip the bucket when it holds no media.
                            if (count == 0) {
                                continue;
                            }
                        }

                        pending.add(album);
                    }
                }

                // Special albums follow the buckets in this order, each added only when it has
                // items: typed set, favouriteSet, kgSet, debug set, privacy set, then the all
                // album.
                if (showSpecialAlbums) {
                    MediaSet typedSet = getTypedAlbum(manager, albumType);
                    if (typedSet.getItemCount() > 0) {
                        typedSet.count = 3;
                        pending.add(typedSet);
                    }
                    // albumType is tested by bits, so type 6 has both bits and gets favouriteSet
                    // and kgSet, type 2 only favouriteSet and type 4 only kgSet.
                    if ((albumType & 2) == 2) {
                        MediaSet favouriteSet = manager.getMediaSet(Path.fromString(manager.getTopSetPath(64)));
                        if (favouriteSet.getItemCount() > 0) {
                            favouriteSet.count = 4;
                            pending.add(favouriteSet);
                        }
                    }
                    if ((albumType & 4) == 4) {
                        MediaSet kgSet = manager.getMediaSet(Path.fromString(manager.getTopSetPath(16)));
                        if (kgSet.getItemCount() > 0) {
                            kgSet.count = 5;
                            pending.add(kgSet);
                        }
                    }
                    if (GalleryAppImpl.isDebugMode) {
                        MediaSet mediaSet = manager.getMediaSet(Path.fromString(manager.getTopSetPath(4096)));
                        if (mediaSet.getItemCount() > 0) {
                            mediaSet.count = 9;
                            pending.add(mediaSet);
                        }
                    }
                    // The privacy album needs test mode and a privacy manager that is both enabled
                    // and ready.
                    if (GalleryAppImpl.isTestMode
                            && PrivacyManager.getInstance(app.getContext()).isEnabled()
                            && PrivacyManager.getInstance(app.getContext()).isReady()) {
                        MediaSet privaSet = manager.getMediaSet(Path.fromString(manager.getTopSetPath(2048)));
                        if (privaSet.getItemCount() > 0) {
                            privaSet.count = 10;
                            pending.add(privaSet);
                        }
                    }
                    if (includeAllAlbum) {
                        MediaSet allSet = getMomentsAlbum(manager, albumType);
                        if (allSet.getItemCount() > 0) {
                            allSet.count = 0;
                            pending.add(allSet);
                        }
                    }
                }
            }
            return pending;
        }
    }

    @Override
	public synchronized void onFutureDone(Future<ArrayList<MediaSet>> future) {
		// A result from a task that getVersion has since replaced is dropped, so only the newest
		// load is published.
		if (LocalAlbumSet.this.loadTask == future) {
			LocalAlbumSet.this.loadedAlbums = future.get();
            // A cancelled load yields null; it becomes an empty list so filtering and later
            // re-filtering have a list to work on.
            if (LocalAlbumSet.this.loadedAlbums == null) {
                LocalAlbumSet.this.loadedAlbums = new ArrayList<MediaSet>();
            }
			LocalAlbumSet.this.pendingAlbums = filterCollapsed(LocalAlbumSet.this.app.getContext(), LocalAlbumSet.this.loadedAlbums, LocalAlbumSet.this.useBucketFilter);
			LocalAlbumSet.this.loaded = (LocalAlbumSet.this.useBucketFilter || !LocalAlbumSet.this.hasMoreItems(LocalAlbumSet.this.pendingAlbums, LocalAlbumSet.this.loadedAlbums)) ? false : true;
			LocalAlbumSet.this.loading = false;
			// Listeners are notified on the main thread; they are expected to call getVersion,
			// which publishes pendingAlbums.
			LocalAlbumSet.this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					LocalAlbumSet.this.notifyListeners();
				}
			});
		}
	}

    /**
     * Each of the four listeners below sets its own changed flag before requesting a reload,
     * because getVersion decides whether to restart the load from these flags.
     */
    public class MediaScanListener implements AlbumSortConfig.Listener {
        public boolean changed = false;

        @Override
        public void onChange() {
            changed = true;
            requestLoad();
        }
    }

    public class DataChangeListener implements DataManager.ChangeObserver {
        public boolean changed = false;
        @Override
        public void onChange() {
            changed = true;
            requestLoad();
        }
    }

    public class AlbumChangeListener implements CacheService.Listener {
        public boolean changed = false;
        @Override
        public void onChange() {
            changed = true;
            requestLoad();
        }
    }

    public class PictureGroupingListener implements PictureGroupManager.GroupingListener {
        public boolean changed = false;
        @Override
        public void onGroupingChanged() {
            changed = true;
            requestLoad();
        }
    }
}
