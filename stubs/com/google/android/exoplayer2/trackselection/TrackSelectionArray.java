/*
 * Stand-in for ExoPlayer 2's TrackSelectionArray (not served). The stand-in player reports no
 * track changes, so nothing is read from it.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
