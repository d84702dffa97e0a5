package com.ralsalia.gallery3d.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsalia.gallery3d.app.GalleryApp;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches the collapse state of the albums ("CollapseAlbumData"). A change marks the album set so
 * that it filters its loaded albums again, and tells the set's listeners. hasChanged reports
 * whether a change came since the last test, and clears the mark.
 */
public class BucketWatcher implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final MediaSet set;
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    public BucketWatcher(MediaSet set, GalleryApp app) {
        this.set = set;
        // The preferences hold their listeners weakly; the set keeps this watcher.
        app.getContext().getSharedPreferences("CollapseAlbumData", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        dirty.set(true);
        set.notifyListeners();
    }

    public boolean hasChanged() {
        return dirty.compareAndSet(true, false);
    }
}
