/*
 * Lets the user rotate the activity's bitmap in 90° steps and mirror it. Each step is previewed by
 * animating view properties of previewFrame, and no pixels change until the user confirms.
 * rotation, flippedHorizontal and flippedVertical accumulate the chosen transform. Confirming
 * bakes these into a new bitmap with a Matrix in applyEdit and hands it to the activity, and
 * closing discards it. finished makes sure only one close path runs, which matters because
 * closeFragment clears editActivity.
 */
package com.zalvilor.android.hicamera.edit.mode;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.android.cameralib.util.CameraUtils;
import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.zalvilor.android.ui.base.BaseFragment;
import com.ralsalia.gallery3d.R;

public class RotatePicFragment extends BaseFragment{
    private Bitmap originalBitmap;
    private LinearLayout previewLayout;
    private FrameLayout previewFrame;
    private ImageView previewImage;
    private int imageWidth;
    private int imageHeight;
    private TextView rotateLeftButton;
    private TextView rotateRightButton;
    private TextView flipHorizontalButton;
    private TextView flipVerticalButton;
    /**
     * Total rotation in degrees. It may be negative or beyond 360; four right turns give 360, and
     * applyEdit treats that as no rotation.
     */
    private int rotation = 0;
    /**
     * Total 3D angles used to animate flips. Each flip adds 180 to one of them, so the animation
     * always starts from the current angle.
     */
    private float rotationX = 0f;
    private float rotationY = 0f;
    /**
     * Toggled on each flip and applied as a mirroring scale of -1 in applyEdit.
     */
    private boolean flippedHorizontal;
    private boolean flippedVertical;
    private EditImageActivity editActivity=null;
    /**
     * Set to the code of the last button pressed: 1 for left, 2 for right, 3 for horizontal flip
     * and 4 for vertical flip.
     */
    private int pendingOperation = 0;
    private boolean finished = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater,R.layout.activity_rotate_pic);
    }

    @Override
    protected void initViews() {
        super.initViews();
        previewLayout = (LinearLayout) rootView.findViewById(R.id.ll_preView);
        previewFrame = (FrameLayout) rootView.findViewById(R.id.rl_preView);
        previewImage = (ImageView) rootView.findViewById(R.id.iv_preview);
        rotateLeftButton = (TextView) rootView.findViewById(R.id.iv_rotate_left);
        rotateRightButton = (TextView) rootView.findViewById(R.id.iv_rotate_right);
        flipHorizontalButton = (TextView) rootView.findViewById(R.id.tv_filp_horizontal);
        flipVerticalButton = (TextView) rootView.findViewById(R.id.tv_filp_vertical);
    }

    /**
     * Tolerates a missing activity or bitmap. In that case the image size stays 0, and the
     * post-layout fitting is skipped.
     */
    @Override
    protected void initData() {
        super.initData();

        if (activity != null) {
            editActivity = (EditImageActivity) activity;
        }

        if(editActivity != null) {
            originalBitmap = editActivity.getBitmap();
        }

        if (originalBitmap != null) {
            imageWidth = originalBitmap.getWidth();
            imageHeight = originalBitmap.getHeight();
        }
        rootView.findViewById(R.id.iv_close).setOnClickListener(this);
        rootView.findViewById(R.id.iv_certen).setOnClickListener(this);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);
        flipHorizontalButton.setOnClickListener(this);
        flipVerticalButton.setOnClickListener(this);

        rootView.findViewById(R.id.iv_rotate_left).setOnClickListener(this);
        rootView.findViewById(R.id.iv_rotate_right).setOnClickListener(this);
        rootView.findViewById(R.id.tv_filp_horizontal).setOnClickListener(this);
        rootView.findViewById(R.id.tv_filp_vertical).setOnClickListener(this);

        rotateLeftButton.setSelected(true);
        // Deferred until after layout so that the measured sizes of previewLayout are known.
        previewLayout.post(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (imageWidth > 0 && imageHeight > 0) {
                            int layoutWidth = previewLayout.getMeasuredWidth();
                            int layoutHeight = previewLayout.getMeasuredHeight();
                            CameraUtils.calculateFitSize(layoutWidth, layoutHeight, previewLayout,
                                    previewFrame, imageWidth, imageHeight);
                        }
                    }
                });
            }
        });
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            previewImage.setImageBitmap(originalBitmap);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                if(!finished){
                    finished = true;
                    closeFragment();
                }
                break;
            case R.id.iv_certen:
                if(!finished){
                    finished = true;
                    // applyEdit must run before closeFragment, because closeFragment clears
                    // editActivity, which applyEdit uses.
                    applyEdit();
                    closeFragment();
                }
                break;
            case R.id.iv_rotate_left:
                pendingOperation = 1;
                // A single flip mirrors the preview, so the rotation direction is reversed.
                if ((flippedHorizontal || flippedVertical)
                        && flippedHorizontal != flippedVertical) {
                    rotate(90);
                } else {
                    rotate(-90);
                }
                break;

            case R.id.iv_rotate_right:
                pendingOperation = 2;
                if ((flippedHorizontal || flippedVertical)
                        && flippedHorizontal != flippedVertical) {
                    rotate(-90);
                } else {
                    rotate(90);
                }
                break;

            case R.id.tv_filp_horizontal:
                pendingOperation = 3;
                flip(HORIZONTAL_FLIP);
                break;

            case R.id.tv_filp_vertical:
                pendingOperation = 4;
                flip(VERTICAL_FLIP);
                break;
            default:
                break;
        }
    }

    /**
     * flip compares only against VERTICAL_FLIP, so any other value is treated as a horizontal
     * flip.
     */
    private static final int HORIZONTAL_FLIP = -1;
    private static final int VERTICAL_FLIP = 1;

    /**
     * Disables all four buttons until the animation ends so that animations never overlap.
     * rotation is updated at once, while the frame only catches up visually.
     */
    private void rotate(int rotate) {
        rootView.findViewById(R.id.iv_rotate_left).setEnabled(false);
        rootView.findViewById(R.id.iv_rotate_right).setEnabled(false);
        rootView.findViewById(R.id.tv_filp_horizontal).setEnabled(false);
        rootView.findViewById(R.id.tv_filp_vertical).setEnabled(false);
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat("rotation", rotation, rotation + rotate);
        rotation = rotation + rotate;
        int frameWidth = previewFrame.getWidth();
        int frameHeight = previewFrame.getHeight();
        // Scale used to keep the sideways preview inside the layout.
        float mScale;
        if (frameWidth > frameHeight) {
            mScale = (float) previewLayout.getHeight()
                    / (float) frameWidth;
        } else {
            mScale = (float) previewLayout.getWidth()
                    / (float) frameHeight;
        }
        PropertyValuesHolder pvhScaleX;
        PropertyValuesHolder pvhScaleY;
        // Returning to an upright angle (a multiple of 180, which includes -180) animates the
        // scale back to 1. A quarter turn animates it from 1 to mScale.
        if (rotation % 180 == 0) {
            pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", mScale, 1.0f);
            pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", mScale, 1.0f);
        } else {
            pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, mScale);
            pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, mScale);
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(previewFrame, pvhR, pvhScaleX, pvhScaleY);
        animator.setDuration(500).start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                rootView.findViewById(R.id.iv_rotate_left).setEnabled(true);
                rootView.findViewById(R.id.iv_rotate_right).setEnabled(true);
                rootView.findViewById(R.id.tv_filp_horizontal).setEnabled(true);
                rootView.findViewById(R.id.tv_filp_vertical).setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * A vertical flip turns the frame 180° about the X axis, and a horizontal flip turns it about
     * the Y axis. The other axis is animated to its own current value. The buttons are disabled
     * and re-enabled as in rotate.
     */
    private void flip(int direction) {
        rootView.findViewById(R.id.iv_rotate_left).setEnabled(false);
        rootView.findViewById(R.id.iv_rotate_right).setEnabled(false);
        rootView.findViewById(R.id.tv_filp_horizontal).setEnabled(false);
        rootView.findViewById(R.id.tv_filp_vertical).setEnabled(false);
        PropertyValuesHolder pvhX;
        PropertyValuesHolder pvhY;
        if (direction == VERTICAL_FLIP) {
            flippedVertical = !flippedVertical;
            pvhX = PropertyValuesHolder.ofFloat("rotationX", rotationX,
                    rotationX + 180);
            pvhY = PropertyValuesHolder.ofFloat("rotationY", rotationY,
                    rotationY);
            rotationX = rotationX + 180;
        } else {
            flippedHorizontal = !flippedHorizontal;
            pvhX = PropertyValuesHolder.ofFloat("rotationX", rotationX,
                    rotationX);
            pvhY = PropertyValuesHolder.ofFloat("rotationY", rotationY,
                    rotationY + 180);
            rotationY = rotationY + 180;
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(previewFrame, pvhX, pvhY);
        animator.setDuration(500).start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                rootView.findViewById(R.id.iv_rotate_left).setEnabled(true);
                rootView.findViewById(R.id.iv_rotate_right).setEnabled(true);
                rootView.findViewById(R.id.tv_filp_horizontal).setEnabled(true);
                rootView.findViewById(R.id.tv_filp_vertical).setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    /**
     * Builds a matrix that rotates first and mirrors second. For example, rotation -90 with a
     * horizontal flip gives postRotate(-90) and then postScale(-1, 1). With no net change, the
     * original bitmap is handed back as is.
     */
    private void applyEdit() {
        Matrix m = new Matrix();
        if (rotation%360 != 0) {
            m.postRotate(rotation);
        }
        m.postScale(flippedHorizontal ? -1 : 1, flippedVertical ? -1 : 1);
        Bitmap bitmap = null;
        if (rotation%360 == 0 && !flippedHorizontal
                && !flippedVertical) {
            if (originalBitmap != null
                    && !originalBitmap.isRecycled()) {
                bitmap = originalBitmap;
            }
        } else {
            if (originalBitmap != null
                    && !originalBitmap.isRecycled()) {
                // Any Throwable from createBitmap is caught and ignored. bitmap then stays null,
                // and nothing is passed to the activity.
                try {
                    bitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                            originalBitmap.getWidth(),
                            originalBitmap.getHeight(), m, true);
                } catch (Throwable ignored) {
                }
            }
        }
        // Drops this fragment's reference and detaches the preview. The original bitmap is not
        // recycled here.
        originalBitmap = null;
        previewImage.setImageDrawable(null);
        if (bitmap != null && !bitmap.isRecycled()) {
            editActivity.setBitmap(bitmap);
        }
    }


    /**
     * Works like the cancel path of the range editor, but catches an IllegalStateException from
     * the back-stack pop on its own. The remove, show and commit steps still run in that case.
     * Nothing is recycled here.
     */
    private void closeFragment(){
        try {
            previewImage.setImageDrawable(null);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();
            transaction.remove(this);
            try {
                fragmentManager.popBackStackImmediate(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException ignored) {
            }
            transaction.show(editActivity.getEditFragment());
            editActivity = null;
            transaction.commitAllowingStateLoss();
            System.gc();
        } catch (Exception e) {
        }
    }
}
