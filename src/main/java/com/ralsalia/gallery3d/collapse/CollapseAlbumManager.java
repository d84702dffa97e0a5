package com.ralsalia.gallery3d.collapse;

import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.data.MediaSet;

import java.util.List;

/**
 * The albums the user collapsed (hid from the album list), sorted as the album list is.
 */
public class CollapseAlbumManager {
    private static final CollapseAlbumManager INSTANCE = new CollapseAlbumManager();

    public static CollapseAlbumManager getInstance() {
        return INSTANCE;
    }

    public List<MediaSet> getCollapsedAlbums() {
        return MediaSet.getCollapsedSets(GalleryAppImpl.getInstance());
    }
}
