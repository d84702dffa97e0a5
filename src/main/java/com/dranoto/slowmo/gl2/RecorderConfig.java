package com.dranoto.slowmo.gl2;

/**
 * Output settings of a VideoRecorder. maxBytes caps the written sample data; metadataKey "titl"
 * tags the file with metadataValue as its title.
 */
public class RecorderConfig {
    public String outputPath;
    public boolean audioEnabled;
    public int width;
    public int height;
    public int bitrate;
    public int rotation;
    public long maxBytes;
    public String metadataKey;
    public String metadataValue;
}
