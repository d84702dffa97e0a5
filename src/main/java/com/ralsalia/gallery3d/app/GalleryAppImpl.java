/*
 * Application subclass that starts crash reporting, analytics, ad and network components when the
 * process starts. It then hands out shared services (data manager, two thread pools, image,
 * download and cache services), each built on its first request. Every getter is synchronized on
 * the application object, so each service is created once and the getters block one another during
 * creation. It also keeps a static instance and a weak reference to the activity most recently
 * registered through setCurrentActivity.
 */
package com.ralsalia.gallery3d.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.android.photos.util.PhotoConfig;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.eldevan.ad.FamilyAD;
import com.zalvilor.android.app.FamilyAdTracker;
import com.zalvilor.android.cameralib.util.PreferenceHelper;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.cache.CacheService;
import com.ralsalia.gallery3d.data.DataManager;
import com.ralsalia.gallery3d.data.DownloadCache;
import com.ralsalia.gallery3d.gadget.WidgetUtils;
import com.ralsalia.gallery3d.image.ImageCache;
import com.ralsalia.gallery3d.image.ImageCacheImpl;
import com.ralsalia.gallery3d.tubeyeah.video.cache.NewsCache;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.CrashHandler;
import com.ralsalia.gallery3d.util.DebugConfig;
import com.ralsalia.gallery3d.util.NetworkHelper;
import com.ralsalia.gallery3d.util.ThreadPool;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.ref.WeakReference;

public class GalleryAppImpl extends Application implements GalleryApp {

    private ThreadPool threadPool;
    private ThreadPool limitedThreadPool;
    private DataManager dataManager;
    private ImageCache imageCache;
    private DownloadCache downloadCache;
    private static GalleryAppImpl instance;
    private WeakReference<Activity> currentActivityRef = null;
    private CacheService cacheService;
    public static boolean isDebugMode = false;
    public static boolean isTestMode = false;
    /**
     * Becomes true at the end of onCreate and is never reset here.
     */
    public static boolean isAppStarted = false;
    /** Whether the gallery queries the vendor burst columns (gapp_*) of the media store; off. */
    public static boolean sBurstSupported = false;

    @Override
    public void onCreate() {
        super.onCreate();
        DebugConfig.init(this);
        // Loads the AsyncTask class on the main thread during startup, so its class initialization
        // happens here rather than on a later thread.
        preloadAsyncTask();
        ComponentInitializer.init();
        WidgetUtils.initialize(this);
        // Until this assignment, getInstance() would construct a separate instance that the system
        // never attached a Context to.
        instance = this;
        // Both SDK starts share one try block: an exception from Fabric.with skips Facebook
        // initialization, and either failure is ignored.
        try {
            Fabric.with(this, new Crashlytics());
            initFacebookSdk();
        } catch (Exception localException) {
        }
        PhotoConfig.getInstance().setEnabled(false);
        initCrashReporting();
        NetworkHelper.getInstance().init(this);
        // The video feed's news are fetched at start, so the Create page finds them for tile 1006.
        NewsCache.getInstance().prefetch();
        // Written as true on every process start, not only the first.
        PreferenceHelper.putBoolean(this, "isFirstStart", true);
        isAppStarted = true;
        initFamilyAd();
    }

    private void initFamilyAd() {
        // Ad SDK failures are swallowed so they cannot abort application startup.
        try {
            FamilyAD.init(this, new FamilyAdTracker());
            FamilyAD.setDiscoverResId(R.string.discover);
        } catch (Exception localException) {
        }
    }

    private void initFacebookSdk() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    @Override
    public Context getContext() {
        return this;
    }

    public static GalleryAppImpl getInstance() {
        // Before onCreate runs, this falls back to a plain new GalleryAppImpl, which has no
        // system-provided Context.
        if (instance == null)
            instance = new GalleryAppImpl();
        return instance;
    }

    // Synchronized so that only one DataManager instance is ever created
    @Override
    public synchronized DataManager getDataManager() {
        if (dataManager == null) {
            dataManager = new DataManager(this);
            // initialize() runs while the lock is held, so no caller receives a DataManager before
            // it is initialized.
            dataManager.initialize();
        }
        return dataManager;
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (threadPool == null)
            threadPool = new ThreadPool();
        return threadPool;
    }

    public synchronized ThreadPool getLimitedThreadPool() {
        if (limitedThreadPool == null) {
            // A pool kept separate from getThreadPool's pool, built with ThreadPool(1, 1).
            limitedThreadPool = new ThreadPool(1, 1);
        }
        return limitedThreadPool;
    }

    @Override
    public synchronized ImageCache getImageCache() {
        if (imageCache == null) {
            imageCache = new ImageCacheImpl(this);
        }
        return imageCache;
    }

    @Override
    public synchronized DownloadCache getDownloadCache() {
        if (downloadCache == null) {
            // The download directory sits under the external cache dir and is created on first
            // use.
            File file = new File(getExternalCacheDir(), "download");
            if (!file.isDirectory())
                file.mkdirs();
            // If the directory still cannot be created, this throws and downloadCache stays null,
            // so the next call tries again.
            if (!file.isDirectory()) {
                throw new RuntimeException("fail to create: " +
                        file.getAbsolutePath());
            }
            // 67108864 is 64 × 1024 × 1024.
            downloadCache = new DownloadCache(this, file, 67108864L);
        }
        return downloadCache;
    }

    private void preloadAsyncTask() {
        try {
            Class.forName(AsyncTask.class.getName());
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public synchronized CacheService getCacheService() {
        if (cacheService == null) {
            cacheService = new CacheService(getContext());
        }
        return cacheService;
    }

    /**
     * 获取当前 Activity
     *
     * @return 当前 Activity，未设置时为 null
     */
    public Activity getCurrentActivity() {
        // Returns null when no activity was registered or when the registered one has been
        // garbage-collected.
        if (currentActivityRef != null) {
            return currentActivityRef.get();
        }
        return null;
    }

    public void setCurrentActivity(Activity mActivity) {
        // Only a weak reference is held, so the application does not keep a destroyed activity in
        // memory.
        currentActivityRef = new WeakReference<Activity>(mActivity);
    }

    private void initCrashReporting() {
        // dumpDir remains an empty string when storage is not mounted, when there is no external
        // files dir, or when the lookup throws; CrashHandler is initialized in every case.
        String dumpDir = "";
        try {
            String state = Environment.getExternalStorageState();
            if (state != null && state.equals(
                    Environment.MEDIA_MOUNTED)) {
                File baseDir = this.getExternalFilesDir(null);
                if (baseDir != null) {
                    dumpDir = baseDir + File.separator + "crash";
                }
            }
        } catch (Exception e) {
        } catch (NoSuchMethodError e) {
        }
        CrashHandler.init(this.getApplicationContext(), dumpDir);
    }
}
