/*
 * Applies GPUImage filters chosen from a scrolling selector to the activity's bitmap, with an
 * optional intensity slider, and hands the filtered bitmap back on confirm. Each filter tap or
 * slider release calls applyFilter. It renders originalBitmap through the current filter chain
 * asynchronously and swaps the output into resultBitmap, recycling the previous result unless it
 * is the original. resultBitmap begins as originalBitmap; on cancel or back an unsaved filtered
 * copy is recycled by releaseResult. A scroll listener fades in jump-to-first and jump-to-last
 * buttons. A separate button opens another app or its store listing and logs an analytics event.
 */
package com.zalvilor.android.hicamera.edit.mode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zalvilor.android.cameralib.BitmapUtils;
import com.zalvilor.android.cameralib.FilterRecyclerView;
import com.zalvilor.android.cameralib.FilterType;
import com.zalvilor.android.cameralib.ViewFader;
import com.zalvilor.android.cameralib.FilterAdapter.FilterActionListener;
import com.zalvilor.android.cameralib.util.CameraUtils;
import com.zalvilor.android.cameralib.view.ToolbarView;
import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.zalvilor.android.ui.base.BaseFragment;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.PlayStoreUtil;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class CandyFilterFragment extends BaseFragment {

    private Bitmap originalBitmap = null;

    private FrameLayout previewFrame = null;

    private LinearLayout previewContainer = null;

    private ToolbarView bottomBar = null;

    private ImageView previewView;

    private int imageWidth = 0;

    private int imageHeight = 0;

    private EditImageActivity editActivity = null;

    private GPUImage gpuImage = null;

    private FilterRecyclerView filterSelector = null;

    private SeekBar intensitySeekBar = null;

    private ImageView firstButton;

    private ImageView lastButton;

    /**
     * Either the same object as originalBitmap or a filtered copy that this fragment must recycle
     * unless it has been handed to the activity.
     */
    private Bitmap resultBitmap = null;

    /**
     * Set on confirm so that releaseResult does not recycle the bitmap the activity now holds.
     */
    private boolean saved = false;

    /**
     * Shared by cancel, confirm and back, so only the first of them acts.
     */
    private boolean clicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, R.layout.fragment_filter_candy);
    }

    @Override
    protected void initViews() {
        super.initViews();
        intensitySeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_filter_intensity);
        firstButton = (ImageView) rootView.findViewById(R.id.iv_gotoFirst);
        lastButton = (ImageView) rootView.findViewById(R.id.iv_gotoLast);
        firstButton.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        filterSelector = (FilterRecyclerView) rootView.findViewById(R.id.rcy_filter_selector);

        previewView = (ImageView) rootView.findViewById(R.id.iv_preview);
        previewFrame = (FrameLayout) rootView.findViewById(R.id.rl_preView);
        previewContainer = (LinearLayout) rootView.findViewById(R.id.ll_preView);

        rootView.findViewById(R.id.download_more).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        bottomBar = getToolbarView();
        editActivity = (EditImageActivity) hostActivity;
        originalBitmap = editActivity.getBitmap();

        resultBitmap = originalBitmap;

        // The cancel button is wired before the bitmap check, so the user can still leave when the
        // early return below skips confirm and filter setup.
        bottomBar.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!clicked) {
                    clicked = true;
                    closeFragment();
                }
            }
        }, R.drawable.selector_unsaved);

        if(originalBitmap == null || originalBitmap.isRecycled()) {
            return;
        }

        previewView.setImageBitmap(originalBitmap);

        imageWidth = originalBitmap.getWidth();
        imageHeight = originalBitmap.getHeight();

        // Deferred until the container is measured, so the fit size is computed from real
        // dimensions.
        previewContainer.post(new Runnable() {
            @Override
            public void run() {
                hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        CameraUtils.calculateFitSize(previewContainer.getMeasuredWidth(), previewContainer.getMeasuredHeight(),
                                previewContainer, previewFrame, imageWidth, imageHeight);
                    }
                });
            }
        });

        bottomBar.setConfirmButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!clicked) {
                    clicked = true;
                    saved = true;
                    // If no filter was ever applied, this passes the original bitmap straight
                    // back.
                    editActivity.setBitmap(resultBitmap);
                    closeFragment();
                }
            }
        }, R.drawable.selector_right);

        gpuImage = new GPUImage(hostActivity);

        filterSelector.disableFilters();
        filterSelector.setup(hostActivity, gpuImage, new FilterActionListener() {
            @Override
            public void onFilterClick(FilterType filterType) {
                if (originalBitmap != null) {
                    // NUM101 hides the seek bar, and the seek handler ignores it. Any other filter
                    // shows the bar at the intensity the next render applies.
                    if(filterType == FilterType.NUM101) {
                        intensitySeekBar.setVisibility(View.GONE);
                    } else {
                        // Shows the intensity the next render will use, for example 0.7 becomes
                        // progress 70.
                        intensitySeekBar.setProgress(Math.round(filterSelector.getIntensity() * 100));
                        intensitySeekBar.setVisibility(View.VISIBLE);
                    }
                    applyFilter();
                }
            }

            @Override
            public void onFavoriteAdd(FilterType filterType) {

            }

            @Override
            public void onFavoriteRemove(FilterType filterType) {

            }
        });

        filterSelector.setNoFilter(hostActivity);
        filterSelector.setOnScrollListener(scrollListener);

        // Hidden until a filter other than NUM101 is picked; the preset 70 is then replaced by the
        // selector's own intensity.
        intensitySeekBar.setVisibility(View.GONE);
        intensitySeekBar.setProgress(70);
        intensitySeekBar.setOnSeekBarChangeListener(seekListener);
    }

    /**
     * The selector stays disabled until the callback returns, so a second tap cannot start an
     * overlapping render. Every render starts from originalBitmap with the selector's current
     * filter chain.
     */
    private void applyFilter() {
        showLoading();
        filterSelector.setEnabled(false);

        GPUImageFilter filters = filterSelector.getFilters();
        BitmapUtils.saveFilteredAsync(originalBitmap, hostActivity, "", "", filters, new BitmapUtils.OnBitmapReadyListener() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                // After the fragment is detached the new bitmap is dropped; its views and state
                // are no longer used.
                if(!isAdded()) {
                    return;
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    previewView.setImageBitmap(bitmap);
                    // The previous filtered copy is recycled before it is replaced, but never the
                    // original.
                    if(resultBitmap != null
                            && !resultBitmap.equals(originalBitmap)
                            && !resultBitmap.isRecycled()) {
                        resultBitmap.recycle();
                        resultBitmap = null;
                    }
                    resultBitmap = bitmap;
                } else {
                    // On failure the previous result and preview stay as they were.
                    Toast.makeText(hostActivity, hostActivity.getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                }
                filterSelector.setEnabled(true);
                hideLoading();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_gotoFirst:
                filterSelector.scrollToFilter(0);
                break;
            case R.id.iv_gotoLast:
                // Scrolls to the item two from the end of the selector's count.
                filterSelector.scrollToFilter(filterSelector.getItemCount() - 2);
                break;
            case R.id.download_more:
                // If the other app is installed, it is launched with an intent carrying the photo
                // path, or with a null intent when the path is empty, and isOpenApp "2" is logged.
                // Otherwise the store listing opens and "1" is logged.
                boolean goto_ss_app = ComponentInitializer.isFunAppInstalled(hostActivity);
                Intent intent_ss = null;
                if (goto_ss_app) {
                    String photo_url = editActivity.getPhotoPath();
                    if (!TextUtils.isEmpty(photo_url)) {
                        Uri parse = Uri.parse("hawk://edit_photo");
                        intent_ss = new Intent(Intent.ACTION_VIEW, parse);
                        intent_ss.putExtra("path", photo_url);
                        intent_ss.putExtra("routerType", 1);
                        intent_ss.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    PlayStoreUtil.startAppOrPackage(hostActivity, intent_ss, "com.selfiecamera.sweet.selfie.camera");

                    Bundle bundle = new Bundle(3);
                    bundle.putString("event_name", "Diversion_PV");
                    bundle.putString("source", editActivity.getSourceCode(16));
                    bundle.putString("isOpenApp", "2");
                    Analytics.getInstance().logEvent(bundle);
                } else {
                    PlayStoreUtil.openPlayStoreListing(hostActivity, "com.selfiecamera.sweet.selfie.camera", editActivity.getReferrerParam(16));

                    Bundle bundle = new Bundle(3);
                    bundle.putString("event_name", "Diversion_PV");
                    bundle.putString("source", editActivity.getSourceCode(16));
                    bundle.putString("isOpenApp", "1");
                    Analytics.getInstance().logEvent(bundle);
                }
                break;
        }
    }

    /**
     * SETTLING arms wasDragging, so the next onScrolled shows only one button: the last button for
     * dx > 0, otherwise the first. On IDLE the button for the last direction fades out; a lastDx
     * of 0 counts as the first-button side.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        private int lastDx = 0;

        private boolean wasDragging = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (wasDragging) {
                lastDx = dx;
                if (dx > 0) {
                    lastButton.setVisibility(View.VISIBLE);
                    ViewFader.fadeInSecondary(lastButton);
                } else {
                    firstButton.setVisibility(View.VISIBLE);
                    ViewFader.fadeInPrimary(firstButton);
                }
                wasDragging = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (lastDx > 0) {
                    ViewFader.fadeOutSecondary(lastButton);
                } else {
                    ViewFader.fadeOutPrimary(firstButton);
                }
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                wasDragging = true;
            }
        }
    };

    /**
     * Intensity is applied only on release, as progress / 100 (45 gives 0.45), and is ignored
     * while NUM101 is selected.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            this.progress = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (filterSelector != null) {
                FilterType filterType = filterSelector.getCurrentFilterType();
                if (filterType != FilterType.NUM101) {
                    filterSelector.setIntensity(((float) seekBar.getProgress() / 100f));
                    applyFilter();
                }
            }
        }
    };

    /**
     * The result is released before the fragment is removed, so an unsaved copy never outlives the
     * editor. Unlike the other editors this uses commit, not commitAllowingStateLoss.
     */
    private void closeFragment() {
        releaseResult();
        ViewFader.cancelAnimations();
        FragmentManager fragmentManager =  getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(CandyFilterFragment.this);
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        transaction.show(editActivity.getEditFragment());
        editActivity = null;
        transaction.commit();
        System.gc();
    }

    /**
     * The preview is cleared first so that the ImageView does not hold a bitmap about to be
     * recycled. Only an unsaved filtered copy is recycled.
     */
    private void releaseResult() {
        previewView.setImageDrawable(null);
        if(!saved
                && resultBitmap != originalBitmap
                && resultBitmap != null
                && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back frees the unsaved result but leaves closing to the base class. Setting clicked
        // makes a later confirm do nothing.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(!clicked) {
                clicked = true;
                releaseResult();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
