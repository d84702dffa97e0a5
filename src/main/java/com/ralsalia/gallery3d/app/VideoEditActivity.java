/*
 * Trims a video and, for slow-motion clips, lets the user mark a slow-motion span, with a live
 * preview drawn into a TextureView. onCreate resolves the content Uri to a file path, gives it to
 * the slow-mo engine, sets up the TrimBar and requests eight strip thumbnails, which arrive
 * through onThumbReady. Once the surface exists, the preview is sized and seeked, and the
 * play/pause checkbox gets its listener only when that seek completes. TrimBar callbacks pause,
 * seek and flag edits, and those flags decide whether the save item is shown. Saving either writes
 * markers and finishes, or exports through saveVideo, directly or through the dialog whose answer
 * reaches messageHandler.
 */
package com.ralsalia.gallery3d.app;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.Toolbar;

import com.dranoto.slowmo.PreviewSettings;
import com.dranoto.slowmo.SlowMoEngine;
import com.dranoto.slowmo.ThumbnailGenerator;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.view.TrimBar;
import com.ralsalia.gallery3d.filtershow.ui.VideoSaveTask;
import com.ralsalia.gallery3d.util.VideoSaveInfo;
import com.ralsalia.gallery3d.util.VideoFileUtils;
import com.ralsalia.gallery3d.util.ScreenUtils;

import java.io.IOException;

public class VideoEditActivity extends AbstractGalleryActivity
        implements
        TextureView.SurfaceTextureListener,
        View.OnClickListener,
        Animation.AnimationListener,
        CompoundButton.OnCheckedChangeListener,
        ThumbnailGenerator.ThumbnailListener,
        TrimBar.TrimBarListener {
    private final String logTag = VideoEditActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_edit);
        decorView = getWindow().getDecorView();
        surfaceView = (TextureView) findViewById(R.id.surface_view);
        videoFrame = (FrameLayout) findViewById(R.id.frame_video);
        thumbsFrame = (LinearLayout) findViewById(R.id.frame_thumbs);
        playPauseButton = (CheckBox) findViewById(R.id.btn_play_pause);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bottomBar = (LinearLayout) findViewById(R.id.video_edit_bottom_bar);
        toolbarBackground = findViewById(R.id.toolbar_background);
        bottomBarBackground = (ViewGroup) findViewById(R.id.bottom_bar_background);
        // Every applyMargins call in this class passes false, so only the side margins are
        // adjusted and top margins stay as the layout set them.
        applyMargins(toolbar, false);

        this.setActionBar(toolbar);
        initActionBar();

        // Called with a null listener, so the base class sets up the engine with no export
        // callback.
        initSlowMo(null);

        Intent i = getIntent();
        videoUri = i.getData();
        mediaItemPath = i.getStringExtra("media-item-path");
        isSlowMo = i.getBooleanExtra("is-slo-mo", false);
        trimBar = (TrimBar) findViewById(R.id.trimbar);
        trimBar.setShowSloMoView(isSlowMo);

        applyMargins(bottomBar, false);

        // When the Uri has no matching MediaStore row, the path is null and nothing below is
        // wired: no surface listener, so no preview is ever started and the play button never gets
        // its listener.
        videoPath = getVideoPath(videoUri, getContentResolver());
        if (videoPath != null) {
            // The source path must be set before getVideoDuration, since the duration is read from
            // the engine for that source.
            slowMo.setSourcePath(videoPath);
            videoDuration = slowMo.getVideoDuration();
            surfaceView.setSurfaceTextureListener(this);

            FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) thumbsFrame.getLayoutParams());

            trimBar.setVideoPath(videoPath);
            // The cast binds before the division, so the long duration is truncated to int first
            // and then integer-divided. For example, 12500 becomes 12. The same expression is used
            // later to test whether the trim range is still the full clip.
            trimBar.setDuration((int) videoDuration / 1000);
            trimBar.setTrimBarListener(this);
            // Passes the thumbnail strip's top margin so the bar's trim graphics line up with the
            // thumbnails laid out in thumbsFrame.
            trimBar.setTrimTopMargin(params.topMargin);
            trimBar.setZoom(false);
            thumbnailGenerator = slowMo.getThumbnailEngine();
            if (thumbnailGenerator != null) {
                thumbnailGenerator.setListener(this);
                // Asks for eight thumbnails over the whole clip, which matches the width/8 sizing
                // in onThumbReady.
                thumbnailGenerator.generate(videoPath, 0, videoDuration, 8);
            }
        }

        // Posted with a 4 second delay by showControls and removed again by cancelHideControls and
        // onConfigurationChanged, so the trim bar fades out only after that long without
        // interaction.
        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                hideTrimBar();
            }
        };

        playerOutAnimation = AnimationUtils.loadAnimation(this, R.anim.player_out);
        playerOutAnimation.setAnimationListener(this);
    }

    @Override
    protected void onResume() {
        // Restores full-screen mode when the toolbar was hidden before the activity paused, so the
        // system bars match the controls' state.
        setFullScreen(toolbar.getVisibility() != View.VISIBLE);
        super.onResume();
    }

    @Override
    public void initSlowMo(OnExportListener listener) {
        super.initSlowMo(listener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the preview size for the new orientation, which also rebuilds slowMoParams
        // used by later seeks and playback.
        updateVideoSize(getResources().getConfiguration().orientation);
        // getSystemUiVisibility equals SYSTEM_UI_FLAG_VISIBLE only when no hide flags are set,
        // meaning the controls are shown. In that case the pending auto-hide is dropped.
        boolean hideNavigationBar = decorView.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE;
        if (hideNavigationBar) {
            hideHandler.removeCallbacks(hideControlsRunnable);
        }
        applyMargins(toolbar, false);
        applyMargins(bottomBar, false);
    }

    public void updateBottomBarMargin() {
        final ActionBarController.ActionBarLayout layout = getWindowInsets();
        final float tbIndicatorHeight = getResources().getDimension(R.dimen.trimbar_indicator_height);
        // The layout is refreshed before its navigation-bar values are read.
        layout.update(true);
        // A bottom margin equal to the navigation bar height is used only in landscape with a
        // navigation bar, and 0 otherwise.
        int bottomMargin = layout.hasNavigationBar() && ScreenUtils.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE ? layout
                .getNavigationBarHeight() : 0;
        if (ScreenUtils.hasTranslucentToolbar(this, getToolbar())) layout.clearStatusBarInset();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
        params.bottomMargin = bottomMargin;
        bottomBar.setLayoutParams(params);
    }

    @Override
    public void applyMargins(View view, boolean isTop) {
        // Does nothing until the system-bar helper exists, and margins are changed only on views
        // whose layout params support margins.
        if (view == null || systemBarHelper == null) return;
        ActionBarController.ActionBarLayout layout = systemBarHelper.getLayout();
        layout.refresh();
        if (ViewGroup.MarginLayoutParams.class.isInstance(view.getLayoutParams())) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
                    .getLayoutParams();
            // In portrait with a navigation bar, the right margin clears the bar width, and
            // LinearLayouts such as the bottom bar also get half that width on the left. For
            // example, a 96 px bar gives a 96 px right margin and a 48 px left margin. Every other
            // case resets both side margins to 0.
            if (layout.hasNavigationBar() && ScreenUtils.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
                params.rightMargin = layout.getNavigationBarWidth();
                if (view instanceof LinearLayout) {
                    params.leftMargin = layout.getNavigationBarWidth() / 2;
                }
            } else {
                params.rightMargin = 0;
                params.leftMargin = 0;
            }
            if (isTop) {
                // A translucent toolbar draws under the status bar, so it gets no top margin.
                // Otherwise the view is pushed below the status bar.
                if (ScreenUtils.hasTranslucentToolbar(this, toolbar)) {
                    params.topMargin = 0;
                } else {
                    params.topMargin = layout.getStatusBarHeight();
                }
            }

            view.setLayoutParams(params);
        }
    }

    private void initActionBar() {
        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            // An empty title leaves only the back-arrow home button visible on the toolbar.
            mActionBar.setTitle("");
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayOptions(0
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    @Override
    public void onThumbReady(final int index, final Bitmap bitmap) {
        // Thumbnails can be delivered off the UI thread, so view changes are posted to
        // thumbsFrame.
        thumbsFrame.post(new Runnable() {
            @Override
            public void run() {
                ImageView view = new ImageView(VideoEditActivity.this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setImageBitmap(bitmap);

                // Each thumbnail takes one eighth of the strip width, matching the count of 8
                // passed to generate. For example, an 800 px strip gives 100 px cells.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbsFrame.getMeasuredWidth() / 8,
                        thumbsFrame.getMeasuredHeight());
                // A regenerated set, as after zooming, replaces the view already at that index
                // instead of appending, so the strip keeps eight cells.
                if (index < thumbsFrame.getChildCount()) {
                    thumbsFrame.removeViewAt(index);
                }
                thumbsFrame.addView(view, index, params);
            }
        });
    }

    /**
     * Returns the filesystem path in the DATA column of the first matching row, or null when the
     * query finds no rows. The cursor is closed on both branches.
     */
    public static String getVideoPath(Uri uri, ContentResolver resolver) {
        String path = null;
        Cursor cursor = MediaStore.Video.query(resolver, uri, new String[]{
                MediaStore.Video.VideoColumns.DATA
        });
        if (cursor.moveToFirst()) {
            path = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Video.VideoColumns.DATA));
            cursor.close();
        } else {
            cursor.close();
        }
        return path;
    }

    /**
     * Only slow-motion clips push their ranges into the engine. Trim bar values are scaled by 1000
     * into the engine's time unit, the same factor the duration was divided by in onCreate, and
     * the speed is always 4x.
     */
    private void applyTrimParams() {
        if (isSlowMo) {
            slowMo.setTrimStart((long) (trimBar.getTrimStart() * 1000.0f));
            slowMo.setTrimEnd((long) (trimBar.getTrimEnd() * 1000.0f));
            slowMo.setSlowMoStart((long) (trimBar.getSlowMoStart() * 1000.0f));
            slowMo.setSlowMoEnd((long) (trimBar.getSlowMoEnd() * 1000.0f));
            slowMo.setSpeed(SlowMoEngine.Speed.SLOW_4X);
        }
    }

    /**
     * updateBottomBarMargin runs first so the frame reflects the current bars. The frame's width
     * and height are swapped when they disagree with the given orientation. Any other value, such
     * as the -1 passed by resetVideoSize, uses the frame as measured.
     */
    private void updateVideoSize(int orientation) {
        updateBottomBarMargin();
        int videoWidth = videoFrame.getWidth();
        int videoHeight = videoFrame.getHeight();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (videoWidth < videoHeight) {
                videoWidth = videoFrame.getHeight();
                videoHeight = videoFrame.getWidth();
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (videoWidth > videoHeight) {
                videoWidth = videoFrame.getHeight();
                videoHeight = videoFrame.getWidth();
            }
        }

        int width = slowMo.getWidth();
        int height = slowMo.getHeight();
        boolean rotated = slowMo.isRotated();
        // Keeps the video's aspect ratio by deriving one side from the other. For example,
        // unrotated 1920x1080 video in a 1080 px wide frame gives a height of 1080*1080/1920 =
        // 607. A rotated video derives the width from the height instead.
        if (!rotated) {
            videoHeight = (int) (videoWidth * height * 1.0f / width);
        } else {
            videoWidth = (int) (videoHeight * width * 1.0f / height);
        }

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = videoWidth;
        layoutParams.height = videoHeight;
        surfaceView.setLayoutParams(layoutParams);
        // slowMoParams stays null until this runs, and every preview seek and playback call passes
        // it, so sizing must happen before the first preview.
        slowMoParams = new PreviewSettings();
        slowMoParams.setFrameRate(30);
        slowMoParams.setHeight(videoHeight);
        slowMoParams.setWidth(videoWidth);
    }

    private void resetVideoSize() {
        updateVideoSize(-1);
    }

    private void resetPlayButton() {
        // Unchecking the box fires onCheckedChanged once the listener is attached, which pauses
        // the preview.
        playPauseButton.setChecked(false);
    }

    private void startPlayback() {
        // Trim and slow-motion ranges are pushed to the engine before every playback so edits made
        // while paused take effect.
        applyTrimParams();
        long playPosition = trimBar.getCurrentPlayPosition() * 1000;
        long trimEnd = trimBar.getTrimEnd() * 1000;
        long trimStart = trimBar.getTrimStart() * 1000;
        // Playback resumes from the current position when it is still before the trim end.
        // Otherwise it restarts from the trim start. For example, with trim 2..8, position 5
        // starts at 5000 but position 8 starts at 2000.
        long startTime = playPosition < trimEnd ? playPosition : trimStart;
        final float trimEndProgress = trimBar.getTrimEndProgress();
        slowMo.playPreview(surfaceView, new SlowMoEngine.ProgressListener() {
            @Override
            public void onProgress(int state, final float percentage) {
                // The same rounded percentage drives both the bar's progress and the end test.
                trimBar.setProgress(Math.round(percentage));
                // Once progress reaches the trim end's progress value without having been
                // cancelled, the button and progress are reset on the UI thread, because the
                // callback may come from the engine's thread.
                if (state != SlowMoEngine.PROGRESS_CANCELLED
                        && Math.round(percentage) >= trimEndProgress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetPlayButton();
                            trimBar.setProgress(0);
                        }
                    });
                }
            }
        }, slowMoParams,startTime);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Any touch released on the activity that no view consumed toggles the controls
                // between shown and hidden.
                setControlsVisible(!controlsVisible);
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Whether the saved video should drop its audio track; toggled from the menu and reset to
     * false each time the menu is created.
     */
    private boolean muted;
    private MenuItem saveSlowMoItem;
    private MenuItem saveMuteItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.trim_slomo, menu);
        saveSlowMoItem = menu.findItem(R.id.save_slomo);
        saveMuteItem = menu.findItem(R.id.save_mute);
        // The menu starts in the unmuted state, so the title offers removing audio and the save
        // item reflects only trim and slow-motion edits.
        saveMuteItem.setTitle(R.string.remove_audio);
        muted = false;
        updateSaveMenuItem();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save_mute:
                // Toggles the audio flag, swaps the menu title to the opposite action, shows a
                // toast, and then refreshes the save item, since muting alone counts as an edit.
                if (muted) {
                    muted = false;
                    saveMuteItem.setTitle(R.string.remove_audio);
                    Toast.makeText(this, getResources().getString(R.string.audio_on), Toast.LENGTH_SHORT).show();
                } else {
                    muted = true;
                    saveMuteItem.setTitle(R.string.recover_audio);
                    Toast.makeText(this, getResources().getString(R.string.audio_off), Toast.LENGTH_SHORT).show();
                }
                updateSaveMenuItem();
                break;
            case R.id.save_slomo:
                // The stored save mode is read as a string. A missing key gives "1", and an
                // unparsable value leaves t at 1, so both fall back to the first case.
                SharedPreferences prefs = getSharedPreferences("Settings.preference", Context.MODE_PRIVATE);
                String value = prefs.getString("pref_video_key","1");
                int t = 1;
                try {
                    t = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                switch (t) {
                case 1:
                    // When the trim still spans the whole clip and audio is kept, only the
                    // slow-motion markers are written back to the source file. Otherwise a save
                    // task runs with messageHandler, which receives the chosen option.
                    if (trimBar.getTrimStart() == 0 && trimBar.getTrimEnd() == (int) videoDuration / 1000 && !muted) {
                        trimBar.saveSlowMoMarkers(videoPath,1);
                        finish();
                    } else {
                        new VideoSaveTask(this, messageHandler, 1)
                            .execute();
                    }
                    break;

                case 2:
                    // Mode 2 saves and replaces the original, and mode 3 saves a new file and
                    // keeps the original. Any other number does nothing.
                    saveVideo(1);
                    break;

                case 3:
                    saveVideo(0);
                    break;

                default:
                    break;
                }
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unchecking the play button on pause stops the preview through onCheckedChanged whenever
        // the listener is attached.
        resetPlayButton();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // playState records the latest toggle, and onTouchUp uses it to decide whether to resume
        // playback after a drag.
        if (buttonView.getId() == R.id.btn_play_pause) {
            if (isChecked) {
                playState = STATE_PLAY;
                startPlayback();
            } else {
                playState = STATE_PAUSE;
                slowMo.pausePreview();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any click routed here shows the controls and restarts the 4 second auto-hide timer.
        showControls();
    }

    private void animateOutView(View v) {
        // The out animation is started only on a view that is currently visible.
        if (v.getVisibility() == View.VISIBLE) {
            v.startAnimation(playerOutAnimation);
        }
    }

    private Runnable hideControlsRunnable;
    private Animation playerOutAnimation;

    /**
     * Starts true because the layout shows the controls initially, and onTouchEvent flips it on
     * each release.
     */
    private boolean controlsVisible = true;

    private void cancelHideControls() {
        // Removes only the pending hide runnable, not playback-restart messages queued on the same
        // handler, and clears any animation still on the trim bar.
        hideHandler.removeCallbacks(hideControlsRunnable);
        trimBar.setAnimation(null); // trim animation
    }

    public void showControls() {
        cancelHideControls();
        setControlsVisible(true);
        hideHandler.postDelayed(hideControlsRunnable, 4000);
        if (playState == STATE_PLAY) {
        } else if (playState == STATE_PAUSE) {
        }
    }

    private void hideTrimBar() {
        animateOutView(trimBar);
    }

    /**
     * The anonymous Handler is created on the main thread as the activity is constructed. Posted
     * runnables, such as the hide and save completion work, run there without reaching
     * handleMessage, while the empty message from onTouchUp goes to handleMessage and restarts
     * playback.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startPlayback();
        }
    };

    private void updateSaveMenuItem() {
        if (saveSlowMoItem != null) {
            // The save action is offered only after a trim or slow-motion edit, or when audio
            // removal is on. Before the menu exists the item is null and nothing is changed.
            if (slowMoChanged || trimChanged || muted) {
                saveSlowMoItem.setVisible(true);
            } else {
                saveSlowMoItem.setVisible(false);
            }
        }
    }

    private void setPlayButtonVisible(boolean visible) {
        playPauseButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTranslucentNavBar(visible);
        }
        // The play button's visibility follows the controls only while playback is running. When
        // paused, it is left as is.
        if (playPauseButton.isChecked()) {
            setPlayButtonVisible(visible);
        }
        if (visible) {
            animateToolbar(true, 250);
            // Showing the controls clears all system UI flags. Hiding sets immersive sticky mode,
            // so the bars come back only temporarily on a swipe.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            trimBar.setVisibility(View.VISIBLE);
            thumbsFrame.setVisibility(View.VISIBLE);
        } else {
            trimBar.setVisibility(View.INVISIBLE);
            thumbsFrame.setVisibility(View.INVISIBLE);
            animateToolbar(false, 0);
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide navigation bar and status bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            // Keep the app in immersive mode
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void animateToolbar(final boolean visible, int duration) {
        // Nothing runs when the toolbar is already in the requested state: visible when showing,
        // or invisible when hiding.
        final float a = visible ? 1f : 0f;
        if ((a != 1f || toolbar.getVisibility() != View.VISIBLE)
                && (a != 0f || toolbar.getVisibility() != View.INVISIBLE)) {
            AnimationSet set = new AnimationSet(true);
            Animation animation;
            if (a == 1f) {
                animation = new AlphaAnimation(0, 1);
            } else {
                animation = new AlphaAnimation(1, 0);
            }
            animation.setDuration(duration);
            set.addAnimation(animation);
            toolbar.startAnimation(set);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Both bar backgrounds are made visible at the start of either fade, and they
                    // are hidden again only at the end of a fade-out.
                    toolbarBackground.setVisibility(View.VISIBLE);
                    bottomBarBackground.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (a == 1f) {
                        // Final visibility is set only when the animation ends, so the toolbar is
                        // still counted as in its old state while the fade runs.
                        toolbar.setVisibility(View.VISIBLE);
                    } else {
                        toolbar.setVisibility(View.INVISIBLE);
                        toolbarBackground.setVisibility(View.INVISIBLE);
                        bottomBarBackground.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    private void startSlowMoPreview(final long position) {
        // The engine gets the current ranges before seeking so the displayed frame reflects the
        // latest edits.
        applyTrimParams();
        slowMo.seekPreview(surfaceView, new SlowMoEngine.SeekCallback() {
            @Override
            public void onComplete() {
                // The completion may arrive off the UI thread, so the button change is posted. The
                // checkbox gets its listener only here, so toggling does nothing until a first
                // seek has completed.
                playPauseButton.post(new Runnable() {
                    @Override
                    public void run() {
                        playPauseButton.setVisibility(View.VISIBLE);
                        playPauseButton.setOnCheckedChangeListener(VideoEditActivity.this);
                    }
                });
            }
        }, slowMoParams, position);
    }

    /**
     * playState starts in the loading state until the checkbox is first toggled, so onTouchUp
     * pauses rather than resumes during that time.
     */
    final static int STATE_LOADING = -1;
    final static int STATE_PLAY = 0;
    final static int STATE_PAUSE = 1;

    private int playState = STATE_LOADING;

    // saveMode 1 replaces the original video, 0 keeps it.
    private void saveVideo(final int saveMode) {
        // The name pattern is built from the upper-cased trim label wrapped in single quotes,
        // followed by date-time fields. The slow-mo flag is passed with the source Uri and the
        // camera folder name.
        saveResult = VideoFileUtils.createSaveInfo("'" + getResources().getString(R.string.trim_action).toUpperCase() + "'_yyyyMMdd_HHmmss", getContentResolver(),videoUri, getString(R.string.folder_camera), isSlowMo);
        if (isSlowMo) {
            // Slow-motion markers are written to the source file before deciding whether any
            // export is needed.
            trimBar.saveSlowMoMarkers(videoPath,1);
        }
        // As in the menu path, an untouched full-length, unmuted video needs no new file, so the
        // activity simply closes.
        if (trimBar.getTrimStart() == 0 && trimBar.getTrimEnd() == (int) videoDuration / 1000 && !muted) {
            finish();
        } else {
            final ProgressDialog progressDialog = showProgressDialog(R.string.slomo_save_video_title, R.string.create_new_album_cancel);
            slowMo.saveTrim(saveResult.file.getAbsolutePath(), new SlowMoEngine.ProgressListener() {
                @Override
                public void onProgress(int what, final float resultPercent) {
                    // Progress and completion are handled only while the dialog is still showing,
                    // so if the dialog has been dismissed, the insert and cleanup below never run.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setProgress((int) resultPercent);
                        // The finished state must come with 100 percent before the output is
                        // inserted into the media store, and its slow-motion markers are then
                        // written to the new file with mode 0.
                        if (resultPercent >= 100f && what == SlowMoEngine.PROGRESS_FINISHED) {
                            savedUri = VideoFileUtils.insertVideo(saveResult, getContentResolver(), videoUri);
                            trimBar.saveSlowMoMarkers(saveResult.file.getAbsolutePath(),0);
                            // The rest of the work is posted to the main-thread handler as a
                            // runnable, which runs on its own and does not reach the handler's
                            // playback-restart message path.
                            hideHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (savedUri != null) {
                                        // The storage root is shown to the user as "phone". Any
                                        // other directory uses the folder name from the save info.
                                        String folderName = "/storage/emulated/0".equals(saveResult.directory.getAbsolutePath()) ? "phone" : saveResult.folderName;
                                        boolean audioRemoved = true;
                                        // Audio is stripped from the already-saved file only when
                                        // muting was chosen. An IOException marks the save as
                                        // failed for the toast and the delete decision.
                                        if (muted) {
                                            try {
                            AudioTrackRemover.removeAudio(saveResult.file.getAbsolutePath(), saveResult);
                          } catch (IOException e) {
                              e.printStackTrace();
                              audioRemoved = false;
                          }
                                        }
                                        // The original is deleted only in replace mode and only
                                        // when audio removal, if any, succeeded.
                                        if (saveMode == 1 && audioRemoved) {
                                            VideoFileUtils.deleteVideo(videoUri,
                                                    getContentResolver());
                                        }
                                        if (audioRemoved) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.trim_save_into, folderName), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.fail_trim), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.fail_trim), Toast.LENGTH_SHORT).show();
                                    }
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    // When the media store insert returned no Uri, the partly
                                    // saved output file is removed before the activity closes.
                                    if (savedUri == null && saveResult.file.exists()) {
                                        saveResult.file.delete();
                                    }
                                    VideoEditActivity.this.finish();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private VideoSaveInfo saveResult = null;

    private Uri savedUri = null;

    // Receives the choice made in the save dialog.
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 4096 saves a new file and keeps the original, 4097 saves and replaces the original,
            // and 4098 closes without saving. Other codes are ignored.
            switch (msg.what) {
                case 4096:
                    saveVideo(0);
                    break;

                case 4097:
                    saveVideo(1);
                    break;

                case 4098:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    private Uri videoUri;
    private String mediaItemPath;
    private boolean isSlowMo;

    private LinearLayout thumbsFrame;
    private FrameLayout videoFrame;
    private TextureView surfaceView;
    private TrimBar trimBar;
    /**
     * Clip length as reported by the engine. Trim bar positions are this value's unit divided by
     * 1000.
     */
    private long videoDuration;
    private LinearLayout bottomBar;

    private Toolbar toolbar;
    private View toolbarBackground;
    private ViewGroup bottomBarBackground;

    private PreviewSettings slowMoParams;
    private CheckBox playPauseButton;
    private ThumbnailGenerator thumbnailGenerator;
    private View decorView;

    private String videoPath;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The preview is sized for the surface and then seeked to the trim bar's current position,
        // which also enables the play button.
        Log.i(logTag, "::onSurfaceTextureAvailable: size = " + width + " x " + height);

        resetVideoSize();
        startSlowMoPreview(trimBar.getCurrentPlayPosition() * 1000L);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView that this listener takes over releasing the
        // SurfaceTexture.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (thumbnailGenerator != null) {
            // A surface size change regenerates all eight thumbnails over the full clip, resetting
            // any zoomed strip.
            thumbnailGenerator.generate(videoPath, 0, videoDuration, 8);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Offsets recorded from drag callbacks, chosen by which handle flag is set; the field
     * receiving each value is fixed by the branches below.
     */
    private int slowMoStartOffset;
    private int trimStartSlowMoOffset;
    private int slowMoEndOffset;
    private int trimEndSlowMoOffset;

    /**
     * Drag flags set by the touch callbacks and all cleared in onTouchUp. At most one of each trim
     * or slow-motion pair is true at a time.
     */
    private boolean trimStartDragging;
    private boolean trimEndDragging;
    private boolean zoomFirstHalfActive;
    private boolean zoomed;
    private boolean slowMoStartDragging;
    private boolean slowMoEndDragging;

    private boolean trimChanged;
    private boolean slowMoChanged;

    @Override
    public void onTrimPositionChanged(int value) {
        // The value goes to an offset field only while a trim handle is being dragged, and either
        // handle marks the trim as changed. A range drag records nothing.
        if (trimStartDragging) {
            slowMoStartOffset = value;
            trimChanged = true;
            updateSaveMenuItem();
        } else if (trimEndDragging) {
            trimStartSlowMoOffset = value;
            trimChanged = true;
            updateSaveMenuItem();
        } else if (zoomFirstHalfActive) {

        }
        // Every trim change, whatever was dragged, seeks the preview to the bar's current position
        // and hides the play button until the touch is released.
        startSlowMoPreview((long) (trimBar.getCurrentPlayPosition() * 1000));
        setPlayButtonVisible(false);
    }

    @Override
    public void onSlowMoPositionChanged(int value) {
        // Only a slow-motion handle drag records the value and marks slow motion as changed, which
        // can reveal the save item.
        if (slowMoStartDragging) {
            trimEndSlowMoOffset = value;
            slowMoChanged = true;
            updateSaveMenuItem();
        } else if (slowMoEndDragging) {
            slowMoEndOffset = value;
            slowMoChanged = true;
            updateSaveMenuItem();
        }
    }

    @Override
    public void onSlowMoStartLongPressed() {
        // A long press on a start handle zooms the strip to the first half of the clip, and a long
        // press on an end handle zooms it to the second half. For example, a duration of 10000
        // gives 0 to 5000 or 5000 to 10000.
        previewRange(0, videoDuration / 2);
    }

    @Override
    public void onSlowMoEndLongPressed() {
        previewRange(videoDuration / 2, videoDuration);
    }

    @Override
    public void onTrimStartLongPressed() {
        previewRange(0, videoDuration / 2);
    }

    @Override
    public void onTrimEndLongPressed() {
        previewRange(videoDuration / 2, videoDuration);
    }

    private void previewRange(long start, long end) {
        // Zoom state is undone in onTouchUp. Showing the controls also restarts the 4 second hide
        // timer.
        zoomed = true;
        trimBar.setZoom(true);
        thumbnailGenerator.generate(videoPath, start, end, 8);
        showControls();
    }

    @Override
    public void onTouchUp() {
        // Releasing after a zoom restores the full-clip thumbnails.
        if (zoomed) {
            zoomed = false;
            trimBar.setZoom(false);
            thumbnailGenerator.generate(videoPath, 0, videoDuration, 8);
        }
        // When playback was running before the drag, an empty message makes hideHandler restart
        // playback after 1 second. Otherwise the preview stays paused.
        if (playState == STATE_PLAY) {
            hideHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            slowMo.pausePreview();
        }
        setPlayButtonVisible(true);
        // All drag flags are cleared here, so onTrimPositionChanged and onSlowMoPositionChanged record
        // offsets only between a press callback and the release.
        trimStartDragging = false;
        trimEndDragging = false;
        slowMoStartDragging = false;
        slowMoEndDragging = false;
        zoomFirstHalfActive = false;
        // Redraws the bar so handle highlights tied to the touch are cleared.
        trimBar.invalidate();
    }

    @Override
    public void onSlowMoStartTouched() {
        // Each handle touch pauses the preview and sets its own flag while clearing its partner,
        // so later position callbacks know which handle moves.
        slowMo.pausePreview();
        slowMoStartDragging = true;
        slowMoEndDragging = false;
    }

    @Override
    public void onSlowMoEndTouched() {
        slowMo.pausePreview();
        slowMoStartDragging = false;
        slowMoEndDragging = true;
    }

    @Override
    public void onTrimStartTouched() {
        slowMo.pausePreview();
        trimStartDragging = true;
        trimEndDragging = false;
    }

    @Override
    public void onTrimEndTouched() {
        slowMo.pausePreview();
        trimStartDragging = false;
        trimEndDragging = true;
    }

    @Override
    public void onTrimRangeTouched() {
        // A touch on the range between the handles only sets the range flag, which
        // onTrimPositionChanged checks but records nothing for.
        slowMo.pausePreview();
        zoomFirstHalfActive = true;
    }

    @Override
    public void onSeekTouched() {
        slowMo.pausePreview();
    }

    @Override
    public void onSeekLongPressed() {

    }

    @Override
    public void onSeekPositionChanged(int value) {
        // The bar reports seek positions in its own unit, so they are scaled by 1000 for the
        // engine, as with the trim values.
        startSlowMoPreview((long)(value * 1000));
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
