package com.ralsalia.gallery3d.tubeyeah.video.toro;

import android.view.View;

import com.ralsalia.gallery3d.tubeyeah.video.toro.media.PlaybackInfo;
import com.ralsalia.gallery3d.tubeyeah.video.toro.player.PlaybackHandle;
import com.ralsalia.gallery3d.tubeyeah.video.toro.widget.Container;

/**
 * A list item that plays video inside a Container. The Container initializes it when it is
 * attached, plays the one that is most visible and pauses or releases the others.
 */
public interface Playable {

    View getPlayerView();

    PlaybackInfo getCurrentPlaybackInfo();

    /** Builds the player and loads the media, to resume at playbackInfo. */
    void initialize(Container container, PlaybackInfo playbackInfo);

    void play();

    void pause();

    boolean isPlaying();

    void release();

    boolean wantsToPlay();

    boolean isOutOfView();

    /** The order under which the Container keeps this item's playback info. */
    int getPlayOrder();

    void onContainerUpdated(Container container);

    /** Null while no player is built. */
    PlaybackHandle getPlaybackHandle();
}
