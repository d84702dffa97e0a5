/*
 * Stand-in for ExoPlayer 2's TrackGroupArray (not served). The stand-in player reports no track
 * changes, so nothing is read from it.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
