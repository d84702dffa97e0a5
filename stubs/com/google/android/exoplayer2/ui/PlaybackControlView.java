/*
 * Stand-in for ExoPlayer 2.5's PlaybackControlView (not served): the play and pause controls over
 * a player. As in the library, it inflates the layout named exo_playback_control_view (the app's
 * copy of the library layout) and drives the views with the ids exo_play and exo_pause; it hides
 * itself a while after it is shown and tells its visibility listener.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Unlike the library's control view, it has no time bar, position or duration text, and no rewind,
 * fast-forward, previous, next or repeat buttons. It takes no XML attributes, so only play, pause
 * and the timed hide are driven.
 */
public class PlaybackControlView extends FrameLayout {

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

    private final View playButton;
    private final View pauseButton;
    private ExoPlayer player;
    private VisibilityListener visibilityListener;
    private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final ExoPlayer.EventListener componentListener = new ExoPlayer.EventListener() {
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
            updatePlayPauseButton();
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity() {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    };

    public PlaybackControlView(Context context) {
        super(context);
        int layout = getResources().getIdentifier("exo_playback_control_view", "layout", context.getPackageName());
        // In this view a missing layout leaves it empty and both buttons null, so clicks and
        // button updates do nothing. The library always inflates its own layout.
        if (layout != 0) {
            LayoutInflater.from(context).inflate(layout, this);
        }
        playButton = findViewById(idOf("exo_play"));
        pauseButton = findViewById(idOf("exo_pause"));
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    player.setPlayWhenReady(view == playButton);
                }
                hideAfterTimeout();
            }
        };
        if (playButton != null) {
            playButton.setOnClickListener(clickListener);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(clickListener);
        }
        setVisibility(GONE);
    }

    private int idOf(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

    public void setPlayer(ExoPlayer player) {
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        updatePlayPauseButton();
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(VISIBLE);
            }
            updatePlayPauseButton();
        }
        hideAfterTimeout();
    }

    public void hide() {
        if (isVisible()) {
            setVisibility(GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(GONE);
            }
            removeCallbacks(hideAction);
        }
    }

    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0 && isVisible()) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    private void updatePlayPauseButton() {
        boolean playing = player != null && player.getPlayWhenReady();
        if (playButton != null) {
            playButton.setVisibility(playing ? GONE : VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The library reschedules a pending hide when the view is attached again. This view has no
        // such step, so controls that were showing at detach stay up after reattaching until they
        // are hidden or shown again.
        removeCallbacks(hideAction);
    }
}
