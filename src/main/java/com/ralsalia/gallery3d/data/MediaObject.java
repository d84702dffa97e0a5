package com.ralsalia.gallery3d.data;

import android.net.Uri;

/**
 * Anything in the media tree: a set or an item. Each object is bound to its path, and its
 * dataVersion changes whenever its content changes.
 */
public abstract class MediaObject {
    public static final int MEDIA_TYPE_UNKNOWN = 1;
    public static final int MEDIA_TYPE_IMAGE = 2;
    public static final int MEDIA_TYPE_VIDEO = 4;
    public static final int MEDIA_TYPE_ALL = MEDIA_TYPE_IMAGE | MEDIA_TYPE_VIDEO;
    public static final int MEDIA_TYPE_GIF = 8;

    public static final long INVALID_DATA_VERSION = -1;

    private static long versionSerial = 0;

    protected long dataVersion;
    protected final Path mPath;
    protected final Path objectPath;

    public MediaObject(Path path, long version) {
        path.setObject(this);
        mPath = path;
        objectPath = path;
        dataVersion = version;
    }

    public static synchronized long nextVersionNumber() {
        return ++versionSerial;
    }

    public Path getObjectPath() {
        return objectPath;
    }

    public String getKey() {
        return objectPath.toString();
    }

    public long getDataVersion() {
        return dataVersion;
    }

    public int getSupportedOperations() {
        return 0;
    }

    public void deleteAll() {
        throw new UnsupportedOperationException();
    }

    public Uri getBaseUri() {
        return null;
    }

    public MediaDetails getMediaDetails() {
        return new MediaDetails();
    }

    /**
     * The media kind a path segment names: a segment ending in "image" gives images, one ending in
     * "video" gives videos, any other (such as "all") gives both.
     */
    public static int getTypeFromString(String s) {
        if (s.endsWith("image")) {
            return MEDIA_TYPE_IMAGE;
        }
        if (s.endsWith("video")) {
            return MEDIA_TYPE_VIDEO;
        }
        return MEDIA_TYPE_ALL;
    }
}
