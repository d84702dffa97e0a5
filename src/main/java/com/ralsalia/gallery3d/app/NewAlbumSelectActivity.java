/*
 * Hosts a NewAlbumFragment in the new_album_select container, with the toolbar as action bar and
 * the launching intent's extras as the fragment's arguments. The current fragment gets the first
 * chance to handle the back key.
 */
package com.ralsalia.gallery3d.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toolbar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.fragment.NewAlbumFragment;

public class NewAlbumSelectActivity extends AbstractGalleryActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_album_select);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setActionBar(toolbar);
		applyMargins(toolbar, false);
		AbstractGalleryFragment fragment = new NewAlbumFragment();
		Bundle arguments = getIntent().getExtras();
		// Extras may be null when the intent carries none, and the fragment then gets no
		// arguments.
		fragment.setArguments(arguments);
		// Lets the fragment add its own items to this activity's options menu.
		fragment.setHasOptionsMenu(true);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.new_album_select_container, fragment,
				"NewAlbumFragment");
		transaction.commit();
		setFragment(fragment);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// While selection is on, back is consumed here. Otherwise the default back handling
			// runs through super.
			if ((currentFragment != null) && currentFragment.handleBack()) {
				return true;
			}
			// Back reaches the default handling only when the fragment did not consume it.
			return super.dispatchKeyEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

}
