/*
 * Crops the activity's bitmap in a CropImageView with a free mode or one of five fixed aspect
 * ratios, and writes the cropped bitmap back. After layout, initData fits the preview to the image
 * with fitImageToView. It records the fitted size and a default crop of four fifths, then hands
 * the bitmap to the crop view. Ratio buttons keep exactly one button highlighted and set the
 * view's aspect ratio. Confirm requests an async crop whose result arrives in onCropImageComplete,
 * which stores the bitmap and calls closeEditor; an activity result with request code 203 takes
 * the same path.
 */
package com.zalvilor.android.hicamera.edit.mode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.zalvilor.android.ui.base.BaseFragment;
import com.zalvilor.cropper.CropImage;
import com.zalvilor.cropper.CropImageView;
import com.ralsalia.gallery3d.R;

public class CropFragment extends BaseFragment implements View.OnClickListener, CropImageView.OnCropImageCompleteListener {

    private TextView freeRatioButton;

    private TextView ratio11Button;

    private TextView ratio43Button;

    private TextView ratio34Button;

    private TextView ratio23Button;

    private TextView ratio916Button;

    private CropImageView cropView;

    private ImageView confirmButton;

    private ImageView closeButton;

    /**
     * Target crop size in preview pixels, four fifths of the fitted size and recomputed by each
     * ratio button.
     */
    private int cropWidth;

    private int cropHeight;

    private Bitmap sourceBitmap = null;

    private FrameLayout previewFrame = null;

    private LinearLayout previewContainer = null;

    private int imageWidth = 0;

    private int imageHeight = 0;

    /**
     * Holds fitImageToView's return value, which is the smaller side of the fitted preview. For a
     * 4000x3000 image in a 1080x1500 view it is 810, and fittedHeight is then 810 * 3000 / 4000 =
     * 607.
     */
    private int fittedWidth;

    private int fittedHeight;

    private Bitmap cachedBitmap = null;

    private EditImageActivity editActivity = null;

    /**
     * Set to 1 to 5 by the 1:1, 4:3, 3:4, 2:3 and 9:16 buttons.
     */
    private int aspectMode = 0;

    /**
     * Only the first tap on close or confirm acts. Later taps are ignored unless that crop or close
     * failed, which clears the flag again.
     */
    private boolean busy = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, R.layout.activity_crop);
    }

    @Override
    protected void initViews() {
        cropView = (CropImageView) rootView.findViewById(R.id.iv_crop);
        previewFrame = (FrameLayout) rootView.findViewById(R.id.rl_preView);
        previewContainer = (LinearLayout) rootView.findViewById(R.id.ll_preView);

        freeRatioButton = (TextView) rootView.findViewById(R.id.tv_crop_free);
        ratio11Button = (TextView) rootView.findViewById(R.id.tv_crop11);
        ratio43Button = (TextView) rootView.findViewById(R.id.tv_crop43);
        ratio34Button = (TextView) rootView.findViewById(R.id.tv_crop34);
        ratio23Button = (TextView) rootView.findViewById(R.id.tv_crop23);
        ratio916Button = (TextView) rootView.findViewById(R.id.tv_crop916);

        closeButton = (ImageView) rootView.findViewById(R.id.iv_close);
        confirmButton = (ImageView) rootView.findViewById(R.id.iv_certen);

        closeButton.setOnClickListener(CropFragment.this);
        confirmButton.setOnClickListener(CropFragment.this);
    }

    @Override
    protected void initData() {
        super.initData();
        editActivity = (EditImageActivity) hostActivity;
        sourceBitmap = editActivity.getBitmap();

        // Without a bitmap the crop view and ratio buttons are left unset, but close and confirm
        // were already wired in initViews.
        if(sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }

        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();

        // Posted so the container's measured size is known before the preview is fitted and the
        // bitmap is given to the crop view.
        previewContainer.post(new Runnable() {
            @Override
            public void run() {
                CropFragment.this.hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        fittedWidth = fitImageToView(previewContainer.getMeasuredWidth(), previewContainer.getMeasuredHeight(),
                                previewContainer, previewFrame, imageWidth, imageHeight);
                        fittedHeight = fittedWidth * imageHeight / imageWidth;
                        // For example, fitted 810x607 gives a default crop of 648x485.
                        cropWidth = fittedWidth * 4 / 5;
                        cropHeight = fittedHeight * 4 / 5;
                        cropView.setOnCropImageCompleteListener(CropFragment.this);
                        cropView.setImageBitmap(sourceBitmap);
                    }
                });
            }
        });

        // Free mode starts selected; its highlight colour is set only when it is tapped.
        freeRatioButton.setSelected(true);
        freeRatioButton.setOnClickListener(this);
        ratio11Button.setOnClickListener(this);
        ratio43Button.setOnClickListener(this);
        ratio34Button.setOnClickListener(this);
        ratio23Button.setOnClickListener(this);
        ratio916Button.setOnClickListener(this);
    }

    /**
     * Landscape images always fill the view width. Other images fill the width when the view is
     * relatively narrower than the image, and otherwise the height. For example, 3000x4000 in
     * 1080x1500 compares 0.72 < 0.75 and gives 1080x1440, returning 1080. Integer division rounds
     * down. Layout params are set only for LinearLayout or FrameLayout containers, and the smaller
     * side is returned in every case.
     */
    public static int fitImageToView(int viewWidth, int viewHeight, View containerView, View imageView, int imageWidth, int imageHeight) {
        int prevImageWidth = viewWidth;
        int prevImageHeight = viewHeight;
        if(imageWidth > imageHeight) {
            prevImageWidth = viewWidth;
            prevImageHeight = prevImageWidth * imageHeight / imageWidth;
        }else if(viewWidth / (float) (viewHeight) < imageWidth / (float) (imageHeight)) {
            prevImageWidth = viewWidth;
            prevImageHeight = prevImageWidth * imageHeight / imageWidth;
        } else {
            prevImageHeight = viewHeight;
            prevImageWidth = prevImageHeight * imageWidth / imageHeight;
        }
        int smallestDimen = Math.min(prevImageWidth, prevImageHeight);
        if (containerView instanceof LinearLayout) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(prevImageWidth, prevImageHeight);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
        } else if (containerView instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(prevImageWidth, prevImageHeight);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
        }
        return smallestDimen;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_crop_free:
                resetRatioButtons();
                freeRatioButton.setSelected(true);
                freeRatioButton.setTextColor(getResources().getColor(R.color.edit_text_blue));
                cropWidth = fittedWidth * 4 / 5;
                cropHeight = fittedHeight * 4 / 5;
                cropView.setFixedAspectRatio(false);
                break;

            case R.id.tv_crop11:
                aspectMode = 1;
                resetRatioButtons();
                ratio11Button.setSelected(true);
                ratio11Button.setTextColor(getResources().getColor(R.color.edit_text_blue));
                // Square crop of four fifths of the shorter fitted side: 800 gives 640x640.
                cropWidth = Math.min(fittedWidth, fittedHeight) * 4 / 5;
                cropHeight = Math.min(fittedWidth, fittedHeight) * 4 / 5;
                cropView.setAspectRatio(1, 1);
                cropView.setFixedAspectRatio(true);
                break;

            case R.id.tv_crop34:
                aspectMode = 3;
                resetRatioButtons();
                ratio34Button.setSelected(true);
                ratio34Button.setTextColor(getResources().getColor(R.color.edit_text_blue));
                cropHeight = Math.min(fittedWidth, fittedHeight) * 4 / 5;
                // Evaluated left to right: 800 * 4 / 5 = 640 high and 640 * 3 / 4 = 480 wide.
                cropWidth = Math.min(fittedWidth, fittedHeight) * 4 / 5 * 3 / 4;
                cropView.setAspectRatio(3, 4);
                cropView.setFixedAspectRatio(true);
                break;

            case R.id.tv_crop43:
                aspectMode = 2;
                resetRatioButtons();
                ratio43Button.setSelected(true);
                ratio43Button.setTextColor(getResources().getColor(R.color.edit_text_blue));
                cropWidth = Math.min(fittedWidth, fittedHeight) * 4 / 5;
                cropHeight = Math.min(fittedWidth, fittedHeight) * 4 / 5 * 3 / 4;
                cropView.setAspectRatio(4, 3);
                cropView.setFixedAspectRatio(true);
                break;

            case R.id.tv_crop23:
                aspectMode = 4;
                resetRatioButtons();
                ratio23Button.setTextColor(getResources().getColor(R.color.edit_text_blue));
                ratio23Button.setSelected(true);
                cropHeight = Math.min(fittedWidth, fittedHeight) * 4 / 5;
                // With a shorter side of 800: 640 high and 640 * 2 / 3 = 426 wide, rounded down.
                cropWidth = Math.min(fittedWidth, fittedHeight) * 4 / 5 * 2 / 3;
                cropView.setAspectRatio(2, 3);
                cropView.setFixedAspectRatio(true);
                break;

            case R.id.tv_crop916:
                aspectMode = 5;
                resetRatioButtons();
                ratio916Button.setTextColor(getResources().getColor(R.color.edit_text_blue));
                ratio916Button.setSelected(true);
                cropHeight = Math.min(fittedWidth, fittedHeight) * 4 / 5;
                // With a shorter side of 800: 640 high and 640 * 9 / 16 = 360 wide.
                cropWidth = Math.min(fittedWidth, fittedHeight) * 4 / 5 * 9 / 16;
                cropView.setAspectRatio(9, 16);
                cropView.setFixedAspectRatio(true);
                break;

            case R.id.iv_close:
                if(!busy) {
                    busy = true;
                    closeEditor();
                }
                break;

            case R.id.iv_certen:
                if(!busy) {
                    busy = true;
                    // The crop result arrives later in onCropImageComplete, which clears busy
                    // again if the crop failed.
                    saveCrop();
                }
                break;
        }
    }

    private void resetRatioButtons() {
        freeRatioButton.setSelected(false);
        ratio11Button.setSelected(false);
        ratio43Button.setSelected(false);
        ratio34Button.setSelected(false);
        ratio23Button.setSelected(false);
        ratio916Button.setSelected(false);
        freeRatioButton.setTextColor(getResources().getColor(R.color.setting_text_color));
        ratio11Button.setTextColor(getResources().getColor(R.color.setting_text_color));
        ratio43Button.setTextColor(getResources().getColor(R.color.setting_text_color));
        ratio34Button.setTextColor(getResources().getColor(R.color.setting_text_color));
        ratio23Button.setTextColor(getResources().getColor(R.color.setting_text_color));
        ratio916Button.setTextColor(getResources().getColor(R.color.setting_text_color));
    }

    private void saveCrop() {
        cropView.getCroppedImageAsync();
    }

    /**
     * Same remove, pop and show sequence as the other editors; here an exception clears busy so
     * close or confirm can be tried again.
     */
    private void closeEditor() {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(CropFragment.this);
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.show(editActivity.getEditFragment());
            editActivity = null;
            transaction.commitAllowingStateLoss();
            System.gc();
        } catch(Exception e) {
            busy = false;
        }
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        // A failed crop keeps the editor open and lets confirm be tapped again.
        if (result.getBitmap() == null) {
            busy = false;
            return;
        }
        editActivity.setBitmap(result.getBitmap());
        closeEditor();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 203 reads a CropImage activity result and applies its bitmap without
        // checking resultCode.
        if (requestCode == 203) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            editActivity.setBitmap(result.getBitmap());
            closeEditor();
        }
    }
}
