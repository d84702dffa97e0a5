package com.ralsalia.gallery3d.app;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Base of the gallery's fragments (tagged "AbstractGalleryFragment"): the hooks an
 * AbstractGalleryActivity calls on its current fragment. The guards used before acting on an
 * activity are in {@link ActivityUtils}.
 */
public abstract class AbstractGalleryFragment extends Fragment implements FragmentCallback, BaseView {

    /**
     * Back handling: true when the fragment consumed Back.
     */
    @Override
    public boolean handleBack() {
        return false;
    }

    /**
     * Results of activities started through the host activity arrive here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }

    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void refreshAdapter() {
    }

    /**
     * Called when the shared image worker has new images.
     */
    public void onUpdate() {
    }

    /**
     * Pads the content clear of the system bars and the toolbar.
     */
    public void applyInsets() {
    }

    @Override
    public void onPresenterCreated() {
    }

    @Override
    public void onPhotosReady() {
    }
}
