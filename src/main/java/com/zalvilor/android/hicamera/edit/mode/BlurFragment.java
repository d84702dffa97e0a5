/*
 * Lets the user blur the host activity's bitmap and set a feather amount with two seek bars, then
 * writes the result back to the activity. initData gets the bitmap, wires the seek bar listeners
 * and gives focusView a copy to draw at once. It sizes the preview after layout and starts a first
 * blur at radius 40. Dragging the radius bar only records the value, and releasing it re-blurs
 * from the untouched source; the feather bar pushes its value straight to focusView. Save and
 * cancel both end in closeEditor, and the busy flag lets only the first of save, cancel or back
 * act.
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
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zalvilor.android.blur.GaussBlur;
import com.zalvilor.android.cameralib.util.CameraUtils;
import com.zalvilor.android.cameralib.util.ResultCallback;
import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.zalvilor.android.hicamera.view.FocusView;
import com.zalvilor.android.hicamera.view.bubble.BubbleSeekBar;
import com.zalvilor.android.ui.base.BaseFragment;
import com.ralsalia.gallery3d.R;

import java.util.HashMap;

public class BlurFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener{

    private ImageView previewView;

    private EditImageActivity editActivity = null;

    private FrameLayout previewFrame = null;

    private LinearLayout previewContainer = null;

    /**
     * Owned by the host activity; it is the input to every blur and the base that
     * createFocusBitmap composes on save, so it is never modified here.
     */
    private Bitmap sourceBitmap = null;

    private ImageView unsaveButton;

    private ImageView saveButton;

    private int imageWidth = 0;

    private int imageHeight = 0;

    private FocusView focusView;

    private RadioGroup modeGroup;

    private BubbleSeekBar blurSeekBar;

    /**
     * Matches the radius bar's starting position of 40. It is overwritten on every drag step but
     * only used when applyBlur runs.
     */
    private int blurRadius = 40;

    private BubbleSeekBar featherSeekBar;

    /**
     * Set by the first save, cancel or back key; later taps on save or cancel are ignored, and
     * nothing here clears it again.
     */
    private boolean busy = false;

    /**
     * Last released slider values as strings, read only by reportBlurSettings; the defaults match
     * the starting positions 40 and 70.
     */
    private String blurLevelType = "40";

    private String blurCircleType = "70";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, R.layout.fragment_foucs);
    }

    @Override
    protected void initViews() {
        super.initViews();
        previewView = (ImageView) rootView.findViewById(R.id.iv_preview);
        previewFrame = (FrameLayout) rootView.findViewById(R.id.rl_preView);
        previewContainer = (LinearLayout) rootView.findViewById(R.id.ll_preView);
        modeGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
        focusView = (FocusView) rootView.findViewById(R.id.iv_focus);
        blurSeekBar = (BubbleSeekBar) rootView.findViewById(R.id.blur_seekBar);
        featherSeekBar = (BubbleSeekBar) rootView.findViewById(R.id.feather_seekBar);
        modeGroup.setOnCheckedChangeListener(this);
        unsaveButton = (ImageView) rootView.findViewById(R.id.unsave_sticker);
        saveButton = (ImageView) rootView.findViewById(R.id.save_sticker);
        unsaveButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        editActivity = (EditImageActivity) hostActivity;
        sourceBitmap = editActivity.getBitmap();

        // Without a usable bitmap the activity is finished, and the return skips all setup below,
        // including the seek bar listeners.
        if(sourceBitmap == null || sourceBitmap.isRecycled()) {
            editActivity.finish();
            return;
        }

        blurSeekBar.setOnProgressChangedListener(radiusListener);
        featherSeekBar.setOnProgressChangedListener(featherListener);

        blurSeekBar.setVisibility(View.VISIBLE);

        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();

        previewView.setImageBitmap(sourceBitmap);

        Bitmap blurredBitmap = null;

        try {
            // A mutable ARGB_8888 copy gives focusView something to draw before the async blur
            // returns; running out of memory here is tolerated.
            blurredBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch(OutOfMemoryError e) {
            blurredBitmap = null;
        }

        // Fall back to the source bitmap when no copy could be made
        if(blurredBitmap == null) {
            blurredBitmap = sourceBitmap;
        }

        focusView.setBlurredBitmap(blurredBitmap);

        // Posting defers the sizing until the container has been measured, so calculateFitSize
        // gets real width and height instead of zero.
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

        // The listener removes itself first so it runs once, after focusView is laid out, and
        // places both sliders at their starting values.
        focusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                focusView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                blurSeekBar.setProgress(40.0F);
                featherSeekBar.setProgress(70.0F);
            }
        });

        // First blur at the default radius, so the preview is blurred before the user touches a
        // slider.
        applyBlur();
    }

    private void reportBlurSettings() {
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("st_photo_edit_blur_level_type",blurLevelType);
        map.put("st_photo_edit_blur_circle_type",blurCircleType);
    }

    /**
     * Drag steps only store the radius; the blur runs once per gesture, on release, because each
     * run re-blurs the whole source bitmap.
     */
    BubbleSeekBar.BubbleProgressListener radiusListener  = new BubbleSeekBar.BubbleProgressAdapter(){
        @Override
        public void onProgressChanged(int progress, float progressFloat, int labelPosition){
            blurRadius = progress;
        }

        @Override
        public void onProgressActionUp(int progress, float progressFloat, int labelPosition){
            applyBlur();
            blurLevelType = String.valueOf(progress);
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("position","1");
            map.put("st_editpage_blur_circle_number",String.valueOf(blurRadius));
        }
    };


    BubbleSeekBar.BubbleProgressListener featherListener = new BubbleSeekBar.BubbleProgressAdapter(){
        int lastProgress;
        @Override
        public void onProgressChanged(int progress, float progressFloat, int labelPosition){
            // Feather is the inverse fraction of the slider: progress 70 gives (100 - 70) / 100 =
            // 0.3, 100 gives 0 and 0 gives 1.
            focusView.setFeather((float)(100 - progress) / 100f);
            lastProgress = progress;
        }

        @Override
        public void onProgressActionUp(int progress, float progressFloat, int labelPosition){
            blurCircleType = String.valueOf(progress);
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("position","2");
            map.put("st_editpage_blur_circle_number",String.valueOf(progress));
        }
    };

    /**
     * Removes this fragment, pops the whole back stack and shows the activity's edit fragment in
     * one transaction. commitAllowingStateLoss lets this run even after state is saved. Any
     * exception is swallowed and busy stays set.
     */
    private void closeEditor() {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(BlurFragment.this);
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.show(editActivity.getEditFragment());
            editActivity = null;
            transaction.commitAllowingStateLoss();
            System.gc();
        } catch(Exception e) {
        }
    }

    /**
     * Always blurs sourceBitmap rather than the last result, so repeated releases do not stack
     * blurs. The callback swaps in the new bitmap only if it is usable, and it hides the loading
     * indicator either way.
     */
    private void applyBlur() {
        showLoading();
        GaussBlur.blurAsync(sourceBitmap, blurRadius, new ResultCallback<Bitmap>() {
            @Override
            public void onResult(Bitmap bitmap) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    focusView.setBlurredBitmap(bitmap);
                }
                hideLoading();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only marks busy so that a save or cancel tap arriving afterwards is ignored; the
        // base class still handles the key.
        if(keyCode == KeyEvent.KEYCODE_BACK && !busy) {
            busy = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only one slider is visible at a time: the feather choice shows the feather bar, and the
        // other choice shows the radius bar.
        switch (checkedId) {
            case R.id.iv_feather:
                blurSeekBar.setVisibility(View.GONE);
                featherSeekBar.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_virtual:
                blurSeekBar.setVisibility(View.VISIBLE);
                featherSeekBar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.unsave_sticker:
                if(!busy) {
                    busy = true;
                    closeEditor();
                }
                break;

            case R.id.save_sticker:
                if(!busy) {
                    busy = true;
                    reportBlurSettings();
                    Bitmap resultBitmap = null;
                    try {
                        // Composes the final image from the sharp source and the current blur and
                        // feather state. On OutOfMemoryError the activity keeps its old bitmap,
                        // and the editor closes in either case.
                        resultBitmap = focusView.createFocusBitmap(sourceBitmap);
                        if(resultBitmap != null && !resultBitmap.isRecycled()) {
                            editActivity.setBitmap(resultBitmap);
                        }
                    }catch(OutOfMemoryError e) {
                        System.gc();
                    }
                    closeEditor();
                }
                break;
        }
    }

}
