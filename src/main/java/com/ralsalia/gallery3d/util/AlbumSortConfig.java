package com.ralsalia.gallery3d.util;

import android.content.Context;

import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The order of the album list. Albums keep the rank their album set gave them (MediaSet.getCount:
 * moments first, then camera and the special albums, other folders last); within one rank they
 * follow the user's sort type, stored under "album_sort_key": 0 newest item first, 1 by name.
 */
public class AlbumSortConfig {
    public static final int SORT_BY_DATE = 0;
    public static final int SORT_BY_NAME = 1;

    private static final String PREFS_NAME = "album_sort_key";
    private static final String KEY_SORT = "album_sort_key";

    private static AlbumSortConfig instance;

    private final Map<Listener, Object> listeners = new WeakHashMap<Listener, Object>();
    /** -1 until set or read from the preferences. */
    private int sortType = -1;

    public interface Listener {
        void onChange();
    }

    public static synchronized AlbumSortConfig getInstance() {
        if (instance == null) {
            instance = new AlbumSortConfig();
        }
        return instance;
    }

    public synchronized void addListener(Listener listener) {
        listeners.put(listener, null);
    }

    /**
     * Sets the sort type for this process (the caller stores it) and tells the listeners.
     */
    public void setSortType(int type) {
        List<Listener> targets;
        synchronized (this) {
            sortType = type;
            targets = new ArrayList<Listener>(listeners.keySet());
        }
        for (Listener listener : targets) {
            listener.onChange();
        }
    }

    public void sort(List<MediaSet> sets, Context context) {
        final int type = getSortType(context);
        final Map<MediaSet, Long> dates = new HashMap<MediaSet, Long>();
        if (type == SORT_BY_DATE) {
            for (MediaSet set : sets) {
                dates.put(set, getNewestDate(set));
            }
        }
        Collections.sort(sets, new Comparator<MediaSet>() {
            @Override
            public int compare(MediaSet a, MediaSet b) {
                if (a.getCount() != b.getCount()) {
                    return a.getCount() < b.getCount() ? -1 : 1;
                }
                if (type == SORT_BY_NAME) {
                    return compareNames(a.getTitle(), b.getTitle());
                }
                return Long.compare(dates.get(b), dates.get(a));
            }
        });
    }

    private synchronized int getSortType(Context context) {
        if (sortType < 0) {
            sortType = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getInt(KEY_SORT, SORT_BY_DATE);
        }
        return sortType;
    }

    private static long getNewestDate(MediaSet set) {
        List<MediaItem> items = set.getMediaItems(0, 1);
        return items == null || items.isEmpty() || items.get(0) == null
                ? 0 : items.get(0).getDateInMs();
    }

    private static int compareNames(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return a.compareToIgnoreCase(b);
    }
}
