package com.ralsalia.gallery3d.app;

import android.content.Intent;

/**
 * What an AbstractGalleryActivity asks of its current fragment.
 */
public interface FragmentCallback {

    /**
     * Handles Back for the fragment; true when it was consumed.
     */
    boolean handleBack();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
