/*
 * Shows a media grid in a drag-select list where the user picks items to move or copy into an
 * album, or to return for a get-content request. onCreate reads the arguments. onViewCreated wires
 * a GridLayoutManager, a CreateAlbumAdapter and CursorLoaderCallbacks that feed loader cursors
 * into the adapter, and onActivityCreated starts the loader keyed by mediaId. Column counts come
 * from the screen type and the current state, computed after the first layout and on every
 * configuration change. A move or copy is started either from the confirm dialog or from an
 * activity result: each first stores a return path in the data manager, then calls the adapter's
 * selection bar.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toolbar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.app.GridSpacingDecoration;
import com.ralsalia.gallery3d.app.adapter.CreateAlbumAdapter;
import com.ralsalia.gallery3d.app.moments.CursorLoaderCallbacks;
import com.ralsalia.gallery3d.app.view.DragSelectRecyclerView;
import com.ralsalia.gallery3d.image.ImageUtil;
import com.ralsalia.gallery3d.util.ScreenUtils;

public class NewAlbumFragment extends GalleryFragment implements View.OnTouchListener{

	private GridLayoutManager layoutManager;
	private CreateAlbumAdapter adapter;
	private DragSelectRecyclerView recyclerView;
	private LoaderManager.LoaderCallbacks loaderCallbacks;

	/**
	 * Default column counts, used until updateSpanCount replaces them with values for the screen
	 * type.
	 */
	private int dayColumns = 4;
	private int monthColumns = 6;
	private int staggeredColumns = 6;

	// true when the fragment was opened for a get-content request
	private boolean getContent;
	// allow the selection of multiple items
	private boolean allowMultiple;
	// path of the album the selected items are moved or copied to
	private String targetPath;
	private String title;
	// media id, also used as the loader id
	private int mediaId;
	/**
	 * Finger distance at the first two-finger move of a gesture; later moves are compared against
	 * this baseline, not against the previous move.
	 */
	private float lastPinchDistance = 0;
	private boolean firstPinchEvent = true;
	/**
	 * Once set, onTouch returns true and consumes touch events until the next ACTION_DOWN clears
	 * it.
	 */
	private boolean zoomTriggered = false;
	/**
	 * Kept in a field so the cancel button can check and dismiss the dialog that is showing.
	 */
	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments();
	}

	// initialize member variables based on the arguments passed in
	private void readArguments() {
		Bundle arguments = getArguments();
		// With no arguments every field keeps its Java default, so mediaId is 0. The fallback of 1
		// applies only when a bundle exists but has no "media-id" key.
		if (arguments != null) {
			getContent = arguments.getBoolean("get-content", false);
			targetPath = arguments.getString("targetpath");
			allowMultiple = arguments.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
			if (getContent) {
				title = galleryActivity.getString(R.string.actionbar_menu_text_all);
			} else {
				title = galleryActivity.getString(R.string.new_album_select_title);
			}
			mediaId = arguments.getInt("media-id", 1);
		}
	}

	@Override
	protected void updateOptionsMenu() {
		ActionBar mActionBar = galleryActivity.getActionBar();
		if (mActionBar != null) {
			// Only a single-pick get-content request gets a back arrow and a title; every other
			// case clears the action bar title.
			if (getContent && !allowMultiple) {
				mActionBar.setDisplayShowHomeEnabled(true);
				mActionBar.setHomeButtonEnabled(true);
				int options = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
				mActionBar.setDisplayOptions(options);
				mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black);
				mActionBar.setTitle(title);
			} else {
				mActionBar.setTitle(null);
			}
		}

		// The toolbar is recolored with the selection colors in every mode.
		Toolbar mActionModeBar = galleryActivity.getToolbar();
		if (mActionModeBar != null) {
			Resources resources = this.getResources();
			mActionModeBar.setBackgroundColor(resources
					.getColor(R.color.action_mode_background_color));
			mActionModeBar.setTitleTextColor(resources
					.getColor(R.color.toolbar_title_select_color));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.moments_page, container, false);
		rootLayout = (RelativeLayout)view.findViewById(R.id.no_content_moments);
		recyclerView = (DragSelectRecyclerView)view.findViewById(R.id.recycler_view);
		galleryActivity.setupRecyclerView(recyclerView, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		layoutManager = new GridLayoutManager(getContext(), dayColumns);
		recyclerView.setLayoutManager(layoutManager);
		addScrollListener(recyclerView, layoutManager);

		adapter = new CreateAlbumAdapter(this, recyclerView);
		recyclerView.setAdapter(adapter);
		adapter.attachLayoutManager(layoutManager);

		loaderCallbacks = new CursorLoaderCallbacks(this, adapter);
		addScrollListener(recyclerView, layoutManager);
		recyclerView.setItemAnimator(null);
		recyclerView.addItemDecoration(
				new GridSpacingDecoration(galleryActivity));

		recyclerView.setOnTouchListener(this);
		addLayoutListener();
	}

	// Update the span count once after the first layout pass
	private void addLayoutListener() {
		recyclerView.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
							public void onGlobalLayout() {
								updateSpanCount();
								if (ImageUtil.isJellyBeanOrLater()) {
									recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
											this);
								} else {
									recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(
											this);
								}
							}
						});
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				galleryActivity.onBackPressed();
				break;
			default:
				// Returning false for other items lets other menu handlers process them.
				retValue = false;
				break;
		}
		return retValue;
	}

	@Override
	public void onStart() {
		super.onStart();
		adapter.onFragmentStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// For multi-pick get-content, selection mode is switched off on every resume.
		if (getContent && allowMultiple && adapter != null) {
			adapter.setSelectionMode(false);
		}
	}

	@Override
	public void onPause() {
		recyclerView.setDragSelectActive(true,
				-1, true);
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
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		resetRecyclerView(recyclerView);
	}

	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results and other request codes are ignored. Request 102 copies and 103 moves,
		// both to the path returned in "path-return".
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 102:
					galleryActivity.getDataManager().setReturnPath(data.getStringExtra(
							"path-return"));
					adapter.getSelectionBar().copyToTargetAlbum();
					break;
				case 103:
					galleryActivity.getDataManager().setReturnPath(data.getStringExtra(
							"path-return"));
					adapter.getSelectionBar().moveToTargetAlbum();
					break;
			}
		}
	}

	@Override
	public void applyInsets() {
		int topInset = getTopInset();
		int bottomInset = getBottomInset();
		int tabHeight = getTabHeight(true);
		setViewPadding(recyclerView, 0, topInset, bottomInset, tabHeight);
	}

	@Override
	public boolean handleBack() {
		// Returns true when the back press was consumed: a get-content request ends the activity,
		// and an active selection is cleared. Otherwise it returns false so the caller handles the
		// press.
		if (getContent) {
			galleryActivity.finish();
		} else if (adapter != null && adapter.isSelectionMode()) {
			adapter.exitSelectionMode();
		} else {
			return false;
		}
		return true;
	}

	private void updateSpanCount() {
			int type = ScreenUtils.getScreenType(galleryActivity);
			// An unmatched screen type keeps the previous column values. For example, screen type
			// 1 in MONTH state gives 10 spans, while type 3 in DAY gives 3.
			switch (type) {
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

		// Stays at 4 if the state is none of the three listed.
		int count = 4;
		switch(getState()){
			case DAY:
				count = dayColumns;
				break;
			case MONTH:
				count = monthColumns;
				break;
			case STAGGERED:
				count = staggeredColumns;
				break;
	    }

	    layoutManager.setSpanCount(count);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Spans are recomputed first, then every item is rebound for the new grid.
		updateSpanCount();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Euclidean distance between the first two pointers; for points (0,0) and (60,80) it is 100.
	 * The caller makes sure at least two pointers exist.
	 */
	private float pinchDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int pointerCount = event.getPointerCount();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				zoomTriggered = false;
				break;
			case MotionEvent.ACTION_UP: // Single finger up
				// fall-through
			case MotionEvent.ACTION_CANCEL:
				// Resetting here makes the next two-finger move record a fresh baseline.
				firstPinchEvent = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// A zoom triggers when the spread changes by more than 100 pixels from the
				// baseline in either direction, and only in DAY state with no action mode. For
				// example, a baseline of 300 and a current distance of 420 give a difference of
				// 120, which triggers it.
				if (pointerCount >= 2) {
					float pinchDistance = pinchDistance(event);
					if (firstPinchEvent) {
						lastPinchDistance = pinchDistance;
					}
					firstPinchEvent = false;

					boolean stateChanged = false;
					if (!zoomTriggered && !galleryActivity.isActionModeActive()) {
						if (pinchDistance - lastPinchDistance > 100) {
							if (getState() == State.DAY) {
								stateChanged = true;
							}
						} else if (lastPinchDistance - pinchDistance > 100) {
							if (getState() == State.DAY) {
								stateChanged = true;
							}
						}

						if (stateChanged) {
							zoomTriggered = true;
						}
					}
				}
		}
		return zoomTriggered;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader id is mediaId. This relies on onViewCreated having already created
		// loaderCallbacks.
		getLoaderManager().initLoader(mediaId, null, loaderCallbacks);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			pauseWork();
		}
		// If a loader exists it is told its content changed so it reloads; otherwise refresh
		// applies the state directly.
		Loader loader = getLoaderManager().getLoader(mediaId);
		if (loader != null) {
			loader.onContentChanged();
		} else {
			refresh();
		}
	}

	public void showCreateAlbumDialog(){
		// The positive button moves and the negative button copies. Both do nothing when
		// targetPath is null, apart from the dialog closing itself.
		dialog = new AlertDialog.Builder(galleryActivity)
				.setTitle(R.string.new_album_confirm_title)
				.setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (targetPath != null) {
							galleryActivity.getDataManager().setReturnPath(targetPath);
							adapter.getSelectionBar().moveToTargetAlbum();
							Analytics.getInstance().logEvent("create_album_result", "result", "success");
						}
					}
				})
				.setNegativeButton(R.string.copy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (targetPath != null) {
							galleryActivity.getDataManager().setReturnPath(targetPath);
							adapter.getSelectionBar().copyToTargetAlbum();
							Analytics.getInstance().logEvent("create_album_result", "result", "success");
						}
					}
				})
				.setNeutralButton(R.string.create_new_album_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (NewAlbumFragment.this.dialog != null && NewAlbumFragment.this.dialog.isShowing()) {
							NewAlbumFragment.this.dialog.dismiss();
						}
					}
				})
				.show();
	}

	@Override
	public void refresh() {
		resumeWork();
		// Only the staggered layout has its layout reset before the current state is handed to the
		// adapter and the spans are recomputed.
		if (getState() == GalleryFragment.State.STAGGERED) {
			adapter.resetLayout();
		}

		adapter.setState(getState());
		updateSpanCount();
	}

	@Override
	public void onUpdate() {
		// adapter is null until onViewCreated runs, so an update that arrives earlier is skipped.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
