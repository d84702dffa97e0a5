/*
 * Shows a video detail page: a StreamLoader resolves the page URL, and on onStreamReady the screen
 * fills a related-video list and builds a PlaybackHandle for the returned Uri. Playback position
 * travels as PlaybackInfo: it comes in with the intent, is saved on source errors, goes to and
 * back from SinglePlayerActivity for fullscreen, and is returned to the caller on finish. A
 * NetworkHelper listener pauses playback behind a mobile-data prompt unless the user chose to
 * continue, resumes it on Wi-Fi, and rebuilds the player after an error once a network is
 * reachable again. When playback ends, or fullscreen returns asking to continue, the page finishes
 * and opens the first related video.
 */
package com.ralsalia.gallery3d.tubeyeah.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.tubeyeah.video.list.RelatedVideoAdapter;
import com.ralsalia.gallery3d.tubeyeah.video.bean.DetailVideoBean;
import com.ralsalia.gallery3d.tubeyeah.video.util.StreamLoader;
import com.ralsalia.gallery3d.tubeyeah.video.util.StreamUtils;
import com.ralsalia.gallery3d.tubeyeah.video.toro.media.PlaybackInfo;
import com.ralsalia.gallery3d.tubeyeah.video.toro.player.LocalMediaSource;
import com.ralsalia.gallery3d.tubeyeah.video.toro.player.PlaybackHandle;
import com.ralsalia.gallery3d.util.NetworkHelper;

import org.schabi.newpipe.extractor.stream.StreamInfo;

public class VideoDetailActivity extends VideoBaseActivity implements View.OnClickListener, StreamLoader.LoadListener, NetworkHelper.NetworkListener {

    private static final String TAG = VideoDetailActivity.class.getSimpleName();

    /**
     * Tags the fullscreen launch so onActivityResult only handles results coming back from
     * SinglePlayerActivity.
     */
    private static final int REQUEST_CODE_SINGLE_PLAYER = 100;

    private View emptyRefreshTip;
    private RecyclerView recyclerView;
    private RelatedVideoAdapter adapter;
    private View titleBackView;
    private ImageView playButton;
    private ImageView pauseButton;
    private View fullscreenView;
    private SimpleExoPlayerView playerView;
    private ViewGroup controlsContainer;
    private View loadDataView;
    private View loadingView;
    private PlaybackHandle player;
    private StreamLoader presenter;

    /**
     * -1 means no caller slot: finishWithResult sets a result only when order is not -1, and
     * recommended videos are always opened with -1.
     */
    private int order = -1;
    private String pageUrl;
    /**
     * Start position from the intent; it is replaced by the fullscreen result, so a later restart
     * resumes from there.
     */
    private PlaybackInfo initialPlaybackInfo;
    /**
     * Captured only for source errors raised while playing; currentPlaybackInfo prefers it over
     * the initial position while playerError is set.
     */
    private PlaybackInfo errorPlaybackInfo;
    private String title;
    private String viewCount;
    private View mobileDataView;

    /**
     * Kept so the fullscreen screen and the restart after an error can reuse the resolved stream.
     */
    private Uri streamUri;

    /**
     * True until the first ready state is handled; reset before a restart so the new player starts
     * itself once ready.
     */
    private boolean firstLoadPending;

    /**
     * Once true, mobile networks no longer pause playback; it is passed on to fullscreen and to
     * the caller's result.
     */
    private boolean continueOnMobileData = false;
    private boolean playerError = false;
    /**
     * Makes the "play" analytics event fire at most once per activity instance, though ready
     * states repeat.
     */
    private boolean playReportPending;
    private String source;

    public static Intent createIntent(Context context, int order, String pageUrl, PlaybackInfo playbackInfo,
                                      String title, String viewCount) {
        // Defaults to prompting on mobile data and tags the source as "local".
        return createIntent(context, order, pageUrl, playbackInfo, title, viewCount, false, "local");
    }

    /**
     * The bundle keys must match those read in loadIntentExtras; playbackInfo may be null, as from
     * playRecommended, in which case currentPlaybackInfo falls back to a fresh PlaybackInfo.
     */
    public static Intent createIntent(Context context, int order, String pageUrl, PlaybackInfo playbackInfo,
                                      String title, String viewCount, boolean continueOnMobileData, String source) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("toro:demo:custom:player:order", order);
        bundle.putString("custom:news:name", pageUrl);
        bundle.putParcelable("toro:demo:custom:player:info", playbackInfo);
        bundle.putString("custom:player:name", title);
        bundle.putString("custom:view:count", viewCount);
        bundle.putBoolean("custom:continue:in:mobile:data", continueOnMobileData);
        bundle.putString("custom:source", source);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        setContentView(R.layout.activity_video_details);

        // Both flags are set before loading starts because the player and loader callbacks read
        // them.
        firstLoadPending = true;
        playReportPending = true;

        // Extras come first since initPresenter loads pageUrl, and views are bound before the load
        // because its callbacks update them.
        loadIntentExtras();
        bindViews();
        initPresenter();
        NetworkHelper.getInstance().addListener(this);

        Bundle bundle = new Bundle(3);
        bundle.putString("event_name", "video_detail");
        bundle.putString("action", "show");
        bundle.putString("source", source);
        Analytics.getInstance().logEvent(bundle);
    }

    private void loadIntentExtras() {
        final Bundle bundle = getIntent().getExtras();
        // Without extras the fields keep their defaults: order -1, null pageUrl and a null source
        // rather than "unknown".
        if (bundle != null) {
            order = bundle.getInt("toro:demo:custom:player:order", -1);
            pageUrl = bundle.getString("custom:news:name");
            initialPlaybackInfo = bundle.getParcelable("toro:demo:custom:player:info");
            title = bundle.getString("custom:player:name");
            viewCount = bundle.getString("custom:view:count", "0");
            continueOnMobileData = bundle.getBoolean("custom:continue:in:mobile:data", false);
            source = bundle.getString("custom:source", "unknown");
        }
    }

    private void bindViews() {
        loadDataView = findViewById(R.id.load_data_view);
        // The page opens in its loading state; showStreamInfo or showEmptyView replaces it.
        loadDataView.setVisibility(View.VISIBLE);
        emptyRefreshTip = findViewById(R.id.empty_refresh_tip);
        emptyRefreshTip.setVisibility(View.GONE);
        emptyRefreshTip.setOnClickListener(this);

        titleBackView = findViewById(R.id.title_back_view);
        titleBackView.setOnClickListener(this);
        fullscreenView = findViewById(R.id.iv_fullscreen);
        fullscreenView.setOnClickListener(this);
        loadingView = findViewById(R.id.pb_loading);

        playButton = (ImageView) findViewById(R.id.exo_play);
        pauseButton = (ImageView) findViewById(R.id.exo_pause);
        // The play and pause buttons share this parent, which pauseForMobileData removes them from
        // and resumeAfterMobileData adds them back to.
        controlsContainer = (ViewGroup) playButton.getParent();

        mobileDataView = findViewById(R.id.mobile_data_view);
        mobileDataView.setOnClickListener(this);
        findViewById(R.id.mobile_data_continue_btn).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.vd_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(new PlaybackControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int i) {
                // The back and fullscreen buttons take the same visibility value as the
                // controller, so they hide and show with it.
                titleBackView.setVisibility(i);
                fullscreenView.setVisibility(i);
            }
        });
    }

    private void initPresenter() {
        presenter = new StreamLoader();
        presenter.setListener(this);
        // The outcome arrives asynchronously through onStreamReady, with a null StreamInfo meaning
        // failure.
        presenter.loadStream(pageUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only resumes an existing player; if the stream is still loading nothing happens here.
        if (player != null && !player.isPlaying()) {
            player.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Resets the page to the loading state and requests the same URL again.
     */
    private void retryLoad() {
        emptyRefreshTip.setVisibility(View.GONE);
        loadDataView.setVisibility(View.VISIBLE);
        presenter.loadStream(pageUrl);
    }

    private void showStreamInfo(StreamInfo streamInfo, Uri uri) {
        recyclerView.setVisibility(View.VISIBLE);
        emptyRefreshTip.setVisibility(View.GONE);
        loadDataView.setVisibility(View.GONE);

        // A new adapter is built on each successful load, headed by the title and view count from
        // the intent.
        adapter = new RelatedVideoAdapter(this, new DetailVideoBean(title, viewCount, pageUrl));
        adapter.setSource(source);
        recyclerView.setAdapter(adapter);
        adapter.showStreamInfo(streamInfo);

        // The spinner stays until the player reports the ready state.
        loadingView.setVisibility(View.VISIBLE);

        startPlayer(uri);
    }

    private void startPlayer(Uri uri) {
        // A new handle is made on each call, since startPlayer also serves the restart after an
        // error.
        player = new PlaybackHandle(playerView, 0, false);
        LocalMediaSource mediaSource = new LocalMediaSource(this, uri);
        PlaybackHandle.ListenerRegistry listenerRegistry = new PlaybackHandle.ListenerRegistry();
        listenerRegistry.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // 3: ready
                if (playbackState == 3) {
                    playerError = false;
                    loadingView.setVisibility(View.GONE);
                    playerView.setUseController(true);
                    playerView.showController();
                    // On the first ready state the player either stops for the mobile-data prompt,
                    // with the return skipping the check below, or starts playing.
                    if (firstLoadPending) {
                        firstLoadPending = false;
                        if (!continueOnMobileData && NetworkHelper.getInstance().isMobileNetwork()) {
                            pauseForMobileData(false);
                            return;
                        }
                        reportPlayEvent();
                        player.play();
                    }

                    // Every later ready state with playWhenReady re-checks the network;
                    // pauseForMobileData(true) acts only if the player is already playing.
                    if (playWhenReady) {
                        reportPlayEvent();
                        if (!continueOnMobileData && NetworkHelper.getInstance().isMobileNetwork()) {
                            pauseForMobileData(true);
                        }
                    }

                // 4: ended
                } else if (playbackState == 4 &&
                        !playWhenReady) {
                    // Ending without playWhenReady leaves this page for the first related video
                    // and logs completion.
                    playRecommended();

                    Bundle bundle = new Bundle(3);
                    bundle.putString("event_name", "video_play_option");
                    bundle.putString("action", "complete");
                    bundle.putString("source", "detail");
                    Analytics.getInstance().logEvent(bundle);
                }
            }

            @Override
            public void onRepeatModeChanged(int reason) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The position is saved only for a source error during playback; otherwise a
                // restart resumes from the initial position.
                if (player != null && player.isPlaying() &&
                        error.type == ExoPlaybackException.TYPE_SOURCE) {
                    errorPlaybackInfo = currentPlaybackInfo();
                }
                loadingView.setVisibility(View.VISIBLE);
                playerError = true;
                // Leaving player null together with playerError is what onNetworkStatusChanged checks
                // before it builds a new player.
                player.release();
                player = null;
            }

            @Override
            public void onPositionDiscontinuity() {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters metadata) {

            }
        });
        player.addEventListener(listenerRegistry);
        // A parse failure shows the retry view without setting playerError, so network changes do
        // not rebuild this player.
        try {
            player.prepare(mediaSource);
        } catch (ParserException e) {
            e.printStackTrace();
            player.release();
            player = null;
            loadingView.setVisibility(View.GONE);
            showEmptyView();
            return;
        }
        // This runs after a successful prepare. On a restart it restores the saved error
        // position or the initial position.
        player.setPlaybackInfo(currentPlaybackInfo());
    }

    /**
     * Called from each ready state with playWhenReady, but logs only once thanks to
     * playReportPending.
     */
    private void reportPlayEvent() {
        if (playReportPending) {
            playReportPending = false;
            Bundle bundle = new Bundle(3);
            bundle.putString("event_name", "video_play_option");
            bundle.putString("action", "play");
            bundle.putString("source", "detail");
            Analytics.getInstance().logEvent(bundle);
        }
    }

    private void showEmptyView() {
        loadDataView.setVisibility(View.GONE);
        emptyRefreshTip.setVisibility(View.VISIBLE);
    }


    // Pauses playback and asks the user before streaming over mobile data.
    private void pauseForMobileData(boolean playing) {
        // playing is false at the first ready state, before play starts, and true elsewhere; a
        // player whose state does not match, or a null player, is left alone.
        if (player != null && player.isPlaying() == playing) {
            // The controller stays visible with no play or pause buttons, so the prompt is the
            // only way forward.
            playerView.setControllerShowTimeoutMs(Integer.MAX_VALUE);
            playerView.setControllerHideOnTouch(false);
            player.pause();
            controlsContainer.removeView(playButton);
            controlsContainer.removeView(pauseButton);
            loadingView.setVisibility(View.GONE);
            mobileDataView.setVisibility(View.VISIBLE);
        }
    }

    private void resumeAfterMobileData() {
        // Acts only while the prompt is visible and a player exists, so Wi-Fi events without a
        // prompt change nothing.
        if (mobileDataView.getVisibility() == View.VISIBLE && player != null) {
            // Undoes pauseForMobileData: a 5000 ms hide timeout, hide on touch and the play and
            // pause buttons come back.
            playerView.setControllerShowTimeoutMs(5000);
            playerView.setControllerHideOnTouch(true);
            mobileDataView.setVisibility(View.GONE);
            playerView.showController();
            controlsContainer.addView(playButton);
            controlsContainer.addView(pauseButton);
            player.play();
            // playerError with a non-null player means a rebuilt player has not reached ready yet,
            // so the spinner shows until it does.
            if (playerError) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }


    // Falls back to the saved error or initial position when the player has none.
    private PlaybackInfo currentPlaybackInfo() {
        PlaybackInfo result;
        if (player != null) {
            result = player.getPlaybackInfo();
        } else {
            result = new PlaybackInfo();
        }
        // For example, after an error with errorPlaybackInfo saved, a null player yields that
        // saved info; with no error it yields the intent's info, or a fresh PlaybackInfo if none
        // was given.
        if (StreamUtils.isPlaceholder(result)) {
            if (playerError && errorPlaybackInfo != null) {
                result = errorPlaybackInfo;
            } else if (initialPlaybackInfo != null) {
                result = initialPlaybackInfo;
            } else {
                result = new PlaybackInfo();
            }
        }
        return result;
    }

    @Override
    public void onStreamReady(StreamInfo streamInfo, Uri uri) {
        // Keeps the Uri only on success; a null StreamInfo shows the tap-to-retry view.
        if (streamInfo != null) {
            streamUri = uri;
            showStreamInfo(streamInfo, uri);
        } else {
            showEmptyView();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_view:
                finishWithResult(true);
                break;

            case R.id.empty_refresh_tip:
                retryLoad();
                break;

            case R.id.iv_fullscreen:
                // centerSize is the current player view size; minSize starts equal to it and is
                // replaced by the video's own size when known, e.g. 1280 by 720.
                Point centerSize = new Point(playerView.getWidth(), playerView.getHeight());
                Point minSize = new Point(playerView.getWidth(), playerView.getHeight());
                SimpleExoPlayer player = playerView.getPlayer();
                if (player != null) {
                    Format videoFormat = player.getVideoFormat();
                    // -1 is the Format value for an unknown dimension, in which case the view size
                    // is kept.
                    if (videoFormat != null && videoFormat.width != -1 && videoFormat.height != -1) {
                        minSize.set(videoFormat.width, videoFormat.height);
                    }
                }
                startActivityForResult(SinglePlayerActivity.createIntent(this, order, streamUri, "", currentPlaybackInfo(),
                        centerSize, minSize, true, title,
                        continueOnMobileData), REQUEST_CODE_SINGLE_PLAYER);
                break;

            case R.id.mobile_data_continue_btn:
                // The choice holds for the rest of this page and is passed on to fullscreen and
                // back to the caller.
                continueOnMobileData = true;
                resumeAfterMobileData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNetworkStatusChanged(NetworkHelper.NetworkStatus status) {
        // On mobile data only a playing player is paused; on Wi-Fi any pending prompt is
        // dismissed.
        if (status.equals(NetworkHelper.NetworkStatus.NetworkReachableViaWWAN)) {
            if (!continueOnMobileData) {
                pauseForMobileData(true);
            }
        } else if (status.equals(NetworkHelper.NetworkStatus.NetworkReachableViaWiFi)) {
            resumeAfterMobileData();
        }
        // Rebuilds the player only after an error had nulled it; firstLoadPending makes the new
        // one autostart once ready, still subject to the mobile-data check.
        if (!status.equals(NetworkHelper.NetworkStatus.NetworkNotReachable) && playerError && player == null) {
            firstLoadPending = true;
            startPlayer(streamUri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fullscreen position becomes the new initial position, so later restarts and the
        // caller's result use it.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SINGLE_PLAYER && data != null) {
            PlaybackInfo resultInfo = data.getParcelableExtra("toro:demo:player:result:playback");
            boolean continuePlay = data.getBooleanExtra("player:result:state", false);
            initialPlaybackInfo = resultInfo;
            if (player != null) {
                player.setPlaybackInfo(resultInfo);
            }
            if (continuePlay) {
                playRecommended();
            }
        }
    }

    private void playRecommended() {
        // Uses the first related item; with none, this page stays open.
        DetailVideoBean videoBean = adapter.getFirstVideo();
        if (videoBean != null) {
            int order = -1;
            Intent intent = createIntent(this, order,
                    videoBean.url, null, videoBean.title, videoBean.viewCount, false, "recommend");
            // This page's result goes back with needContinue false, then the next page opens with
            // order -1, so it sets no result of its own.
            finishWithResult(false);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Same as the title back button, telling the caller to continue.
        finishWithResult(true);
    }

    public void finishWithResult(boolean needContinue) {
        // A result is set only when a player exists and an order was given; otherwise the page
        // just finishes.
        if (player != null && order != -1) {
            Intent resultData = new Intent();
            resultData.putExtra("toro:demo:player:result:order", order);
            resultData.putExtra("toro:demo:player:result:playback", currentPlaybackInfo());
            resultData.putExtra("custom:need:continue", needContinue);
            resultData.putExtra("custom:continue:in:mobile:data", continueOnMobileData);
            setResult(RESULT_OK, resultData);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Detaching both listeners keeps late loader or network callbacks from touching this
        // finished activity.
        presenter.setListener(null);
        NetworkHelper.getInstance().removeListener(this);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
