/*
 * Stand-in for ExoPlayer 2's PlaybackParameters (not served). The stand-in player always plays at
 * normal speed and reports no change.
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
