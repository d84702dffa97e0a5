package com.ralsalia.gallery3d.data;

/**
 * The album list under the name the collapse screen uses; it is AlbumListHolder's.
 */
public class AlbumManager {
    public static AlbumListHolder getInstance() {
        return AlbumListHolder.getInstance();
    }
}
