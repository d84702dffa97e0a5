package com.ralsalia.gallery3d.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toolbar;

import com.dranoto.slowmo.SlowMoEngine;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.fragment.PhotoDetailFragment;
import com.ralsalia.gallery3d.app.fragment.SlideshowFragment;
import com.ralsalia.gallery3d.app.view.DragSelectRecyclerView;
import com.ralsalia.gallery3d.data.DataManager;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.image.ImageWorker;
import com.ralsalia.gallery3d.ui.ActionMenuHelper;

/**
 * Base of the gallery's screens: a support FragmentActivity whose action bar is a platform
 * Toolbar (setActionBar). It keeps the current fragment, which gets Back and activity results,
 * lets the toolbar follow scrolling, shows the photo viewer and the slideshow over the page and
 * holds the shared image worker and slow-motion engine.
 */
public abstract class AbstractGalleryActivity extends FragmentActivity {
    private static final String TAG = AbstractGalleryActivity.class.getSimpleName();
    private static final int MSG_SHOW_PROGRESS = 1016;
    private static final int REQUEST_THEME_EDITOR = 110;

    public interface OnExportListener {
        void onExportFinished(String path);
    }

    /**
     * The view below the toolbar whose top follows the toolbar (its shadow).
     */
    protected View contentView;
    protected FragmentCallback currentFragment;
    protected ActionBarController systemBarHelper;
    protected SlowMoEngine slowMo;
    protected AppLog appLog = new AppLog();

    /**
     * Message 1016 shows a progress dialog with the message text in obj.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_PROGRESS && !isFinishing()) {
                progressDialog = ProgressDialog.show(AbstractGalleryActivity.this, null,
                        (CharSequence) msg.obj, true, false);
            }
        }
    };

    private Toolbar toolbar;
    private ImageWorker imageManager;
    private ActionMenuHelper actionMenu;
    private OnExportListener exportListener;
    private ProgressDialog progressDialog;
    private boolean toolbarPinned;
    private boolean processing;
    private boolean replaceMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        systemBarHelper = new ActionBarController(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Context app = getApplicationContext();
        if (app instanceof GalleryAppImpl && !replaceMode) {
            ((GalleryAppImpl) app).setCurrentActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---- fragments ----

    public void setFragment(FragmentCallback fragment) {
        currentFragment = fragment;
    }

    public FragmentCallback getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Results of the activities that pages start through this activity go to the current page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_THEME_EDITOR) {
            if (resultCode == RESULT_OK && data != null && exportListener != null) {
                exportListener.onExportFinished(data.getStringExtra("path"));
            }
            return;
        }
        // Codes with high bits set were started by a fragment itself and have been delivered.
        if ((requestCode >> 16) == 0 && currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back closes, in turn, the selection bar, the photo viewer or the slideshow and what the
     * current page handles itself.
     */
    @Override
    public void onBackPressed() {
        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.cancel();
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
            return;
        }
        if (currentFragment != null && currentFragment.handleBack()) {
            return;
        }
        super.onBackPressed();
    }

    // ---- selection bar ----

    /**
     * The selection bar that holds the toolbar, or null.
     */
    public void setActionMenu(ActionMenuHelper menu) {
        actionMenu = menu;
        invalidateOptionsMenu();
    }

    public boolean isActionModeActive() {
        return actionMenu != null && actionMenu.isShowing();
    }

    /**
     * While the selection bar is shown, the options menu is its menu instead of the page's.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL && isActionModeActive()) {
            menu.clear();
            return actionMenu.onCreateMenu(menu);
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL && isActionModeActive()) {
            actionMenu.onPrepareMenu(menu);
            return true;
        }
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL && isActionModeActive()) {
            return actionMenu.onMenuItemClicked(item);
        }
        return super.onMenuItemSelected(featureId, item);
    }

    // ---- toolbar ----

    public Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        return toolbar;
    }

    /**
     * Installs the toolbar as the action bar again, e.g. after a configuration change.
     */
    public void setToolbar(Toolbar toolbar, boolean show) {
        if (toolbar == null) {
            return;
        }
        this.toolbar = toolbar;
        setActionBar(toolbar);
        applyMargins(toolbar, false);
        if (show) {
            showToolbar();
        }
    }

    @Override
    public void setActionBar(Toolbar toolbar) {
        super.setActionBar(toolbar);
        this.toolbar = toolbar;
    }

    /**
     * Keeps the view's sides clear of a navigation bar on the side (landscape).
     */
    public void applyMargins(View view, boolean update) {
        if (view == null || systemBarHelper == null) {
            return;
        }
        ActionBarController.ActionBarLayout insets = systemBarHelper.getInsets();
        if (update) {
            insets.update(true);
        } else {
            insets.refresh();
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
        boolean side = insets.hasNavigationBar() && getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        margins.rightMargin = side ? insets.getNavigationBarWidth() : 0;
        view.setLayoutParams(margins);
    }

    public ActionBarController.ActionBarLayout getWindowInsets() {
        return systemBarHelper.getInsets();
    }

    public void showToolbar() {
        moveToolbar(0);
    }

    public void hideToolbar() {
        Toolbar bar = getToolbar();
        if (bar != null) {
            moveToolbar(-bar.getHeight());
        }
    }

    /**
     * Moves the toolbar up by dy (down for a negative dy) within its own height, unless it is
     * pinned or the selection bar holds it.
     */
    public void scrollToolbar(int dy) {
        Toolbar bar = getToolbar();
        if (bar == null || toolbarPinned || isActionModeActive()) {
            return;
        }
        float y = bar.getTranslationY() - dy;
        moveToolbar(Math.max(-bar.getHeight(), Math.min(0, y)));
    }

    /**
     * When scrolling stops, the toolbar goes fully in or out, whichever is nearer, and is free to
     * follow the next scroll.
     */
    public void snapToolbar() {
        toolbarPinned = false;
        Toolbar bar = getToolbar();
        if (bar == null) {
            return;
        }
        if (bar.getTranslationY() < -bar.getHeight() / 2f) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    public void refreshToolbar() {
        setToolbarPinned(true);
        showToolbar();
    }

    /**
     * While true, scrolling does not move the toolbar.
     */
    public void setToolbarPinned(boolean pinned) {
        toolbarPinned = pinned;
    }

    private void moveToolbar(float y) {
        Toolbar bar = getToolbar();
        if (bar == null) {
            return;
        }
        bar.setTranslationY(y);
        if (contentView != null) {
            contentView.setTranslationY(y);
        }
    }

    /**
     * Full screen hides the toolbar and the status bar.
     */
    public void setFullScreen(boolean fullscreen) {
        Toolbar bar = getToolbar();
        if (bar != null) {
            bar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        }
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setTranslucentNavBar(boolean translucent) {
        if (translucent) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * A page list draws under its padding, so it scrolls below the toolbar and the tabs.
     */
    public void setupRecyclerView(DragSelectRecyclerView recyclerView, boolean clipToPadding) {
        if (recyclerView != null) {
            recyclerView.setClipToPadding(clipToPadding);
        }
    }

    // ---- state ----

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * A replacing screen does not register itself as the application's current activity.
     */
    public void setReplaceMode(boolean replaceMode) {
        this.replaceMode = replaceMode;
    }

    /**
     * Forgets the paths picked so far ("path_list").
     */
    public void clearPickResult() {
        getIntent().removeExtra("path_list");
    }

    // ---- data ----

    public DataManager getDataManager() {
        return ((GalleryApp) getApplication()).getDataManager();
    }

    public synchronized ImageWorker getImageManager() {
        if (imageManager == null) {
            imageManager = new ImageWorker(this) {
            };
        }
        return imageManager;
    }

    /**
     * Makes sure the media model is set up before a page queries it.
     */
    public void checkDatabase(Context context) {
        ((GalleryApp) context.getApplicationContext()).getDataManager();
    }

    // ---- photo viewer ----

    /**
     * Opens the photo viewer over the current page. The drawable is the tapped thumbnail, shown
     * until the photo is loaded.
     */
    public void showPhotoPage(Bundle data, Drawable drawable) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved() || fm.findFragmentByTag(PhotoDetailFragment.TAG) != null) {
            return;
        }
        PhotoDetailFragment viewer = new PhotoDetailFragment();
        viewer.setArguments(data);
        viewer.setPlaceholder(drawable);
        fm.beginTransaction()
                .add(android.R.id.content, viewer, PhotoDetailFragment.TAG)
                .addToBackStack(PhotoDetailFragment.TAG)
                .commit();
    }

    /**
     * Plays the slideshow of "media-set-path" from "index-slot" over the current page, which is
     * in front again when it ends.
     */
    public void scheduleShowPage(final Bundle data) {
        SlideshowFragment slideshow = new SlideshowFragment();
        slideshow.setArguments(data);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, slideshow, SlideshowFragment.TAG)
                .addToBackStack(SlideshowFragment.TAG)
                .commit();
    }

    // ---- video ----

    public void initSlowMo(OnExportListener listener) {
        if (slowMo == null) {
            slowMo = new SlowMoEngine();
            slowMo.init(this);
        }
        exportListener = listener;
    }

    /**
     * Opens the item in a video editor; the path it exports comes back to the export listener.
     */
    public void startThemeEditor(Context context, String itemPath) {
        MediaItem item = (MediaItem) getDataManager().getMediaObject(itemPath);
        if (item == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(item.getUri(), item.getMimeType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_THEME_EDITOR);
        }
    }

    public ProgressDialog showProgressDialog(int titleRes, int cancelRes) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(titleRes);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(cancelRes),
                (android.content.DialogInterface.OnClickListener) null);
        dialog.show();
        return dialog;
    }
}
