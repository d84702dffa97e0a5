/*
 * Hosts the similar-photo screen. It finishes at once when the needed permissions are missing.
 * Otherwise it draws edge to edge under a transparent status bar and places a single
 * SimilarPicFragment in album_page_container under that fragment's tag. That tag is how
 * SimilarBrowseFragment later finds the grid. Menu items are left to the fragments.
 */
package com.ralsalia.gallery3d.similar;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.FragmentCallback;
import com.ralsalia.gallery3d.util.PermissionUtil;

public class SimilarPicActivity extends AbstractGalleryActivity {
	public SimilarPicActivity() {
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // The permission check runs after super.onCreate but before any layout is set. On failure
        // the activity finishes without content, and attachSimilarPicFragment is never reached.
        if (!PermissionUtil.hasPermissions(this, SimilarPicActivity.class.getSimpleName())) {
            finish();
            return;
        }
    	Window window = getWindow();
    	// These flags let the layout extend beneath the status bar, which is then made
    	// transparent.
    	window.getDecorView().setSystemUiVisibility(
    			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    	window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.similar_page);
        attachSimilarPicFragment();
    }

    /**
     * Reuses the fragment tagged SimilarPicFragment.TAG if the manager already holds one, so album_page_container
     * never gets a second SimilarPicFragment.
     */
    private void attachSimilarPicFragment()
    {
    	SimilarPicFragment localAlbumFragment = findSimilarPicFragment();
    	if (null == localAlbumFragment)
    	{
    		localAlbumFragment = SimilarPicFragment.newInstance();
    		localAlbumFragment.setHasOptionsMenu(true);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction localFragmentTransaction = fm.beginTransaction();
            localFragmentTransaction.add(R.id.album_page_container,localAlbumFragment,SimilarPicFragment.TAG);
            // commit is asynchronous, so findSimilarPicFragment may not see the new fragment until
            // the transaction has run.
            localFragmentTransaction.commit();
    	}
    	// The fragment is cast to FragmentCallback for setFragment, so SimilarPicFragment must
    	// implement that interface or the cast throws.
    	if (null != localAlbumFragment)
    		setFragment((FragmentCallback) localAlbumFragment);
    }

    public SimilarPicFragment findSimilarPicFragment()
    {
        SimilarPicFragment localAlbumFragment = null;
        Fragment localFragment = getSupportFragmentManager().findFragmentByTag(SimilarPicFragment.TAG);
        // instanceof is false for null, so a missing fragment and a fragment of another type both
        // give null.
        if ((localFragment instanceof SimilarPicFragment))
            localAlbumFragment = (SimilarPicFragment)localFragment;
        return localAlbumFragment;
    }

    /**
     * Returning false without calling super leaves every item, including home, to the fragments'
     * own handlers.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
