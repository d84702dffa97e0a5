package com.ralsalia.gallery3d.app;

import android.os.Bundle;
import android.view.Menu;

public class DialogPicker extends GalleryActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Adds no items of its own to the options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Super is not called, so any items the parent would add are left out.
        return true;
    }
}
