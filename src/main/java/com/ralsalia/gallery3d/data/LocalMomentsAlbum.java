package com.ralsalia.gallery3d.data;

import com.ralsalia.gallery3d.app.GalleryApp;

/**
 * All local images, or all local videos, as one album of an album list. ALL_PATH names the two
 * merged.
 */
public class LocalMomentsAlbum extends LocalMediaAlbum {
    public static final Path IMAGE_PATH = Path.fromString("/local/typed/image");
    public static final Path VIDEO_PATH = Path.fromString("/local/typed/video");
    public static final Path ALL_PATH = Path.fromString("/local/typed/all");

    public LocalMomentsAlbum(Path path, GalleryApp app, boolean isImage) {
        super(path, isImage ? TYPE_IMAGE : TYPE_VIDEO, app);
    }
}
