/*
 * Hosts three pages in a ViewPager with tab views that select them, and it tracks each page
 * fragment as the pager creates or restores it. The current page is also set as the activity's
 * fragment callback. The intent is read first, because it decides both picker mode and the media
 * path. These values are passed as arguments to every page the adapter creates. In picker mode the
 * albums page is the only one reachable, and any OK result with data ends the activity with that
 * result. The cloud configuration requests are made once per process.
 */
package com.ralsalia.gallery3d.app;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.fragment.AlbumSetFragment;
import com.ralsalia.gallery3d.app.fragment.CreateFragment;
import com.ralsalia.gallery3d.app.fragment.PhotosFragment;
import com.ralsalia.gallery3d.cloudcontrol.discover.DiscoverManager;
import com.ralsalia.gallery3d.cloudcontrol.flow.VideoFlowManager;
import com.ralsalia.gallery3d.cloudcontrol.gray.GrayManager;
import com.ralsalia.gallery3d.cloudcontrol.iconurl.IconUrlManager;

/**
 * The main screen: a toolbar over three pages with tabs at the bottom: 0 Create, 1 Photos
 * (moments), 2 Albums. Started with GET_CONTENT or PICK it is a picker: only the albums page,
 * with "get-content" and ALLOW_MULTIPLE handed to the pages, and the chosen items go back to the
 * caller.
 */
public class GalleryActivity extends AbstractGalleryActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    /**
     * Broadcast action that closes this screen while it is resumed.
     */
    public static final String ACTION_FINISH = "com.ralsalia.gallery3d.finishGalleryActivity";
    private static final int PAGE_COUNT = 3;

    /**
     * The wifi display state the local albums check before playing to a screen.
     */
    public static int wifiDisplayState;

    /**
     * Static, so a recreated activity in the same process does not fetch the configuration again.
     */
    private static boolean configRequested;

    private ViewPager viewPager;
    /**
     * Filled by PageAdapter.instantiateItem; an entry stays null until its page has been created
     * or restored.
     */
    private final Fragment[] pages = new Fragment[PAGE_COUNT];
    private final View[] tabs = new View[PAGE_COUNT];
    private boolean getContent;
    private boolean allowMultiple;
    /**
     * The default shows every medium. A picker asking for images or videos narrows it in
     * readIntent.
     */
    private String mediaPath = "/local/all";

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setAdapter, since PageAdapter.getItem reads getContent, allowMultiple
        // and mediaPath.
        readIntent(getIntent());
        setContentView(R.layout.gallery_main);
        contentView = findViewById(R.id.toolbar_shadow);
        setToolbar((android.widget.Toolbar) findViewById(R.id.toolbar), true);

        tabs[0] = findViewById(R.id.tab_create);
        tabs[1] = findViewById(R.id.tab_photos);
        tabs[2] = findViewById(R.id.tab_albums);
        for (View tab : tabs) {
            tab.setOnClickListener(this);
        }
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // A limit of 2 keeps all three pages attached, since any page is at most two steps from
        // another.
        viewPager.setOffscreenPageLimit(PAGE_COUNT - 1);
        viewPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(this);
        if (getContent) {
            // A picker offers the albums only.
            findViewById(R.id.bottom_bar).setVisibility(View.GONE);
            // false jumps straight to the albums page without a scroll animation.
            viewPager.setCurrentItem(2, false);
        } else {
            // Restores the page saved in onSaveInstanceState, or opens on Photos (1) the first
            // time.
            viewPager.setCurrentItem(savedInstanceState == null ? 1
                    : savedInstanceState.getInt("page", 1), false);
        }
        // Runs the page setup for the starting page, so tabs, toolbar, callback and menu match it
        // even if the pager reports no change.
        onPageSelected(viewPager.getCurrentItem());
        requestCloudConfig();
    }

    /**
     * The player's gate (MoviePermissionActivity) sends ACTION_FINISH whenever it closes; the main
     * screen heeds it only while in front, so a video played from here returns to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
    }

    @Override
    protected void onPause() {
        // Pairs with the register in onResume, so the receiver is registered only while the screen
        // is resumed.
        unregisterReceiver(finishReceiver);
        super.onPause();
    }

    private void readIntent(Intent intent) {
        String action = intent.getAction();
        // Both GET_CONTENT and PICK make this screen a picker.
        getContent = Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action);
        allowMultiple = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        String type = intent.resolveType(this);
        if (getContent && type != null) {
            if (type.startsWith("image/") || type.endsWith("/image")) {
                mediaPath = "/local/image";
            } else if (type.startsWith("video/") || type.endsWith("/video")) {
                mediaPath = "/local/video";
            }
        }
    }

    /**
     * The feature switches, the discover tile, the video feed switch and the promotion icons are
     * fetched once per process.
     */
    private static void requestCloudConfig() {
        // Only the first call in a process sends the four requests.
        if (configRequested) {
            return;
        }
        configRequested = true;
        GrayManager.getInstance().requestGrayConfig();
        DiscoverManager.getInstance().fetchDiscover();
        VideoFlowManager.getInstance().requestVideoFlow();
        IconUrlManager.getInstance().requestIcons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", viewPager.getCurrentItem());
    }

    /**
     * In picker mode an item chosen on a page started from here goes back to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result with data ends a picker and passes that data on unchanged.
        if (getContent && resultCode == RESULT_OK && data != null) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * May return null for a page the pager has not created yet.
     */
    public Fragment getFragmentAt(int index) {
        return pages[index];
    }

    public int getCurrentPageIndex() {
        return viewPager.getCurrentItem();
    }

    /**
     * Finishes a page's options menu: the moments mode switch shows only on the photos page.
     */
    public void setupOptionsMenu(Menu menu) {
        View modeSwitch = findViewById(R.id.lay_switch_menu);
        if (modeSwitch != null) {
            // Shown only on the photos page and never in picker mode.
            modeSwitch.setVisibility(getCurrentPageIndex() == 1 && !getContent
                    ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Tabs are matched by identity, and the index of the tapped one becomes the page.
        for (int i = 0; i < PAGE_COUNT; i++) {
            if (tabs[i] == v) {
                viewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < PAGE_COUNT; i++) {
            tabs[i].setSelected(i == position);
        }
        showToolbar();
        // The callback moves only once the page fragment exists; instantiateItem covers a page
        // created later.
        if (pages[position] instanceof FragmentCallback) {
            setFragment((FragmentCallback) pages[position]);
        }
        ActionBar bar = getActionBar();
        // Only the create page sets its own title here; other pages set the bar themselves.
        if (position == 0 && bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            bar.setTitle(R.string.tab_create);
        }
        // Rebuilds the options menu so it matches the new page.
        invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class PageAdapter extends FragmentPagerAdapter {

        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the FragmentManager has no fragment for the position yet; positions
            // past 1 give the albums page.
            Fragment page;
            switch (position) {
                case 0:
                    page = new CreateFragment();
                    break;
                case 1:
                    page = new PhotosFragment();
                    break;
                default:
                    page = new AlbumSetFragment();
                    break;
            }
            Bundle args = new Bundle();
            args.putBoolean("get-content", getContent);
            args.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
            // Only the albums page receives the media path.
            if (position == 2) {
                args.putString("media-path", mediaPath);
            }
            page.setArguments(args);
            return page;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore super returns the existing fragment without calling getItem, so
            // recording it here refills pages in that case too.
            Fragment page = (Fragment) super.instantiateItem(container, position);
            pages[position] = page;
            // Sets the callback as soon as the current page exists, which may be after
            // onPageSelected found its slot empty.
            if (position == viewPager.getCurrentItem() && page instanceof FragmentCallback) {
                setFragment((FragmentCallback) page);
            }
            return page;
        }
    }
}
