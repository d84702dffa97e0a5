/*
 * Plays a slow-motion video preview on a TextureView through the slowMo engine, with a toolbar, a
 * trim bar, a scrubbable time bar and buttons to share, edit, theme, favourite and delete the
 * item. onCreate resolves the file path and media item, loads the duration into the bars and
 * registers the surface listener. Once the surface exists, the view is sized, the engine seeks to
 * the trim bar's position and playback starts. Each play or seek first copies the trim and
 * slow-motion ranges from the trim bar into the engine at 4x speed, and engine progress reaches
 * the time bar through messageHandler. Controls hide 4 seconds after showControls by fading the
 * trim bar, whose animation start switches the window to immersive mode; a tap shows them again.
 */
package com.ralsalia.gallery3d.app;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toolbar;

import com.dranoto.slowmo.SlowMoEngine;
import com.ralsalia.gallery3d.app.ActionBarController.ActionBarLayout;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.view.TimeBar;
import com.ralsalia.gallery3d.app.view.TrimBar;
import com.ralsalia.gallery3d.data.CachedItem;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.Path;
import com.ralsalia.gallery3d.util.ScreenUtils;
import com.ralsalia.gallery3d.util.ComponentInitializer;

public class SlowMoActivity extends AbstractGalleryActivity
        implements TextureView.SurfaceTextureListener, View.OnClickListener,
        Animation.AnimationListener, CompoundButton.OnCheckedChangeListener, AbstractGalleryActivity.OnExportListener {

    private static final String TAG = SlowMoActivity.class.getName();
    private TextureView surfaceView;
    private ImageButton playPauseButton;
    private FrameLayout videoFrame;
    // 0 = playing, 1 = paused
    private int playState = -1;
    /**
     * Read by onTouchEvent to decide whether a tap hides or shows the controls; only
     * setControlsVisible writes it.
     */
    private boolean controlsVisible = true;
    private TimeBar timeBar;
    protected RelativeLayout controlPanel;
    protected ImageButton editButton;
    protected ImageButton themesButton;
    protected ImageButton deleteButton;
    protected ImageButton shareButton;
    protected ImageButton favouriteButton;

    private View toolbarBackground;
    private FrameLayout bottomBarLayout;
    private LinearLayout videoEditBottomBar;
    private LinearLayout bottomBar;
    private TrimBar trimBar;
    private Toolbar toolbar;
    /**
     * Rebuilt by each updateSurfaceSize call and handed to every engine play and seek call, so the
     * surface must be sized before playback starts.
     */
    private com.dranoto.slowmo.PreviewSettings slowMoParams;
    /**
     * Video length in milliseconds from the engine; it stays 0 when the source fails to load in
     * onCreate.
     */
    private long durationMs;
    private String videoPath;
    /**
     * Fade-in length in milliseconds used when the toolbar is shown; hiding passes 0 instead.
     */
    private static int TOOLBAR_ANM_DURATION = 250;
    /**
     * Controls hide 4000 ms after the last showControls call.
     */
    private static final long DELAY_TIME_HIDE_TRIM_BAR = 4 * 1000;
    private ViewGroup bottomBarBackground;
    private Runnable hideControlsRunnable;
    private Animation fadeOutAnimation;
    private AudioManager audioManager;
    private View decorView;
    /**
     * Set from the "is-camera-review" extra; it shows the screen over the lock screen and closes
     * the activity when the screen turns off.
     */
    private boolean cameraReview = false;
    private String mMediaItemPath;

    /**
     * Carries work onto the main thread: what 0 starts playback at arg1 seconds, and what 1 moves
     * the time bar to arg1 against the duration in seconds.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // arg1 holds seconds, so a scrub stop at 7 resumes playback at 7000 ms.
                    long seekMsec = msg.arg1 * 1000;
                    playPreview(seekMsec);
                    break;
                case 1:
                    int time = msg.arg1;
                    timeBar.updateTime(time, (int) durationMs / 1000, 0, 0);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slowmo_play_activity);
        Intent intent = getIntent();
        // Read before the views are set up because onStart and screenOffReceiver change behaviour
        // based on it.
        cameraReview = intent.getBooleanExtra("is-camera-review", false);
        decorView = getWindow().getDecorView();
        surfaceView = (TextureView) findViewById(R.id.surface_view);
        videoFrame = (FrameLayout) findViewById(R.id.frame_video);
        playPauseButton = (ImageButton) findViewById(R.id.btn_play_pause);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        videoEditBottomBar = (LinearLayout) findViewById(R.id.video_edit_bottom_bar);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        bottomBarLayout = (FrameLayout) findViewById(R.id.bottom_bar_layout);
        controlPanel = (RelativeLayout) findViewById(R.id.videoplayerControlPanel);
        shareButton = (ImageButton) controlPanel.findViewById(R.id.video_share);
        editButton = (ImageButton) controlPanel.findViewById(R.id.video_edit);
        favouriteButton = (ImageButton) controlPanel.findViewById(R.id.video_favourite);
        deleteButton = (ImageButton) controlPanel.findViewById(R.id.video_delete);
        themesButton = (ImageButton) controlPanel.findViewById(R.id.video_themes);
        toolbarBackground = findViewById(R.id.toolbar_background);
        bottomBarBackground = (ViewGroup) findViewById(R.id.bottom_bar_background);

        shareButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        editButton.setVisibility(View.VISIBLE);
        themesButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        themesButton.setOnClickListener(this);

        // The listener pauses the engine while the user drags, seeks the preview on each move, and
        // on release either resumes or stays paused depending on the state before the drag began.
        timeBar = new TimeBar(this, new TimeBar.TimeBarListener() {
            // Holds the playState seen when the drag began, so a paused video stays paused after
            // scrubbing.
            int previousPlayState = -1;

            @Override
            public void onScrubStarted() {
                cancelHideControls();
                // Must be captured before playState is forced to 1 just below, or the resume check
                // in onScrubStopped would never see 0.
                previousPlayState = playState;
                slowMo.pausePreview();
                playState = 1;
            }

            @Override
            public void onScrubbing(int time) {
                // The time bar reports seconds while the engine seeks in milliseconds, so 12
                // becomes 12000.
                seekPreview(time * 1000L);
                timeBar.updateTime(time, (int) durationMs / 1000, 0, 0);
            }

            @Override
            public void onScrubStopped(int time, int trimStartTime, int trimEndTime) {
                // Restarts the 4-second hide timer that onScrubStarted cancelled.
                showControls();
                seekPreview(time * 1000L);
                timeBar.updateTime(time, (int) durationMs / 1000, 0, 0);
                if (previousPlayState == 0) {
                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = time;
                    // resume playback from the new position after a short delay
                    messageHandler.sendMessageDelayed(message, 1000);
                } else {
                    slowMo.pausePreview();
                    playState = 1;
                }
            }
        });

        timeBar.setScrubbing(true);
        timeBar.setShowSloMoView(true);
        // The time bar is added below the trim bar in the bottom bar layout, pushed down by the
        // height of one trim bar.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                (int) getResources().getDimension(R.dimen.timebar_height));

        params.topMargin = (int) getResources().getDimension(R.dimen.single_trimbar_height);
        bottomBarLayout.addView(timeBar, params);
        applyMargins(toolbar, false);
        setActionBar(toolbar);
        // Runs after setActionBar so getActionBar returns the toolbar-backed bar to configure.
        setupActionBar();
        initSlowMo(this);
        // Both videoUri and mMediaItemPath must be set before the favourite icon, edit buttons and
        // later clicks look up the media item.
        videoUri = intent.getData();
        mMediaItemPath = intent.getStringExtra("media-item-path");
        // Without the extra, the path is looked up from the URI; if that fails too, mMediaItemPath
        // stays null.
        if (mMediaItemPath == null) {
            Path itemPath = ComponentInitializer.findPath(this, videoUri);
            if (itemPath != null) {
                mMediaItemPath = itemPath.toString();
            }
        }
        MediaItem detailsItem = (MediaItem) getDataManager().getMediaObject(mMediaItemPath);
        // Only CachedItem carries a favourite flag; other items keep the layout's default icon.
        if (detailsItem instanceof CachedItem) {
            updateFavouriteIcon(((CachedItem) detailsItem).favourite);
        }

        trimBar = (TrimBar) findViewById(R.id.trimbar);
        // The trim bar only shows the slow-motion range and play progress here, with trimming and
        // editing turned off.
        trimBar.setShowTrimView(false);
        trimBar.setShowSloMoView(true);
        trimBar.setEditMode(false);
        applyMargins(videoEditBottomBar, false);

        videoPath = resolveVideoPath(videoUri, getContentResolver());
        appLog.info(TAG, "::onActivityResult: path = " + videoPath);

        if (videoPath != null && slowMo != null && !TextUtils.isEmpty(videoPath)) {
            // The duration is read and playback is set up only when the path loads; otherwise the
            // error is logged and the screen stays, without playback, for share, delete and edit.
            try {
                slowMo.setSourcePath(videoPath);
                durationMs = slowMo.getVideoDuration();
                // The surface listener is registered only after the source loads, so playback can
                // start from onSurfaceTextureAvailable only for a loadable video.
                surfaceView.setSurfaceTextureListener(this);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
                trimBar.setVideoPath(videoPath);
                // Converts the duration to whole seconds for the trim bar, so 8500 ms gives 8.
                trimBar.setDuration((int) durationMs / 1000);
                trimBar.setTrimTopMargin(layoutParams.topMargin);
            } catch (Exception e) {
                appLog.error(TAG, "::onCreate: cannot load video " + videoPath, e);
            }
        }

        // Posted by showControls after the delay; it only starts the fade of the trim bar, and the
        // fade's start hides the rest.
        hideControlsRunnable = new Runnable() {

            @Override
            public void run() {
                hideTrimBar();
            }
        };

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.player_out);
        // The activity listens to this fade so that onAnimationStart can hide all controls once
        // the trim bar starts fading.
        fadeOutAnimation.setAnimationListener(this);
        // Shows the controls at launch and schedules the first auto-hide.
        showControls();

        // Edit and themes stay visible only when the item can be edited.
        if (!ComponentInitializer.isEditable(detailsItem)) {
            editButton.setVisibility(View.GONE);
            themesButton.setVisibility(View.GONE);
        }

        // Registered here and unregistered in onDestroy; only screen-off matters, and only in
        // camera review.
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, screenFilter);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onStart() {
        if (cameraReview) {
            Window win = getWindow();
            // Added before super.onStart so the window can appear over the lock screen when
            // launched from camera review.
            win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        // A toolbar that is not visible means the controls were hidden, so full-screen mode is
        // restored to match.
        setFullScreen(toolbar.getVisibility() != View.VISIBLE);
        // resumePosition is saved in milliseconds by pausePlayback during onPause, so returning
        // redraws the frame where playback stopped without restarting it.
        if (resumePosition > 0) {
            seekPreview(resumePosition);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Resizes the video for the new orientation and rebuilds slowMoParams before any further
        // play or seek.
        updateSurfaceSize(getResources()
                .getConfiguration()
                .orientation);
        // A visibility of 0 means no system UI flags are set, which is the state
        // setControlsVisible(true) leaves; any pending auto-hide is then cancelled.
        boolean homeScreen = decorView.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE;
        if (homeScreen) {
            messageHandler.removeCallbacks(hideControlsRunnable);
        }

        // Reapplies the side margins, since the navigation bar may have moved to another edge.
        applyMargins(toolbar, false);
        applyMargins(videoEditBottomBar, false);
    }

    /**
     * Sets the bottom margin of the edit bar from the navigation bar height, but only in landscape
     * with a navigation bar present.
     */
    public void updateBottomBarMargin() {
        ActionBarLayout insets = getWindowInsets();
        final float highlightMargin = getResources().getDimension(R.dimen.trimbar_indicator_height);
        // Refreshes the insets before they are read, so a rotation is reflected.
        insets.update(true);

        int marginBottom = 0;

        if (insets.hasNavigationBar() && ScreenUtils.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
            marginBottom = insets.getNavigationBarHeight();
        }

        if (ScreenUtils.hasTranslucentToolbar(this, getToolbar())) {
            insets.clearStatusBarInset();
        }

        FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) videoEditBottomBar.getLayoutParams();
        // The layout's margin_bottom_layout dimension is subtracted, so with no navigation bar the
        // margin is negative, for example 0 - 16 = -16 pixels.
        layoutParams.bottomMargin = (int) (marginBottom - getResources().getDimension(R.dimen.margin_bottom_layout));
        videoEditBottomBar.setLayoutParams(layoutParams);
    }

    @Override
    public void applyMargins(final View view, boolean update) {
        if (view == null) {
            return;
        }

        if (systemBarHelper == null) {
            return;
        }

        final ActionBarLayout insets = systemBarHelper.getInsets();
        insets.refresh();
        final ViewGroup.LayoutParams rawParams = view.getLayoutParams();
        // Views whose parent layout has no margin parameters are left unchanged.
        if (!ViewGroup.MarginLayoutParams.class.isInstance(rawParams)) {
            return;
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rawParams;
        if (insets.hasNavigationBar() && ScreenUtils.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.rightMargin = insets.getNavigationBarWidth();

            // Linear bars get half the bar width on the left as well, for example 48 right and 24
            // left when the bar is 48 pixels.
            if (view instanceof LinearLayout) {
                layoutParams.leftMargin = insets.getNavigationBarWidth() / 2;
            }
        } else {
            layoutParams.rightMargin = 0;
            layoutParams.leftMargin = 0;
        }

        if (update) {
            // A translucent toolbar draws under the status bar, so the top margin is 0 instead of
            // the status bar height.
            if (ScreenUtils.hasTranslucentToolbar(this, toolbar)) {
                layoutParams.topMargin = 0;
            } else {
                layoutParams.topMargin = insets.getStatusBarHeight();
            }
        }

        view.setLayoutParams(layoutParams);
    }

    private void setupActionBar() {

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Clears the title so only the back arrow appears on the toolbar.
            actionBar.setTitle("");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    /**
     * Static method to resolve the media path for a video
     * 
     * @param muri
     *            - URI to the media item uri of the video
     * @param cR
     *            - ContentResolver
     * @return the string path
     */
    public static String resolveVideoPath(Uri muri, ContentResolver cR) {
        // Returns whatever the helper finds for the URI, which may be null; onCreate then skips
        // loading the engine.
        return ComponentInitializer.getFilePath(cR, muri);
    }

    /**
     * Copies the trim bar's range and slow-motion range, in seconds, into the engine in
     * milliseconds, so 3 becomes 3000. The speed is always fixed at 4x. Every play and seek calls
     * this first, so edits to the bar take effect on the next call.
     */
    private void configureEngine() {

        slowMo.setTrimStart((long) (trimBar.getTrimStart() * 1000));
        slowMo.setTrimEnd((long) (trimBar.getTrimEnd() * 1000));
        slowMo.setSlowMoStart((long) (trimBar.getSlowMoStart() * 1000));
        slowMo.setSlowMoEnd((long) (trimBar.getSlowMoEnd() * 1000));
        slowMo.setSpeed(SlowMoEngine.Speed.SLOW_4X);
    }

    /**
     * Sizes the texture view to the video's aspect ratio inside videoFrame and rebuilds
     * slowMoParams from the result. The frame may still report the old orientation, so width and
     * height are swapped to match mPlayOrientation; any other value, such as the -1 from
     * resetSurfaceSize, keeps them as measured. slowMoParams is replaced on every call and must
     * exist before playPreview or seekPreview hand it to the engine.
     */
    private void updateSurfaceSize(final int mPlayOrientation) {
        updateBottomBarMargin();
        // The frame's current size may still reflect the previous orientation, which is why the
        // swaps below follow.
        int viewWidth = videoFrame.getWidth();
        int viewHeight = videoFrame.getHeight();
        // landscape screen: make the width the longer side
        if (mPlayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (viewWidth < viewHeight) {
                int tmp = viewHeight;
                // swap width and height values
                viewHeight = viewWidth;
                viewWidth = tmp;
            }

            // portrait screen: make the height the longer side
        } else if (mPlayOrientation == Configuration.ORIENTATION_PORTRAIT) {

            if (viewWidth > viewHeight) {
                int tmp = viewHeight;
                // swap width and height values
                viewHeight = viewWidth;
                viewWidth = tmp;
            }
        }

        // Example: frame 1080x1920 in portrait and a 1920x1080 video that is not rotated gives a
        // height of 1080 * 1080 / 1920 = 607, so the view becomes 1080x607.
        int videoWidth = slowMo.getWidth();
        int videoHeight = slowMo.getHeight();
        // fit video width on screen and video height changed accord
        if (!slowMo.isRotated()) {
            viewHeight = (int) (viewWidth * videoHeight * 1.0f / videoWidth);

        } else {
            // fit video height on screen and video width changed accord
            viewWidth = (int) (viewHeight * videoWidth * 1.0f / videoHeight);
        }
        // Resize the texture view accordingly
        ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();
        surfaceParams.width = viewWidth;
        surfaceParams.height = viewHeight;
        surfaceView.setLayoutParams(surfaceParams);
        slowMoParams = new com.dranoto.slowmo.PreviewSettings();
        // The preview always runs at 30 frames per second at the computed view size.
        slowMoParams.setFrameRate(30);
        slowMoParams.setHeight(viewHeight);
        slowMoParams.setWidth(viewWidth);
    }

    private void resetSurfaceSize() {
        // -1 matches neither orientation constant, so the measured frame size is used without
        // swapping.
        updateSurfaceSize(-1);
    }

    /**
     * Shows the play icon, pauses the engine, releases audio focus and saves the time bar
     * position, in milliseconds, into resumePosition for onResume.
     */
    private void pausePlayback() {
        playPauseButton.setSelected(false);
        playPauseButton.setImageResource(R.drawable.ic_video_play);
        playPauseButton.setContentDescription(getResources().getString(R.string.accessibility_play_video));
        slowMo.pausePreview();
        playState = 1;
        audioManager.abandonAudioFocus(audioFocusListener);
        // save play position
        resumePosition = (long) (timeBar.getCurrentTime() * 1000);
    }

    private void resumeFromCurrentPosition() {
        // Converts the time bar's seconds to milliseconds, so playback continues where the bar
        // shows.
        playPreview((long) (timeBar.getCurrentTime() * 1000));
    }

    /**
     * Marks the state as playing, shows the pause icon, pushes the current ranges into the engine
     * and starts the preview at the given millisecond position. Transient audio focus is requested
     * only after the engine call is made.
     */
    private void playPreview(final long currentPosition) {

        if (surfaceView == null) {
            appLog.error(TAG, "playPreview()# mTextureView is null", new Exception());
            return;
        }

        playState = 0;
        playPauseButton.setSelected(true);
        playPauseButton.setImageResource(R.drawable.ic_video_pause);
        playPauseButton.setContentDescription(getResources().getString(R.string.accessibility_pause_video));
        configureEngine();
        slowMo.playPreview(surfaceView, new SlowMoEngine.ProgressListener() {
            @Override
            public void onProgress(final int state, final float percentage) {

                // The engine's percentage is rounded before it goes to the trim bar's progress.
                trimBar.setProgress(Math.round(percentage));
                // Example: a percentage of 50000 with durationMs 8000 gives 50000 / 100000 * 8000
                // = 4000.
                final int time = (int) (percentage / 100000 * durationMs);
                Message message = new Message();
                message.what = 1;
                message.arg1 = time;
                // The time bar is updated through messageHandler, so the update runs on the main
                // thread.
                messageHandler.sendMessage(message);

                // At the end of playback, the activity pauses, the progress goes back to 0 and the
                // time bar goes back to 0.
                if (state == SlowMoEngine.PROGRESS_FINISHED && percentage == 100) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SlowMoActivity.this.pausePlayback();
                            trimBar.setProgress(0.0f);
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = 0;
                            messageHandler.sendMessage(message);
                        }
                    });
                }

                playPauseButton.post(new Runnable() {
                    @Override
                    public void run() {

                        // Re-enables the button that onClick disabled, but only once the engine
                        // reports the state that matches the button's selection: started while
                        // selected, or paused while not selected.
                        if (!playPauseButton.isEnabled() && playPauseButton.isSelected() && state == SlowMoEngine.PROGRESS_STARTED) {
                            playPauseButton.setEnabled(true);
                        }

                        if (!playPauseButton.isEnabled() && !playPauseButton.isSelected() && state == SlowMoEngine.PROGRESS_PAUSED) {
                            playPauseButton.setEnabled(true);
                        }
                    }
                });
            }
        }, slowMoParams, currentPosition);

        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Closes the activity when the screen turns off, but only during camera review; screen-on is
     * ignored.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    if (cameraReview) {
                        finish();
                    }
                }
            }
        }
    };
    /**
     * Last paused position in milliseconds; onResume seeks to it only when it is greater than 0.
     */
    private long resumePosition = 0;
    private Uri videoUri;
    /**
     * Tri-state: null until a focus loss records whether playback was running; it is reset to null
     * only when focus comes back and playback resumes.
     */
    private Boolean resumeOnFocus;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // A finger lift anywhere the views don't consume toggles the controls; showing
                // them also restarts the auto-hide timer.
                if (controlsVisible) {
                    setControlsVisible(false);
                } else {
                    showControls();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.slomo_play, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_details:
                openDetails();
                break;
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    private void openDetails() {
        // Does nothing when no media item path could be resolved in onCreate.
        if (mMediaItemPath != null) {
            Intent intent = new Intent("com.ralsalia.gallery.DetailsAction");
            MediaItem detailsItem = (MediaItem) getDataManager().getMediaObject(mMediaItemPath);
            intent.putExtra("media-item-path", detailsItem.getPath().toString());
            startActivity(intent);
        }
    }

    @Override
    public void onExportFinished(String path) {
        // Passes the exported file's path together with this activity's media item to the helper.
        ComponentInitializer.notifyExported(this, path, (MediaItem) getDataManager().getMediaObject(mMediaItemPath));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the position here lets onResume restore the frame, and it releases audio focus
        // while the activity is in the background.
        pausePlayback();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView.getId() == R.id.btn_play_pause) {
            // Checked resumes from the time bar position; unchecked pauses the engine without
            // touching the icon or audio focus.
            if (isChecked) {
                resumeFromCurrentPosition();

            } else {
                playState = 1;
                slowMo.pausePreview();
            }
            showControls();
        }
    }

    @Override
    public void onClick(View view) {
        // Any button tap keeps the controls on screen and restarts the hide timer.
        showControls();
        // Looked up on every click so share, edit, themes and favourite act on the current item.
        MediaItem detailsItem = (MediaItem) getDataManager().getMediaObject(mMediaItemPath);
        switch (view.getId()) {
            case R.id.video_share:
                shareVideo(detailsItem);
                break;
            case R.id.video_edit:
                openEditor(detailsItem);
                break;
            case R.id.video_themes:
                // Pauses before the theme editor opens so playback does not continue behind it.
                pausePlayback();
                startThemeEditor(this, detailsItem.getItemPath());
                break;
            case R.id.video_favourite:
                if (detailsItem instanceof CachedItem) {
                    CachedItem cachedItem = (CachedItem) detailsItem;
                    // The icon is redrawn from the item's flag after the toggle, not from the old
                    // value.
                    cachedItem.toggleFavourite();
                    updateFavouriteIcon(cachedItem.favourite);
                }
                break;
            case R.id.video_delete:
                confirmDelete();
                break;
            case R.id.btn_play_pause:
                // The new state is the inverse of the current selection. The button stays disabled
                // until a later engine callback in playPreview enables it again.
                boolean isSelected = !view.isSelected();
                playPauseButton.setSelected(isSelected);
                appLog.info(TAG, ":::onClick: isSelected = " + view.isSelected());

                if (playPauseButton.isSelected()) {
                    playPauseButton.setImageResource(R.drawable.ic_video_pause);
                    playPauseButton.setContentDescription(getResources().getString(R.string.accessibility_pause_video));
                    playPauseButton.setEnabled(false);
                    resumeFromCurrentPosition();
                } else {
                    playPauseButton.setImageResource(R.drawable.ic_video_play);
                    playPauseButton.setContentDescription(getResources().getString(R.string.accessibility_play_video));
                    playPauseButton.setEnabled(false);
                    slowMo.pausePreview();
                    playState = 1;
                }

                break;
            default:
                break;
        }
    }

    private void confirmDelete() {
        // Nothing happens without a video URI; the delete uses the URI's last segment as the row
        // id in the external video table.
        if (videoUri != null) {
            String title = getResources().getQuantityString(R.plurals.delete_selection, 1);
            new AlertDialog.Builder(this).setMessage(title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The activity closes right after the delete, since the item it shows
                            // is gone.
                            getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id = ?",
                                    new String[]{videoUri.getLastPathSegment()});
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void shareVideo(MediaItem detailsItem) {
        if (detailsItem != null) {
            try {
                // Pauses first so the video is stopped while the share chooser is in front.
                pausePlayback();
                String contentType = detailsItem.getMimeType();
                Uri uri = detailsItem.getUri();

                final Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType(contentType);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
                applyFadeTransition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applied right after startActivity so it affects the transition into the started screen.
     */
    private void applyFadeTransition() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openEditor(MediaItem detailsItem) {
        if (detailsItem != null) {
            try {
                Intent intent = new Intent(this, VideoEditActivity.class);
                // Opens the video editor in slow-motion mode for this item, then closes this
                // screen so it is not left behind the editor.
                intent.putExtra("is-slo-mo", true);
                intent.setData(detailsItem.getUri());
                intent.putExtra("media-item-path", detailsItem.getItemPath());
                startActivity(intent);
                applyFadeTransition();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateFavouriteIcon(boolean isFavourite) {
        if (isFavourite) {
            favouriteButton.setImageResource(R.drawable.ic_fav_on);
        } else {
            favouriteButton.setImageResource(R.drawable.ic_fav);
        }
        // The bottom bar is redrawn so the new icon shows at once.
        bottomBarLayout.invalidate();
    }

    private void fadeOutView(View view) {
        // Only a visible view is faded, so a second hide call while the controls are already
        // hidden does not start the fade again.
        if (view.getVisibility() == View.VISIBLE) {
            view.startAnimation(fadeOutAnimation);
        }
    }

    private void cancelHideControls() {
        messageHandler.removeCallbacks(hideControlsRunnable);
        // Also clears any animation on the trim bar, so a fade that has not begun cannot hide the
        // controls that are about to be shown.
        trimBar.setAnimation(null);
    }

    /**
     * Cancels any pending hide, shows everything, then schedules a new hide
     * DELAY_TIME_HIDE_TRIM_BAR later, so each call pushes the hide back.
     */
    public void showControls() {
        cancelHideControls();
        setControlsVisible(true);
        messageHandler.postDelayed(hideControlsRunnable, DELAY_TIME_HIDE_TRIM_BAR);
    }

    private void hideTrimBar() {
        // The fade's onAnimationStart callback then hides all controls and enters immersive mode.
        fadeOutView(trimBar);
    }

    private void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        // The navigation bar translucency follows the controls on Lollipop and later only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTranslucentNavBar(visible);
        }

        if (visible == true) { // show the controls and system bars
            animateToolbar(true, TOOLBAR_ANM_DURATION);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            trimBar.setVisibility(View.VISIBLE);
            timeBar.setVisibility(View.VISIBLE);
            playPauseButton.setVisibility(View.VISIBLE);
            bottomBarLayout.setVisibility(View.VISIBLE);

        } else { // hide the controls and go immersive
            trimBar.setVisibility(View.INVISIBLE);
            timeBar.setVisibility(View.INVISIBLE);
            playPauseButton.setVisibility(View.INVISIBLE);
            bottomBarLayout.setVisibility(View.INVISIBLE);
            animateToolbar(false, 0);
            // Immersive sticky hides the status and navigation bars while the layout keeps its
            // full-screen size, so the video does not jump.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void animateToolbar(boolean isShow, int animaTime) {

        // Alpha is only a flag for direction: 1 means show and 0 means hide.
        final int alpha = isShow ? 1 : 0;

        // Returns early when the toolbar is already in the target state, so repeated calls do not
        // restart the fade.
        if ((alpha == 1 && toolbar.getVisibility() == View.VISIBLE) || (alpha == 0 && toolbar.getVisibility() == View.INVISIBLE)) {
            return;
        }

        AnimationSet anim = new AnimationSet(true);
        AlphaAnimation alphaAnimation = null;
        if (alpha == 1) {
            alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        }
        alphaAnimation.setDuration(animaTime);
        anim.addAnimation(alphaAnimation);
        toolbar.startAnimation(anim);

        // The backgrounds are shown when the fade starts in either direction and hidden, together
        // with the toolbar, only when a hide finishes.
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                toolbarBackground.setVisibility(View.VISIBLE);
                bottomBarBackground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (alpha == 1) {
                    toolbar.setVisibility(View.VISIBLE);
                } else {
                    toolbar.setVisibility(View.INVISIBLE);
                    toolbarBackground.setVisibility(View.INVISIBLE);
                    bottomBarBackground.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Pushes the current ranges into the engine and draws the frame at the given millisecond
     * position without starting playback; the completion callback does nothing.
     */
    private void seekPreview(final long seekTo) {
        if (surfaceView == null) {
            appLog.error(TAG, "seekPreview()# mTextureView is null", new Exception());
            return;
        }
        configureEngine();
        appLog.info(TAG, "::seekPreview seekTo = " + seekTo);
        slowMo.seekPreview(surfaceView, new SlowMoEngine.SeekCallback() {
            @Override
            public void onComplete() {

            }
        }, slowMoParams, seekTo);
    }

    /**
     * Unlike seekPreview, the completion callback here shows the play button, attaches its click
     * listener and starts playback from the time bar's current time.
     */
    private void seekPreviewAndResume(final long seekTo) {
        if (surfaceView == null) {
            appLog.error(TAG, "seekPreview()# mTextureView is null", new Exception());
            return;
        }
        configureEngine();
        appLog.info(TAG, "::seekPreview seekTo = " + seekTo);
        // The play button gets its click listener only here, so the button cannot be used until
        // the first seek after the surface appears has finished.
        slowMo.seekPreview(surfaceView, new SlowMoEngine.SeekCallback() {
            @Override
            public void onComplete() {
                appLog.info(TAG, "::onSeekCompleted seek = " + seekTo);
                // Posted to the button so the view changes and the playback start run on the main
                // thread.
                playPauseButton.post(new Runnable() {
                    @Override
                    public void run() {
                        playPauseButton.setVisibility(View.VISIBLE);
                        playPauseButton.setOnClickListener(SlowMoActivity.this);
                        resumeFromCurrentPosition();
                    }
                });

            }
        }, slowMoParams, seekTo);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        appLog.info(TAG, "::onSurfaceTextureAvailable: surface = " + surface + " size = " + width + " x " + height);
        // Sizes the view and builds slowMoParams before the seek, which needs them.
        resetSurfaceSize();
        // The trim bar position is in seconds, so 2 seeks to 2000 ms; playback then starts on its
        // own once the seek completes.
        seekPreviewAndResume(trimBar.getCurrentPlayPosition() * 1000L);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        appLog.info(TAG, "::onSurfaceTextureDestroyed: ");
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        appLog.info(TAG, "::onSurfaceTextureSizeChanged: size = " + width + " x " + height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        appLog.info(TAG, "::onSurfaceTextureUpdated: ");
    }

    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Holds the previous focus change, since what a regain does depends on the loss before it.
        int lastFocusState = -1;

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Pauses playback when focus is lost and resumes it when focus
            // comes back after a permanent loss.
            Log.e(TAG, "onAudioFocusChange: focusState- " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:

                    // A regain after a duck-type loss changes nothing, and a regain after a
                    // transient loss falls through without resuming.
                    if (lastFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        // nothing to do
                    } else if (lastFocusState == AudioManager.AUDIOFOCUS_LOSS) {
                        // resume audio
                        if (audioManager != null) {
                            // After a permanent loss, playback resumes from the time bar when it
                            // is not already playing.
                            if (playState != 0) {
                                resumeFromCurrentPosition();
                                resumeOnFocus = null;
                            }
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Records whether playback was running at the first loss only; later losses
                    // keep that first answer.
                    if (resumeOnFocus == null) {
                        resumeOnFocus = playState == 0;
                    }
                    pausePlayback();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (resumeOnFocus == null) {
                        resumeOnFocus = playState == 0;
                    }
                    pausePlayback();
                    break;
            }
            lastFocusState = focusChange;
        }
    };

    @Override
    public void onAnimationStart(Animation animation) {
        // This fires when the trim bar fade begins, hiding every control at that moment rather
        // than when the fade ends.
        setControlsVisible(false);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
