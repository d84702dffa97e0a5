/*
 * Drives one feed card that shows a thumbnail and, when its Container picks it, plays the card's
 * video inline. initialize resolves the video url from UriCache or through VideoPlayer and hooks
 * player events; play and pause swap the thumbnail and player views and store the position with
 * the Container; release tears the player down. A 101 message on the handler turns a stalled or
 * failed load into the error view, and NetworkHelper callbacks pause playback behind a mobile data
 * prompt or rebuild the player after an error. Taps go either to the Container or to the
 * OnVideoActionListener supplied by the adapter.
 */
package com.ralsalia.gallery3d.tubeyeah.video.list;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.tubeyeah.video.bean.News;
import com.ralsalia.gallery3d.tubeyeah.video.toro.Playable;
import com.ralsalia.gallery3d.tubeyeah.video.toro.ViewUtils;
import com.ralsalia.gallery3d.tubeyeah.video.toro.media.PlaybackInfo;
import com.ralsalia.gallery3d.tubeyeah.video.toro.player.PlaybackHandle;
import com.ralsalia.gallery3d.tubeyeah.video.toro.player.VideoPlayer;
import com.ralsalia.gallery3d.tubeyeah.video.toro.widget.Container;
import com.ralsalia.gallery3d.tubeyeah.video.util.StreamUtils;
import com.ralsalia.gallery3d.tubeyeah.video.util.UriCache;
import com.ralsalia.gallery3d.util.NetworkHelper;

import java.util.List;

import org.schabi.newpipe.extractor.stream.VideoStream;

public class VideoCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Playable, NetworkHelper.NetworkListener {

    private static final String TAG = VideoCardHolder.class.getSimpleName();

    public TextView titleView;
    private ImageView playIcon;
    public TextView viewsView;
    public TextView durationView;
    public RelativeLayout containerLayout;
    public ImageView thumbView;
    private View detailPanel;
    public RelativeLayout playerContainer;
    private SimpleExoPlayerView playerView;
    private ImageView fullscreenButton;
    private ProgressBar loadingBar;
    private ImageView noNetworkIcon;
    public ImageView errorIcon;
    public TextView errorText;

    private Container container;
    private ImageView exoPlayButton;
    private ImageView exoPauseButton;
    /**
     * Parent of the play and pause buttons; the mobile data prompt removes both from it, and
     * hiding the prompt adds them back.
     */
    private ViewGroup controlsParent;
    private View mobileDataView;
    /**
     * Null until a uri comes from the cache or from resolution in initialize.
     */
    private Uri videoUri;
    /**
     * Null before initialize, after release and after any player error; most methods check for
     * that.
     */
    private VideoPlayer player;
    /**
     * Set when a player error released the player; cleared once a new player reaches the ready
     * state.
     */
    private boolean hasError = false;
    /**
     * Cleared by resetState on each bind and set by the continue button or setMobileDataAllowed;
     * while false, mobile data triggers the prompt.
     */
    private boolean mobileDataAllowed;
    private OnVideoActionListener listener;
    /**
     * Position captured when a source error hits during playback, returned by
     * getCurrentPlaybackInfo while hasError is set.
     */
    private PlaybackInfo savedInfo;
    /**
     * Makes play log its analytics events only once per bind.
     */
    private boolean firstPlay = true;
    /**
     * Whether the first ready state since the last pause, release or rebuild was handled; keeps
     * the auto start in onPlayerStateChanged from running twice.
     */
    private boolean started;

    public VideoCardHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.co_item_title);
        playIcon = (ImageView) itemView.findViewById(R.id.iv_play);
        viewsView = (TextView) itemView.findViewById(R.id.co_item_views);
        durationView = (TextView) itemView.findViewById(R.id.duration);
        containerLayout = (RelativeLayout) itemView.findViewById(R.id.co_video_container);
        thumbView = (ImageView) itemView.findViewById(R.id.image);
        detailPanel = itemView.findViewById(R.id.detail_panel);
        playerContainer = (RelativeLayout) itemView.findViewById(R.id.rl_player);
        playerView = (SimpleExoPlayerView) itemView.findViewById(R.id.player);
        fullscreenButton = (ImageView) itemView.findViewById(R.id.iv_fullscreen);
        loadingBar = (ProgressBar) itemView.findViewById(R.id.pb_loading);
        noNetworkIcon = (ImageView) itemView.findViewById(R.id.iv_no_network);
        errorIcon = (ImageView) itemView.findViewById(R.id.iv_error);
        errorText = (TextView) itemView.findViewById(R.id.tv_error);
        exoPlayButton = (ImageView) itemView.findViewById(R.id.exo_play);
        exoPauseButton = (ImageView) itemView.findViewById(R.id.exo_pause);
        // The buttons' parent is captured once so they can be removed and re-added later.
        controlsParent = (ViewGroup) exoPlayButton.getParent();
        mobileDataView = itemView.findViewById(R.id.mobile_data_view);
        mobileDataView.setOnClickListener(this);
        itemView.findViewById(R.id.mobile_data_continue_btn).setOnClickListener(this);
        // 3 second auto hide at first; the mobile data prompt raises it to Integer.MAX_VALUE and
        // hiding the prompt sets 5 seconds.
        playerView.setControllerShowTimeoutMs(3000);
        playerView.setControllerVisibilityListener(new PlaybackControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                // Keeps the fullscreen button visible exactly while the controller is.
                fullscreenButton.setVisibility(visibility);
            }
        });
        // Controls stay off until the player reaches the ready state, where they are enabled.
        playerView.setUseController(false);

        containerLayout.setOnClickListener(this);
        errorIcon.setOnClickListener(this);
        playIcon.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        detailPanel.setOnClickListener(this);
    }

    public void setListener(OnVideoActionListener listener) {
        this.listener = listener;
    }

    public void resetState() {
        firstPlay = true;
        mobileDataAllowed = false;
    }

    public void setMobileDataAllowed(boolean mobileDataAllowed) {
        this.mobileDataAllowed = mobileDataAllowed;
    }

    /**
     * fromActive picks which case acts: true only when the handle is active, false only when it is
     * not, and nothing happens without a player. The pause, a controller that never hides or
     * reacts to touch, and the removed play and pause buttons leave the continue button as the way
     * to resume.
     */
    private void showMobileDataView(boolean fromActive) {
        PlaybackHandle handle = getPlaybackHandle();
        if (handle != null) {
            if (handle.isActive() == fromActive) {
                playerView.setControllerShowTimeoutMs(Integer.MAX_VALUE);
                playerView.setControllerHideOnTouch(false);
                handle.pause();
                controlsParent.removeView(exoPlayButton);
                controlsParent.removeView(exoPauseButton);
                loadingBar.setVisibility(View.GONE);
                mobileDataView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideMobileDataView(boolean fromActive) {
        PlaybackHandle handle = getPlaybackHandle();
        // Acts only while the prompt is showing, so the buttons are re-added only after
        // showMobileDataView removed them; adding a view that already has a parent throws.
        if (mobileDataView.getVisibility() == View.VISIBLE && handle != null) {
            playerView.setControllerShowTimeoutMs(5000);
            mobileDataView.setVisibility(View.GONE);
            playerView.showController();
            controlsParent.addView(exoPlayButton);
            controlsParent.addView(exoPauseButton);
            // Only callers reacting to an active state ask the Container to play; pause and
            // release pass false.
            if (fromActive) {
                container.requestPlayback(this);
            }
            if (hasError) {
                loadingBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Retry after an error: the failed player is released and the Container is called with a
        // null player.
        if (id == R.id.iv_error) {
            errorIcon.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            if (player != null) {
                player.release();
            }
            player = null;
            container.onPlayableClicked(this, null);
        } else if (id == R.id.iv_play || id == R.id.co_video_container) {
            // Hands the Container this card and its current player, which may be null.
            container.onPlayableClicked(this, player);
        } else if (id == R.id.iv_fullscreen) {
            if (listener != null) {
                // Passes the resolved videoUri, null until resolution finishes, with the current
                // position and the mobile data choice.
                listener.onPlayerClick(playerView, getPlayOrder(), videoUri, getCurrentPlaybackInfo(), titleView.getText().toString(),
                        mobileDataAllowed);
            }
        } else if (id == R.id.co_item_title || id == R.id.detail_panel) {
            // The News tag set by the adapter supplies the url and title; nothing is sent when it
            // is missing.
            News news = (News) itemView.getTag();
            if (listener != null && news != null) {
                listener.onItemClick(this, getPlayOrder(), news.videoUrl, getCurrentPlaybackInfo(), news.title, viewsView.getText().toString(),
                        mobileDataAllowed);
            }
        } else if (id == R.id.mobile_data_continue_btn) {
            // Holds until resetState, so the prompt does not return on later network changes or
            // plays for this bind.
            mobileDataAllowed = true;
            hideMobileDataView(true);
        }
    }

    @Override
    public View getPlayerView() {
        return playerView;
    }

    @Override
    public PlaybackInfo getCurrentPlaybackInfo() {
        // A fresh PlaybackInfo stands in when there is no player, and then normally falls into the
        // placeholder branch below.
        PlaybackInfo playbackInfo;
        if (player != null) {
            playbackInfo = player.getPlaybackInfo();
        } else {
            playbackInfo = new PlaybackInfo();
        }
        // A placeholder result is replaced by the info saved at a source error, or else by what
        // the Container stored for this play order, so container must already be set by
        // initialize.
        if (StreamUtils.isPlaceholder(playbackInfo)) {
            if (hasError && savedInfo != null) {
                playbackInfo = savedInfo;
            } else {
                playbackInfo = container.getSavedPlaybackInfo(getPlayOrder());
            }
        }
        return playbackInfo;
    }

    @Override
    public void initialize(Container c, final PlaybackInfo playbackInfo) {
        // Reads the News tag, so the adapter must have bound this holder first.
        final String videoUrl = ((News) itemView.getTag()).videoUrl;
        container = c;
        // The player and the network listener are created once per player lifetime; after release
        // or an error the next call builds a new one.
        if (player == null) {
            player = new VideoPlayer(container, this);
            NetworkHelper.getInstance().addListener(this);
        }
        // A cached uri skips url resolution and feeds the player at once.
        if (UriCache.getInstance().getCache().containsKey(videoUrl)) {
            videoUri = UriCache.getInstance().getCache().get(videoUrl);
            player.setMediaUri(videoUri);
            player.setPlaybackInfo(playbackInfo);
        } else {
            VideoPlayer.PlayerCallback callback = new VideoPlayer.PlayerCallback() {
                @Override
                public void onUriLoaded(Uri uri, List<VideoStream> videoStreams) {
                    // A failed resolution posts 101 immediately, so the error view goes through
                    // the same path as a 15 second timeout.
                    if (uri == null) {
                        handler.sendEmptyMessage(101);
                    } else {
                        UriCache.getInstance().getCache().put(videoUrl, uri);
                        videoUri = uri;
                        // The player may have been released while resolving; the uri is then only
                        // cached.
                        if (player != null) {
                            player.setMediaUri(uri);
                            player.setPlaybackInfo(playbackInfo);
                        }
                    }
                }
            };
            player.resolveVideoUrl(videoUrl, callback);
        }
        player.addEventListener(new ExoPlayer.EventListener() {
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
                // 4: playback ended, 3: ready to play
                if (playbackState == 4) {
                    containerLayout.setVisibility(View.VISIBLE);
                    playerContainer.setVisibility(View.INVISIBLE);
                    // The completion events fire only when playback ended with playWhenReady
                    // false; the Container is then notified.
                    if (!playWhenReady) {
                        Analytics.getInstance().logEvent("video_feed", "action", "complete");
                        Bundle bundle = new Bundle(3);
                        bundle.putString("event_name", "video_play_option");
                        bundle.putString("action", "complete");
                        bundle.putString("source", "feed");
                        Analytics.getInstance().logEvent(bundle);

                        container.onPlaybackCompleted(VideoCardHolder.this);
                    }
                } else if (playbackState == 3) {
                    // Reaching ready cancels the pending timeout and clears the error state before
                    // the controller is shown.
                    handler.removeMessages(101);
                    hasError = false;
                    loadingBar.setVisibility(View.GONE);
                    playerView.setUseController(true);
                    playerView.showController();
                    if (playWhenReady) {
                        // On mobile data without consent the prompt replaces playback and the rest
                        // of this handler is skipped, so started stays false.
                        if (!mobileDataAllowed && NetworkHelper.getInstance().isMobileNetwork()) {
                            showMobileDataView(true);
                            return;
                        }
                        started = true;
                        container.requestPlayback(VideoCardHolder.this);
                    }
                    // Runs only on a first ready state without playWhenReady: playback starts once
                    // if the player view is showing, unless mobile data needs consent first.
                    if (!started) {
                        started = true;
                        if (playerContainer.getVisibility() == View.VISIBLE && player != null) {
                            if (!mobileDataAllowed && NetworkHelper.getInstance().isMobileNetwork()) {
                                showMobileDataView(false);
                            } else {
                                player.play();
                            }
                        }
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // A source error while playing keeps the spinner and the position for a rebuild by
                // onNetworkStatusChanged. Any other error shows the no-network icon and hides the
                // spinner when offline, and posts 101, which the handler ignores while that icon
                // shows or the spinner is hidden. Both paths drop the player and set hasError.
                if (isPlaying() && error.type == ExoPlaybackException.TYPE_SOURCE && player != null) {
                    // save playback info
                    savedInfo = getCurrentPlaybackInfo();
                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    if (!NetworkHelper.getInstance().isConnected()) {
                        noNetworkIcon.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                    } else {
                        noNetworkIcon.setVisibility(View.GONE);
                    }
                    playerView.setUseController(false);
                    handler.sendEmptyMessage(101);
                }
                hasError = true;
                player.release();
                player = null;
            }

            @Override
            public void onPositionDiscontinuity() {
            }
        });
    }

    @Override
    public void play() {
        if (firstPlay) {
            Analytics.getInstance().logEvent("video_feed", "action", "play");
            Bundle bundle = new Bundle(3);
            bundle.putString("event_name", "video_play_option");
            bundle.putString("action", "play");
            bundle.putString("source", "feed");
            Analytics.getInstance().logEvent(bundle);
            firstPlay = false;
        }

        // Swaps the thumbnail for the player and shows the spinner until the ready state hides it.
        containerLayout.setVisibility(View.INVISIBLE);
        playerContainer.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        errorIcon.setVisibility(View.GONE);
        noNetworkIcon.setVisibility(View.GONE);
        // On mobile data without consent no timeout is posted and the player is not started.
        if (!mobileDataAllowed && NetworkHelper.getInstance().isMobileNetwork()) {
            showMobileDataView(false);
        } else {
            // show the error view if loading takes longer than 15 seconds
            handler.sendEmptyMessageDelayed(101, 15 * 1000);
            if (player != null) {
                // With no player yet, only the views change; the ready state later starts
                // playback.
                player.play();
            }
        }
    }

    @Override
    public void pause() {
        // The position is stored under this card's play order before the views are reset, so
        // getCurrentPlaybackInfo can return it later.
        container.savePlaybackInfo(getPlayOrder(), getCurrentPlaybackInfo());
        hideMobileDataView(false);
        containerLayout.setVisibility(View.VISIBLE);
        playerContainer.setVisibility(View.INVISIBLE);
        errorText.setVisibility(View.GONE);
        errorIcon.setVisibility(View.GONE);
        // Cleared so the next ready state may start playback again.
        started = false;
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public void release() {
        hideMobileDataView(false);
        containerLayout.setVisibility(View.VISIBLE);
        playerContainer.setVisibility(View.INVISIBLE);
        errorText.setVisibility(View.GONE);
        errorIcon.setVisibility(View.GONE);
        noNetworkIcon.setVisibility(View.GONE);
        // Drops any pending timeout so the error view cannot appear on a released card.
        handler.removeMessages(101);
        // Pairs with the addListener call in initialize.
        NetworkHelper.getInstance().removeListener(this);
        started = false;

        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public boolean wantsToPlay() {
        float playerRatio = ViewUtils.getVisibleRatio(this, itemView.getParent());
        // Playback is wanted only when at least 85 percent of the card is visible.
        return playerRatio >= 0.85;
    }

    @Override
    public int getPlayOrder() {
        News news = (News) itemView.getTag();
        // The contentId, narrowed to int, is the play order and the key for saved positions; -1
        // when no News is bound.
        return news == null ? -1 : (int) news.contentId;
    }

    @Override
    public void onContainerUpdated(Container container) {

    }

    @Override
    public boolean isOutOfView() {
        float playerRatio = ViewUtils.getVisibleRatio(this, itemView.getParent());
        // Out of view only at a visible ratio of zero or below, so a barely visible card still
        // counts as in view.
        return playerRatio <= 0;
    }

    @Override
    public PlaybackHandle getPlaybackHandle() {
        return player == null ? null : player.getPlaybackHandle();
    }

    @Override
    public void onNetworkStatusChanged(NetworkHelper.NetworkStatus networkStatus) {
        // A switch to mobile data without consent shows the prompt and stops here; Wi-Fi hides the
        // prompt and asks the Container to play.
        if (networkStatus.equals(NetworkHelper.NetworkStatus.NetworkReachableViaWWAN)) {
            if (!mobileDataAllowed) {
                showMobileDataView(true);
                return;
            }
        } else if (networkStatus.equals(NetworkHelper.NetworkStatus.NetworkReachableViaWiFi)) {
            hideMobileDataView(true);
        }

        // Any reachable network rebuilds a player dropped by an error, resuming from the saved or
        // Container position.
        if (!networkStatus.equals(NetworkHelper.NetworkStatus.NetworkNotReachable)) {
            if (hasError && player == null) {
                errorText.setVisibility(View.GONE);
                errorIcon.setVisibility(View.GONE);
                noNetworkIcon.setVisibility(View.GONE);
                initialize(container, getCurrentPlaybackInfo());
                // Reset after initialize so the new player's first ready state can start playback.
                started = false;
            }
        }
    }

    // message 101: loading failed or timed out, show the error view
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 101) {
                handler.removeMessages(101);
                // The error view appears only while the spinner still shows, the no-network icon
                // is hidden and nothing plays; otherwise the message is dropped.
                if (loadingBar.getVisibility() == View.VISIBLE) {
                    if (noNetworkIcon.getVisibility() != View.VISIBLE) {
                        if (!isPlaying()) {
                            loadingBar.setVisibility(View.GONE);
                            errorIcon.setVisibility(View.VISIBLE);
                            errorText.setVisibility(View.VISIBLE);
                            if (player != null) {
                                player.pause();
                            }
                        }
                    }
                }
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing for
            // a plain Handler.
            return false;
        }
    });

    /**
     * Implemented by the list host; both calls carry the play order, the current position and the
     * mobile data consent.
     */
    public interface OnVideoActionListener {
        void onPlayerClick(SimpleExoPlayerView playerView, int position,
                           Uri videoUri, PlaybackInfo playbackInfo, String title,
                           boolean mobileDataAllowed);

        void onItemClick(Playable playable, int position,
                   String url, PlaybackInfo playbackInfo, String title, String views,
                   boolean mobileDataAllowed);
    }
}
