package com.android.photos.util;

/**
 * Switch of the photos framework's own features; the gallery turns it off at start and uses its
 * own screens.
 */
public class PhotoConfig {
    private static PhotoConfig instance;

    private boolean enabled = true;

    public static synchronized PhotoConfig getInstance() {
        if (instance == null) {
            instance = new PhotoConfig();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
