/*
 * Lets the user draw over the edit activity's current bitmap, then writes the drawn result back to
 * that activity and returns to its edit fragment. initViews binds the layout's views, and
 * initData, which dereferences them, loads the bitmap, sizes the preview frame once the container
 * is measured, fills a horizontal color list from a resource array and wires the tap handlers.
 * onClick routes taps to brush size, eraser toggle, clear, close and confirm. Confirm copies the
 * DoodleView's bitmap as RGB_565, hands it to the activity, and closeEditor then removes this
 * fragment and shows the activity's edit fragment.
 */
package com.zalvilor.android.hicamera.edit.mode;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.android.cameralib.ColorAdapter;
import com.zalvilor.android.cameralib.util.CameraUtils;
import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.zalvilor.android.hicamera.view.DoodleView;
import com.zalvilor.android.ui.base.BaseFragment;
import com.ralsalia.gallery3d.R;

import java.util.HashMap;

public class DoodleFragment extends BaseFragment {
    private ImageView previewImage = null;
    private ImageView currentColorView = null;
    private ImageView sizeIcon1 = null;
    private ImageView sizeIcon2 = null;
    private ImageView sizeIcon3 = null;
    private ImageView sizeIcon4 = null;
    private ImageView sizeIcon5 = null;
    /**
     * Bitmap taken from the activity; it is shown in previewImage and given to the DoodleView as
     * its origin, and the reference is dropped after a successful save.
     */
    private Bitmap sourceBitmap = null;
    private FrameLayout previewFrame = null;
    private LinearLayout previewContainer = null;
    /**
     * Source pixel size, kept so the posted layout task can pass it with the container's measured
     * size to CameraUtils.calculateFitSize.
     */
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    private RecyclerView colorList = null;
    /**
     * Palette read from R.array.graffiti_colors2; the index reported by the color adapter is
     * looked up in this array.
     */
    private int[] colors = null;
    private ColorAdapter colorAdapter = null;
    private EditImageActivity editActivity = null;
    private DoodleView doodleView = null;
    private ImageView eraserIcon = null;
    private ImageView closeIcon = null;
    private ImageView confirmIcon = null;
    private TextView eraserLabel = null;
    /**
     * Decimal text of the last color shown in the swatch, made with String.valueOf on the ARGB
     * int, so opaque white 0xFFFFFFFF is stored as "-1".
     */
    private String colorValue = "";
    private boolean saved = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, R.layout.activity_graffiti);
    }

    /**
     * Must run before initData, which uses previewImage, doodleView, colorList and the size icons
     * without null checks.
     */
    protected void initViews() {
        super.initViews();

        this.previewImage = ((ImageView)this.rootView.findViewById(R.id.iv_preview));
        this.currentColorView = ((ImageView)this.rootView.findViewById(R.id.iv_choosed_color));
        this.sizeIcon1 = ((ImageView)this.rootView.findViewById(R.id.iv_size1));
        this.sizeIcon2 = ((ImageView)this.rootView.findViewById(R.id.iv_size2));
        this.sizeIcon3 = ((ImageView)this.rootView.findViewById(R.id.iv_size3));
        this.sizeIcon4 = ((ImageView)this.rootView.findViewById(R.id.iv_size4));
        this.sizeIcon5 = ((ImageView)this.rootView.findViewById(R.id.iv_size5));
        this.previewFrame = ((FrameLayout)this.rootView.findViewById(R.id.rl_preView));
        this.previewContainer = ((LinearLayout)this.rootView.findViewById(R.id.ll_preView));
        this.colorList = ((RecyclerView)this.rootView.findViewById(R.id.rcy_color));

        // Safe to call before doodleView is bound because showColorPreview only touches
        // currentColorView and colorValue.
        showColorPreview(getResources().getColor(R.color.edit_text_blue));

        this.doodleView = ((DoodleView)this.rootView.findViewById(R.id.iv_doodle));
        this.eraserIcon = ((ImageView)this.rootView.findViewById(R.id.eraser));
        this.closeIcon = ((ImageView)this.rootView.findViewById(R.id.iv_close));
        this.confirmIcon = ((ImageView)this.rootView.findViewById(R.id.iv_certen));
        this.closeIcon.setOnClickListener(this);
        this.confirmIcon.setOnClickListener(this);
        this.eraserLabel = ((TextView)this.rootView.findViewById(R.id.tv_eraser));
    }

    /**
     * Replaces the swatch background with a drawable that paints a filled circle in the given
     * color ringed by a border, and records the color in colorValue.
     */
    private void showColorPreview(final int color) {
        this.currentColorView.setBackgroundDrawable(new ColorDrawable() {
            Paint paint = new Paint();
            int borderColor;

            // Paint setup happens when the drawable receives its bounds rather than at
            // construction, so the 0.6dp stroke is converted to pixels and the border color
            // resolved through the live fragment context.
            protected void onBoundsChange(Rect bounds) {
                super.onBoundsChange(bounds);
                this.paint.setAntiAlias(true);
                this.paint.setStrokeWidth(CameraUtils.dpToPx(DoodleFragment.this.getContext(), 0.6F));
                this.paint.setColor(color);
                this.borderColor = DoodleFragment.this.getResources().getColor(R.color.color_doodle_color_border);
            }

            public void draw(Canvas canvas) {
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(color);
                // The radius is half the bounds width, centered, so a 40px-wide swatch gets a
                // filled circle of radius 20; a non-square view is sized by its width only.
                canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), getBounds().width() / 2, this.paint);
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setColor(this.borderColor);
                // The ring's radius is inset by the full stroke width, e.g. 20 - 1.5 = 18.5 for a
                // 1.5px stroke; since a stroke straddles its path, its outer edge then lies at
                // 19.25 and stays inside the bounds.
                canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), getBounds().width() / 2 - this.paint.getStrokeWidth(), this.paint);
            }
        });
        HashMap<String, String> infoMap = new HashMap();
        infoMap.put("st_editpage_draw_type_color", String.valueOf(color));
        // This is the value saveColor reads when the user confirms.
        this.colorValue = String.valueOf(color);
    }

    /**
     * If the activity has no bitmap, or it is recycled, nothing past super runs: no palette, no
     * brush size and no size, eraser or clear listeners, leaving only close and confirm active.
     */
    protected void initData() {
        super.initData();

        this.editActivity = ((EditImageActivity)this.activity);
        this.sourceBitmap = this.editActivity.getBitmap();
        if ((this.sourceBitmap != null) && (!this.sourceBitmap.isRecycled())) {
            this.previewImage.setImageBitmap(this.sourceBitmap);

            this.doodleView.setOriginBitmap(this.sourceBitmap);
            this.doodleView.setColorAlpha(255);
            this.bitmapWidth = this.sourceBitmap.getWidth();
            this.bitmapHeight = this.sourceBitmap.getHeight();
            // Posting delays the fit until the container has been laid out, so getMeasuredWidth
            // and getMeasuredHeight report real sizes instead of zero.
            this.previewContainer.post(new Runnable() {
                public void run() {
                    DoodleFragment.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            CameraUtils.calculateFitSize(DoodleFragment.this.previewContainer.getMeasuredWidth(), DoodleFragment.this.previewContainer.getMeasuredHeight(), DoodleFragment.this.previewContainer, DoodleFragment.this.previewFrame, DoodleFragment.this.bitmapWidth, DoodleFragment.this.bitmapHeight);
                        }
                    });
                }
            });
            // Each entry is copied into an int array, with 0 for entries that are not colors, and
            // the TypedArray is recycled once the copy is done.
            TypedArray colors = getContext().getResources().obtainTypedArray(R.array.graffiti_colors2);
            this.colors = new int[colors.length()];
            for (int i = 0; i < colors.length(); i++) {
                this.colors[i] = colors.getColor(i, 0);
            }
            colors.recycle();
            // Requires the palette to have at least one entry; an empty array throws
            // ArrayIndexOutOfBoundsException here.
            this.doodleView.setColor(this.colors[0]);

            this.colorAdapter = new ColorAdapter(this.activity, this.colors);
            android.support.v7.widget.LinearLayoutManager layoutManager = new android.support.v7.widget.LinearLayoutManager(this.activity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            this.colorList.setLayoutManager(layoutManager);
            this.colorList.setAdapter(this.colorAdapter);
            // Picking a color also leaves eraser mode and restores the eraser icon and label, so
            // any color choice returns the user to drawing.
            this.colorAdapter.setOnColorSelectedListener(new ColorAdapter.OnColorSelectedListener() {
                public void onColorSelected(int index) {
                    DoodleFragment.this.colorAdapter.setSelectedIndex(index);
                    int color = DoodleFragment.this.colors[index];
                    DoodleFragment.this.doodleView.setColor(color);
                    DoodleFragment.this.showColorPreview(color);
                    DoodleFragment.this.doodleView.setEraserMode(false);
                    DoodleFragment.this.eraserIcon.setImageResource(R.drawable.eraser);
                    DoodleFragment.this.eraserLabel.setTextColor(DoodleFragment.this.getResources().getColor(R.color.shareTextColor));
                }
            });
            // Starting brush width is 3dp, the same width the first size icon sets.
            this.doodleView.setBrushSize(CameraUtils.dpToPx(this.activity, 3.0F));

            this.sizeIcon1.setOnClickListener(this);
            this.sizeIcon2.setOnClickListener(this);
            this.sizeIcon3.setOnClickListener(this);
            this.sizeIcon4.setOnClickListener(this);
            this.sizeIcon5.setOnClickListener(this);
            this.eraserIcon.setOnClickListener(this);
            this.rootView.findViewById(R.id.iv_clear).setOnClickListener(this);
        }
    }


    /**
     * 组装最后一次颜色的参数
     */
    private void saveColor() {
        HashMap<String, String> infoMap = new HashMap<>();
        infoMap.put("st_editpage_draw_type_color", this.colorValue);
    }

    /**
     * Each tap is matched by view id; ids not listed fall through and do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                closeEditor();
                return;
            case R.id.iv_certen:
                // Guards against a second confirm tap. saveImage nulls editActivity, so it must
                // run only once; a failed save clears the flag so confirm can be tapped again.
                if (!this.saved) {
                    this.saved = true;
                    saveColor();
                    saveImage();
                }
                return;
            case R.id.iv_clear:
                // clearDoodle only animates the clear button; the strokes themselves are wiped by
                // doodleView.clear().
                clearDoodle();
                this.doodleView.clear();
                return;
            case R.id.iv_size1:
                // Each size case first marks all five icons unselected and then selects the tapped
                // one, so exactly one appears selected; the five widths are 3, 5, 7, 10 and 14dp.
                resetBrushSizes();
                this.sizeIcon1.setImageResource(R.drawable.icon_storke0_selected);
                this.doodleView.setBrushSize(CameraUtils.dpToPx(this.activity, 3.0F));
                return;
            case R.id.iv_size2:
                resetBrushSizes();
                this.sizeIcon2.setImageResource(R.drawable.icon_storke1_selected);
                this.doodleView.setBrushSize(CameraUtils.dpToPx(this.activity, 5.0F));
                return;
            case R.id.iv_size3:
                resetBrushSizes();
                this.sizeIcon3.setImageResource(R.drawable.icon_storke2_selected);
                this.doodleView.setBrushSize(CameraUtils.dpToPx(this.activity, 7.0F));
                return;
            case R.id.iv_size4:
                resetBrushSizes();
                this.sizeIcon4.setImageResource(R.drawable.icon_storke3_selected);
                this.doodleView.setBrushSize(CameraUtils.dpToPx(this.activity, 10.0F));
                return;
            case R.id.iv_size5:
                resetBrushSizes();
                this.sizeIcon5.setImageResource(R.drawable.icon_storke4_selected);
                this.doodleView.setBrushSize(CameraUtils.dpToPx(this.activity, 14.0F));
                return;
            case R.id.eraser:
                // Toggles the mode first, then reads the new state to choose the icon and label
                // color.
                this.doodleView.setEraserMode(!this.doodleView.isEraserMode());
                if (this.doodleView.isEraserMode()) {
                    this.eraserIcon.setImageResource(R.drawable.eraser_select);
                    this.eraserLabel.setTextColor(getResources().getColor(R.color.beauty_selected));
                }
                else {
                    this.eraserIcon.setImageResource(R.drawable.eraser);
                    this.eraserLabel.setTextColor(getResources().getColor(R.color.shareTextColor));
                }
        }
    }

    /**
     * 清除按钮的旋转动画
     */
    private void clearDoodle() {
        // The button is disabled while it spins, so taps during the 500ms rotation cannot restart
        // it; onAnimationEnd enables it again.
        this.rootView.findViewById(R.id.iv_clear).setEnabled(false);

        // Pivot type 1 is Animation.RELATIVE_TO_SELF, so the 0.5 values place the pivot at the
        // button's center for one full turn.
        RotateAnimation rotate = new RotateAnimation(0.0F, 360.0F, 1, 0.5F, 1, 0.5F);
        rotate.setDuration(500L);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                DoodleFragment.this.rootView.findViewById(R.id.iv_clear).setEnabled(true);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.rootView.findViewById(R.id.iv_clear).startAnimation(rotate);
    }

    /**
     * 重置画笔大小图标
     */
    private void resetBrushSizes() {
        this.sizeIcon1.setImageResource(R.drawable.icon_storke0_unselected);
        this.sizeIcon2.setImageResource(R.drawable.icon_storke1_unselected);
        this.sizeIcon3.setImageResource(R.drawable.icon_storke2_unselected);
        this.sizeIcon4.setImageResource(R.drawable.icon_storke3_unselected);
        this.sizeIcon5.setImageResource(R.drawable.icon_storke4_unselected);
    }

    /**
     * Succeeds only when the copy is non-null and not recycled; otherwise, or on any Throwable, it
     * clears saved and returns without closing, so confirm can be tapped again.
     */
    private void saveImage() {
        try {
            // RGB_565 keeps no alpha and uses 2 bytes per pixel, so a 1000x1000 result takes about
            // 2MB instead of the 4MB of ARGB_8888.
            Bitmap bitmap = this.doodleView.getDoodleBitmap().copy(Bitmap.Config.RGB_565, true);
            if ((bitmap != null) && (!bitmap.isRecycled())) {
                this.editActivity.setBitmap(bitmap);
            } else {
                this.saved = false;
                return;
            }
        } catch (Throwable throwable) {
            // Catching Throwable also covers OutOfMemoryError from the copy, after which a garbage
            // collection is requested before the user retries.
            System.gc();
            this.saved = false;
            return;
        }
        this.sourceBitmap = null;
        closeEditor();
    }

    /**
     * Clears the preview's drawable, removes this fragment, pops the back stack, shows the
     * activity's edit fragment and commits; any exception along the way is swallowed, leaving this
     * fragment on screen.
     */
    private void closeEditor() {
        try {
            this.previewImage.setImageDrawable(null);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.remove(this);
            // A null name with flag 1, FragmentManager.POP_BACK_STACK_INCLUSIVE, pops every back
            // stack entry, and this runs before the transaction is committed.
            fragmentManager.popBackStackImmediate(null, 1);
            fragmentTransaction.show(this.editActivity.getEditFragment());
            this.editActivity = null;

            // commitAllowingStateLoss lets the close go through even after the activity has saved
            // its instance state.
            fragmentTransaction.commitAllowingStateLoss();
            System.gc();
        } catch (Exception localException) {
        }
    }
}
