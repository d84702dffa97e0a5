/*
 * Stand-in for ExoPlayer 2's DefaultTrackSelector (not served): the default choice of tracks,
 * which android.media.MediaPlayer makes itself.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
}
