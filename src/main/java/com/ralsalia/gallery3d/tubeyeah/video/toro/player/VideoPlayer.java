/*
 * Drives one PlaybackHandle built on the Playable's player view, using its play order, with play
 * not yet requested. resolveVideoUrl runs a StreamLoader on a page URL and passes the resulting
 * Uri and video streams to a PlayerCallback. That Uri can then go to setMediaUri, which prepares
 * the handle. play, pause, isPlaying and the playback info calls pass straight through to the
 * handle. release marks the player as released, cuts off the loader's result and frees the
 * handle's player.
 */
package com.ralsalia.gallery3d.tubeyeah.video.toro.player;

import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.ralsalia.gallery3d.tubeyeah.video.toro.Playable;
import com.ralsalia.gallery3d.tubeyeah.video.toro.media.PlaybackInfo;
import com.ralsalia.gallery3d.tubeyeah.video.toro.widget.Container;
import com.ralsalia.gallery3d.tubeyeah.video.util.StreamLoader;

import java.util.List;

import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * The player of one Playable in a Container: resolves the item's page URL to a stream, loads it
 * and plays it in the Playable's player view.
 */
public class VideoPlayer {

    public interface PlayerCallback {
        void onUriLoaded(Uri uri, List<VideoStream> videoStreams);
    }

    private final Container container;
    private final PlaybackHandle handle;
    /**
     * The loader from the latest resolveVideoUrl call; release clears its listener.
     */
    private StreamLoader streamLoader;
    /**
     * Set once by release and never cleared; any loader result that arrives after that is dropped.
     */
    private boolean released;

    public VideoPlayer(Container container, Playable playable) {
        this.container = container;
        // The player view must be a SimpleExoPlayerView, or this cast fails; passing false means
        // loading media does not start playback until play is called.
        handle = new PlaybackHandle((SimpleExoPlayerView) playable.getPlayerView(), playable.getPlayOrder(), false);
    }

    /**
     * The callback hears a null Uri when the page has no playable stream; it hears nothing once
     * this player is released.
     */
    public void resolveVideoUrl(String pageUrl, final PlayerCallback callback) {
        // Each call replaces the loader; loaders from earlier calls still check released in their
        // listener.
        streamLoader = new StreamLoader();
        streamLoader.setListener(new StreamLoader.LoadListener() {
            @Override
            public void onStreamReady(StreamInfo streamInfo, Uri uri) {
                if (released) {
                    return;
                }
                // When streamInfo is null, the callback gets null for the streams along with the
                // Uri.
                callback.onUriLoaded(uri, streamInfo == null ? null : streamInfo.getVideoStreams());
            }
        });
        streamLoader.loadStream(pageUrl);
    }

    public void setMediaUri(Uri uri) {
        try {
            handle.prepare(new LocalMediaSource(container.getContext(), uri));
        } catch (ParserException e) {
            // The ParserException is printed and not passed on, so the caller is not told that
            // preparing failed.
            e.printStackTrace();
        }
    }

    public void setPlaybackInfo(PlaybackInfo playbackInfo) {
        handle.setPlaybackInfo(playbackInfo);
    }

    public PlaybackInfo getPlaybackInfo() {
        return handle.getPlaybackInfo();
    }

    public void addEventListener(ExoPlayer.EventListener listener) {
        // Builds a new single-entry registry on each call, so each call adds exactly one listener
        // to the handle's player.
        PlaybackHandle.ListenerRegistry registry = new PlaybackHandle.ListenerRegistry();
        registry.addListener(listener);
        handle.addEventListener(registry);
    }

    public void play() {
        handle.play();
    }

    public void pause() {
        handle.pause();
    }

    public boolean isPlaying() {
        return handle.isPlaying();
    }

    public void release() {
        released = true;
        // Null when resolveVideoUrl was never called.
        if (streamLoader != null) {
            streamLoader.setListener(null);
        }
        handle.release();
    }

    public PlaybackHandle getPlaybackHandle() {
        return handle;
    }
}
