package com.dranoto.dsg.mmap.api.audioencorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Audio Encoder Listener
 */
public interface EncodeListener
{
    /**
     * Called when the output format has been created.
     */
    void onFormatChanged(MediaFormat outputFormat);

    /**
     * Called for each encoded frame; the end of the stream is flagged in info.
     */
    void onEncodedFrame(MediaFormat outputFormat, ByteBuffer buffer, MediaCodec.BufferInfo info);
}
