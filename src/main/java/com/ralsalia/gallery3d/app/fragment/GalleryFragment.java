/*
 * Base for the gallery list fragments: it takes the shared image loader from the host
 * AbstractGalleryActivity in onCreate, registers itself as an update listener, and unregisters in
 * onDestroy. Subclasses route image requests through the load/show helpers, which quietly do
 * nothing when the activity supplied no loader. It reports page start/stop and resume/pause to
 * EventTracker and pauses or resumes both the loader and Glide on request. It computes top, tab
 * and bottom insets from the activity's toolbar and window-inset state, and can attach a scroll
 * listener that hides, shows, pins or snaps the activity's toolbar as a grid scrolls.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.photos.analytics.EventTracker;
import com.bumptech.glide.Glide;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.ActionBarController;
import com.ralsalia.gallery3d.app.AbstractGalleryFragment;
import com.ralsalia.gallery3d.app.AppLog;
import com.ralsalia.gallery3d.app.view.PhotoDetailView;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.image.ImageWorker;
import com.ralsalia.gallery3d.util.ScreenUtils;

public abstract class GalleryFragment extends AbstractGalleryFragment implements ImageWorker.UpdateListener {

	/**
	 * Taken from GalleryFragment itself, not from the runtime class, so every subclass logs and
	 * reports page events under the same name.
	 */
	protected static final String TAG = GalleryFragment.class.getSimpleName();

	/**
	 * Base root layout
	 */
	protected RelativeLayout rootLayout;

	/**
	 * Gallery activity
	 */
	protected AbstractGalleryActivity galleryActivity;

	/**
	 * Image display manager
	 */
	private ImageWorker imageManager;

	/**
	 * Current state
	 */
	protected State state = State.DAY;

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be an AbstractGalleryActivity; the loader may be null, which is why every
		// image helper below checks it first.
		galleryActivity = (AbstractGalleryActivity) getActivity();
		imageManager = galleryActivity.getImageManager();

		// Runs after imageManager is assigned, so placeholders are switched on for the loader the
		// fragment will use.
		setImageLoadEnabled(true);

		if (imageManager != null) {
			// Paired with removeListener in onDestroy so the shared loader stops calling this
			// fragment once it is gone.
			imageManager.addListener(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (imageManager != null) {
			imageManager.removeListener(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// onPageStart and onPageEnd are keyed by the same TAG, so each visible stretch between
		// onStart and onStop is reported as one page view.
		EventTracker.getInstance().onPageEnd(TAG);
	}

	@Override
	public void onStart() {
		super.onStart();
		EventTracker.getInstance().onPageStart(TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventTracker.getInstance().onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		EventTracker.getInstance().onPause(getActivity());
	}

	/**
	 * Pause background work
	 */
	protected void pauseWork() {
		if (imageManager != null) {
			imageManager.pause();
		}
		try {
			// Glide.with throws on a destroyed activity, so the call is skipped then; any other
			// failure is logged rather than passed on, so pausing never crashes the caller.
			if (galleryActivity != null && !galleryActivity.isDestroyed()) {
				Glide.with(galleryActivity).pauseRequests();
			}
		} catch (Exception e) {
			AppLog.error(TAG, "pauseWork exception -- ", e);
		}
	}

	/**
	 * Resume background work
	 */
	protected void resumeWork() {
		if (imageManager != null) {
			imageManager.resume();
		}
		try {
			if (galleryActivity != null && !galleryActivity.isDestroyed()) {
				// Same guard as in pauseWork: no Glide call for a destroyed activity, and any
				// exception is only logged.
				Glide.with(galleryActivity).resumeRequests();
			}
		} catch (Exception e) {
			AppLog.error(TAG, "resumeWork exception -- ", e);
		}
	}

	public void loadImage(MediaItem mediaItem, ImageView imageView) {
		// Same as loadImageWithCallback with no callback.
		loadImageWithCallback(mediaItem, imageView, null);
	}

	public void loadImageWithCallback(MediaItem mediaItem, ImageView imageView,
			ImageWorker.LoadCallback loadCallback) {
		if (imageManager != null) {
			imageManager.loadImageWithCallback(mediaItem, imageView,
					loadCallback);
		}
	}

	public void showImage(MediaItem mediaItem, ImageView imageView) {
		if (imageManager != null) {
			imageManager.displayImage(mediaItem, imageView);
		}
	}

	public void loadThumbnail(MediaItem mediaItem, ImageView imageView) {
		if (imageManager != null) {
			imageManager.displayWithGlide(mediaItem, imageView);
		}
	}

	public void loadDetailImage(MediaItem mediaItem, PhotoDetailView imageView) {
		if (imageManager != null) {
			imageManager.loadDetailImage(mediaItem, imageView);
		}
	}

	public void refreshImage(MediaItem mediaItem, ImageView imageView) {
		// Unlike the other image helpers, this one also does nothing once the activity is
		// destroyed, before asking the loader for a thumbnail.
		if (galleryActivity != null && !galleryActivity.isDestroyed()) {
			if (imageManager != null) {
				imageManager.displayThumbnail(mediaItem, imageView);
			}
		}
	}

	public void refresh() {

	}

	public Fragment findActivityFragmentByTag(String tag) {

		// Needs the fragment to be attached: getActivity is cast and dereferenced with no null
		// check.
		FragmentManager fragmentManager = ((AbstractGalleryActivity) getActivity())
				.getSupportFragmentManager();
		return fragmentManager.findFragmentByTag(tag);
	}

	public void setImageLoadEnabled(boolean isEnabled) {
		if (imageManager != null) {
			// Only the loader's placeholder flag is changed; with no loader the call does nothing.
			imageManager.setShowPlaceholder(isEnabled);
		}
	}

	public void setEmptyPhoto(PhotoDetailView detailView) {

		if (imageManager != null) {
			this.imageManager.setEmptyPhoto(galleryActivity, detailView);
		}
	}

	public void setLayoutVisible(boolean isVisible) {
		// rootLayout may still be null when this is called, and then nothing happens; GONE, not
		// INVISIBLE, frees the space the layout took.
		if (rootLayout != null) {
			if (isVisible) {
				rootLayout.setVisibility(View.VISIBLE);
			} else {
				rootLayout.setVisibility(View.GONE);
			}
		}
	}

	public void setFullscreen(boolean setFullscreen) {
		if (galleryActivity != null) {
			galleryActivity.setFullScreen(setFullscreen);
		}
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected final void addScrollListener(RecyclerView recyclerView,
			GridLayoutManager layoutManager) {
		if (recyclerView != null && layoutManager != null) {
			// The listener gets galleryActivity as its toolbar target; nothing is added if either
			// argument is null.
			recyclerView.addOnScrollListener(new ScrollListener(galleryActivity,
					layoutManager));
		}
	}

	protected final void resetRecyclerView(RecyclerView recyclerView) {
		if (recyclerView != null) {
			// Removes every scroll listener on the view, including any not added through
			// addScrollListener.
			recyclerView.clearOnScrollListeners();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Insets are applied once the view exists and again from onCreateOptionsMenu.
		applyInsets();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Runs only while attached. applyInsets also runs in onViewCreated, so it must be safe
		// to call twice.
		if (isAdded()) {
			// update the options menu
			updateOptionsMenu();

			applyInsets();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is built by super, then each subclass sets item states in prepareMenu, usually
		// through setMenuItemState.
		prepareMenu(menu);
	}

	protected void prepareMenu(Menu menu) {
		// This method should be overridden to prepare the menu
	}

	protected static void setMenuItemState(Menu menu, int id,
			boolean visible, boolean enabled) {
		// Ids missing from the menu are skipped, so one helper can serve menus that differ by
		// screen.
		MenuItem menuItem = menu.findItem(id);
		if (menuItem != null) {
			menuItem.setVisible(visible);
			menuItem.setEnabled(enabled);
		}
	}

	protected boolean hasFooter() {
		return false;
	}

	protected void updateOptionsMenu() {
		// This method should be overridden to update the menu
	}

	public void onVisibilityChanged(boolean visible) {
	}

	@TargetApi(Build.VERSION_CODES.M)
	protected int getTopInset() {
		int topInset = 0;

		// Get status bar height
		int statusBarHeight = ScreenUtils.statusBarHeight;


		// Needs onCreate to have run: galleryActivity and its toolbar are used with no null check.
		// With a translucent toolbar only the status bar counts; otherwise the navigation bar
		// height is added, e.g. 24 + 48 = 72 px.
		if (ScreenUtils.hasTranslucentToolbar(galleryActivity,
				galleryActivity.getToolbar())) {
			topInset = statusBarHeight;
		} else {
			// Otherwise include the navigation bar height
			topInset = statusBarHeight + ScreenUtils.navigationBarHeight;
		}

		return topInset;
	}

	protected int getTabHeight(final boolean hasTab) {
		int insetHeight = 0;
		// Needs onCreate to have run; windowInsets is dereferenced with no null check.
		ActionBarController.ActionBarLayout windowInsets = galleryActivity.getWindowInsets();

		if (hasTab) {
			insetHeight += galleryActivity.getResources()
					.getDimensionPixelSize(R.dimen.tab_height);
		}

		if (windowInsets.isVisible()) {
			// The inset bar's landscape height counts only when it is visible and the screen is
			// landscape; in portrait only the tab height, if asked for, is returned.
			if (ScreenUtils.getOrientation(galleryActivity) == Configuration.ORIENTATION_LANDSCAPE) {
				insetHeight += windowInsets.getLandscapeHeight();
			}
		}

		return insetHeight;
	}

	protected int getBottomInset() {
		int insetHeight = 0;
		ActionBarController.ActionBarLayout windowInsets = galleryActivity.getWindowInsets();

		if (windowInsets.isVisible()) {
			// Mirrors getTabHeight: the visible inset bar counts at the bottom only in portrait,
			// so the bottom inset is 0 in landscape.
			if (ScreenUtils.getOrientation(galleryActivity) == Configuration.ORIENTATION_PORTRAIT) {
				insetHeight += windowInsets.getPortraitHeight();
			}
		}
		return insetHeight;
	}

	protected void setViewPadding(View view, int paddingLeft, int paddingTop,
			int paddingRight, int paddingBottom) {
		// Start and end padding are read and set, so paddingLeft and paddingRight act as start and
		// end and trade sides in right-to-left layouts.
		int viewPaddingLeft = view.getPaddingStart();
		int viewPaddingTop = view.getPaddingTop();
		int viewPaddingRight = view.getPaddingEnd();
		int viewPaddingBottom = view.getPaddingBottom();

		// The view's padding is set only when at least one of the four values differs from what it
		// already has.
		if (viewPaddingLeft != paddingLeft || viewPaddingTop != paddingTop
				|| viewPaddingRight != paddingRight
				|| viewPaddingBottom != paddingBottom) {
			view.setPaddingRelative(paddingLeft, paddingTop, paddingRight,
					paddingBottom);
		}
	}

	/**
	 * Moves the activity's toolbar with a grid's scrolling; scrolledDown records only whether the
	 * last onScrolled moved content down.
	 */
	private class ScrollListener extends RecyclerView.OnScrollListener {
		private AbstractGalleryActivity activity;
		private GridLayoutManager layoutManager;
		private boolean scrolledDown = false;

		public ScrollListener(AbstractGalleryActivity activity,
				GridLayoutManager layoutManager) {
			this.activity = activity;
			this.layoutManager = layoutManager;
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			int itemCount = layoutManager.getItemCount();
			// Action-mode state comes from the outer galleryActivity, which is the same object
			// addScrollListener passed as activity. On an empty list itemCount - 1 is -1, which
			// equals the no-position result, so the toolbar is pinned and shown.
			if (layoutManager.findLastCompletelyVisibleItemPosition() == itemCount - 1
					&& !galleryActivity.isActionModeActive()) {
				// When scrolled to the bottom of recyclerview, show the
				// toolbar
				activity.setToolbarPinned(true);
				activity.showToolbar();
			} else {
				// Anywhere other than the fully visible last item, the toolbar moves by the scroll
				// distance dy.
				activity.scrollToolbar(dy);
			}
			// Recorded for onScrollStateChanged, which shows the toolbar near the top only when
			// the last move was not downward.
			scrolledDown = dy > 0;
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView,
				int newState) {

			// Snap the toolbar once scrolling has stopped.
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				activity.snapToolbar();
			}

			// Show the toolbar when near the top and not scrolling down.
			if ((layoutManager.findFirstCompletelyVisibleItemPosition() <= 1) && !scrolledDown) {
				// Positions 0 and 1 count as near the top; an empty list gives -1 and also passes
				// this test.
				activity.showToolbar();
			}
			super.onScrollStateChanged(recyclerView, newState);

		}
	}

	/**
	 * The grid layouts a fragment can be in.
	 */
	public enum State {
		DAY,
		MONTH,
		STAGGERED
	}
}
