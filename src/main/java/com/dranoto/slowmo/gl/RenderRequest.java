package com.dranoto.slowmo.gl;

import com.dranoto.slowmo.sampling.KeyframeSource;

/**
 * Which frames to render, the steps each frame goes through, and the size it ends at.
 */
public class RenderRequest {
    public RenderStep renderStep;
    public KeyframeSource frameSource;
    public SizeScaler sizeScaler;
}
