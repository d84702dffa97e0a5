/*
 * A RelativeLayout that shows a photo in one image view over a square frame whose other image view
 * holds a background made from the same photo. The background can be a blurred thumbnail, a
 * mosaic, a motion blur, an oil effect, a radial blur or a flat palette color, and the square can
 * be rendered to a bitmap or saved as a JPEG. setImage must run first: it stores the source,
 * builds the default blur background, loads the palette and, after layout, fits the frame. Clicks
 * and seek-bar releases route through show*Panel and apply* methods, which share the mode string,
 * busyFlag and the single owned background bitmap. release clears listeners, callbacks and
 * context.
 */
package com.zalvilor.android.hicamera.view.snap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvilor.android.blur.MotionBlur;
import com.zalvilor.android.blur.OilBlur;
import com.zalvilor.android.blur.RadialBlur;
import com.zalvilor.android.cameralib.BitmapUtils;
import com.zalvilor.android.cameralib.ColorAdapter;
import com.zalvilor.android.cameralib.FileScanner;
import com.zalvilor.android.cameralib.util.CameraUtils;
import com.zalvilor.android.hicamera.view.bubble.BubbleSeekBar;
import com.zalvilor.android.ui.base.BaseActivity;
import com.ralsalia.gallery3d.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SquareView extends RelativeLayout
{
    private static final String TAG = SquareView.class.getSimpleName();

    private Context context;
    /**
     * Used only to show and hide the activity's loading indicator around the async effects. It is
     * set in setImage and cleared in release, so the motion and radial paths return early when it
     * is null.
     */
    private WeakReference<BaseActivity> activityRef;

    /**
     * Source photo from setImage, read by every effect and by the size math. This view never
     * recycles it; release only detaches it from previewImage.
     */
    private Bitmap sourceBitmap;
    /**
     * Width divided by height of the source. Exactly 1 means a square source, which selects
     * applyInsetMargins instead of calculateFitSize when the square frame is fitted.
     */
    private float previewScale = 1.0f;
    /**
     * The one background bitmap this view owns. Each effect recycles the previous one through
     * recycleBlurredBitmap before storing its own result here.
     */
    private Bitmap blurredBitmap = null;
    private BitmapDrawable blurredDrawable = null;
    /**
     * Palette read from the resource array, minus its first entry. Indexes match ColorAdapter
     * positions.
     */
    private int[] colors = null;

    /**
     * True while the frame is fitted as a square around the image. toggleSquare sets it false when
     * it resizes the frame to the source's own proportions, and closePreview or a second toggle
     * sets it back.
     */
    private boolean squareCollapsed = true;
    private int previewSize = 0;
    /**
     * Name of the active effect: "blur", "mosaic", "motion", "oil", "radial" or "color", empty
     * before setImage. The async callbacks accept a result only if it still names their effect,
     * and toggleSquare uses it to reopen the matching panel.
     */
    private String mode = "";
    /**
     * Blur seek progress divided by 100. applyBlur asks for a thumbnail of (int)(55 * blurRatio);
     * the default 0.7 gives 38.
     */
    private float blurRatio = 0.7f;
    /**
     * These strengths keep their defaults until the matching seek bar is first released, even
     * though init shows every bar at 70.
     */
    private int mosaicStrength = 14;
    private int motionStrength = 70;
    private int oilStrength = 14;
    private int radialStrength = 280;
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    /**
     * Starts at 1, so choosing palette position 1 first only updates the adapter highlight and
     * leaves the background unchanged.
     */
    private int selectedColorIndex = 1;
    /**
     * Active tool: 1 square, 2 blur, 3 mosaic, 4 motion, 5 oil, 6 radial, 7 color. A click on the
     * tool already active is ignored, except square, which always toggles. It starts at 0, so the
     * first blur click reruns blur even though setImage already showed it.
     */
    private int modeIndex = 0;
    /**
     * Set while an apply method runs and cleared before it returns, async ones included.
     * show*Panel returns early while it is set.
     */
    private boolean busyFlag = false;

    private LinearLayout previewContainer;
    private FrameLayout previewFrame;
    private LinearLayout squareLayout;
    private LinearLayout oilLayout;
    private LinearLayout blurLayout;
    private LinearLayout mosaicLayout;
    private LinearLayout motionLayout;
    private LinearLayout radialLayout;
    private LinearLayout colorLayout;
    private ImageView previewImage;
    private ImageView squareImage;
    private ImageView squareButton;
    private ImageView blurButton;
    private ImageView mosaicButton;
    private ImageView motionButton;
    private ImageView oilButton;
    private ImageView radialButton;
    private ImageView colorButton;
    private TextView squareText;
    private TextView blurText;
    private TextView mosaicText;
    private TextView motionText;
    private TextView oilText;
    private TextView radialText;
    private TextView colorText;
    private FrameLayout saveLayout;
    private FrameLayout unsaveLayout;
    private RecyclerView colorRecyclerView;
    private ColorAdapter colorAdapter;
    private SquareViewListener listener;
    private BubbleSeekBar blurSeekBar;
    private BubbleSeekBar mosaicSeekBar;
    private BubbleSeekBar motionSeekBar;
    private BubbleSeekBar oilSeekBar;
    private BubbleSeekBar radialSeekBar;

    private int backBtnSrc;

    /**
     * onSave fires when the save control is tapped, onSaveComplete after saveImage succeeds, and
     * onDiscard once from discard.
     */
    public interface SquareViewListener {
        void onSave();

        void onSaveComplete();

        void onDiscard();
    }

    public SquareView(Context context) {
        super(context);
        init( context);
    }
    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( context);
    }

    /**
     * Inflates view_square into this layout and wires each tool button and its row to
     * clickListener, and each seek bar to progressListener. Instance field initializers run before
     * the constructor body, so both listener fields are already set here.
     */
    private void init( Context context) {
        this.context = context;
        LayoutInflater.from( context).inflate( R.layout.view_square, this, true);

        previewImage = (ImageView) findViewById( R.id.iv_preview);
        squareImage = (ImageView) findViewById( R.id.iv_square);
        previewContainer = (LinearLayout) findViewById(R.id.ll_preView);
        previewFrame = (FrameLayout) findViewById( R.id.rl_preView);
        squareLayout = (LinearLayout) findViewById( R.id.layout_square);
        squareLayout.setOnClickListener( clickListener);
        squareButton = (ImageView) findViewById( R.id.btn_square);
        squareButton.setOnClickListener( clickListener);
        blurLayout = (LinearLayout) findViewById( R.id.layout_blur);
        blurLayout.setOnClickListener( clickListener);
        blurButton = (ImageView) findViewById( R.id.btn_blur);
        blurButton.setOnClickListener( clickListener);
        mosaicLayout = (LinearLayout) findViewById(R.id.layout_mosaic);
        mosaicLayout.setOnClickListener( clickListener);
        mosaicButton = (ImageView) findViewById( R.id.btn_mosaic);
        mosaicButton.setOnClickListener( clickListener);
        motionLayout = (LinearLayout) findViewById(R.id.layout_motion);
        motionLayout.setOnClickListener( clickListener);
        motionButton = (ImageView) findViewById( R.id.btn_motion);
        motionButton.setOnClickListener( clickListener);
        oilLayout = (LinearLayout) findViewById(R.id.layout_oil);
        oilLayout.setOnClickListener( clickListener);
        oilButton = (ImageView) findViewById( R.id.btn_oil);
        oilButton.setOnClickListener( clickListener);
        radialLayout = (LinearLayout) findViewById( R.id.layout_radial);
        radialLayout.setOnClickListener( clickListener);
        radialButton = (ImageView) findViewById( R.id.btn_radial);
        radialButton.setOnClickListener( clickListener);
        colorLayout = (LinearLayout) findViewById( R.id.layout_color);
        colorLayout.setOnClickListener( clickListener);
        colorButton = (ImageView) findViewById( R.id.btn_color);
        colorButton.setOnClickListener( clickListener);

        blurSeekBar = (BubbleSeekBar) findViewById( R.id.seekBar_blur);
        // Only the displayed position changes here. The strength fields keep their own defaults
        // until the bar is released.
        blurSeekBar.setProgress( 70.f);
        blurSeekBar.setOnProgressChangedListener( progressListener);
        mosaicSeekBar = (BubbleSeekBar) findViewById( R.id.seekBar_mosaic);
        mosaicSeekBar.setProgress( 70.f);
        mosaicSeekBar.setOnProgressChangedListener( progressListener);
        motionSeekBar = (BubbleSeekBar) findViewById( R.id.seekBar_motion);
        motionSeekBar.setProgress( 70.f);
        motionSeekBar.setOnProgressChangedListener( progressListener);
        oilSeekBar = (BubbleSeekBar) findViewById( R.id.seekBar_oil);
        oilSeekBar.setProgress( 70.f);
        oilSeekBar.setOnProgressChangedListener( progressListener);
        radialSeekBar = (BubbleSeekBar) findViewById( R.id.seekBar_radial);
        radialSeekBar.setProgress( 70.f);
        radialSeekBar.setOnProgressChangedListener( progressListener);

        squareText = (TextView) findViewById( R.id.tv_square);
        blurText = (TextView) findViewById( R.id.tv_blur);
        motionText = (TextView) findViewById( R.id.tv_motion);
        oilText = (TextView) findViewById( R.id.tv_oil);
        radialText = (TextView) findViewById( R.id.tv_radial);
        mosaicText = (TextView) findViewById( R.id.tv_mosaic);
        colorText = (TextView) findViewById( R.id.tv_color);

        saveLayout = (FrameLayout) findViewById( R.id.save);
        unsaveLayout = (FrameLayout) findViewById( R.id.unsave);
        saveLayout.setOnClickListener( clickListener);
        unsaveLayout.setOnClickListener( clickListener);
    }

    public void setBackBtnSrc(int backBtnSrc){
        this.backBtnSrc = backBtnSrc;
    }

    /**
     * Entry point that must precede every tool. A null source returns at once and leaves the view
     * unchanged. The default blur background is built before anything else, then the size fields,
     * the palette and the layout fit follow.
     */
    public void setImage( final BaseActivity activity, final Bitmap source)
    {
        if( source == null) return;
        activityRef = new WeakReference<>(activity);
        sourceBitmap = source;
        applyBlur();
        blurSeekBar.setVisibility( View.VISIBLE);
        sourceWidth = sourceBitmap.getWidth();
        sourceHeight = sourceBitmap.getHeight();
        // For example, a 4000x3000 source gives 1.333, so the fit goes through calculateFitSize.
        previewScale = (float) sourceWidth / sourceHeight;
        // The palette list is looked up only here, which is why resetPanels and showColorPanel
        // check it for null.
        colorRecyclerView  = (RecyclerView) findViewById( R.id.rcy_color);
        TypedArray a = getContext().getResources().obtainTypedArray( R.array.graffiti_colors2);
        // One slot fewer than the array, because entry 0 is skipped. An array of 9 entries yields
        // 8 colors, colors[0] being entry 1.
        colors = new int[a.length() - 1];
        for( int i = 0; i < colors.length; i++) {
            // the first color of the array is skipped
            colors[i] = a.getColor( i + 1, 0);
        }
        a.recycle();
        colorAdapter = new ColorAdapter( context, colors);
        LinearLayoutManager layoutManager = new LinearLayoutManager( context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecyclerView.setLayoutManager( layoutManager);
        // Matches the blur seek bar made visible above, which makes blur the starting panel.
        mode = "blur";
        colorRecyclerView.setAdapter( colorAdapter);
        colorAdapter.setOnColorSelectedListener( colorSelectListener);
        if( sourceBitmap != null && !sourceBitmap.isRecycled()) previewImage.setImageBitmap( sourceBitmap);
        // Posted so it runs after layout has measured previewContainer, which fitSquareLayout
        // needs.
        previewContainer.post(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // fitSquareLayout returns the side of the square frame. A non-square
                        // source is then fitted inside a square of that side, while a square
                        // source gets inset margins.
                        previewSize = CameraUtils.fitSquareLayout( previewContainer, previewFrame);
                        if( previewScale != 1f) {
                            CameraUtils.calculateFitSize( previewSize, previewSize, previewFrame,
                                    previewImage, sourceWidth, sourceHeight);
                        } else {
                            CameraUtils.applyInsetMargins( previewFrame, previewImage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called before switching to a new tool. It does nothing when the frame is already square,
     * otherwise it repeats the square refit from toggleSquare's collapse branch.
     */
    private void closePreview()
    {
        if( !squareCollapsed) {
            squareButton.setImageResource( R.drawable.icon_square_open);
            squareText.setTextColor( getResources().getColor( R.color.setting_text_color));
            squareCollapsed = true;
            previewSize = CameraUtils.fitSquareLayout( previewContainer, previewFrame);
            if( previewScale != 1f) {
                CameraUtils.calculateFitSize( previewSize, previewSize, previewFrame,
                        previewImage, sourceWidth, sourceHeight);
            } else {
                CameraUtils.applyInsetMargins( previewFrame, previewImage);
            }
        }
    }

    /**
     * Blur comes from drawing a small thumbnail scaled up with bitmap filtering, so a lower ratio
     * gives a smaller thumbnail and a softer image. A null thumbnail keeps the previous
     * background.
     */
    private void applyBlur()
    {
        busyFlag = true;

        Bitmap thumbnail = BitmapUtils.createThumbnail( context, sourceBitmap, (int) (55.f * blurRatio));
        if( thumbnail != null) {
            recycleBlurredBitmap();
            blurredBitmap = thumbnail;
            blurredDrawable = new BitmapDrawable( getResources(), blurredBitmap);
            blurredDrawable.setFilterBitmap( true);
            squareImage.setImageDrawable( blurredDrawable);
        }
        busyFlag = false;
    }

    /**
     * Detaches the bitmap from squareImage before recycling it, so the view is not left drawing a
     * recycled bitmap. It does nothing when there is no live bitmap.
     */
    private void recycleBlurredBitmap() {
        if( blurredBitmap != null && !blurredBitmap.isRecycled()) {
            squareImage.setImageDrawable( null);
            blurredBitmap.recycle();
            blurredBitmap = null;
            System.gc();
        }
    }

    /**
     * Synchronous effect. It passes the container's measured width along with the strength, so it
     * relies on layout having happened.
     */
    private void applyMosaic()
    {
        busyFlag = true;

        Bitmap filtered = BitmapUtils.mosaic( sourceBitmap, mosaicStrength, previewContainer.getMeasuredWidth());
        if( filtered != null) {
            recycleBlurredBitmap();
            blurredBitmap = filtered;
            squareImage.setImageBitmap( blurredBitmap);
        }
        busyFlag = false;
    }

    /**
     * Does nothing before setImage or after release. The loading indicator shown here is hidden by
     * motionBlurCallback, or by the catch when starting the job throws.
     */
    private void applyMotionBlur()
    {
        if(activityRef == null)return;
        busyFlag = true;
        if(activityRef != null && activityRef.get() != null){
            activityRef.get().showLoading();
        }
        try {
            // Only a WeakReference to the callback is handed over, so the motionBlurCallback field
            // is what keeps it reachable until the result arrives.
            MotionBlur.blurAsync(
                    sourceBitmap, motionStrength, new WeakReference<>(motionBlurCallback));
        } catch( Throwable ex){
            // No callback will arrive after a failure, so the indicator is hidden here instead.
            if(activityRef.get() != null){
                activityRef.get().hideLoading();
            }
            System.gc();
        }
        busyFlag = false;
    }

    private void applyOilBlur()
    {
        busyFlag = true;

        Bitmap filtered = OilBlur.applyOilEffect( sourceBitmap, oilStrength);
        if( filtered != null) {
            recycleBlurredBitmap();
            blurredBitmap = filtered;
            squareImage.setImageBitmap( blurredBitmap);
        }
        busyFlag = false;
    }

    /**
     * Same flow as applyMotionBlur, but with no catch: a throw from blurAsync leaves the loading
     * indicator showing and busyFlag set.
     */
    private void applyRadialBlur()
    {
        if(activityRef == null)return;
        busyFlag = true;
        if(activityRef != null && activityRef.get() != null){
            activityRef.get().showLoading();
        }
        // Only a weak reference to radialBlurCallback is passed, the field holding the strong one.
        RadialBlur.blurAsync( sourceBitmap, radialStrength, new WeakReference<>(radialBlurCallback));
        busyFlag = false;
    }

    /**
     * Releases the view, then notifies the listener and drops it, so a later call does not notify
     * a second time.
     */
    public void discard() {
        release();
        if( listener != null) {
            listener.onDiscard();
            listener = null;
        }
    }

    /**
     * Tears the view down for good: pending effects are cancelled, callbacks and listeners are
     * cleared, and context and activityRef become null, so the tools and saveImage cannot be used
     * afterwards. The source bitmap is detached but not recycled.
     */
    public void release()
    {
        previewImage.setImageDrawable( null);
        squareImage.setImageDrawable( null);
        if( colorAdapter != null) {
            colorAdapter.setOnColorSelectedListener( null);
            colorAdapter.release();
        }
        if( blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurredDrawable = null;
            blurredBitmap.recycle();
            blurredBitmap = null;
        }
        // Cancelled before the callback fields are cleared. The blur jobs hold those callbacks
        // only weakly.
        RadialBlur.cancelBlur();
        MotionBlur.cancelBlur();
        motionBlurCallback = null;
        radialBlurCallback = null;

        squareButton.setOnClickListener( null);
        squareLayout.setOnClickListener( null);
        blurButton.setOnClickListener( null);
        blurLayout.setOnClickListener( null);
        mosaicButton.setOnClickListener( null);
        mosaicLayout.setOnClickListener( null);
        motionButton.setOnClickListener( null);
        motionLayout.setOnClickListener( null);
        oilButton.setOnClickListener( null);
        oilLayout.setOnClickListener( null);
        radialButton.setOnClickListener( null);
        radialLayout.setOnClickListener( null);
        colorButton.setOnClickListener( null);
        colorLayout.setOnClickListener( null);
        clickListener = null;
        blurSeekBar.setOnProgressChangedListener( null);
        oilSeekBar.setOnProgressChangedListener( null);
        radialSeekBar.setOnProgressChangedListener( null);
        mosaicSeekBar.setOnProgressChangedListener( null);
        motionSeekBar.setOnProgressChangedListener( null);
        colorSelectListener = null;
        // Glide.get needs the context, so this must come before context is set to null.
        Glide.get( context).clearMemory();
        context = null;
        activityRef = null;
        System.gc();
    }

    /**
     * Ignored before setImage. Expanding resets every tool panel and sizes the frame to the
     * source's proportions within the container, with the image filling it. Collapsing refits the
     * square and reopens the panel named by mode, which reruns that effect.
     */
    private void toggleSquare()
    {
        if( sourceBitmap == null) return;
        if( squareCollapsed) {
            squareButton.setImageResource( R.drawable.icon_square_close);
            squareText.setTextColor( getResources().getColor( R.color.line_blue));
            resetPanels();
            squareCollapsed = false;
            // Uses the container's measured width and height as the bounds, so it expects layout
            // to have run.
            previewSize = CameraUtils.calculateFitSize( previewContainer.getMeasuredWidth(), previewContainer.getMeasuredHeight(), previewContainer, previewFrame, sourceWidth, sourceHeight);
            FrameLayout.LayoutParams imageParms = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            previewImage.setLayoutParams( imageParms);
        } else {
            squareButton.setImageResource( R.drawable.icon_square_open);
            squareText.setTextColor( getResources().getColor( R.color.setting_text_color));
            squareCollapsed = true;
            previewSize = CameraUtils.fitSquareLayout( previewContainer, previewFrame);
            if( previewScale != 1f) {
                CameraUtils.calculateFitSize( previewSize, previewSize, previewFrame,
                        previewImage, sourceWidth, sourceHeight);
            } else {
                CameraUtils.applyInsetMargins( previewFrame, previewImage);
            }
        }
        // Only on collapse; an expanded frame keeps every panel hidden.
        if( squareCollapsed) {
            switch( mode) {
                case "blur":    showBlurPanel();    break;
                case "mosaic":  showMosaicPanel();  break;
                case "motion":  showMotionPanel();  break;
                case "oil":     showOilPanel();     break;
                case "radial":  showRadialPanel();  break;
                case "color":   showColorPanel();   break;
            }
        }
    }

    /**
     * Routes every control. Each effect tool first collapses the frame back to a square. Color
     * does not, because colorSelectListener collapses it when a color is picked.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_square:
                case R.id.layout_square:
                    modeIndex = 1;
                    toggleSquare();
                    break;
                case R.id.btn_blur:
                case R.id.layout_blur:
                    if (modeIndex != 2) {
                        modeIndex = 2;
                        closePreview();
                        showBlurPanel();
                    }
                    break;
                case R.id.btn_mosaic:
                case R.id.layout_mosaic:
                    if (modeIndex != 3) {
                        modeIndex = 3;
                        closePreview();
                        showMosaicPanel();
                    }
                    break;
                case R.id.btn_motion:
                case R.id.layout_motion:
                    if (modeIndex != 4) {
                        modeIndex = 4;
                        closePreview();
                        showMotionPanel();
                    }
                    break;
                case R.id.btn_oil:
                case R.id.layout_oil:
                    if (modeIndex != 5) {
                        modeIndex = 5;
                        closePreview();
                        showOilPanel();
                    }
                    break;
                case R.id.btn_radial:
                case R.id.layout_radial:
                    if (modeIndex != 6) {
                        modeIndex = 6;
                        closePreview();
                        showRadialPanel();
                    }
                    break;
                case R.id.btn_color:
                case R.id.layout_color:
                    if (modeIndex != 7) {
                        showColorPanel();
                        // modeIndex is set after the panel is shown, unlike the other tools, where
                        // it is set first.
                        modeIndex = 7;
                    }
                    break;
                case R.id.save:
                    // Only notifies. The listener decides whether to call saveImage or getBitmap.
                    if (listener != null) {
                        listener.onSave();
                    }
                    break;
                case R.id.unsave:
                    SquareView.this.discard();
                    break;
            }
        }
    };

    /**
     * Runs when a seek bar is released. It reads the bar's own getProgress instead of the
     * callback's values, stores the new strength, and reruns that effect.
     */
    BubbleSeekBar.BubbleProgressListener progressListener = new BubbleSeekBar.BubbleProgressAdapter() {
        @Override
        public void onProgressActionUp(final int index, final float current, final int progress) {
            // the last argument is the id of the seek bar
            switch( progress) {
                case R.id.seekBar_blur:
                    // For example, progress 40 gives 0.4, and a thumbnail of (int)(55 * 0.4) = 22.
                    blurRatio = (float) blurSeekBar.getProgress() / 100;
                    applyBlur();
                    break;
                case R.id.seekBar_mosaic:
                    mosaicStrength = mosaicSeekBar.getProgress();
                    applyMosaic();
                    break;
                case R.id.seekBar_motion:
                    motionStrength = motionSeekBar.getProgress();
                    applyMotionBlur();
                    break;
                case R.id.seekBar_oil:
                    oilStrength = oilSeekBar.getProgress();
                    applyOilBlur();
                    break;
                case R.id.seekBar_radial:
                    radialStrength = radialSeekBar.getProgress();
                    applyRadialBlur();
                    break;
            }
        }
    };

    /**
     * A result arriving after the user has switched tools is not shown. The loading indicator is
     * hidden either way, as long as the activity is still reachable.
     */
    private RadialBlur.BlurCallback radialBlurCallback = new RadialBlur.BlurCallback() {
        @Override
        public void onBlurred( Bitmap bitmap) {
            if( bitmap != null && "radial".equals( mode)) {
                recycleBlurredBitmap();
                blurredBitmap = bitmap;
                squareImage.setImageBitmap( blurredBitmap);
            }
            if(activityRef == null)return;
            if(activityRef != null && activityRef.get() != null){
                activityRef.get().hideLoading();
            }
        }
    };

    /**
     * Same contract as radialBlurCallback, gated on mode being "motion".
     */
    private MotionBlur.BlurCallback motionBlurCallback = new MotionBlur.BlurCallback() {
        @Override
        public void onBlurred( Bitmap bitmap) {
            if( bitmap != null && "motion".equals( mode)) {
                recycleBlurredBitmap();
                blurredBitmap = bitmap;
                squareImage.setImageBitmap( blurredBitmap);
            }
            if(activityRef == null)return;
            if(activityRef != null && activityRef.get() != null){
                activityRef.get().hideLoading();
            }
        }
    };

    /**
     * Each show*Panel follows one order: skip while busy, reset every tool, highlight this one,
     * show its bar, set mode, then apply. Mode must be set before the apply call so the async
     * callbacks accept their result.
     */
    private void showBlurPanel()
    {
        if( busyFlag) return;
        resetPanels();
        blurButton.setImageResource( R.drawable.icon_blur_drak);
        blurText.setTextColor( getResources().getColor( R.color.line_blue));
        blurSeekBar.setVisibility( View.VISIBLE);
        mode = "blur";
        applyBlur();
    }

    private void showMosaicPanel()
    {
        if( busyFlag) return;
        resetPanels();
        mosaicButton.setImageResource( R.drawable.icon_mosaic_drak);
        mosaicText.setTextColor( getResources().getColor( R.color.line_blue));
        mosaicSeekBar.setVisibility( View.VISIBLE);
        mode = "mosaic";
        applyMosaic();
    }

    private void showMotionPanel()
    {
        if( busyFlag) return;
        resetPanels();
        motionButton.setImageResource( R.drawable.icon_motion_selected);
        motionText.setTextColor( getResources().getColor( R.color.line_blue));
        motionSeekBar.setVisibility( View.VISIBLE);
        mode = "motion";
        applyMotionBlur();
    }

    private void showOilPanel()
    {
        if( busyFlag) return;
        resetPanels();
        oilButton.setImageResource( R.drawable.icon_particle_selected);
        oilText.setTextColor( getResources().getColor( R.color.line_blue));
        oilSeekBar.setVisibility( View.VISIBLE);
        mode = "oil";
        applyOilBlur();
    }

    private void showRadialPanel()
    {
        if( busyFlag) return;
        resetPanels();
        radialButton.setImageResource( R.drawable.icon_radial_selected);
        radialText.setTextColor( getResources().getColor( R.color.line_blue));
        radialSeekBar.setVisibility( View.VISIBLE);
        mode = "radial";
        applyRadialBlur();
    }

    /**
     * Returns all tool icons and labels to their default look and hides every seek bar and the
     * palette. The square button is left unchanged, because toggleSquare and closePreview manage
     * it.
     */
    private void resetPanels()
    {
        mosaicButton.setImageResource( R.drawable.icon_mosaic_light);
        blurButton.setImageResource( R.drawable.icon_blur_light);
        motionButton.setImageResource( R.drawable.icon_motion_default);
        oilButton.setImageResource( R.drawable.icon_particle_default);
        radialButton.setImageResource( R.drawable.icon_radial_default);
        colorButton.setImageResource( R.drawable.icon_color_default);
        blurSeekBar.setVisibility( View.GONE);
        mosaicSeekBar.setVisibility( View.GONE);
        motionSeekBar.setVisibility( View.GONE);
        oilSeekBar.setVisibility( View.GONE);
        radialSeekBar.setVisibility( View.GONE);
        if( colorRecyclerView != null) colorRecyclerView.setVisibility( View.GONE);
        blurText.setTextColor( getResources().getColor( R.color.setting_text_color));
        motionText.setTextColor( getResources().getColor( R.color.setting_text_color));
        oilText.setTextColor( getResources().getColor( R.color.setting_text_color));
        radialText.setTextColor( getResources().getColor( R.color.setting_text_color));
        mosaicText.setTextColor( getResources().getColor( R.color.setting_text_color));
        colorText.setTextColor( getResources().getColor( R.color.setting_text_color));
    }

    /**
     * Unlike the other panels, it has no busy check and runs no effect. The background changes
     * only when a palette color is chosen.
     */
    private void showColorPanel()
    {
        resetPanels();
        mode = "color";
        colorButton.setImageResource( R.drawable.icon_color_selected);
        colorText.setTextColor( getResources().getColor( R.color.line_blue));
        if( colorRecyclerView != null) colorRecyclerView.setVisibility( View.VISIBLE);
    }

    /**
     * The adapter highlight is updated on every tap, but a position equal to selectedColorIndex
     * changes nothing else. Otherwise the background bitmap is recycled, the frame collapsed and
     * the background set to the flat color.
     */
    private ColorAdapter.OnColorSelectedListener colorSelectListener = new ColorAdapter.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int position) {
            colorAdapter.setSelectedIndex( position);
            if( selectedColorIndex != position) {
                selectedColorIndex = position;
                if( blurredBitmap != null && !blurredBitmap.isRecycled()) {
                    squareImage.setImageDrawable( null);
                    blurredBitmap.recycle();
                    blurredBitmap = null;
                    System.gc();
                }
                closePreview();
                HashMap<String, String> map = new HashMap<String, String>();
                Bundle bundle = new Bundle();
                map.put("position", "" + position);
                bundle.putString("position", "" + position);
                map.put("colorvalue", "#" + colors[position]);
                bundle.putString("colorvalue", "#" + colors[position]);
                // Clears the image so the solid background color shows through.
                squareImage.setImageBitmap( null);
                squareImage.setBackgroundColor( colors[position]);
            }
        }
    };

    /**
     * Renders the frame into a square whose side is the longer source side and writes it as a JPEG
     * at quality 100 under the storage path. It registers the file with MediaStore and starts a
     * scan. If the file already exists, or any listed exception occurs, nothing is reported and
     * the listener is not called.
     */
    public void saveImage( String filename)
    {
        boolean success = false;
        int squareSize = Math.max( sourceWidth, sourceHeight);
        Bitmap croppedImage = Bitmap.createBitmap( squareSize, squareSize, Bitmap.Config.ARGB_8888);
        // Maps view pixels to output pixels. For example, a 4000x3000 source in a frame measured
        // 1080 wide gives a scale of about 3.704 and a 4000x4000 output.
        float scale = (float) squareSize / previewFrame.getMeasuredWidth();
        Matrix m = new Matrix();
        m.setScale( scale, scale);
        Canvas canvas = new Canvas( croppedImage);
        canvas.setMatrix( m);
        // Draws the frame with both image views, so the output matches what is on screen,
        // background included.
        previewFrame.draw( canvas);
        String path = CameraUtils.getStoragePath( context) +  filename;
        OutputStream outputStream = null;
        File f = new File( path);
        if( !f.exists()) {
            try {
                outputStream = BitmapUtils.openOutputStream( context, path);
                croppedImage.compress( Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                ContentValues values = new ContentValues();
                values.put( MediaStore.Images.Media.DATA, path);
                values.put( MediaStore.Images.Media.DISPLAY_NAME, filename);
                ContentResolver resolver = context.getContentResolver();
                resolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                new FileScanner( context, path);
                success = true;
            } catch (FileNotFoundException e) {
                // the image is not reported as saved
            } catch( IOException ex) {
                // the image is not reported as saved
            } catch( IllegalArgumentException e) {
                // the image is not reported as saved
            } finally {
                if( outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Re-enabled in every outcome, including when the file already existed and nothing was
        // written.
        findViewById(R.id.iv_right1).setEnabled(true);
        if( success) {
            // Kept for other code to reuse. It is stored only on success.
            CameraUtils.cachedBitmap = croppedImage;
            if( listener != null) listener.onSaveComplete();
        }
    }

    /**
     * Renders the same square as saveImage without writing a file. It returns null if allocation
     * runs out of memory, and the caller owns the returned bitmap.
     */
    public Bitmap getBitmap()
    {
        int squareSize = Math.max( sourceWidth, sourceHeight);
        Bitmap croppedImage = null;
        try {
            croppedImage = Bitmap.createBitmap( squareSize, squareSize, Bitmap.Config.ARGB_8888);
        } catch( OutOfMemoryError ex) {
            System.gc();
            return null;
        }
        // Scale from the frame's measured width to the output side, as in saveImage. A frame not
        // yet laid out has width 0.
        final float scale = (float) squareSize / previewFrame.getMeasuredWidth();
        Matrix m = new Matrix();
        m.setScale( scale, scale);
        if( croppedImage != null && !croppedImage.isRecycled()) {
            Canvas canvas = new Canvas(croppedImage);
            canvas.setMatrix(m);
            previewFrame.draw(canvas);
        }
        // The preview no longer shows the source after this call.
        previewImage.setImageDrawable( null);
        return croppedImage;
    }

    public void setSquareViewListener( SquareViewListener l) {
        this.listener = l;
    }
}
