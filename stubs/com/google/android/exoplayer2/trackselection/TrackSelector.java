/*
 * Stand-in for ExoPlayer 2's TrackSelector (not served). android.media.MediaPlayer, which plays
 * for the stand-in player, chooses the tracks itself.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
