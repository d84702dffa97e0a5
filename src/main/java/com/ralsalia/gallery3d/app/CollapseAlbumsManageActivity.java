/*
 * Hosts the album-management fragment under an AppCompat toolbar whose home button closes the
 * screen. onCreate reuses a fragment already registered under the "AbstractGalleryFragment" tag,
 * such as one the fragment manager restored after recreation, and adds a new one otherwise; either
 * way the fragment is marked as contributing menu items. When the activity is destroyed, it asks
 * the data manager to notify changes if the fragment reports that it managed items.
 */
package com.ralsalia.gallery3d.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.fragment.CollapseManageFragment;

public class CollapseAlbumsManageActivity extends AppCompatActivity {
    private CollapseManageFragment manageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collapse_album_manage_page);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayOptions(4);
            ab.setTitle((CharSequence) null);
        }

        // The lookup tag must match the tag used when adding the fragment, or each recreation
        // would stack another fragment in the container.
        manageFragment = (CollapseManageFragment) getSupportFragmentManager()
                .findFragmentByTag("AbstractGalleryFragment");
        if (manageFragment == null) {
            manageFragment = new CollapseManageFragment();
            manageFragment.setHasOptionsMenu(true);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.album_page_container, manageFragment, "AbstractGalleryFragment");
            ft.commit();
        } else {
            manageFragment.setHasOptionsMenu(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            // Returning false for any other item leaves it to the fragment's own menu handlers.
            default:
                return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Propagate album management changes once the screen closes
        if (manageFragment.hasManagedItems()) {
            GalleryApp app = (GalleryApp) getApplication();
            app.getDataManager().notifyChanges();
        }
        super.onDestroy();
    }
}
