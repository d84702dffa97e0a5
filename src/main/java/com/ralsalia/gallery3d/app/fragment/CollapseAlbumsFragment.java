/*
 * Shows a grid of albums for the collapse feature and can open the screen that manages collapsed
 * albums. Two argument flags, read once in onCreate, switch the page into a get-content or
 * select-path mode, which changes the toolbar colours and back arrow and hides the overflow menu.
 * The grid's adapter follows the fragment lifecycle: it is started, stopped and destroyed
 * alongside the fragment. On rotation the column count changes, and a redraw of the adapter is
 * posted to the handler.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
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
import com.ralsalia.gallery3d.app.CollapseAlbumsManageActivity;
import com.ralsalia.gallery3d.app.GridSpacingDecoration;
import com.ralsalia.gallery3d.app.adapter.SelectAlbumAdapter;
import com.ralsalia.gallery3d.util.ScreenUtils;

public class CollapseAlbumsFragment extends GalleryFragment {
    public static final String TAG = CollapseAlbumsFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private SelectAlbumAdapter albumAdapter;
    /**
     * True when the page was opened to pick content; set from the "get-content" argument.
     */
    private boolean getContent;
    private boolean selectPath;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        getContent = data.getBoolean("get-content", false);
        selectPath = data.getBoolean("select-path", false);
    }

    @Override
    protected void updateOptionsMenu() {
        ActionBar actionBar = galleryActivity.getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setTitle(R.string.collapse_item_name);
            if (selectPath || getContent) {
                Toolbar toolbar = galleryActivity.getToolbar();
                if (toolbar != null) {
                    Resources res = getResources();
                    toolbar.setBackgroundColor(res.getColor(R.color.action_mode_background_color));
                    toolbar.setTitleTextColor(res.getColor(R.color.toolbar_title_select_color));
                }
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            }
        }
    }

    @Override
    public boolean handleBack() {
        return false;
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
        // The layout manager must exist before the adapter, because the adapter takes it in its
        // constructor, and onConfigurationChanged later relies on it being set here.
        super.onViewCreated(view, savedInstanceState);
        int columnCount = getColumnCount();
        layoutManager = new GridLayoutManager(galleryActivity, columnCount);
        recyclerView.setLayoutManager(layoutManager);
        addScrollListener(recyclerView, layoutManager);
        // With no item animator, notifyDataSetChanged redraws rows without change animations.
        recyclerView.setItemAnimator(null);
        albumAdapter = new SelectAlbumAdapter(this, layoutManager);
        recyclerView.setAdapter(albumAdapter);
        GridSpacingDecoration decoration = new GridSpacingDecoration(galleryActivity);
        decoration.setSpacing(getResources().getDimensionPixelSize(R.dimen.album_margin));
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Portrait gives 3 columns; any other orientation gives 2.
     */
    private int getColumnCount() {
        return ScreenUtils.getOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT ? 3 : 2;
    }

    @Override
    public void onStart() {
        super.onStart();
        albumAdapter.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        albumAdapter.onStop();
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
        albumAdapter.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        Toolbar toolbar = galleryActivity.getToolbar();
        if (toolbar != null) {
            toolbar.setTitle(R.string.collapse_albums_title);
        }
        // In get-content mode the collapse menu is never inflated, so the collapse and select
        // actions cannot be chosen.
        if (!getContent) {
            inflater.inflate(R.menu.collapse_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.action_collapse:
            startActivity(new Intent(galleryActivity, CollapseAlbumsManageActivity.class));
            break;
        case R.id.action_select:
            albumAdapter.setSelectionMode(true);
            break;
        // Returning false after onBackPressed lets other handlers still see the home event.
        case android.R.id.home:
            getActivity().onBackPressed();
            result = false;
            break;
        default:
            result = false;
        }
        return result;
    }

    @Override
    public void onUpdate() {
        if (albumAdapter != null) {
            albumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws every grid item; it runs from the handler after a configuration change.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            albumAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Changing the span count alone reflows the grid, for example from 3 to 2 columns when
        // turning to landscape.
        super.onConfigurationChanged(newConfig);
        int columnCount = getColumnCount();
        layoutManager.setSpanCount(columnCount);
        // The full refresh is posted, 50 ms later, when this fragment is the current one.
        if (galleryActivity.getCurrentFragment() == this) {
            handler.postDelayed(refreshRunnable, 50);
        }
    }

    @Override
    public void applyInsets() {
        if (galleryActivity != null) {
            int topInset = getTopInset();
            int bottomInset = getBottomInset();
            int tabHeight = getTabHeight(false);
            setViewPadding(recyclerView, 0, topInset, bottomInset, tabHeight);
        }
    }
}
