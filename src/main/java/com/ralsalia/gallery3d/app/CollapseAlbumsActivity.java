/*
 * Hosts a collapsed-albums fragment under a toolbar and, when launched to pick content, passes a
 * child activity's result back to its caller. onCreate installs the toolbar, then adds the
 * fragment only when the launching intent carries extras, and hands those extras to the fragment
 * as arguments. The start/stop and resume/pause callbacks report page and session events to the
 * EventTracker singleton.
 */
package com.ralsalia.gallery3d.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toolbar;

import com.android.photos.analytics.EventTracker;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.fragment.CollapseAlbumsFragment;

public class CollapseAlbumsActivity extends AbstractGalleryActivity {
	/**
	 * Read from the "get-content" extra in onCreate; it stays false when the intent has no extras,
	 * so results are then never forwarded.
	 */
	private boolean getContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("CollapseAlbumsActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_page);
        final Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        contentView = findViewById(R.id.toolbar_shadow);
        setActionBar(toolBar);
        applyMargins(toolBar, false);
        AbstractGalleryFragment fragment = new CollapseAlbumsFragment();
        fragment.setHasOptionsMenu(true);
        Bundle data = getIntent().getExtras();
        // Without extras no fragment is added and setFragment is not called, which leaves the
        // container empty.
        if (data != null) {
            getContent = data.getBoolean("get-content", false);
            fragment.setArguments(data);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.album_page_container, fragment, CollapseAlbumsFragment.TAG);
            transaction.commit();
            setFragment(fragment);
        }
	}
	
    @Override
    public void onStart() {
        super.onStart();
        showToolbar();
        EventTracker.getInstance().onPageStart("CollapseAlbumsActivity");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventTracker.getInstance().onPageEnd("CollapseAlbumsActivity");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        EventTracker.getInstance().onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventTracker.getInstance().onPause(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies only in content-picking mode and only when the child returned an Intent: the
        // resultCode and data go back to the caller unchanged, and this screen closes.
        if (getContent && data != null) {
            setResult(resultCode, data);
            finish();
        }
    }

}
