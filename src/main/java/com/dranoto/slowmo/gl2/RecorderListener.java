package com.dranoto.slowmo.gl2;

public interface RecorderListener {
    /**
     * timeUs is the presentation time of the last video frame written, in microseconds.
     */
    void onProgress(int percent, long timeUs);

    void onFinished();
}
