/*
 * Stand-in for ExoPlayer 2's Timeline (not served). The stand-in player reports no timeline
 * changes, so nothing is read from it.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
