/*
 * Shows the list of albums as a grid through an AlbumSelectAdapter, either as the albums page of
 * GalleryActivity or in picker mode for another app. The "get-content" and EXTRA_ALLOW_MULTIPLE
 * arguments read in onCreate decide the title, the toolbar style, the bottom padding and what Back
 * and home do. The adapter is created in onViewCreated and driven by onStart, onStop and
 * onDestroy; each of these checks it for null. Menu actions run only while GalleryActivity reports
 * page index 2. The sort dialog writes the chosen order to shared preferences and to
 * AlbumSortConfig.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toolbar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.CollapseAlbumsManageActivity;
import com.ralsalia.gallery3d.app.GalleryActivity;
import com.ralsalia.gallery3d.app.NewAlbumDialogActivity;
import com.ralsalia.gallery3d.app.adapter.AlbumSelectAdapter;
import com.ralsalia.gallery3d.util.AlbumSortConfig;
import com.ralsalia.gallery3d.util.FeatureUtil;
import com.ralsalia.gallery3d.util.ScreenUtils;

public class AlbumSetFragment extends GalleryFragment {

    public static final String TAG = AlbumSetFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    /**
     * allowMultiple only picks the picker title. isGetContent decides the picker-mode styling, the
     * menu and the Back behaviour.
     */
    protected boolean allowMultiple;
    private boolean isGetContent;

    private AlbumSelectAdapter adapter;
    private int sortType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        isGetContent = arg.getBoolean("get-content", false);
        allowMultiple = arg.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // Without this, the options menu callbacks below would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            adapter.onStart();
        }
    }

    @Override
    protected void updateOptionsMenu() {
        ActionBar actionBar = galleryActivity.getActionBar();
        if (actionBar == null) {
            return;
        }
        // Picker mode shows a close icon and a "select" title worded by allowMultiple, on a
        // toolbar tinted like action mode.
        if (isGetContent) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(12);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close);

            actionBar.setTitle(allowMultiple ? R.string.select_item : R.string.select_one_item);

            Toolbar toolbar = galleryActivity.getToolbar();
            // isAdded is checked before getResources, which would fail if the fragment were
            // detached.
            if (toolbar != null && isAdded()) {
                Resources r = getResources();
                toolbar.setBackgroundColor(r.getColor(R.color.action_mode_background_color));
                toolbar.setTitleTextColor(r.getColor(R.color.toolbar_title_select_color));
            }
        } else {
            actionBar.setDisplayOptions(8);
            actionBar.setTitle(R.string.albums);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.albumset_main_page, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.no_content_album_list);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int columnCount = getColumnCount();
        layoutManager = new GridLayoutManager(galleryActivity, columnCount);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AlbumSelectAdapter(this, layoutManager);
        recyclerView.setAdapter(adapter);
        addScrollListener(recyclerView, layoutManager);
        recyclerView.setItemAnimator(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Each time the page becomes visible with more than one album, the adapter releases
            // its resources.
            if (adapter != null && adapter.getItemCount() > 1) {
                adapter.releaseResources();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // The adapter is stopped before the fragment's own onStop runs.
        if (adapter != null) {
            adapter.onStop();
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resetRecyclerView(recyclerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.onDestroy();
        }
    }

    /**
     * This page starts no activity for a result itself, so every result is ignored.
     */
    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // The albums menu is only added outside picker mode. GalleryActivity still gets the menu,
        // which requires the host to be a GalleryActivity.
        if (!isGetContent) {
            inflater.inflate(R.menu.albumset, menu);
        }
        ((GalleryActivity) galleryActivity).setupOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void prepareMenu(Menu menu) {
        // Settings depends only on the named feature flag. Select and sort need at least one
        // album.
        boolean isSettingOn = FeatureUtil.isFeatureEnabled(galleryActivity, "feature_Gallery2_Settings_on");
        setMenuItemState(menu, R.id.action_settings, isSettingOn, true);

        boolean hasFooter = hasFooter();
        setMenuItemState(menu, R.id.action_select, true, hasFooter);
        setMenuItemState(menu, R.id.action_sort, true, hasFooter);
    }

    @Override
    protected boolean hasFooter() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = ((GalleryActivity) galleryActivity).getCurrentPageIndex();
        // Unless getCurrentPageIndex returns 2, every menu item is consumed without doing anything.
        if (id != 2) {
            return true;
        }
        id = item.getItemId();
        switch (id) {
            case R.id.action_select:
                if (adapter != null) {
                    adapter.setSelectionMode(true);
                }
                return true;
            case R.id.action_collapse:
                // The collapse screen and the new-album dialog are started without a result, so
                // nothing returns through handleActivityResult.
                Intent intent =
                        new Intent(galleryActivity, CollapseAlbumsManageActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_add:
                Intent addAlbumIntent = new Intent(galleryActivity, NewAlbumDialogActivity.class);
                addAlbumIntent.putExtra(NewAlbumDialogActivity.REQUEST_NEWALBUM_FOR_ALBUMS, true);
                addAlbumIntent.putExtra(NewAlbumDialogActivity.REQUEST_NEWALBUM_FOR_ORDINARY_STORAGE_PATH, true);
                startActivity(addAlbumIntent);
                return true;
            case R.id.action_settings:
                // Settings is opened through an implicit intent with a custom action, so it
                // depends on an activity that answers that action.
                Intent intent1 = new Intent();
                intent1.setAction("com.ralsalia.gallery.SettingsAction");
                startActivity(intent1);
                return true;
            case android.R.id.home:
                if (isGetContent) {
                    galleryActivity.finish();
                } else {
                    galleryActivity.onBackPressed();
                }
                return true;
            case R.id.action_sort:
                final AlertDialog.Builder mBuilder = new AlertDialog.Builder(galleryActivity);
                mBuilder.setTitle(R.string.sort_albums_dialog_title);
                // The preferences file and the key inside it are both named "album_sort_key". The
                // stored index preselects the dialog's choice and defaults to 0.
                final SharedPreferences preferences = galleryActivity.getSharedPreferences("album_sort_key",
                        Context.MODE_PRIVATE);
                sortType = preferences.getInt("album_sort_key", 0);
                mBuilder.setSingleChoiceItems(R.array.album_sort_type, sortType,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A tap stores the index with commit, which writes synchronously,
                                // then updates AlbumSortConfig and closes the dialog.
                                sortType = which;
                                preferences.edit().putInt("album_sort_key", sortType).commit();
                                AlbumSortConfig.getInstance().setSortType(sortType);
                                dialog.dismiss();
                            }
                        });
                // The positive button only dismisses, so closing the dialog changes no sort order.
                mBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                mBuilder.show();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean handleBack() {
        boolean enable = false;
        if (isGetContent) {
            // In picker mode, Back closes the activity.
            galleryActivity.finish();
            enable = true;
        }
        return enable;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Nothing is recomputed, not even the superclass handling, while the activity is not
        // valid.
        if (ActivityUtils.isActivityValid(galleryActivity)) {
            super.onConfigurationChanged(newConfig);
            int columnCount = getColumnCount();
            layoutManager.setSpanCount(columnCount);
            // The cell height is the list's height divided by the column count; for example, 1500
            // px over 3 columns gives 500.
            int itemHeight = recyclerView.getHeight() / columnCount;
            if (adapter != null) {
                adapter.setItemHeight(itemHeight);
            }
        }
    }

    @Override
    public void applyInsets() {
        if (galleryActivity == null)
            return;
        int insetTop = getTopInset();
        // In picker mode the grid is padded by the bottom inset and getTabHeight(false). On the
        // normal page there is no bottom inset, and getTabHeight(true) is used.
        int insetBottom = isGetContent ? getBottomInset() : 0;
        int height = !isGetContent ? getTabHeight(true) : getTabHeight(false);
        setViewPadding(recyclerView, 0, insetTop, insetBottom, height);
    }

    /**
     * Screen type 1 gives 3 columns, and every other type gives 2.
     */
    private int getColumnCount() {
        int columns = 2;
        int screenType = ScreenUtils.getScreenType(galleryActivity);
        switch (screenType) {
            case 1:
                columns = 3;
                break;
            case 3:
                columns = 2;
                break;
        }
        return columns;
    }
}
