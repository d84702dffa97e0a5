/*
 * Wraps one SimpleExoPlayer for one SimpleExoPlayerView. The constructor builds the player with
 * the starting play flag, adds the end-of-playback listener and attaches the player to the view.
 * prepare loads the media, and play and pause only set the play-when-ready flag. release detaches
 * the view and frees the player, then nulls the field. After that, the state getters report an
 * idle or empty state and the setters do nothing. prepare and addEventListener do not check for
 * null, so they need a handle that has not been released.
 */
package com.ralsalia.gallery3d.tubeyeah.video.toro.player;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.ralsalia.gallery3d.tubeyeah.video.toro.media.PlaybackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One ExoPlayer shown in one SimpleExoPlayerView, for the item at a position of its container.
 * When playback ends, play is no longer requested, so listeners hear the end once more with
 * playWhenReady false.
 */
public class PlaybackHandle {

    private final SimpleExoPlayerView playerView;
    /**
     * Handler on the main looper, so the end-of-playback pause is posted and runs later rather
     * than inside the listener call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SimpleExoPlayer player;
    private int position;

    public PlaybackHandle(SimpleExoPlayerView playerView, int position, boolean playWhenReady) {
        this.playerView = playerView;
        this.position = position;
        // The play flag is set before any media is loaded, so a handle made with true starts
        // playing on its own once prepare has made the media ready.
        player = ExoPlayerFactory.newSimpleInstance(playerView.getContext(), new DefaultTrackSelector());
        player.setPlayWhenReady(playWhenReady);
        player.addListener(new ExoPlayer.EventListener() {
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
                // The playWhenReady check matters because the posted pause makes the player report
                // the end again with the flag false, and without the check that second report
                // would post another pause.
                if (playbackState == ExoPlayer.STATE_ENDED && playWhenReady) {
                    // After every listener has heard the end.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pause();
                        }
                    });
                }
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
        });
        // Attached last, so the view only ever gets a player that already has its listener.
        playerView.setPlayer(player);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void prepare(MediaSource mediaSource) throws ParserException {
        player.prepare(mediaSource);
    }

    public void addEventListener(ListenerRegistry registry) {
        // Adds the registry's listeners in the order they were gathered; player is null after
        // release.
        for (ExoPlayer.EventListener listener : registry.listeners) {
            player.addListener(listener);
        }
    }

    public void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /** Play is requested and the media is ready. */
    public boolean isPlaying() {
        // Example: play was requested but the media is still buffering, so isActive is true while
        // this returns false.
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    /** Play is requested, whether or not the media is ready yet. */
    public boolean isActive() {
        return player != null && player.getPlayWhenReady();
    }

    /**
     * (0, C.TIME_UNSET) until the media is loaded; an empty PlaybackInfo after release.
     */
    public PlaybackInfo getPlaybackInfo() {
        if (player == null) {
            return new PlaybackInfo();
        }
        // An unseekable window reports C.TIME_UNSET instead of a position, and a negative position
        // is clamped to 0. Example: window 0, seekable, at 12000 ms gives (0, 12000).
        return new PlaybackInfo(player.getCurrentWindowIndex(),
                player.isCurrentWindowSeekable() ? Math.max(0, player.getCurrentPosition()) : C.TIME_UNSET);
    }

    /**
     * Seeks to the info's position; null or an info without a window leaves the position as it is.
     */
    public void setPlaybackInfo(PlaybackInfo playbackInfo) {
        if (player != null && playbackInfo != null && playbackInfo.getResumeWindow() != C.INDEX_UNSET) {
            // A position of C.TIME_UNSET is passed to seekTo as it is.
            player.seekTo(playbackInfo.getResumeWindow(), playbackInfo.getResumePosition());
        }
    }

    public void release() {
        if (player != null) {
            // The view lets go of the player before the player is freed; nulling the field makes a
            // second release do nothing.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    /**
     * Listeners gathered before they are added to a player together.
     */
    public static class ListenerRegistry {
        /**
         * Filled by addListener and read only by PlaybackHandle.addEventListener.
         */
        private final List<ExoPlayer.EventListener> listeners = new ArrayList<>();

        public void addListener(ExoPlayer.EventListener listener) {
            listeners.add(listener);
        }
    }
}
