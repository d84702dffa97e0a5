/*
 * Shows the photos of one album as a drag-select grid and carries out the album-level menu
 * actions: select, slideshow, rename and delete. onCreate reads the fragment arguments and
 * resolves the media set through the activity's data manager. onViewCreated builds the grid, the
 * PhotoAdapter and a one-time layout listener that sizes the cells. The adapter created there is
 * then driven by onStart, onStop and onDestroy, so those callbacks rely on the view having been
 * created first. Results from the copy, move and rename screens come back through
 * handleActivityResult, which hands them to the adapter's action-mode helper or leaves the page.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toolbar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.GridSpacingDecoration;
import com.ralsalia.gallery3d.app.NewAlbumDialogActivity;
import com.ralsalia.gallery3d.app.adapter.PhotoAdapter;
import com.ralsalia.gallery3d.app.view.DragSelectRecyclerView;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.collage.CollageFileUtils;
import com.ralsalia.gallery3d.image.ImageUtil;
import com.ralsalia.gallery3d.util.ScreenUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * isGetContent and allowMultiple come from the "get-content" and EXTRA_ALLOW_MULTIPLE arguments.
 * Together they switch the page into picker mode, which drops the album menu and restyles the
 * toolbar.
 */
public class AlbumFragment extends GalleryFragment {

    public static final String TAG = AlbumFragment.class.getSimpleName();
    private boolean isGetContent;
    private boolean allowMultiple;

    private DragSelectRecyclerView recyclerView;
    private String mediaPath, mediaName;
    private PhotoAdapter adapter;
    private MediaSet mediaSet;
    /**
     * Holds the menu passed to onCreateOptionsMenu so that onConfigurationChanged can close it. It
     * stays null until the menu is first created.
     */
    private Menu menu = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must return a bundle here, because it is read without a null check.
        // galleryActivity must also be set already. mediaSet can still be null if no set matches
        // the path, and the later code checks for that.
        Bundle arg = getArguments();
        isGetContent = arg.getBoolean("get-content", false);
        allowMultiple = arg.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        mediaPath = arg.getString("media-path");
        mediaSet = galleryActivity.getDataManager().getMediaSet(mediaPath);
        // A missing name becomes "", so updateOptionsMenu never sets a null title from this field.
        mediaName = arg.getString("media-name", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.album_main_page, container, false);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.no_content);
        recyclerView = (DragSelectRecyclerView) rootView.findViewById(R.id.recycler_view);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The span count and the adapter both come from getColumnCount. setupLayoutListener reads
        // the same value later to compute the cell height.
        int gridColumn = getColumnCount();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(galleryActivity, gridColumn);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new PhotoAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);

        adapter.setLayoutManager(gridLayoutManager);
        addScrollListener(recyclerView, gridLayoutManager);

        // A null item animator makes adapter updates redraw in place instead of animating.
        recyclerView.setItemAnimator(null);
        GridSpacingDecoration gridSpacingDecoration = new GridSpacingDecoration(galleryActivity);
        recyclerView.addItemDecoration(gridSpacingDecoration);
        setupLayoutListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter's resume and pause are tied to onStart and onStop, not onResume and onPause,
        // so it stays active while the page is only partly covered.
        adapter.onResume();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mediaSet != null) {
            String path = mediaSet.getPath();
            // If the album folder was deleted while the page was in the background, the whole
            // activity finishes instead of showing a stale grid. An empty path skips the check.
            if (!TextUtils.isEmpty(path) && !new File(path).exists()) {
                galleryActivity.finish();
            }
        }

        // In multi-select picker mode, every resume leaves selection mode, so a selection does not
        // carry over a trip to another screen.
        if (isGetContent && allowMultiple) {
            if (adapter != null) {
                adapter.setSelectionMode(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.onPause();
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
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored for every request code, so a cancelled picker
        // or dialog changes nothing.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case 102:
                // The copy destination is handed to the model, and then the selection bar copies
                // the selection there.
                String copyDstPath = data.getStringExtra("path-return");
                galleryActivity.getDataManager().setReturnPath(copyDstPath);
                adapter.getActionModeHelper().copyToTargetAlbum();
                break;
            case 103:
                String moveDstPath = data.getStringExtra("path-return");
                galleryActivity.getDataManager().setReturnPath(moveDstPath);
                adapter.getActionModeHelper().moveToTargetAlbum();
                break;
            // 105 is the request code used when onOptionsItemSelected launches the rename dialog.
            // A successful rename goes back a page, because this page's path is no longer current.
            case 105:
                if (data != null) {
                    boolean renameSuccess = data.getBooleanExtra(NewAlbumDialogActivity.RENAME_TITLE, false);
                    if (renameSuccess) {
                        galleryActivity.onBackPressed();
                    }
                }
                break;
        }
    }

    @Override
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so items from a previous page do not remain. The album menu is
        // only inflated outside picker mode, so picker mode ends with an empty menu.
        menu.clear();
        if (!isGetContent)
            inflater.inflate(R.menu.album, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void prepareMenu(Menu menu) {
        // Every item's last argument depends on the grid having at least one item. Slideshow also
        // needs canPlaySlideshow, and rename gets isRenameAllowed as its other argument.
        boolean hasFooter = hasFooter();
        boolean renameAllowed = isRenameAllowed();
        setMenuItemState(menu, R.id.action_select, true, hasFooter);

        setMenuItemState(menu, R.id.action_slideshow, true, hasFooter && canPlaySlideshow());

        setMenuItemState(menu, R.id.action_rename_album, renameAllowed, hasFooter);

        setMenuItemState(menu, R.id.action_delete_album, true, hasFooter);
    }

    /**
     * Returns true only when the set's path is an existing directory that is not a storage root. A
     * null set or an empty path gives false.
     */
    private boolean isRenameAllowed() {
        boolean enabled = false;
        if (mediaSet != null) {
            String path = mediaSet.getPath();
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists() && file.isDirectory()) {
                    // Rename needs an existing directory that is neither the external storage root
                    // nor the removable storage root.
                    if (!Environment.getExternalStorageDirectory().toString().equals(path)
                            && !(path.equals(CollageFileUtils.getRemovableStoragePath(getActivity())))) {
                        enabled = true;
                    }
                }
            }
        }
        return enabled;
    }

    /**
     * Returns false for a null set, for a null item list, or as soon as an item has an empty file
     * path, even if earlier items already qualified. For example, a flagless set holding a.gif and
     * an existing b.jpg ends with flag 2, so the slideshow is enabled. A set holding only .gif
     * files keeps flag 0, so it stays disabled.
     */
    private boolean canPlaySlideshow() {
        boolean enabled = false;
        if (mediaSet != null) {
            int mediaFlag = mediaSet.getFlags();
            // Items are scanned only when the set reports no flags. Any existing file whose path
            // does not end in ".gif" sets the bit with value 2. The match is case-sensitive, so a
            // ".GIF" file counts.
            if (mediaFlag == 0) {
                ArrayList<MediaItem> mediaItems = mediaSet.getMediaItems(0, mediaSet.getItemCount());
                if (mediaItems == null) {
                    return false;
                }

                for (MediaItem mediaItem : mediaItems) {
                    String filePath = mediaItem.getFilePath();
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            if (!filePath.endsWith(".gif")) {
                                mediaFlag |= 2;
                            }
                        }
                    } else {
                        return false;
                    }
                }
                // Clearing empties the list just returned by getMediaItems once the scan is done.
                mediaItems.clear();
            }
            if ((mediaFlag & 2) != 0) {
                enabled = true;
            }
        }
        return enabled;
    }

    @Override
    protected boolean hasFooter() {
        // Counts as having content only when the adapter exists and reports at least one item.
        // prepareMenu uses this to gate every album action.
        return adapter != null && adapter.getItemCount() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The invalid-activity check runs before any item is handled, so no menu action starts on
        // an activity that is going away.
        if (!ActivityUtils.isActivityValid((AbstractGalleryActivity) getActivity())) {
            return false;
        }
        int id = item.getItemId();
        switch (id) {
            case R.id.action_cancel:
                return true;
            case R.id.action_select:
                adapter.setSelectionMode(true);
                return true;
            case R.id.action_delete_album:
                adapter.showDeleteAlbumAction();
                return true;
            case R.id.action_rename_album:
                // The album path goes to the dialog as the rename target. Its result returns as
                // request 105 in handleActivityResult.
                Intent intent1 = new Intent(galleryActivity, NewAlbumDialogActivity.class);
                intent1.putExtra(NewAlbumDialogActivity.RENAME_TITLE, true);
                intent1.putExtra(NewAlbumDialogActivity.RENAME_ALBUM_PATH, mediaPath);
                galleryActivity.startActivityForResult(intent1, 105);
                return true;
            case R.id.action_slideshow:
                // The slideshow starts at the first slot of this album. The page change is handed
                // to scheduleShowPage instead of being opened directly.
                Bundle arg = new Bundle();
                arg.putInt("index-slot", 0);
                arg.putInt("from_page", 2);
                arg.putString("media-set-path", mediaPath);
                galleryActivity.scheduleShowPage(arg);
                return true;
            case android.R.id.home:
                galleryActivity.onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Without an adapter this returns true. Otherwise the result of
     * adapter.scrollToPositionIfVisible decides.
     */
    public boolean isPositionSelectable(int position, int x) {
        boolean isReachPosition = true;
        if (adapter != null) {
            isReachPosition = adapter.scrollToPositionIfVisible(position, x);

        }
        return isReachPosition;
    }

    public void setSelectMode(boolean enter) {
        if (adapter != null) {
            adapter.setTransitionItemVisible(enter);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The column count is recomputed for the new configuration. The cell height is the list's
        // current height divided by it; for example, 1200 px over 4 columns gives 300.
        int detailHeight = recyclerView.getHeight();
        int detailColumnCount = getColumnCount();
        adapter.setColumnCount(detailColumnCount);
        int detailItemHeight = detailHeight / detailColumnCount;
        adapter.setItemHeight(detailItemHeight);

        if (menu != null) {
            // An open menu is closed, and the toolbar is set up again for the new configuration.
            menu.close();
        }
        galleryActivity.setToolbar(galleryActivity.getToolbar(), false);
    }

    @Override
    public void applyInsets() {
        if (galleryActivity == null)
            return;
        // The top and bottom insets and getTabHeight(false) are handed to setViewPadding so the
        // grid is padded clear of the system bars.
        int insetTop = getTopInset();
        int insetBottom = getBottomInset();
        int height = getTabHeight(false);
        setViewPadding(recyclerView, 0, insetTop, insetBottom, height);
    }

    private void setupLayoutListener() {
        ViewTreeObserver obs = recyclerView.getViewTreeObserver();
        // The grid's width is only known after the first layout. The listener sizes the cells then
        // and removes itself, so later size changes are handled by onConfigurationChanged.
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                int detailHeight = recyclerView.getWidth();
                int detailColumnCount = getColumnCount();
                // Cells are as tall as a column is wide; for example, 1080 px over 4 columns gives
                // 270.
                int detailItemHeight = detailHeight / detailColumnCount;
                adapter.setColumnCount(detailColumnCount);
                adapter.setItemHeight(detailItemHeight);

                if (ImageUtil.isJellyBeanOrLater()) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    // removeOnGlobalLayoutListener only exists from Jelly Bean on, so older
                    // releases use the older method of the same purpose.
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    protected void updateOptionsMenu() {
        ActionBar actionBar = galleryActivity.getActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayOptions(12);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Picker mode gets the dark back arrow on a toolbar tinted like action mode, with its
        // title cleared.
        if (isGetContent) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black);
            // Change toolbar text color and background color.
            Toolbar toolbar = galleryActivity.getToolbar();
            if (toolbar != null) {
                Resources r = getResources();
                toolbar.setBackgroundColor(r.getColor(R.color.action_mode_background_color));
                toolbar.setTitleTextColor(r.getColor(R.color.toolbar_title_select_color));
                toolbar.setTitle(null);
            }
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }


        // Single-choice pages show the album name as the title. Multi-select pages hide the home
        // button and do not set the title.
        if (!allowMultiple) {
            actionBar.setTitle(mediaName);
        } else {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }

    /**
     * Screen type 1 gives 6 columns and type 3 gives 3. Any other type keeps 4.
     */
    private int getColumnCount() {
        int columns = 4;
        int screenType = ScreenUtils.getScreenType(galleryActivity);
        switch (screenType) {
            case 1:
                columns = 6;
                break;
            case 3:
                columns = 3;
                break;
        }
        return columns;
    }
}
