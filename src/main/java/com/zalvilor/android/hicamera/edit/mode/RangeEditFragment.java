/*
 * Lets the user adjust the exposure, saturation, contrast and vignette of the edit activity's
 * bitmap and preview the result. Each slider listener turns its release position into a filter
 * parameter through mapProgress, sets that adjustment's enable flag and calls applyFilters.
 * applyFilters builds a GPUImage filter group with buildFilter and renders it asynchronously from
 * originalBitmap, and the result replaces currentBitmap in the preview. The ready and pending
 * flags allow only one render at a time. Saving hands currentBitmap to the activity, while cancel
 * and Back set finished so that late renders are dropped and an unsaved render is recycled by
 * releasePreview.
 */
package com.zalvilor.android.hicamera.edit.mode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvilor.android.cameralib.BitmapUtils;
import com.zalvilor.android.cameralib.util.CameraUtils;
import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.zalvilor.android.hicamera.view.bubble.BubbleSeekBar;
import com.zalvilor.android.ui.base.BaseFragment;
import com.ralsalia.gallery3d.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class RangeEditFragment extends BaseFragment{
    private EditImageActivity editActivity = null;

    private FrameLayout previewFrame = null;
    private LinearLayout previewLayout = null;
    /**
     * Bitmap taken from the activity. Every render starts from it rather than from an earlier
     * render, so adjustments never stack. This class never recycles it.
     */
    private Bitmap originalBitmap = null;
    /**
     * Last render shown in the preview, or the same object as originalBitmap before any render.
     * Saving passes it to the activity.
     */
    private Bitmap currentBitmap = null;
    private int imageWidth = 0;
    private int imageHeight = 0;

    private ImageView contrastIcon;
    private ImageView saturationIcon;
    private ImageView exposureIcon;
    private ImageView virtualIcon;
    private ImageView vignetteIcon;
    private ImageView previewImage;
    private ImageView saveButton;
    private ImageView unsaveButton;
    /**
     * An adjustment enters the filter group only once its slider has been released after the last
     * reset. The other enable flags below follow the same rule.
     */
    private boolean contrastEnabled;
    private boolean vignetteEnabled;
    private TextView saturationLabel;
    private TextView exposureLabel;
    private TextView contrastLabel;
    /**
     * Filter parameters are computed when a slider is released, not while it is being dragged.
     */
    private float exposureValue;
    private float saturationValue;
    private float contrastValue;
    private float vignetteValue;
    /**
     * Last raw slider progress stored as text, unshifted, so 0 means the centre.
     */
    private String exposureProgress = "50";
    private String saturationProgress = "50";
    private String contrastProgress = "50";
    private boolean exposureEnabled;
    private boolean saturationEnabled;
    /**
     * Reused by buildFilter, which clears it and refills it on each call.
     */
    private List<GPUImageFilter> filters = null;

    /**
     * Set on save so that releasePreview leaves alone the bitmap the activity now holds.
     */
    private boolean saved = false;
    private BubbleSeekBar exposureSeekBar,contrastSeekBar,saturationSeekBar;
    /**
     * True while no render is in flight. It is cleared when a render starts and restored in the
     * render callback.
     */
    private boolean ready = true;
    /**
     * Set once by save, cancel or Back. It stops a second close and tells a late render callback
     * to discard its bitmap.
     */
    private boolean finished = false;
    /**
     * Records that a slider was released during a render, so one more render follows with the
     * latest values.
     */
    private boolean pending = false;

    /**
     * value follows the live progress and starts at 100, the vignette bar's initial position. Only
     * releasing the bar triggers a render.
     */
    SeekBar.OnSeekBarChangeListener vignetteListener = new SeekBar.OnSeekBarChangeListener() {
        int value = 100;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            value = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Map map = new HashMap();
            map.put("position", "1");
            Bundle bundle = new Bundle();
            bundle.putString("position", "1");
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress 100 maps to 0.3 + 1.0 × 0.45 = 0.75, and progress 0 maps to 0.3.
            vignetteValue = vignetteFromProgress(value);
            vignetteEnabled = true;
            applyFilters();
        }
    };

    /**
     * value starts at 50, the shifted centre. Releasing the bar uses the shifted value from the
     * last onProgressChanged call.
     */
    BubbleSeekBar.BubbleProgressListener exposureListener = new BubbleSeekBar.BubbleProgressAdapter() {
        int value = 50;

        @Override
        public void onProgressChanged(int progress, float progressFloat, int type) {
            value = progress;
            value += 50;

        }

        @Override
        public void onProgressChangeFinished(int progress, float progressFloat, int type) {
            // The bar reports progress relative to its centre, so value is progress + 50. Progress
            // 0 maps as 50 to 0.0 and progress -30 maps as 20 to -0.12.
            exposureValue = exposureFromProgress(value);
            exposureEnabled = true;
            applyFilters();
            // Stores the unshifted progress, for example "-30", and not value.
            exposureProgress = String.valueOf(progress);
            Map map = new HashMap();
            map.put("position", "3");
            map.put("st_editpage_exposure_type_number", String.valueOf(value));
            Bundle bundle = new Bundle();
            bundle.putString("position", "3");
        }
    };

    /**
     * Shifted value 50 maps to saturation 1.0. Progress -50 maps to value 0 and saturation 0.0,
     * and +50 maps to value 100 and saturation 2.0.
     */
    BubbleSeekBar.BubbleProgressListener saturationListener = new BubbleSeekBar.BubbleProgressAdapter() {
        int value = 50;

        @Override
        public void onProgressChanged(int progress, float progressFloat, int type) {
            value = progress;
            value += 50;
        }

        @Override
        public void onProgressChangeFinished(int progress, float progressFloat, int type) {
            saturationValue = saturationFromProgress(value);
            saturationEnabled = true;
            applyFilters();
            saturationProgress = String.valueOf(progress);
            Map map = new HashMap();
            map.put("position", "2");
            map.put("st_editpage_exposure_type_number", String.valueOf(value));
            Bundle bundle = new Bundle();
            bundle.putString("position", "2");

        }
    };

    /**
     * Same shifting as the exposure listener. contrastFromProgress then picks one of two ranges
     * depending on which side of the centre the value lies.
     */
    BubbleSeekBar.BubbleProgressListener contrastListener = new BubbleSeekBar.BubbleProgressAdapter() {
        int value = 50;
        @Override
        public void onProgressChanged(int progress, float progressFloat, int type) {
            value = progress;
            value += 50;
        }

        @Override
        public void onProgressChangeFinished(int progress, float progressFloat, int type) {
            contrastValue = contrastFromProgress(value);
            contrastEnabled = true;
            applyFilters();
            contrastProgress = String.valueOf(progress);
            Map map = new HashMap();
            map.put("position", "4");
            map.put("st_editpage_exposure_type_number", String.valueOf(value));
            Bundle bundle = new Bundle();
            bundle.putString("position", "4");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, R.layout.fragment_range);
    }

    /**
     * A tab click hides every slider through resetTabs, then highlights and shows one. Cancel and
     * save both check finished, so only the first close runs. A second run would fail because
     * closeFragment clears editActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_range_vignette:
                resetTabs();
                vignetteIcon.setImageResource(R.drawable.icon_vignette_changed);
                rootView.findViewById(R.id.vignette_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_virtual:
                resetTabs();
                virtualIcon.setImageResource(R.drawable.icon_virtual_changed);
                rootView.findViewById(R.id.virtual_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_exposure:
                resetTabs();
                exposureIcon.setImageResource(R.drawable.icon_range_exposure_changed);
                exposureLabel.setTextColor(getResources().getColor(R.color.edit_bright));
                rootView.findViewById(R.id.exposure_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_saturation:
                resetTabs();
                saturationIcon.setImageResource(R.drawable.icon_saturation_changed);
                saturationLabel.setTextColor(getResources().getColor(R.color.edit_bright));
                rootView.findViewById(R.id.saturation_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_contrast:
                resetTabs();
                contrastIcon.setImageResource(R.drawable.icon_contrast_changed);
                contrastLabel.setTextColor(getResources().getColor(R.color.edit_bright));
                rootView.findViewById(R.id.contrast_seekBar).setVisibility(View.VISIBLE);
                break;
            // Reset spins the button, returns to the exposure tab and clears every adjustment. It
            // also triggers a new render through resetValues.
            case R.id.rl_range_reset:
                playResetAnimation();
                resetTabs();
                exposureIcon.setImageResource(R.drawable.icon_range_exposure_changed);
                exposureLabel.setTextColor(getResources().getColor(R.color.edit_bright));
                rootView.findViewById(R.id.exposure_seekBar).setVisibility(View.VISIBLE);
                resetValues();

                break;
            case R.id.unsave_sticker:
                if(!finished){
                    finished = true;
                    closeFragment();
                }
                break;
            case R.id.save_sticker:
                if(!finished){
                    finished = true;
                    // saved is set before closeFragment because closeFragment calls
                    // releasePreview, which would otherwise recycle the bitmap just handed over.
                    saved = true;
                    // If no render has finished yet, currentBitmap is originalBitmap, and the
                    // unchanged bitmap is handed back.
                    if (currentBitmap != null && !currentBitmap.isRecycled()) {
                        editActivity.setBitmap(currentBitmap);
                    }
                    closeFragment();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts all five icons and the three labels in their idle state and hides all five sliders.
     * Each caller then highlights exactly one tab.
     */
    private void resetTabs() {
        virtualIcon.setImageResource(R.drawable.icon_virtual);
        vignetteIcon.setImageResource(R.drawable.icon_vignette);
        exposureIcon.setImageResource(R.drawable.icon_range_exposure);
        exposureLabel.setTextColor(getResources().getColor(R.color.shareTextColor));
        saturationIcon.setImageResource(R.drawable.icon_saturation);
        saturationLabel.setTextColor(getResources().getColor(R.color.shareTextColor));
        contrastIcon.setImageResource(R.drawable.icon_contrast);
        contrastLabel.setTextColor(getResources().getColor(R.color.shareTextColor));
        rootView.findViewById(R.id.vignette_seekBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.virtual_seekBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.exposure_seekBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.saturation_seekBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.contrast_seekBar).setVisibility(View.GONE);
    }

    /**
     * Clears the enable flags before rendering, so the render that follows holds only the plain
     * passthrough filter. The preview therefore shows a fresh unadjusted render rather than
     * originalBitmap itself.
     */
    private void resetValues() {
        exposureEnabled = false;
        saturationEnabled = false;
        contrastEnabled = false;
        vignetteEnabled = false;
        ((SeekBar) rootView.findViewById(R.id.vignette_seekBar)).setProgress(100);
        ((SeekBar) rootView.findViewById(R.id.virtual_seekBar)).setProgress(50);
        ((BubbleSeekBar) rootView.findViewById(R.id.exposure_seekBar)).setProgress(0f);
        ((BubbleSeekBar) rootView.findViewById(R.id.saturation_seekBar)).setProgress(0f);
        ((BubbleSeekBar) rootView.findViewById(R.id.contrast_seekBar)).setProgress(0f);
        // If a render is in flight, this only sets pending. The follow-up render then picks up the
        // cleared flags.
        applyFilters();
    }

    /**
     * Disables the reset button for the 500 ms spin. onAnimationEnd enables it again, so reset
     * cannot be triggered again mid-spin.
     */
    private void playResetAnimation() {
        rootView.findViewById(R.id.rl_range_reset).setEnabled(false);
        RotateAnimation mRotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotate.setDuration(500);
        mRotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.findViewById(R.id.rl_range_reset).setEnabled(true);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rootView.findViewById(R.id.rl_range_reset).startAnimation(mRotate);
    }

    /**
     * Looks up the views. Only save and cancel get click listeners here. The tab buttons are wired
     * in initData, which reads the fields set here.
     */
    @Override
    protected void initViews() {
        super.initViews();
        previewImage = (ImageView) rootView.findViewById(R.id.iv_preview);
        previewFrame = (FrameLayout) rootView.findViewById(R.id.rl_preView);
        previewLayout = (LinearLayout) rootView.findViewById(R.id.ll_preView);
        vignetteIcon = (ImageView) rootView.findViewById(R.id.iv_vignette);
        virtualIcon = (ImageView) rootView.findViewById(R.id.iv_virtual);
        exposureIcon = (ImageView) rootView.findViewById(R.id.iv_exposure);
        saturationIcon = (ImageView) rootView.findViewById(R.id.iv_saturation);
        contrastIcon = (ImageView) rootView.findViewById(R.id.iv_contrast);
        unsaveButton = (ImageView) rootView.findViewById(R.id.unsave_sticker);
        saveButton = (ImageView) rootView.findViewById(R.id.save_sticker);
        unsaveButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        saturationLabel = (TextView) rootView.findViewById(R.id.tv_saturation);
        exposureLabel = (TextView) rootView.findViewById(R.id.tv_exposure);
        contrastLabel = (TextView) rootView.findViewById(R.id.tv_contrast);
        exposureSeekBar = (BubbleSeekBar) rootView.findViewById(R.id.exposure_seekBar);
        contrastSeekBar = (BubbleSeekBar) rootView.findViewById(R.id.contrast_seekBar);
        saturationSeekBar = (BubbleSeekBar) rootView.findViewById(R.id.saturation_seekBar);
    }


    /**
     * If the activity has no usable bitmap, it finishes the activity and returns before any
     * listener is attached. Otherwise it sets each slider to its neutral position before attaching
     * its listener, selects the exposure tab, shows the original and sizes the preview after
     * layout.
     */
    @Override
    protected void initData() {
        super.initData();
        editActivity = (EditImageActivity) activity;
        originalBitmap = editActivity.getBitmap();
        if (originalBitmap == null || originalBitmap.isRecycled()) {
            editActivity.finish();
            return;
        }
        // currentBitmap begins as the same object as originalBitmap. The identity checks in
        // releasePreview and the render callback rely on this to never recycle the original.
        currentBitmap = originalBitmap;
        rootView.findViewById(R.id.rl_range_vignette).setOnClickListener(this);
        rootView.findViewById(R.id.rl_range_virtual).setOnClickListener(this);
        rootView.findViewById(R.id.rl_range_exposure).setOnClickListener(this);
        rootView.findViewById(R.id.rl_range_saturation).setOnClickListener(this);
        rootView.findViewById(R.id.rl_range_contrast).setOnClickListener(this);
        rootView.findViewById(R.id.rl_range_reset).setOnClickListener(this);

        ((SeekBar) rootView.findViewById(R.id.virtual_seekBar)).setProgress(50);
        ((SeekBar) rootView.findViewById(R.id.virtual_seekBar)).setOnSeekBarChangeListener(null);

        ((SeekBar) rootView.findViewById(R.id.vignette_seekBar)).setProgress(100);
        ((SeekBar) rootView.findViewById(R.id.vignette_seekBar)).setOnSeekBarChangeListener(vignetteListener);

        ((BubbleSeekBar) rootView.findViewById(R.id.exposure_seekBar)).setProgress(0f);
        ((BubbleSeekBar) rootView.findViewById(R.id.exposure_seekBar)).setOnProgressChangedListener(exposureListener);

        ((BubbleSeekBar) rootView.findViewById(R.id.saturation_seekBar)).setProgress(0f);
        ((BubbleSeekBar) rootView.findViewById(R.id.saturation_seekBar)).setOnProgressChangedListener(saturationListener);

        ((BubbleSeekBar) rootView.findViewById(R.id.contrast_seekBar)).setProgress(0f);
        ((BubbleSeekBar) rootView.findViewById(R.id.contrast_seekBar)).setOnProgressChangedListener(contrastListener);

        // The exposure tab is the one shown when the fragment opens.
        resetTabs();
        exposureIcon.setImageResource(R.drawable.icon_range_exposure_changed);
        exposureLabel.setTextColor(getResources().getColor(R.color.edit_bright));
        rootView.findViewById(R.id.exposure_seekBar).setVisibility(View.VISIBLE);


        imageWidth = originalBitmap.getWidth();
        imageHeight = originalBitmap.getHeight();
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            previewImage.setImageBitmap(originalBitmap);
        }
        // Posting defers the work until after layout, so that getMeasuredWidth and
        // getMeasuredHeight return real sizes. These sizes and the image size are passed to
        // CameraUtils.calculateFitSize together with both preview views.
        previewLayout.post(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int layoutWidth = previewLayout.getMeasuredWidth();
                        int layoutHeight = previewLayout.getMeasuredHeight();

                        CameraUtils.calculateFitSize(layoutWidth, layoutHeight, previewLayout,
                                previewFrame, imageWidth, imageHeight);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the list in a fixed order: exposure, saturation, contrast, vignette, then a plain
     * GPUImageFilter. For example, with exposure and vignette enabled the group is [exposure,
     * vignette, plain]. Each call returns a new group, so a render already started keeps its own
     * filters.
     */
    public GPUImageFilter buildFilter() {
        if (filters == null) {
            filters = new ArrayList<>();
        } else {
            filters.clear();
        }

        if (exposureEnabled) {
            GPUImageExposureFilter f = new GPUImageExposureFilter();
            f.setExposure(exposureValue);
            filters.add(f);
        }

        if (saturationEnabled) {
            GPUImageSaturationFilter f = new GPUImageSaturationFilter();
            f.setSaturation(saturationValue);
            filters.add(f);
        }

        if (contrastEnabled) {
            GPUImageContrastFilter f =new GPUImageContrastFilter();
            f.setContrast(contrastValue);
            filters.add(f);
        }

        if (vignetteEnabled) {
            GPUImageVignetteFilter f = new GPUImageVignetteFilter();
            f.setVignetteStart(vignetteValue);
            filters.add(f);
        }
        // Always appended, so the group holds at least one filter even when nothing is enabled, as
        // after a reset.
        filters.add(new GPUImageFilter());
        return new GPUImageFilterGroup(filters);
    }

    /**
     * Releases the preview first, then removes this fragment, pops the whole back stack, shows the
     * activity's edit fragment and commits, allowing state loss. Any exception is caught and
     * ignored. editActivity is cleared here, which is why callers must run this only once.
     */
    private void closeFragment() {
        try {
            releasePreview();
            FragmentManager fragmentManageranimation = getFragmentManager();
            FragmentTransaction transaction = fragmentManageranimation
                    .beginTransaction();
            transaction.remove(this);
            fragmentManageranimation.popBackStackImmediate(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.show(editActivity.getEditFragment());
            editActivity = null;
            transaction.commitAllowingStateLoss();
            System.gc();
        } catch (Exception e) {
        }
    }
    /**
     * Detaches the preview drawable. It recycles currentBitmap only when the user has not saved
     * and currentBitmap is a render distinct from originalBitmap.
     */
    public void releasePreview(){
        previewImage.setImageDrawable(null);
        if(!saved && currentBitmap != originalBitmap &&
                currentBitmap != null && !currentBitmap.isRecycled()){
            currentBitmap.recycle();
            currentBitmap = null;
        }
    }
    /**
     * Maps 0 to 100 onto -0.2 to 0.2, so the centre value 50 gives 0.0, that is, no exposure
     * change.
     */
    private float exposureFromProgress(int progress) {
        return mapProgress(progress, -0.2f, 0.2f);
    }

    /**
     * Maps 0 to 100 onto 0.3 to 0.75. The default progress of 100 gives 0.75.
     */
    private float vignetteFromProgress(int progress) {
        return mapProgress(progress, 0.3f, 0.75f);
    }

    /**
     * Maps 0 to 100 onto 0.0 to 2.0, so 50 gives 1.0.
     */
    private float saturationFromProgress(int progress) {
        return mapProgress(progress, 0f, 2.0f);
    }

    /**
     * Uses a narrower range below the centre and a wider one from the centre up. Value 30 gives
     * 0.3 × 0.4 + 0.8 = 0.92, 49 gives 0.996, 50 gives 0.5 × 0.8 + 0.6 = 1.0, and 80 gives 1.24.
     * The two ranges meet at 1.0, so the curve has no jump at the centre.
     */
    private float contrastFromProgress(int progress) {
        if (progress < 50) {
            return mapProgress(progress, 0.8f, 1.2f);
        } else {
            return mapProgress(progress, 0.6f, 1.4f);
        }
    }

    // Linearly maps a progress value in percent onto the range [min, max].
    private float mapProgress(int progress, float min, float max) {
        // The result is not clamped. Progress outside 0 to 100 extrapolates; for example,
        // mapProgress(120, -0.2f, 0.2f) gives 0.28.
        return (progress / 100.0f) * (max - min) + min;
    }
    private void applyFilters(){
        // Only one render runs at a time. A slider released while ready is false marks a pending
        // render, which runs with the latest values once the current one ends.
        if (!ready) {
            // Several releases during one render collapse into a single follow-up render.
            pending = true;
        }
        // With no original bitmap nothing renders, and ready stays true.
        if (ready && originalBitmap != null) {
            ready = false;
            showLoading();
            // Built on the calling thread from the current flags and values. Changes made after
            // this point affect only the next render.
            final GPUImageFilter filter = buildFilter();
            BitmapUtils.saveFilteredAsync(originalBitmap, activity,
                    "", "",
                    filter, new BitmapUtils.OnBitmapReadyListener() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap) {
                            if (finished) {
                                // The fragment is closing, so the late render is neither shown
                                // nor kept.
                                if (bitmap != null && !bitmap.isRecycled()
                                        && bitmap != originalBitmap) {
                                    bitmap.recycle();
                                }
                            } else if (bitmap != null && !bitmap.isRecycled()) {
                                // The new bitmap is shown before the previous render is recycled,
                                // so the ImageView never draws a recycled bitmap.
                                previewImage.setImageBitmap(bitmap);
                                if(currentBitmap != null && !currentBitmap.equals(originalBitmap)
                                        && !currentBitmap.isRecycled()){
                                    currentBitmap.recycle();
                                    currentBitmap = null;
                                }
                                currentBitmap = bitmap;
                            }
                            // ready is restored even when the callback receives null, so a failed
                            // render does not block later ones.
                            hideLoading();
                            ready = true;
                            // The follow-up render is skipped once the fragment is closing.
                            if (pending && !finished) {
                                pending = false;
                                applyFilters();
                            }
                        }
                    });
        }
    }


    /**
     * Back hands no bitmap to the activity, so the edits are discarded. Setting finished also
     * makes any in-flight render discard its result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(!finished){
                finished = true;
                releasePreview();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
