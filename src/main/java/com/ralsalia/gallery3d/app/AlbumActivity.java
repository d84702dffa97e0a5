package com.ralsalia.gallery3d.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toolbar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.fragment.AlbumFragment;
import com.ralsalia.gallery3d.app.fragment.AlbumSetDetailFragment;

/**
 * The page of one album ("media-path", "media-name"). Started with "media-title" it is instead
 * the destination picker of a copy or move, which returns the chosen album as "path-return". In
 * get-content mode a pick made on a screen started from here goes back to the caller.
 */
public class AlbumActivity extends AbstractGalleryActivity {
    private boolean getContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        contentView = findViewById(R.id.toolbar_shadow);
        setActionBar(toolbar);
        applyMargins(toolbar, false);
        Bundle data = getIntent().getExtras();
        if (data == null) {
            finish();
            return;
        }
        getContent = data.getBoolean("get-content", false);
        boolean picker = data.containsKey("media-title");
        String tag = picker ? AlbumSetDetailFragment.TAG : AlbumFragment.TAG;
        AbstractGalleryFragment fragment = (AbstractGalleryFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = picker ? new AlbumSetDetailFragment() : new AlbumFragment();
            fragment.setHasOptionsMenu(true);
            fragment.setArguments(data);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.album_page_container, fragment, tag).commit();
        }
        setFragment(fragment);
    }

    @Override
    public void onStart() {
        super.onStart();
        showToolbar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getContent && resultCode == RESULT_OK && data != null && !isFinishing()) {
            setResult(resultCode, data);
            finish();
        }
    }
}
