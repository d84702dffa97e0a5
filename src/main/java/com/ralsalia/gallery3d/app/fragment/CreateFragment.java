/*
 * Builds the create tab, which has a grid of feature entries picked from remote switches, a grid
 * of recent items driven by CreateAdapter, and an overflow popup with settings and rate-us
 * entries. The recent adapter is created in onCreate and the popup in onCreateView, and
 * onViewCreated then attaches the adapters, loads the features and creates the layout managers.
 * The recent adapter resumes on start, pauses on stop and is released on destroy. A rotation
 * changes the recent grid's span between 10 and 5 and re-checks whether spacing for the navigation
 * bar is needed.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toolbar;

import com.eldevan.ad.utils.AndroidUtils;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.GalleryActivity;
import com.ralsalia.gallery3d.app.adapter.CreateAdapter;
import com.ralsalia.gallery3d.app.adapter.FeatureAdapter;
import com.ralsalia.gallery3d.app.model.TaggedItem;
import com.ralsalia.gallery3d.cloudcontrol.discover.DiscoverManager;
import com.ralsalia.gallery3d.cloudcontrol.flow.VideoFlowManager;
import com.ralsalia.gallery3d.cloudcontrol.gray.GrayManager;
import com.ralsalia.gallery3d.util.FeatureUtil;
import com.ralsalia.gallery3d.util.RateUsHelper;
import com.ralsalia.gallery3d.util.ResUtil;
import com.ralsalia.gallery3d.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateFragment extends GalleryFragment implements View.OnClickListener {
    public static final String TAG = CreateFragment.class.getSimpleName();

    private CreateAdapter recentAdapter;
    private FeatureAdapter featureAdapter;

    private PopupWindow morePopupWindow;

    private RecyclerView recentRecyclerView;
    private RecyclerView featureRecyclerView;
    /**
     * A spacer view that is shown only when a navigation bar exists and is currently visible.
     */
    private View navigationSpacing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recentAdapter = new CreateAdapter(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_page, container, false);
        featureRecyclerView = (RecyclerView) view.findViewById(R.id.feature_recycler_view);
        featureRecyclerView.setNestedScrollingEnabled(false);
        recentRecyclerView = (RecyclerView) view.findViewById(R.id.recent_recycler_view);
        recentRecyclerView.setNestedScrollingEnabled(false);
        navigationSpacing = view.findViewById(R.id.navigation_bar_spacing);
        setupPopupWindow();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recentRecyclerView.setAdapter(recentAdapter);
        loadFeatureItems();
        setupLayoutManagers();
        if (ScreenUtils.hasNavigationBar(galleryActivity) && ScreenUtils.isNavigationBarShown(galleryActivity)) {
            navigationSpacing.setVisibility(View.VISIBLE);
        } else {
            navigationSpacing.setVisibility(View.GONE);
        }
    }

    private void setupPopupWindow() {
        // The layout is inflated with no parent, because a popup window has none. The settings
        // entry is hidden unless the "feature_Gallery2_Settings_on" flag is enabled.
        View contentView = LayoutInflater.from(galleryActivity).inflate(R.layout.create_menu_pop_window_layout, null, false);
        boolean on = FeatureUtil.isFeatureEnabled(galleryActivity, "feature_Gallery2_Settings_on");
        contentView.findViewById(R.id.action_settings).setVisibility(on ? View.VISIBLE : View.GONE);
        contentView.findViewById(R.id.action_settings).setOnClickListener(this);
        contentView.findViewById(R.id.rate_us).setOnClickListener(this);
        // The fourth argument makes the popup focusable, and with outside touches allowed and a
        // transparent background set, tapping outside closes it.
        morePopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        morePopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        morePopupWindow.setAnimationStyle(R.style.menu_anim);
        morePopupWindow.setOutsideTouchable(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        Toolbar toolbar = galleryActivity.getToolbar();
        if (toolbar != null) {
            toolbar.setTitle(R.string.tab_create);
        }
        inflater.inflate(R.menu.create_menu, menu);
        ((GalleryActivity) galleryActivity).setupOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_settings:
            Intent settings = new Intent();
            settings.setAction("com.ralsalia.gallery.SettingsAction");
            startActivity(settings);
            dismissPopupWindow();
            break;
        case R.id.rate_us:
            RateUsHelper.show(getActivity());
            Analytics.getInstance().logEvent("RateUs_Source", "source", "rate_us_menu");
            dismissPopupWindow();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // The more action toggles the popup: it closes an open popup, and otherwise shows it at
        // the top-end corner of the decor view, offset 16 dp across and 40 dp down after
        // conversion to pixels. Showing is skipped while the activity is finishing, and any
        // exception from showAtLocation is caught and ignored.
        case R.id.action_more:
            if (morePopupWindow != null && morePopupWindow.isShowing()) {
                dismissPopupWindow();
            } else {
                int x = ResUtil.dpToPx(16.0F);
                int y = ResUtil.dpToPx(40.0F);
                try {
                    if (!galleryActivity.isFinishing()) {
                        morePopupWindow.showAtLocation(galleryActivity.getWindow().getDecorView(),
                                Gravity.END | Gravity.TOP, x, y);
                    }
                } catch (Exception e) {
                }
            }
            break;
        default:
            result = false;
        }
        return result;
    }

    private void dismissPopupWindow() {
        if (morePopupWindow != null)
            morePopupWindow.dismiss();
    }

    private void loadFeatureItems() {
        // Entries are added in a fixed order (collage, slideshow, similar, edit, discover, video),
        // so the grid order follows the switches that are on. For example, with only slideshow and
        // edit on, the list holds slideshow and then edit.
        List<TaggedItem> infoItems = new ArrayList<TaggedItem>();
        GrayManager grayManager = GrayManager.getInstance();
        DiscoverManager discoverManager = DiscoverManager.getInstance();
        boolean collageOn = grayManager.isCollageOn();
        boolean slideshowOn = grayManager.isSlideshowOn();
        boolean similarOn = grayManager.isSimilarOn();
        boolean editOn = grayManager.isEditOn();
        int discoverOn = discoverManager.getShowState();
        boolean vedioFlowOn = VideoFlowManager.getInstance().isEnabled();
        // Collage is shown whenever no feature is switched on
        boolean none = !(collageOn || slideshowOn || similarOn || editOn);
        if (none ? true : collageOn) {
            infoItems
                    .add(new TaggedItem("1001", R.drawable.create_new_collage, R.string.create_new_item_collage));
        }
        if (slideshowOn) {
            infoItems.add(new TaggedItem("1002", R.drawable.create_new_slideshow, R.string.slideshow));
        }
        if (similarOn) {
            infoItems.add(new TaggedItem("1003", R.drawable.create_new_similar_pics,
                    R.string.clean_similar_pics));
        }
        if (editOn) {
            infoItems.add(new TaggedItem("1004", R.drawable.create_new_edit_pics, R.string.edit));
        }
        // Discover appears only when the show state equals 1 and the app list check passes, and
        // each time it does, a show event is logged.
        if (discoverOn == 1 && AndroidUtils.appListInstalled(galleryActivity)) {
            infoItems.add(new TaggedItem("1005", R.drawable.discover_anim, R.string.discover));
            Analytics.getInstance().logEvent("st_create_discover_show");
        }
        if (vedioFlowOn) {
            infoItems.add(new TaggedItem("1006", R.drawable.video_recommend, R.string.video_title));
        }
        // The feature list is built once per view creation, so switch changes take effect only
        // when the view is created again.
        featureAdapter = new FeatureAdapter(galleryActivity, infoItems);
        featureRecyclerView.setAdapter(featureAdapter);
    }

    private void setupLayoutManagers() {
        // The recent grid's layout manager is also handed to the adapter. The feature grid keeps a
        // fixed 3 columns and auto-measures, which lets it size itself with nested scrolling
        // turned off.
        GridLayoutManager recentLayoutManager = new GridLayoutManager(getContext(), getSpanCount());
        recentRecyclerView.setLayoutManager(recentLayoutManager);
        recentAdapter.setLayoutManager(recentLayoutManager);
        GridLayoutManager featureLayoutManager = new GridLayoutManager(getContext(), 3);
        featureLayoutManager.setAutoMeasureEnabled(true);
        featureRecyclerView.setLayoutManager(featureLayoutManager);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        recentAdapter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        recentAdapter.pause();
    }

    @Override
    public void onDestroy() {
        // The popup is dismissed before the adapter is released, so that an open popup does not
        // outlive the fragment.
        super.onDestroy();
        dismissPopupWindow();
        if (recentAdapter != null) {
            recentAdapter.release();
        }
    }

    /**
     * The recent grid is hidden while its photos load.
     */
    public void setLoading(boolean loading) {
        if (recentRecyclerView != null) {
            recentRecyclerView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public boolean isFullSpanItem(int position, int spanSize) {
        // Returns true when no adapter exists; otherwise the adapter decides, being passed
        // spanSize plus one.
        return recentAdapter == null || recentAdapter.isFullSpan(spanSize + 1);
    }

    public void setRecentVisible(boolean isShow) {
        if (recentAdapter != null) {
            recentAdapter.setTransitionVisible(isShow);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the activity is invalid or detached, the method returns before super runs, so
        // neither the grid refresh nor the navigation spacing is updated.
        if (!ActivityUtils.isActivityValid(galleryActivity) || getActivity() == null) {
            return;
        }
        super.onConfigurationChanged(newConfig);
        refreshLayout();
        if (ScreenUtils.hasNavigationBar(galleryActivity) && ScreenUtils.isNavigationBarShown(galleryActivity)) {
            navigationSpacing.setVisibility(View.VISIBLE);
        } else {
            navigationSpacing.setVisibility(View.GONE);
        }
    }

    private void refreshLayout() {
        // Only the adapter receives the new span count, after which every item is redrawn.
        int spanCount = getSpanCount();
        recentAdapter.setSpanCount(spanCount);
        recentAdapter.notifyDataSetChanged();
    }

    private int getSpanCount() {
        // Portrait uses 10 columns; landscape and any other orientation fall back to 5.
        int spanCount = 5;
        switch (ScreenUtils.getOrientation(galleryActivity)) {
        case Configuration.ORIENTATION_PORTRAIT:
            spanCount = 10;
            break;
        default:
            break;
        }
        return spanCount;
    }

    @Override
    protected void updateOptionsMenu() {
        ActionBar actionBar = galleryActivity.getActionBar();
        if (actionBar != null) {
            // Only the title display option is set, so this tab shows no up arrow.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setTitle(R.string.tab_create);
        }
    }
}
