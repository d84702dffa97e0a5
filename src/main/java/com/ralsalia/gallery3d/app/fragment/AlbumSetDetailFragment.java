/*
 * Shows a grid of albums through an AlbumAdapter, with the title taken from the "media-title"
 * argument and a toolbar tinted like action mode. onViewCreated creates the layout manager and the
 * adapter. The adapter is started in onResume, stopped in onPause and destroyed in onDestroy, so
 * those callbacks need the view to have been created. RESULT_OK results for request codes 104 and
 * 106 are passed back to the calling activity, which then finishes.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toolbar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GridSpacingDecoration;
import com.ralsalia.gallery3d.app.adapter.AlbumAdapter;
import com.ralsalia.gallery3d.util.ScreenUtils;

public class AlbumSetDetailFragment extends GalleryFragment {
    public static final String TAG = AlbumSetDetailFragment.class.getSimpleName();

    private GridLayoutManager layoutManager;
    private AlbumAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.albumset_main_page, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        rootLayout = (RelativeLayout) view.findViewById(R.id.no_content_album_list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The initial span count comes from getColumnCount. onConfigurationChanged later updates
        // the same layout manager in place.
        int columnCount = getColumnCount();
        layoutManager = new GridLayoutManager(galleryActivity, columnCount);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AlbumAdapter(this, layoutManager);
        recyclerView.setAdapter(adapter);
        addScrollListener(recyclerView, layoutManager);
        recyclerView.setItemAnimator(null);
        GridSpacingDecoration gridSpacingDecoration = new GridSpacingDecoration(galleryActivity);
        // Album cells use the album_margin dimension as their spacing instead of the decoration's
        // default.
        gridSpacingDecoration.setSpacing(getResources().getDimensionPixelSize(R.dimen.album_margin));
        recyclerView.addItemDecoration(gridSpacingDecoration);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter follows the resume and pause pair, so it is only active while this page is
        // in the foreground.
        adapter.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resetRecyclerView(recyclerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.onDestroy();
    }

    @Override
    public boolean handleBack() {
        // This page never consumes Back.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The span count is updated on the existing layout manager. The cell height is the list's
        // height divided by the columns; for example, 1600 px over 2 columns gives 800.
        int columnCount = getColumnCount();
        layoutManager.setSpanCount(columnCount);
        int itemHeight = recyclerView.getHeight() / columnCount;
        adapter.setItemHeight(itemHeight);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home triggers the activity's Back. Every item, including home, returns false, so the
        // event is never reported as handled.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                galleryActivity.onBackPressed();
                break;
            default:
                break;
        }
        return false;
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

    @Override
    public void applyInsets() {
        if (galleryActivity == null)
            return;
        // The top and bottom insets and getTabHeight(false) are handed to setViewPadding.
        int insetTop = getTopInset();
        int insetBottom = getBottomInset();
        int height = getTabHeight(false);
        setViewPadding(recyclerView, 0, insetTop, insetBottom, height);
    }

    @Override
    protected void updateOptionsMenu() {
        Toolbar toolbar = galleryActivity.getToolbar();
        if (toolbar != null) {
            Resources r = getResources();
            toolbar.setBackgroundColor(r.getColor(R.color.action_mode_background_color));
            toolbar.setTitleTextColor(r.getColor(R.color.toolbar_title_select_color));
        }
        // getArguments must not be null here. A missing "media-title" gives a null title.
        Bundle arg = getArguments();
        ActionBar ab = galleryActivity.getActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayOptions(12);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black);
            String title = arg.getString("media-title");
            ab.setTitle(title);
        }
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 104:
            case 106:
                // Pass the result straight back to the calling activity.
                if (resultCode == Activity.RESULT_OK) {
                    galleryActivity.setResult(Activity.RESULT_OK, data);
                    galleryActivity.finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
