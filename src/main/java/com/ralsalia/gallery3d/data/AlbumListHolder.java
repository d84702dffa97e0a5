package com.ralsalia.gallery3d.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest full, sorted album list, collapsed albums included, as the album set last
 * loaded it.
 */
public class AlbumListHolder {
    private static final AlbumListHolder INSTANCE = new AlbumListHolder();

    private List<MediaSet> albums = new ArrayList<MediaSet>();

    public static AlbumListHolder getInstance() {
        return INSTANCE;
    }

    public synchronized void update(ArrayList<MediaSet> list) {
        albums = new ArrayList<MediaSet>(list);
    }

    public synchronized List<MediaSet> getAlbums() {
        return new ArrayList<MediaSet>(albums);
    }
}
