/*
 * Shows the collage editor: onCreate adds a CollageFragment, given the launching intent's extras
 * as arguments, to the page container and passes it to setFragment. onNewIntent keeps the original
 * intent and copies one extra from each new intent into it, checking piece_path, back_tag and
 * photo_path in that order, so later getIntent() calls see the newest value. Finishing plays a
 * short left-slide animation.
 */
package com.ralsalia.gallery3d.collage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.AlbumActivity;
import com.ralsalia.gallery3d.collage.CollageFragment;

public class CollageProcessActivity extends AbstractGalleryActivity {
    /**
     * Holds AlbumActivity's simple name, without the package.
     */
    public static final String ALBUM_CLASS_NAME = AlbumActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker that started the collage stays the application's current activity, so a
        // save can close it as well.
        setReplaceMode(true);
        setContentView(R.layout.collage_page);

        CollageFragment fragment = new CollageFragment();
        fragment.setHasOptionsMenu(true);
        Bundle data = getIntent().getExtras();
        // The fragment is only attached when the launching intent carries extras
        if (data != null) {
            fragment.setArguments(data);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.collage_page_container, fragment, "CollageFragment");
            ft.commit();
            setFragment(fragment);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (getIntent() != null) {
            // Only the first matching key is copied, so an intent carrying both piece_path and
            // photo_path updates piece_path alone.
            if (intent.hasExtra("piece_path")) {
                getIntent().putExtra("piece_path", intent.getStringExtra("piece_path"));
            } else if (intent.hasExtra("back_tag")) {
                getIntent()
                        .putExtra("back_tag", intent.getBooleanExtra("back_tag", false));
            } else if (intent.hasExtra("photo_path")) {
                getIntent().putExtra("photo_path",
                        intent.getStringExtra("photo_path"));
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the short slide replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_left_short,
                R.anim.slide_out_left_short);
    }
}
