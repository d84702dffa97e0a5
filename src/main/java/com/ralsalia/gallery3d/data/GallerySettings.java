package com.ralsalia.gallery3d.data;

import com.ralsalia.gallery3d.app.GalleryApp;

/**
 * The media tree under the name the application gives its settings object; GalleryApp's
 * getSettings and getDataManager return this one object.
 */
public class GallerySettings extends DataManager {
    public GallerySettings(GalleryApp app) {
        super(app);
    }
}
