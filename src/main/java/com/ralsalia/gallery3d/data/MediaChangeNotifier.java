package com.ralsalia.gallery3d.data;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.ralsalia.gallery3d.app.GalleryApp;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches content Uris (and their descendants) for a media set. A change marks the set dirty and
 * tells its listeners. hasChanged reports whether a change came
 * since the last test, and clears the mark. A new watcher starts dirty, so the first test loads.
 */
public class MediaChangeNotifier {
    private final MediaSet set;
    private final AtomicBoolean dirty = new AtomicBoolean(true);
    private final ContentObserver observer;

    public MediaChangeNotifier(MediaSet set, Uri[] uris, GalleryApp app) {
        this.set = set;
        observer = new ContentObserver(new Handler(app.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                onContentChanged();
            }
        };
        for (Uri uri : uris) {
            app.getContentResolver().registerContentObserver(uri, true, observer);
        }
    }

    public MediaChangeNotifier(MediaSet set, Uri uri, GalleryApp app) {
        this(set, new Uri[]{uri}, app);
    }

    private void onContentChanged() {
        if (dirty.compareAndSet(false, true)) {
            set.notifyListeners();
        }
    }

    public boolean hasChanged() {
        return dirty.compareAndSet(true, false);
    }
}
