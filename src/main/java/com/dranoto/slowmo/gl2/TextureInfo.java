package com.dranoto.slowmo.gl2;

/**
 * A GL texture and how to sample it.
 */
public class TextureInfo {
    public FrameRenderer.TextureType type = FrameRenderer.TextureType.NORMAL;
    public int textureId;
    public int width;
    public int height;
}
