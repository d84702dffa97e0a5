package com.dranoto.slowmo.sampling;

import com.dranoto.slowmo.imagecache.BitmapCache;
import com.dranoto.slowmo.media.Size;
import com.dranoto.slowmo.media.VideoInfo;

/**
 * One thumbnail request: how many frames, their size, the cache they go through and the video.
 */
public class EncodeOptions {
    public int frameRate;
    public Size size;
    public BitmapCache effect;
    public VideoInfo input;
}
