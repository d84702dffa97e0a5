package com.ralsalia.gallery3d.data;

import java.util.ArrayList;

/**
 * Splits the items of a media set into named groups. groupItems runs first; the getters then
 * describe its result.
 */
public abstract class BaseAlbum {
    public abstract void groupItems(MediaSet mediaSet);

    public abstract int getGroupCount();

    public abstract ArrayList<Path> getItems(int index);

    public abstract String getGroupName(int index);
}
