package com.dranoto.slowmo;

/**
 * Size and frame rate of the preview surface, handed to the engine with each preview request.
 */
public class PreviewSettings {
    private int width;
    private int height;
    private int frameRate;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }
}
