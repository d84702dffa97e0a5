/*
 * Lets the user tilt the edit activity's bitmap along X or Y with two wheels, previewing each
 * change and applying the final tilt back to the activity. initData renders a first preview with
 * BitmapUtils.tiltWithGrid, fits the preview frame once the container is measured, and wires the
 * wheels, the axis radio group and reset. Every wheel change stores its score in inclineX or
 * inclineY and re-renders from sourceBitmap with the last argument true; save renders once more
 * with it false, hands the result to the activity and closes. The radio group shows one wheel at a
 * time, but both incline values are kept and combined in every render.
 */
package com.zalvilor.android.hicamera.edit.mode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zalvilor.android.cameralib.BitmapUtils;
import com.zalvilor.android.cameralib.util.CameraUtils;
import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.zalvilor.android.hicamera.view.WheelView;
import com.zalvilor.android.ui.base.BaseFragment;
import com.ralsalia.gallery3d.R;

import java.util.HashMap;

public class PerspectiveFragment extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener, WheelView.OnValueChangeListener {
    private ImageView previewImage = null;
    private Bitmap sourceBitmap = null;
    /**
     * Current wheel scores; both go into every render, so switching the visible wheel keeps the
     * other axis's tilt.
     */
    private float inclineX;
    private float inclineY;
    private FrameLayout previewFrame = null;
    private LinearLayout previewContainer = null;
    private WheelView wheelX = null;
    private WheelView wheelY = null;
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    private EditImageActivity editActivity = null;
    private View resetView = null;
    private ImageView unsaveIcon = null;
    private ImageView saveIcon = null;
    private RadioGroup perspectiveGroup = null;

    /**
     * Both inclines start at 0, so the first preview is rendered with no tilt on either axis.
     */
    public PerspectiveFragment()
    {
        this.inclineY = 0.0F;
        this.inclineX = 0.0F;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, R.layout.fragment_perspective);
    }

    protected void initViews() {
        super.initViews();
        this.previewImage = ((ImageView)this.rootView.findViewById(R.id.iv_preview));
        this.previewFrame = ((FrameLayout)this.rootView.findViewById(R.id.rl_preView));
        this.previewContainer = ((LinearLayout)this.rootView.findViewById(R.id.ll_preView));

        this.wheelY = ((WheelView)this.rootView.findViewById(R.id.seek_bar_y));
        this.wheelX = ((WheelView)this.rootView.findViewById(R.id.seek_bar_x));

        this.perspectiveGroup = ((RadioGroup)this.rootView.findViewById(R.id.perspective));
        this.resetView = this.rootView.findViewById(R.id.iv_reset);

        this.unsaveIcon = ((ImageView)this.rootView.findViewById(R.id.unsave_sticker));
        this.saveIcon = ((ImageView)this.rootView.findViewById(R.id.save_sticker));

        this.unsaveIcon.setOnClickListener(this);
        this.saveIcon.setOnClickListener(this);
    }

    /**
     * When the activity's bitmap is missing or recycled, only super runs, so the wheels, radio
     * group and reset get no listeners and only save and cancel respond.
     */
    protected void initData() {
        super.initData();

        this.editActivity = ((EditImageActivity)this.activity);
        this.sourceBitmap = this.editActivity.getBitmap();
        if ((this.sourceBitmap != null) && (!this.sourceBitmap.isRecycled())) {
            // Falls back to the untilted source when the render returns null or a recycled bitmap.
            Bitmap tmpBitmap = BitmapUtils.tiltWithGrid(getContext(), this.sourceBitmap, this.inclineX, this.inclineY, true);
            if ((tmpBitmap != null) && (!tmpBitmap.isRecycled())) {
                this.previewImage.setImageBitmap(tmpBitmap);
            }
            else {
                this.previewImage.setImageBitmap(this.sourceBitmap);
            }
            this.bitmapWidth = this.sourceBitmap.getWidth();
            this.bitmapHeight = this.sourceBitmap.getHeight();
            // Posting waits for layout so the container's measured size is non-zero when the frame
            // is fitted to the bitmap's proportions.
            this.previewContainer.post(new Runnable() {
                public void run() {
                    PerspectiveFragment.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            CameraUtils.calculateFitSize(PerspectiveFragment.this.previewContainer.getMeasuredWidth(), PerspectiveFragment.this.previewContainer.getMeasuredHeight(), PerspectiveFragment.this.previewContainer, PerspectiveFragment.this.previewFrame, PerspectiveFragment.this.bitmapWidth, PerspectiveFragment.this.bitmapHeight);
                        }
                    });
                }
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            this.rootView.findViewById(R.id.iv_reset).setOnClickListener(this);
            this.wheelX.setListener(this);
            this.wheelY.setListener(this);
            this.perspectiveGroup.setOnCheckedChangeListener(this);
            this.resetView.setOnClickListener(this);
        }
    }

    /**
     * Reset spins the button and resets both wheels; save applies the tilt; cancel closes without
     * touching the activity's bitmap.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_reset:
                animateReset();
                this.wheelX.reset();
                this.wheelY.reset();
                break;
            case R.id.save_sticker:
                applyResult();
                break;
            case R.id.unsave_sticker:
                closeEditor();
        }
    }

    /**
     * The button stays disabled for the 500ms spin; rotationBy adds 360 degrees to its current
     * rotation each time, so repeated resets keep accumulating rotation.
     */
    private void animateReset() {
        this.resetView.setEnabled(false);

        ViewPropertyAnimator animator = this.resetView.animate().rotationBy(360.0F).setDuration(500L).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                PerspectiveFragment.this.resetView.setEnabled(true);
            }
        });
        animator.start();
    }

    /**
     * If the final render fails, the activity keeps its previous bitmap, but the editor still
     * closes and the source reference is dropped.
     */
    private void applyResult() {
        Bitmap tmpBitmap = BitmapUtils.tiltWithGrid(getContext(), this.sourceBitmap, this.inclineX, this.inclineY, false);
        if ((tmpBitmap != null) && (!tmpBitmap.isRecycled())) {
            this.editActivity.setBitmap(tmpBitmap);
        }
        this.sourceBitmap = null;
        closeEditor();
    }

    /**
     * Same close sequence as the doodle editor: clear the preview, remove this fragment, pop the
     * whole back stack, show the edit fragment and commit allowing state loss, with exceptions
     * swallowed.
     */
    private void closeEditor() {
        try {
            this.previewImage.setImageDrawable(null);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.remove(this);
            fragmentManager.popBackStackImmediate(null, 1);
            fragmentTransaction.show(this.editActivity.getEditFragment());
            this.editActivity = null;

            fragmentTransaction.commitAllowingStateLoss();
            System.gc();
        } catch (Exception localException) {
        }
    }

    /**
     * Any other checked id leaves both wheels' visibility unchanged.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        if (checkedId == R.id.perspective_x) {
            this.wheelX.setVisibility(View.VISIBLE);
            this.wheelY.setVisibility(View.GONE);
        }
        else if (checkedId == R.id.perspective_y) {
            this.wheelX.setVisibility(View.GONE);
            this.wheelY.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The wheel is matched by view id; an unmatched id changes neither incline but still triggers
     * a fresh render.
     */
    @Override
    public void onValueChanged(WheelView wheelView, float score)
    {
        if (wheelView.getId() == R.id.seek_bar_x) {
            this.inclineX = score;
            new HashMap<String, String>().put("st_editpage_incline_number", String.valueOf(score));
        }
        else if (wheelView.getId() == R.id.seek_bar_y) {
            this.inclineY = score;
            new HashMap<String, String>().put("st_editpage_incline_number", String.valueOf(score));
        }
        // Each render starts from sourceBitmap rather than the previous preview, so successive
        // wheel moves do not compound; e.g. moving X to 5 and then to 8 yields a tilt of 8.
        Bitmap tmpBitmap = BitmapUtils.tiltWithGrid(getContext(), this.sourceBitmap, this.inclineX, this.inclineY, true);
        if ((tmpBitmap != null) && (!tmpBitmap.isRecycled())) {
            this.previewImage.setImageBitmap(tmpBitmap);
        } else if ((this.sourceBitmap != null) && (!this.sourceBitmap.isRecycled())) {
            this.previewImage.setImageBitmap(this.sourceBitmap);
        }
    }
}
