/*
 * Shows the gallery's media in a grid that a two-finger pinch switches between day, month and
 * staggered layouts, with drag selection and a scroll-driven selection controller on top. onCreate
 * reads the selection tag and image paths from the arguments, and onCreateView looks up the
 * recycler view. onViewCreated then builds the grid manager, adapter, loader callbacks and
 * selection objects, which onActivityCreated needs before it starts the loader keyed by the
 * selection tag. The span count is first set after the initial layout and again on every
 * configuration change or refresh, from the screen type and the current layout state.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toolbar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GridSpacingDecoration;
import com.ralsalia.gallery3d.app.adapter.PhotoPickAdapter;
import com.ralsalia.gallery3d.app.moments.CursorLoaderCallbacks;
import com.ralsalia.gallery3d.app.view.DragSelectRecyclerView;
import com.ralsalia.gallery3d.fastscroll.GridSelectionHelper;
import com.ralsalia.gallery3d.fastscroll.SelectionController;
import com.ralsalia.gallery3d.fastscroll.SelectionSource;
import com.ralsalia.gallery3d.fastscroll.SelectionSource.SelectionHelper;
import com.ralsalia.gallery3d.image.ImageUtil;
import com.ralsalia.gallery3d.util.ScreenUtils;

import java.util.ArrayList;

public class MomentsFragment extends GalleryFragment implements View.OnTouchListener {

    private GridLayoutManager gridLayoutManager;
    private DragSelectRecyclerView recyclerView;
    private PhotoPickAdapter adapter;

    /**
     * Starting column counts; updateColumnCount replaces all three from the screen type, and
     * dayColumns is also the span the grid manager is built with.
     */
    private int dayColumns = 4;
    private int monthColumns = 6;
    private int staggeredColumns = 6;

    /**
     * Despite its name this holds the SelectionController; it is built in createSelectionHelpers,
     * bound in bindSelection and destroyed in onDestroyView.
     */
    private SelectionController selectionHelper;

    private SelectionSource selectionSource;
    /**
     * gridInfo translates between adapter positions and media item indexes; currentGridInfo is
     * whichever helper bindSelection handed to the selection source.
     */
    private SelectionHelper gridInfo;
    private SelectionHelper currentGridInfo;
    private ArrayList<String> imageList;

    public void setImagePaths(String[] imagePaths) {
        this.imagePaths = imagePaths;
    }

    public void setImageCount(int count) {
        this.imageCount = count;
    }

    public int getImageCount() {
        return this.imageCount;
    }

    public String[] getImagePaths() {
        return this.imagePaths;
    }

    public ArrayList<String> getImageList() {
        return imageList;
    }

    private String[] imagePaths;
    private LoaderManager.LoaderCallbacks loaderCallbacks;
    /**
     * Baseline finger spacing for the current pinch, captured at the first two-finger move after
     * pinchReset is set.
     */
    private float lastPinchDistance = 0;
    private boolean pinchReset = true;
    /**
     * Set once a pinch crosses the threshold; onTouch returns it, and it is consumed on release by
     * toggling the layout.
     */
    private boolean pinchTriggered = false;
    private boolean zoomLocked = false;
    /**
     * Records whether the pinch that left DAY was a spread (go to STAGGERED) or a squeeze (go to
     * MONTH).
     */
    private boolean zoomFromDay = false;
    private boolean getContent = false;
    /**
     * Used both as the argument that picks how paths are read and as the loader id, so initLoader,
     * getLoader, restartLoader and destroyLoader all use this value.
     */
    private int selectionTag = 1;
    private String[] cachedPaths = null;

    private ArrayList<String> pathListExtra = null;
    public ArrayList<String> getPathListExtra() {
        return pathListExtra;
    }

    public int getSelectionTag() {
        return selectionTag;
    }

    public int maxCount = 0;
    private int imageCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so with no tag neither branch runs and imagePaths
     * stays null. Tag 1 reads a string list and copies it to an array, while tag 3 reads an array
     * directly. For example, tag 1 with a three-entry list gives imagePaths of length 3 and
     * imageCount 3.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            selectionTag = args.getInt("SELECTION_TAG");
            if (args.containsKey("com.ralsalia.gallery.imagelist")) {
                if (selectionTag == 1) {
                    imageList = args.getStringArrayList("com.ralsalia.gallery.imagelist");
                    if (imageList != null) {
                        imagePaths = imageList.toArray(new String[imageList.size()]);
                    }
                } else if (selectionTag == 3) {
                    imagePaths = args.getStringArray("com.ralsalia.gallery.imagelist");
                    if (imagePaths != null) {
                        // maxCount stays 0 unless tag 3 supplies a non-null array.
                        maxCount = args.getInt("com.ralsalia.gallery.maxcount", 0);
                    }
                }
                if (imagePaths != null)
                    imageCount = imagePaths.length;
            }
            // Replace mode comes from the activity's intent, not the arguments, but is only
            // checked when arguments exist.
            if (galleryActivity.getIntent().hasExtra("activity_replace")) {
                galleryActivity.setReplaceMode(true);
            }
            // When true, initLoaderIfNeeded skips starting the loader.
            getContent = args.getBoolean("get-content", false);
        }
    }

    /**
     * Runs on every onResume; if the extra is absent, the previously read list is kept.
     */
    public void readPathListFromIntent()
    {
        if (galleryActivity.getIntent().hasExtra("path_list")) {
            pathListExtra = galleryActivity.getIntent().getStringArrayListExtra("path_list");
        }
    }

    @Override
    protected void updateOptionsMenu() {
        Toolbar toolbar = galleryActivity.getToolbar();
        if (toolbar != null) {
            Resources resource = getResources();
            toolbar.setBackgroundColor(resource.getColor(R.color.action_mode_background_color));
            toolbar.setTitleTextColor(resource.getColor(R.color.toolbar_title_select_color));
            toolbar.setTitle(null);
        }
    }

    /**
     * Registers a one-shot listener so the span is computed once the view has been laid out, then
     * the listener removes itself. removeOnGlobalLayoutListener exists only from API 16, so older
     * versions use the deprecated name.
     */
    private void registerLayoutListener() {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    updateColumnCount();
                    if (ImageUtil.isJellyBeanOrLater()) {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View view = inflater.inflate(R.layout.moments_page, container, false);
        rootLayout = (RelativeLayout) view.findViewById(R.id.no_content_moments);
        recyclerView = (DragSelectRecyclerView) view.findViewById(R.id.recycler_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle saved) {
        super.onViewCreated(view, saved);
        // The span starts at dayColumns (4) until the layout listener runs updateColumnCount.
        gridLayoutManager = new GridLayoutManager(getContext(), dayColumns);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new PhotoPickAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.attachLayoutManager(gridLayoutManager);

        // The callbacks must exist before onActivityCreated, which runs after onViewCreated and
        // passes them to initLoader.
        loaderCallbacks = new CursorLoaderCallbacks(MomentsFragment.this, adapter);
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new GridSpacingDecoration(galleryActivity));
        recyclerView.setOnTouchListener(this);
        registerLayoutListener();
        // Helpers must be created before bindSelection reads selectionHelper, gridInfo and
        // selectionSource.
        createSelectionHelpers();
        bindSelection();
        adapter.setSelectionEnabled(false);
    }

    @Override
    protected void resumeWork() {
        super.resumeWork();
    }

    private void bindSelection() {
        // The cast picks the RecyclerView overload for the null argument; the controller is
        // detached before the source is reconfigured and then attached again.
        selectionHelper.attachRecyclerView((RecyclerView) null);
        currentGridInfo = gridInfo;
        selectionSource.setSelectionHelper(currentGridInfo);
        selectionSource.setActive(true);
        selectionHelper.attachRecyclerView(recyclerView);
        selectionHelper.start();
    }

    private void createSelectionHelpers() {
        // Position mapping and media count are delegated to the adapter, so the selection helper
        // follows the adapter's current layout.
        gridInfo = new GridSelectionHelper(recyclerView) {
            @Override
            public int toItemIndex(int position) {
                return adapter.toItemIndex(position);
            }

            @Override
            public int toAdapterPosition(int position) {
                return adapter.toAdapterPosition(position);
            }

            @Override
            public int getMediaCount() {
                return adapter.getMediaCount();
            }
        };

        selectionSource = new SelectionSource() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public String getSectionLabel(int position) {
                // The label for a position is the path of the media item there.
                return adapter.getMediaItem(position).getPath().toString();
            }

            @Override
            public boolean isLabelVisible() {
                return true;
            }
        };

        selectionHelper = new SelectionController(selectionSource);
        selectionHelper.setCallback(new SelectionController.SelectionCallback() {
            @Override
            public void onScrollProgress(float progress) {
                // Progress at either end of the range refreshes the toolbar
                if (progress == 0f || progress >= 1f) {
                    galleryActivity.refreshToolbar();
                }
            }

            @Override
            public void onModeChanged(int event) {
                // Event 3 pauses work; every other event resumes it.
                if (event == 3) {
                    pauseWork();
                } else {
                    resumeWork();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The path list is re-read before the adapter restarts, so the restarted adapter sees the
        // latest extra.
        readPathListFromIntent();
        adapter.onFragmentStart();
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onPause() {
        recyclerView.setDragSelectActive(true, -1, true);
        super.onPause();
    }

    @Override
    public void onStop() {
        adapter.onFragmentStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        adapter.onFragmentDestroy();
        super.onDestroy();
        // Destroys the loader started under the same selectionTag id.
        getLoaderManager().destroyLoader(selectionTag);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectionHelper.destroy();
    }



    @Override
    protected void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results arriving while the fragment has no activity are dropped.
        if (galleryActivity == null) {
            return;
        }

        // Only RESULT_OK is handled, and unknown request codes fall through. 102 and 103 register
        // the returned path with the data manager before copying or moving, and 108 refreshes the
        // path list only when the result carries it.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 102:
                    String path = data.getStringExtra("path-return");
                    galleryActivity.getDataManager().addNewItem(path);
                    adapter.getSelectionBar().copyToTargetAlbum();
                    break;
                case 103:
                    path = data.getStringExtra("path-return");
                    galleryActivity.getDataManager().addNewItem(path);
                    adapter.getSelectionBar().moveToTargetAlbum();
                    break;
                case 108:
                    if (data != null && data.hasExtra("path_list")) {
                        pathListExtra = data.getStringArrayListExtra("path_list");
                    }
                    adapter.onFragmentStart();
                    adapter.notifyDataSetChanged();
                    break;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for unhandled items lets other handlers process them.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                galleryActivity.onBackPressed();
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean handleBack() {
        // Back always clears the pick result and finishes the activity, and returns true to mark
        // it handled.
        galleryActivity.clearPickResult();
        galleryActivity.finish();
        return true;
    }

    @Override
    public void applyInsets() {
        if (galleryActivity != null) {
            int topPadding = getTopInset();
            int bottomPadding = getBottomInset();
            int toolbarHeight = getTabHeight(false);
            setViewPadding(recyclerView, 0, topPadding, bottomPadding, toolbarHeight);
        }
    }

    /**
     * Screen types 0 to 3 set all three counts; any other type keeps the previous ones. The state
     * then picks the span, falling back to 4 for other states. For example, screen type 1 in MONTH
     * gives a span of 10.
     */
    private void updateColumnCount() {
        // Column counts per screen size type
        switch (ScreenUtils.getScreenType(galleryActivity)) {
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
        }
        int count = 4;
        switch (state) {
            case DAY:
                count = dayColumns;
                break;
            case MONTH:
                count = monthColumns;
                break;
            case STAGGERED:
                count = staggeredColumns;
                break;
            default:
                break;
        }
        gridLayoutManager.setSpanCount(count);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Clears drag and controller selection, recomputes the span for the new screen, and
        // rebinds every item.
        resetSelection();
        updateColumnCount();
        adapter.notifyDataSetChanged();
    }

    public void setZoomLocked(boolean zoomLocked) {
        this.zoomLocked = zoomLocked;
    }

    /**
     * Euclidean distance between pointers 0 and 1, so the event must have at least two pointers;
     * onTouch checks that. Pointers at (0,0) and (300,400) give 500.
     */
    private float pinchDistance(MotionEvent e) {
        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * DAY goes to STAGGERED after a spread or to MONTH after a squeeze, while MONTH and STAGGERED
     * both return to DAY. onVisibilityChanged(true) then pauses work and reloads the data.
     */
    private void toggleLayoutState() {
        resetSelection();
        switch (state) {
            case DAY:
                if (zoomFromDay) {
                    state = State.STAGGERED;
                } else {
                    state = State.MONTH;
                }
                break;
            case MONTH:
                state = State.DAY;
                break;
            case STAGGERED:
                state = State.DAY;
                break;

        }
        onVisibilityChanged(true);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int pointerCount = motionEvent.getPointerCount();
        // Returning true from an OnTouchListener consumes the event, so once a pinch triggers, the
        // rest of the gesture no longer reaches the recycler view.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // A new gesture clears any earlier trigger.
            pinchTriggered = false;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
                // Re-arms the baseline for the next gesture and toggles at most once per gesture.
                pinchReset = true;
                if (pinchTriggered) {
                    toggleLayoutState();
                    pinchTriggered = false;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (pointerCount >= 2) {
                    float pinchDistance = pinchDistance(motionEvent);
                    // pinchReset becomes false after the first two-finger move, so the baseline
                    // stays fixed for the rest of the gesture.
                    if (pinchReset) {
                        lastPinchDistance = pinchDistance;
                    }
                    pinchReset = false;
                    // A pinch wider or narrower than 100px switches the layout on release
                    if (!pinchTriggered && !zoomLocked) {
                        // A spread counts in MONTH (back to DAY) and in DAY (to STAGGERED), and a
                        // squeeze counts in DAY (to MONTH) and in STAGGERED (back to DAY). Other
                        // combinations do nothing. With a baseline of 200 and a current spacing of
                        // 320 in DAY, the 120 spread triggers with zoomFromDay true.
                        if ((pinchDistance - lastPinchDistance) > 100) {
                            if (state == State.MONTH) {
                                pinchTriggered = true;
                            }
                            if (state == State.DAY) {
                                pinchTriggered = true;
                                zoomFromDay = true;
                            }
                        } else if ((lastPinchDistance - pinchDistance) > 100) {
                            if (state == State.DAY) {
                                pinchTriggered = true;
                                zoomFromDay = false;
                            }
                            if (state == State.STAGGERED) {
                                pinchTriggered = true;
                            }
                        }
                    }
                }
                break;
            }
        }
        return pinchTriggered;
    }


    /**
     * Tolerates a controller that has not been created yet.
     */
    private void resetSelection() {
        recyclerView.resetDragSelection();
        if (selectionHelper != null) {
            selectionHelper.reset();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLoaderIfNeeded();
    }

    private void initLoaderIfNeeded() {
        // No loader is started for get-content requests or when the fragment is not attached.
        if (!getContent && isAdded()) {
            getLoaderManager().initLoader(selectionTag, null, loaderCallbacks);
        }
    }


    @Override
    public void onVisibilityChanged(boolean visibility) {
        // Work is paused only when becoming visible; the loader is refreshed in both cases.
        if (visibility) {
            pauseWork();
        }
        Loader loader = getLoaderManager().getLoader(selectionTag);
        if (loader != null) {
            // An existing loader is told its content changed so it reloads; otherwise it is
            // restarted under the same id and callbacks.
            loader.onContentChanged();
        } else {
            getLoaderManager().restartLoader(selectionTag, null, loaderCallbacks);
        }
    }

    @Override
    public void refresh() {
        resumeWork();
        // The adapter is reset and given the current state before the span is recomputed from that
        // state.
        adapter.resetLayout();
        adapter.setState(state);
        updateColumnCount();
    }

    @Override
    public void onUpdate() {
        // The adapter is null until onViewCreated, so earlier updates are ignored.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
