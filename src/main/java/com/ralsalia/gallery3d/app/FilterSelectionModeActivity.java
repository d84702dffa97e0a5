/*
 * Hosts a MomentsFragment as a photo picker inside the album_page layout, but only once storage
 * permission is held. Without permission, onCreate asks for it half a second later and returns
 * without a fragment. onRequestPermissionsResult then finishes this instance and, on a grant,
 * relaunches the same intent so that a fresh onCreate adds the fragment. The select_path extra,
 * given at launch or through onNewIntent, sets the processing lock through setProcessing, and the
 * Back key is routed to the current fragment.
 */
package com.ralsalia.gallery3d.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toolbar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.fragment.MomentsFragment;
import com.ralsalia.gallery3d.util.PermissionUtil;

import java.util.ArrayList;

public class FilterSelectionModeActivity  extends AbstractGalleryActivity {
    public final static String TAG = FilterSelectionModeActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_page);
        checkDatabase(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        contentView = findViewById(R.id.toolbar_shadow);
        setActionBar(toolbar);
        applyMargins(toolbar, false);
        // A launch carrying activity_replace does not register itself, so the application's
        // current-activity reference keeps pointing at the previous activity.
        if (getApplication() instanceof GalleryAppImpl && !getIntent().hasExtra("activity_replace")) {
            ((GalleryAppImpl) getApplication()).setCurrentActivity(this);
        }
        // A picker started to replace one collage photo opens locked, as onNewIntent's select_path.
        setProcessing(getIntent().getBooleanExtra("select_path", false));
        if (!PermissionUtil.hasPermissions(this, AbstractGalleryActivity.class.getName())) {
            // The request is posted on a main-thread Handler and runs 500 ms after onCreate
            // returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PermissionUtil.requestPermissions(FilterSelectionModeActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                }
            }, 500L);
            // Returning here leaves this instance with no fragment; the picker only appears in the
            // instance relaunched after a grant.
            return;
        }
        checkDatabase(this);
        addPickerFragment();
    }

    /**
     * Adds the fragment only when the launch intent has extras; with none, nothing is added and
     * setFragment is not called.
     */
    private void addPickerFragment() {
        MomentsFragment filterFragment = new MomentsFragment();
        filterFragment.setHasOptionsMenu(true);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The caller's extras become the fragment's arguments, with media-path overwritten by
            // the data manager's top set path.
            bundle.putString("media-path", getDataManager().getTopSetPath(32));
            filterFragment.setArguments(bundle);
            FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.album_page_container,filterFragment,"PrivateAlbumFragment");
            transaction.commit();
            setFragment(filterFragment);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result array, as for an interrupted request, leaves the activity open
                // with no fragment.
                if (grantResults != null && grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The activity finishes and restarts itself with its own intent; setFlags
                        // replaces all of that intent's flags with FLAG_ACTIVITY_NEW_TASK alone.
                        finish();
                        Intent intent = getIntent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return;
                    }
                    finish();
                    return;
                }
                return;
            default:
                // Any request code other than 2 is only logged.
                Log.e(TAG, "Illegal permission");
                return;
        }
    }
    @Override
      protected void onNewIntent(Intent intent) {
        boolean selectPath = false;
        super.onNewIntent(intent);
        // Extras are tested in order (select_path, then activity_back, then
        // activity_should_finish), so an intent carrying several acts on the first one only.
        if (intent.hasExtra("select_path")) {
            selectPath = intent.getExtras().getBoolean("select_path", false);
            ArrayList<String> stringArrayList = intent.getExtras().getStringArrayList("path_list");
            // path_list is stored into this activity's own intent, so later getIntent() reads see
            // the new list.
            getIntent().putStringArrayListExtra("path_list", stringArrayList);
            setProcessing(selectPath);
        } else if (intent.hasExtra("activity_back")) {
            setProcessing(false);
        } else if (intent.hasExtra("activity_should_finish")) {
            finish();
        }

    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With a fragment, Back's ACTION_DOWN is consumed by returning true, and ACTION_UP returns
        // currentFragment.handleBack(), so the default back handling in super never runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // With no fragment, Back takes the default handling through super.
            return currentFragment != null ? (event.getAction() != KeyEvent.ACTION_UP || currentFragment.handleBack()) : super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
