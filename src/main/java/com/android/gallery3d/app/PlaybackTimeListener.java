/*
 * Callback receiving a current time and a total time, as longs.
 */
package com.android.gallery3d.app;

public interface PlaybackTimeListener {
    public void onTimeUpdate(long currentTime, long totalTime);
}
