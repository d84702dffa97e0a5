/*
 * Shows photos in a date-grouped grid with three layouts (day, month, staggered), stored as an
 * integer preference read through ComponentInitializer, where 0, 1 and 2 map to DAY, MONTH and
 * STAGGERED. Setup follows the lifecycle: onCreate restores the mode, onCreateView finds the
 * views, onViewCreated builds the grid layout manager, adapter, loader callbacks and selection
 * controller, and onActivityCreated starts loader 1 unless the page was opened to pick content. A
 * mode change, from either the action-bar switch or a two-finger pinch on the grid, writes the
 * preference, sets the state and calls onVisibilityChanged. That call passes the state to the
 * loader and reloads it, or calls refresh when no loader exists. updateColumnCount derives the
 * span count from the screen type and the current state, and also sets the shared
 * ImageSizes.gridItemSize.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.photos.analytics.EventTracker;
import com.zalvilor.android.cameralib.util.PreferenceHelper;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.ActivityUtils;
import com.ralsalia.gallery3d.app.GalleryActivity;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.app.GridSpacingDecoration;
import com.ralsalia.gallery3d.app.adapter.MomentsPhotoAdapter;
import com.ralsalia.gallery3d.app.moments.DateSectionAdapter;
import com.ralsalia.gallery3d.app.moments.MomentsItem;
import com.ralsalia.gallery3d.app.moments.CursorLoaderCallbacks;
import com.ralsalia.gallery3d.app.loader.CursorLoaderBase;
import com.ralsalia.gallery3d.app.view.DragSelectRecyclerView;
import com.ralsalia.gallery3d.fastscroll.GridSelectionHelper;
import com.ralsalia.gallery3d.fastscroll.SelectionController;
import com.ralsalia.gallery3d.fastscroll.SelectionSource;
import com.ralsalia.gallery3d.image.ImageSizes;
import com.ralsalia.gallery3d.image.ImageWorker;
import com.ralsalia.gallery3d.ui.ActionMenuHelper;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.FeatureUtil;
import com.ralsalia.gallery3d.util.PlayStoreUtil;
import com.ralsalia.gallery3d.util.ResUtil;
import com.ralsalia.gallery3d.util.ScreenUtils;

/**
 * A fragment which shows photos grouped by date. It can be switched between
 * day, month and staggered mode and shows a camera entry.
 */
public class PhotosFragment extends GalleryFragment implements View.OnClickListener, View.OnTouchListener{

  private static final String TAG = PhotosFragment.class.getSimpleName();
  /**
   * Photo grid; it also gets this fragment as its touch listener, which is how pinches are
   * detected.
   */
  private DragSelectRecyclerView recyclerView;
  private MomentsPhotoAdapter adapter;
  private GridLayoutManager layoutManager;
  /**
   * Pending background task; cancelPendingTask cancels it and clears the reference on mode
   * switches, stop and refresh.
   */
  private AsyncTask<Void, Void, DateSectionAdapter> loadTask;
  private ImageButton cameraButton;
  private LinearLayout cameraEntry;
  /**
   * True when the arguments carry "get-content"; then the action bar shows a back arrow and Select
   * title instead of the mode switch, the page menu is not inflated and no loader is started.
   */
  private boolean getContent;
  /**
   * Per-mode column counts; these defaults equal the screen-type-0 values and are overwritten by
   * updateColumnCount on first layout and on configuration changes.
   */
  private int dayColumns = 4;
  private int monthColumns = 6;
  private int staggeredColumns = 6;
  private SelectionController selectionController;
  private SelectionSource selectionSource;
  private SelectionSource.SelectionHelper primarySelectionHelper;
  /**
   * Helper currently handed to selectionSource; initSelection sets it to the primary helper.
   */
  private SelectionSource.SelectionHelper activeSelectionHelper;
  private CursorLoaderCallbacks loaderCallbacks;
  /**
   * Pinch state kept across onTouch calls: isScaling marks a pinch that crossed the threshold and
   * is due to switch modes on finger up, lastPinchDistance is the finger spread at the first
   * two-finger move, and pointerReset says that baseline has not been captured yet.
   */
  private boolean isScaling = false;
  private float lastPinchDistance = 0;
  private boolean pointerReset = true;
  private View navigationSpacing;
    /**
     * Direction of a pending switch from DAY: true after spreading the fingers (to STAGGERED),
     * false after pinching in (to MONTH); read by switchViewMode.
     */
    private boolean switchToStaggered = false;
  /**
   * Handler whose callback handles nothing; refresh posts the delayed first-start reload to it,
   * and onDestroy removes everything queued on it.
   */
  private Handler handler = new Handler (new Handler.Callback () {
    @Override
    public boolean handleMessage (Message msg) {
      return false;
    }
  });

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The mode is restored before any view exists, so onViewCreated and the first layout already
    // see the right state.
    restoreViewMode();
    setHasOptionsMenu (true);
  }

  /**
   * Reads the pick flag and saved mode only when arguments exist; without arguments getContent
   * stays false and the inherited state is kept, as it is for an unknown saved value.
   */
  private void restoreViewMode() {
    Bundle data = getArguments();
    if (data != null) {
      getContent = data.getBoolean("get-content", false);

      int mode = ComponentInitializer.getInt(galleryActivity, "view_mode");

      switch (mode) {
      case 0:
        setState(State.DAY);
        break;

      case 1:
        setState(State.MONTH);
        break;

      case 2:
        setState(State.STAGGERED);
        break;

      default:
        break;
      }

    }
  }

  @Override
  protected void updateOptionsMenu() {
    // In pick mode the bar shows a back arrow and a Select title. Otherwise the custom switch view
    // is used; it is inflated and given its click listener only when lay_switch_menu is not yet
    // found, so later calls just make it visible and update its label.
    ActionBar bar = galleryActivity.getActionBar ();
    if (bar != null) {
      if (getContent) {
        bar.setDisplayShowHomeEnabled (true);
        bar.setHomeButtonEnabled (true);
        bar.setDisplayOptions (ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        bar.setHomeAsUpIndicator (R.drawable.ic_arrow_back);
        bar.setTitle (R.string.select);
      } else {
        bar.setDisplayShowTitleEnabled (false);
        bar.setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM);

        RelativeLayout relativeLayout = (RelativeLayout) galleryActivity.findViewById(R.id.lay_switch_menu);
        if(relativeLayout != null && relativeLayout.getVisibility() != View.VISIBLE) {
          relativeLayout.setVisibility (View.VISIBLE);
        }
        if(relativeLayout == null) {
          bar.setCustomView(R.layout.switch_menu);
          relativeLayout = (RelativeLayout) galleryActivity.findViewById(R.id.lay_switch_menu);
          if (relativeLayout == null) {
              // Stops here so updateModeLabel never runs without the switch view in the tree.
              return;
          }
          relativeLayout.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
              toggleViewMode();
            }
          });
        }
        updateModeLabel();
      }
    }
  }

  /**
   * Shows the mode switch in the action bar only while this page is visible
   * to the user.
   */
  @Override
  public void setUserVisibleHint (boolean isVisibleToUser) {
    // Returns early when called before the activity is set or before updateOptionsMenu has created
    // the switch view; in those cases the switch is first shown by updateOptionsMenu.
    super.setUserVisibleHint (isVisibleToUser);
    if (galleryActivity == null)
      return;

    ActionBar bar = galleryActivity.getActionBar ();
    if (bar == null)
      return;

    RelativeLayout relativeLayout = (RelativeLayout) galleryActivity.findViewById(R.id.lay_switch_menu);
    if (relativeLayout == null)
      return;

    if (isVisibleToUser) {
      bar.setDisplayShowTitleEnabled (false);
      bar.setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM);
      relativeLayout.setVisibility (View.VISIBLE);
    } else {
      bar.setDisplayShowTitleEnabled (true);
      bar.setDisplayOptions (ActionBar.DISPLAY_SHOW_TITLE);
      relativeLayout.setVisibility (View.GONE);
    }
  }

  /**
   * Expects the switch layout containing tv_mode_name to already be in the activity's view tree.
   */
  private void setModeName(String name) {
    ((TextView)galleryActivity.findViewById (R.id.tv_mode_name)).setText (name);
  }

  /**
   * Brings state and label in line with the stored mode; only 0 and 1 set a label, so a stored 2
   * leaves both as they were.
   */
  private void updateModeLabel() {
    int mode = ComponentInitializer.getInt(galleryActivity, "view_mode");
    switch (mode) {
    case 0:
      setState(State.DAY);
      setModeName (ResUtil.getString(R.string.moments_day_mode));
      break;

    case 1:
      setState(State.MONTH);
      setModeName(ResUtil.getString(R.string.moments_month_mode));
      break;

    default:
      break;
    }
  }

  /**
   * A tap on the switch goes from MONTH to DAY and from any other state, STAGGERED included, to
   * MONTH. The mode is stored before onVisibilityChanged reloads, so the loader and later restores
   * agree.
   */
  private void toggleViewMode() {
    if (getState() == State.MONTH) {
      setModeName(ResUtil.getString(R.string.moments_day_mode));
      cancelPendingTask();
      ComponentInitializer.putInt(galleryActivity, "view_mode", 0);
      setState(State.DAY);
      onVisibilityChanged(true);
    } else {
      setModeName(ResUtil.getString(R.string.moments_month_mode));
      ComponentInitializer.putInt(galleryActivity, "view_mode", 1);
      setState(State.MONTH);
      onVisibilityChanged(true);
    }
  }

  @SuppressWarnings("deprecation")
  private void addLayoutListener () {
    recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener () {
          @Override
          @TargetApi (Build.VERSION_CODES.JELLY_BEAN)
          public void onGlobalLayout () {
            updateColumnCount();
            // Only needed once, on the first layout.
            if ( ImageWorker.hasJellyBean()) {
              recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
              recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
          }
        });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.moments_page, container, false);
    navigationSpacing = rootView.findViewById(R.id.navigation_bar_spacing);
    cameraEntry = (LinearLayout) rootView.findViewById(R.id.lay_camera_entry);
    // The camera entry is always shown; its button's clicks go to onClick.
    cameraEntry.setVisibility(View.VISIBLE);
    cameraButton = (ImageButton) rootView.findViewById (R.id.camera_btn);
    cameraButton.setOnClickListener(this);
    // rootLayout is not declared in this class; here it holds the empty-state view.
    rootLayout = (RelativeLayout) rootView.findViewById(R.id.no_content_moments);
    recyclerView = (DragSelectRecyclerView) rootView.findViewById(R.id.recycler_view);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Starts with the day column count; the layout listener replaces it with the current mode's
    // count.
    layoutManager = new GridLayoutManager(getContext(), dayColumns);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new MomentsPhotoAdapter(this, recyclerView);
    recyclerView.setAdapter(adapter);
    adapter.attachLayoutManager(layoutManager);
    // The callbacks deliver cursor results to the adapter and must exist before onActivityCreated
    // calls initLoader.
    loaderCallbacks = new CursorLoaderCallbacks(PhotosFragment.this,
        adapter);
    recyclerView.setItemAnimator(null);
    recyclerView.addItemDecoration(
        new GridSpacingDecoration(galleryActivity));
    // Returning true from onTouch during a pinch consumes the event so the grid does not also
    // scroll on it.
    recyclerView.setOnTouchListener(this);
    addLayoutListener();

    // Helpers must be built before initSelection, which gives the primary helper to the source and
    // attaches the controller.
    initSelectionHelpers();
    initSelection();
    // The bottom spacer is shown only when a navigation bar exists and is visible;
    // onConfigurationChanged repeats this check.
    if (ScreenUtils.hasNavigationBar(galleryActivity) && ScreenUtils.isNavigationBarShown(galleryActivity)) {
      navigationSpacing.setVisibility(View.VISIBLE);
    } else {
      navigationSpacing.setVisibility(View.GONE);
    }
  }

  @Override
  protected void resumeWork() {
    super.resumeWork();
  }

  private void initSelection () {
    // Detaching with null before attaching the grid makes the controller start bound to this
    // recycler view with the new helper already set.
    selectionController.attachRecyclerView((RecyclerView) null);
    activeSelectionHelper = primarySelectionHelper;
    selectionSource.setSelectionHelper(activeSelectionHelper);
    selectionController.attachRecyclerView(recyclerView);
    selectionController.start();
  }

  private void initSelectionHelpers () {

    // The primary selection helper
    primarySelectionHelper = new GridSelectionHelper(recyclerView) {

      @Override
      public int getItemWidth (int position) {
        return adapter.getItemWidth(position);
      }

      @Override
      public int getItemSpan (int position) {
        return adapter.getItemSpan(position);
      }

      @Override
      public int getSpanCount () {
        return adapter.getSpanCount();
      }
    };

    // Selection source for all selection helpers
    selectionSource = new SelectionSource () {
      @Override
      public boolean isEnabled () {
        return true;
      }
      @Override
      public String getSectionLabel (int position) {
        MomentsItem item = adapter.getMomentsItem(position);
        // Positions with no item get an empty section label.
        return item == null ? "" : item.getLabel();
      }
      @Override
      public boolean isLabelVisible () {
        return true;
      }
    };
    selectionController = new SelectionController (selectionSource);
    selectionController
    .setCallback (
        new SelectionController.SelectionCallback () {
          @Override
          public void onScrollProgress (float percent) {
            // At either end of the scroll range (0, or 1.0 and above) the toolbar is pinned and
            // shown, unless the adapter is in selection mode.
            if (percent == 0f || percent >= 1.0) {
              if (!adapter.isSelectionMode()) {
                galleryActivity.setToolbarPinned(true);
                galleryActivity.showToolbar();
              }
            }
          }
          @Override
          public void onModeChanged (int mode) {
            // Mode 3 pauses image work; every other mode resumes it.
            if (mode == 3) {
              pauseWork();
            } else {
              resumeWork();
            }
          }
        });
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing first keeps repeated calls from duplicating items; in pick mode only what
    // setupOptionsMenu adds remains.
    menu.clear ();
    if (!getContent) {
      inflater.inflate (R.menu.moments_page_menu, menu);
    }
    ((GalleryActivity)galleryActivity).setupOptionsMenu(menu);
    super.onCreateOptionsMenu (menu, inflater);
  }

  @Override
  protected void prepareMenu (Menu menu) {
    setMenuItemState(menu, R.id.action_camera,
        ComponentInitializer.isCameraSupported(galleryActivity) &&
        ComponentInitializer.isCameraEnabled(galleryActivity), true);
    setMenuItemState(menu, R.id.action_settings,
        FeatureUtil.isFeatureEnabled (
            galleryActivity, "feature_Gallery2_Settings_on"), true);
    // The select item's last flag comes from hasFooter, which is true only when an adapter exists
    // and has at least one item.
    setMenuItemState(menu, R.id.action_select, true, hasFooter ());
  }

  @Override
  protected boolean hasFooter () {
    return adapter == null || adapter.getItemCount() <= 0 ? false : true;
  }

  @Override
  public void onStart () {
    super.onStart ();
    if (adapter != null) {
      adapter.onFragmentStart();
    }
  }

  @Override
  public void onResume () {
    super.onResume ();
  }

  @Override
  public void onPause(){
    recyclerView.setDragSelectActive(true, -1, true);
    super.onPause ();
  }

  @Override
  public void onStop () {
    // The adapter is stopped before the superclass, and a pending load task is cancelled
    // afterwards.
    if (adapter != null) adapter.onFragmentStop();
    super.onStop ();
    cancelPendingTask();
  }

  @Override
  public void onDestroy(){
      if (adapter != null) {
        adapter.onFragmentDestroy();
      }
    // The loader callbacks are released and the reference dropped; the handler is then emptied so
    // a queued first-start reload cannot run after destruction.
    if (loaderCallbacks != null) {
      loaderCallbacks.release();
      loaderCallbacks = null;
    }
      if(handler != null){
          handler.removeCallbacksAndMessages(null);
      }

    super.onDestroy();
  }

  @Override
  public void onDestroyView(){
    super.onDestroyView();
    // The controller built in onViewCreated is torn down together with the view.
    selectionController.destroy();
  }

  @Override
  protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    // A result can arrive before the activity field is set, so it is filled from getActivity().
    if(galleryActivity == null) {
      galleryActivity = (AbstractGalleryActivity) getActivity();
    }
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
      // Only RESULT_OK is handled. Requests 102 and 103 both store the returned "path-return" as
      // the data manager's return path, then have the selection bar copy (102) or move (103) the
      // selected items to that album.
      case 102:
        GalleryAppImpl.getInstance().getDataManager().setReturnPath(data.getStringExtra ("path-return"));
        if (adapter != null) {
          ActionMenuHelper helper = adapter.getSelectionBar(); if (helper != null) helper.copyToTargetAlbum();
        }
        break;
      case 103:
        GalleryAppImpl.getInstance().getDataManager().setReturnPath(data.getStringExtra ("path-return"));
        if (adapter != null) {
          ActionMenuHelper helper = adapter.getSelectionBar(); if (helper != null) helper.moveToTargetAlbum();
        }
        break;
      default:
        break;
      }
    }
  }

  private void cancelPendingTask () {
    // Cancels at most once; a null or already-cancelled task is left alone.
    if (loadTask != null && !loadTask.isCancelled()) {
      loadTask.cancel (true);
      loadTask = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    // Items are handled only while pager page 1 is showing; on any other page the event is
    // reported as consumed and nothing runs.
    int pagerIndex = ((GalleryActivity)galleryActivity).getCurrentPageIndex();
    if( pagerIndex != 1) return true;

    // When ActivityUtils reports the activity as not valid, the item is left unhandled.
    if (!ActivityUtils.isActivityValid((AbstractGalleryActivity)getActivity())) {
      return false;
    }

    switch (item.getItemId ()) {
    case R.id.action_cancel:
      return true;
    case R.id.action_camera:
      ComponentInitializer.startCamera(galleryActivity);
      EventTracker.getInstance().trackEvent(galleryActivity, "moments_take_photo");
      return true;
    case R.id.action_select:
      if (adapter != null) {
        adapter.startSelection(true);
      }
      return true;
    case R.id.action_settings:
      Intent intentSettings = new Intent();
      // Settings is opened with an implicit action intent, not a class name.
      intentSettings.setAction("com.ralsalia.gallery.SettingsAction");
      startActivity(intentSettings);
      return true;

    default:
      return false;
    }
  }

  /**
   * paramInt is passed unchanged as the position; with no adapter the change is reported as
   * handled.
   */
  public boolean handleSelectionChange (int index, int paramInt) {
    int position = 0 + paramInt;
    return adapter == null ? true : adapter.handleSelectionChange(index, position);
  }

  public void setSelectionMode(boolean selectionMode) {
    if (adapter != null) {
      adapter.setSelectionMode(selectionMode);
    }
  }

  @Override
  public void applyInsets () {
    if (galleryActivity != null && recyclerView != null) {
      int top = getTopInset ();
      int tabHeigh = getTabHeight (true);
      int paddingLeft = 0;
      int paddingRight = 0;
      // The grid is padded by the top inset above and the tab height below, with no side padding.
      setViewPadding (recyclerView, paddingLeft, top, paddingRight, tabHeigh);
    }
  }

  /*
   * Picks the column count of each mode from the screen type, applies the one
   * of the current mode and updates the grid item size.
   */
  private void updateColumnCount() {

    // Screen types 0 and 2 give 4 day and 6 month columns, type 1 gives 6 and 10, and type 3 gives
    // 3 and 5; staggered is 6 in all, and an unknown type keeps the previous counts.
    switch (ScreenUtils.getScreenType (galleryActivity)) {
    case 0:
      dayColumns = 4;
      monthColumns = 6;
        staggeredColumns = 6;
      break;
    case 1:
      dayColumns = 6;
      monthColumns = 10;
        staggeredColumns = 6;
      break;
    case 2:
      dayColumns = 4;
      monthColumns = 6;
        staggeredColumns = 6;
      break;
    case 3:
      dayColumns = 3;
      monthColumns = 5;
        staggeredColumns = 6;
      break;
    default:
      break;
    }
    // Stays at 4 if the state matches none of the modes.
    int columns = 4;

    switch (getState()) {
      case DAY:
          columns = dayColumns;
          break;
      case MONTH:
          columns = monthColumns;
          break;
      case STAGGERED:
          columns = staggeredColumns;
          break;
      default:
          break;
    }

    layoutManager.setSpanCount(columns);
    // Screen width divided by columns and truncated: a 1080-pixel-wide screen gives 270 with 4 day
    // columns and 180 with 6 month columns.
    int minimalSize = (int)((float) ScreenUtils.getScreenWidth(galleryActivity)/(columns));
    ImageSizes.gridItemSize = minimalSize;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Only with a valid activity are drag and fast-scroll selections cleared, the staggered layout
    // reset, columns recomputed for the new screen type and every item rebound.
    if(ActivityUtils.isActivityValid(galleryActivity)){
      super.onConfigurationChanged(newConfig);
      clearSelectionState ();
      if(getState() == State.STAGGERED && adapter != null) adapter.resetLayout();
      updateColumnCount();
      if(adapter != null) adapter.notifyDataSetChanged();
      if (ScreenUtils.hasNavigationBar(galleryActivity) && ScreenUtils.isNavigationBarShown(galleryActivity)) {
        navigationSpacing.setVisibility(View.VISIBLE);
      } else {
        navigationSpacing.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Euclidean distance between the first two pointers; onTouch calls it only when at least two are
   * down.
   */
  private float getPointerDistance(MotionEvent e) {
    float x = e.getX(0) - e.getX(1);
    float y = e.getY(0) - e.getY(1);
    return (float) Math.sqrt(x * x + y * y);
  }

  /**
   * Pinch transitions: DAY goes to STAGGERED or MONTH depending on switchToStaggered, while MONTH
   * and STAGGERED both return to DAY. Pending work and selections are cleared first, and the
   * stored mode is written so restoreViewMode finds it next time.
   */
  private void switchViewMode() {
    cancelPendingTask();
    clearSelectionState();

    State currState = getState();
    switch (currState) {
    case DAY:
        if(switchToStaggered) {
            setState(State.STAGGERED);
            ComponentInitializer.putInt(galleryActivity, "view_mode", 2);
        } else {
            ComponentInitializer.putInt(galleryActivity, "view_mode", 1);
            setState(State.MONTH);
        }
        break;
    case MONTH:
      setState(State.DAY);
      ComponentInitializer.putInt(galleryActivity, "view_mode", 0);
      break;
    case STAGGERED:
        ComponentInitializer.putInt(galleryActivity, "view_mode", 0);
        setState(State.DAY);
        break;
    default:
      break;
    }
    onVisibilityChanged(true);
  }

  /**
   * The first two-finger move records the spread, and later moves compare against it with a
   * 100-pixel threshold. For example, a baseline of 300 and a current spread of 420 (up 120) marks
   * a switch in DAY (toward STAGGERED) or MONTH; a drop to 180 marks one in DAY (toward MONTH) or
   * STAGGERED. The switch itself waits for up or cancel.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    float fingerDistance = 0;

    int pointerCount = event.getPointerCount();
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
    case MotionEvent.ACTION_MOVE:
      if (pointerCount >= 2) {
        fingerDistance = getPointerDistance(event);
        if (pointerReset) {
          lastPinchDistance = fingerDistance;
        }
        pointerReset = false;
        // Once isScaling is set, or while action mode is active, more moves change nothing, so one
        // gesture triggers at most one switch.
        if (!isScaling && !galleryActivity.isActionModeActive()) {
          if (fingerDistance - lastPinchDistance > 100) {
            if (getState() == State.MONTH) {
              isScaling = true;
            }
              if (getState() == State.DAY) {
                  switchToStaggered = true;
                  isScaling = true;
              }
          } else if (lastPinchDistance - fingerDistance > 100) {
            if (getState() == State.DAY) {
                switchToStaggered = false;
                isScaling = true;
            }
              if (getState() == State.STAGGERED) {
                  isScaling = true;
              }
          }
        }
      }

      break;
      case MotionEvent.ACTION_DOWN:
      // A new gesture clears any leftover scaling flag.
      isScaling = false;
      break;
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
            // The next two-finger move captures a fresh baseline.
            pointerReset = true;
      if (isScaling) {
        switchViewMode();
        galleryActivity.showToolbar();
        isScaling = false;
      }

      break;

    default:
      break;
    }
    // Moves of a pinch past the threshold are consumed; after a switch isScaling is already false,
    // so the up event is passed on.
    return isScaling;
  }

  private void clearSelectionState() {
    // Clears drag selection and, once it exists, the fast-scroll controller's selection.
    recyclerView.resetDragSelection();
    if(selectionController != null){
     selectionController.reset();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initLoader();
  }

  private void initLoader() {
      // No loader starts in pick mode or while detached; id 1 is the loader onVisibilityChanged
      // looks up.
      if (!getContent && isAdded()) {
          getLoaderManager().initLoader (1, null, loaderCallbacks);
      }
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
    if (visible) {
      // Image work is paused when the page becomes visible, before the reload.
      pauseWork();
    }

    Loader loader = getLoaderManager().getLoader(1);
    if(loader != null){
      // The loader gets the current mode before onContentChanged makes it load again, so the new
      // load uses that mode.
      if (loader instanceof CursorLoaderBase) {
        ((CursorLoaderBase) loader).setState(getState());
      }
    loader.onContentChanged();
    }else{
      // With no loader, as in pick mode, the grid is refreshed directly.
      refresh();
    }
  }

  @Override
  public void refresh() {
    try {
        // Resumes image work, resets the adapter's layout and state, recomputes columns and
        // cancels a pending task.
        resumeWork();
    if(adapter != null) {
      adapter.resetLayout();
      adapter.setState(state);
    }
    updateColumnCount();
    cancelPendingTask ();
      // While isFirstStart is set, a reload is posted 60 seconds later; the runnable does nothing
      // if the fragment is no longer added, and otherwise clears the flag before reloading.
      if (PreferenceHelper.getBoolean(GalleryAppImpl.getInstance (), "isFirstStart",false)) {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if(!isAdded ())
              return;
            PreferenceHelper.putBoolean(GalleryAppImpl.getInstance (), "isFirstStart",false);
            onVisibilityChanged(true);
          }
        }, 60000L);
      }
    }catch (Throwable throwable){
        // Errors while refreshing are ignored.
    }
  }

  @Override
  public void onUpdate () {
    // Rebinds every item from the adapter's current data without reloading it.
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  /**
   * getter method of my adapter.
   * @return MomentsPhotoAdapter
   */
  public MomentsPhotoAdapter getAdapter() {
    return adapter;
  }
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.camera_btn:
      openCameraApp();
      break;

    default:
      break;
    }

  }

  /**
   * First tries to open an external camera package through PlayStoreUtil; when that reports
   * failure, the built-in camera start is used instead. The analytics event is logged only when
   * the package was opened.
   */
  private void openCameraApp() {
    if (galleryActivity != null) {
      boolean isAppExist = PlayStoreUtil.startAppOrPackage(galleryActivity, null,
              "com.selfiecamera.sweet.selfie.camera");
      if (!isAppExist) {
        ComponentInitializer.startCamera(galleryActivity);
        isAppExist = false;
      }
      if (isAppExist) {
        Bundle argsStart = new Bundle(3);
        argsStart.putString("event_name", "Diversion_PV");
        argsStart.putString("source", "1");
        argsStart.putString("isOpenApp", "2");
        Analytics.getInstance().logEvent(argsStart);
      }
    }
  }
}
