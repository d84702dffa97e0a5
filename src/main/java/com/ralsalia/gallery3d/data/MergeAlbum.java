/*
 * Presents several media sets as one album whose items are the sources' items merged by the
 * comparator. It forwards each source's change notices to its own listeners and takes a fresh
 * version number once a source's version passes its own; count, title and reload state come from
 * the sources.
 */
package com.ralsalia.gallery3d.data;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Several sets as one, their items merged in the comparator's order (each source is already in
 * that order). A bucket's image and video albums merge into the bucket's album.
 */
public class MergeAlbum extends MediaSet implements ChangeListener {
    private final Comparator<MediaItem> comparator;
    private final MediaSet[] sources;
    private final int bucketId;

    public MergeAlbum(Path path, Comparator<MediaItem> comparator, MediaSet[] sources,
                      int bucketId) {
        super(path, INVALID_DATA_VERSION);
        this.comparator = comparator;
        this.sources = sources;
        this.bucketId = bucketId;
        for (MediaSet source : sources) {
            source.addListener(this);
            if (this.path == null) {
                this.path = source.getPath();
            }
        }
    }

    public int getBucketId() {
        return bucketId;
    }

    @Override
    public String getTitle() {
        // The first source with items names the album; with no items the first source does, and ""
        // with no sources.
        for (MediaSet source : sources) {
            if (source.getItemCount() > 0) {
                return source.getTitle();
            }
        }
        return sources.length == 0 ? "" : sources[0].getTitle();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (MediaSet source : sources) {
            count += source.getItemCount();
        }
        return count;
    }

    @Override
    public ArrayList<MediaItem> getMediaItems(int start, int count) {
        // Each source is read from 0 to start + count, since how many of its items fall before
        // start is not known until the merge.
        int end = start + count;
        ArrayList<ArrayList<MediaItem>> lists = new ArrayList<ArrayList<MediaItem>>();
        for (MediaSet source : sources) {
            lists.add(source.getMediaItems(0, end));
        }
        int[] next = new int[lists.size()];
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        for (int i = 0; i < end; i++) {
            int pick = -1;
            // Picks the source with the smallest next item; only a strictly smaller item replaces
            // the pick, so ties go to the earlier source.
            for (int s = 0; s < lists.size(); s++) {
                if (next[s] < lists.get(s).size() && (pick < 0 || comparator.compare(
                        lists.get(s).get(next[s]), lists.get(pick).get(next[pick])) < 0)) {
                    pick = s;
                }
            }
            // Every source is used up, so fewer than count items come back.
            if (pick < 0) {
                break;
            }
            MediaItem item = lists.get(pick).get(next[pick]++);
            if (i >= start) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public long getVersion() {
        boolean changed = false;
        for (MediaSet source : sources) {
            // dataVersion starts at -1, so the first call takes a fresh number when any source
            // reports a version of 0 or more.
            if (source.getVersion() > dataVersion) {
                changed = true;
            }
        }
        if (changed) {
            dataVersion = nextVersionNumber();
        }
        return dataVersion;
    }

    @Override
    public boolean needsReload() {
        for (MediaSet source : sources) {
            if (source.needsReload()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onContentChanged() {
        notifyListeners();
    }
}
