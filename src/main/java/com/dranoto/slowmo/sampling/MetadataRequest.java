package com.dranoto.slowmo.sampling;

import com.dranoto.slowmo.media.VideoInfo;

/**
 * Asks for the metadata of input. The loader fills output and then calls listener.
 */
public class MetadataRequest {
    public VideoInfo input;
    public VideoInfo output;
    public MetadataListener listener;

    public interface MetadataListener {
        void onMetadataReady(MetadataRequest request);
    }
}
