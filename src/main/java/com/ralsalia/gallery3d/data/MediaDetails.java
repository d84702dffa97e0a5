package com.ralsalia.gallery3d.data;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The details of a media object by key, in ascending key order (labels in DetailStrings): 1 path,
 * 2 time taken, 3 time modified, 4 resolution, 5 orientation, 6 duration, 7 file size, 101-108
 * camera values, 201-207 DRM values, 301 coordinates, 401 title, 403 width, 404 height, 406 MIME
 * type.
 */
public class MediaDetails implements Iterable<Map.Entry<Integer, Object>> {
    public static final int INDEX_PATH = 1;
    public static final int INDEX_DATETAKEN = 2;
    public static final int INDEX_DATEMODIFIED = 3;
    public static final int INDEX_RESOLUTION = 4;
    public static final int INDEX_ORIENTATION = 5;
    public static final int INDEX_DURATION = 6;
    public static final int INDEX_SIZE = 7;
    public static final int INDEX_LOCATION = 301;
    public static final int INDEX_TITLE = 401;
    public static final int INDEX_WIDTH = 403;
    public static final int INDEX_HEIGHT = 404;
    public static final int INDEX_MIMETYPE = 406;

    private final TreeMap<Integer, Object> details = new TreeMap<Integer, Object>();

    public void setDetail(int key, Object value) {
        details.put(key, value);
    }

    public Object getDetail(int key) {
        return details.get(key);
    }

    public int size() {
        return details.size();
    }

    @Override
    public Iterator<Map.Entry<Integer, Object>> iterator() {
        return details.entrySet().iterator();
    }
}
