package com.dranoto.dsg.mmap.api.audioencorder;

import java.nio.ByteBuffer;

/**
 * Class for EncodeFrame parameters
 * The user must pass the input as well as output buffer
 * and the timestamp of the frame.
 */
public class EncodeFrame
{
    /**
     * Input bytes to encode.
     */
    public ByteBuffer  inputBuffer;

    /**
     * Buffer receiving the encoded bytes.
     */
    public ByteBuffer  outputBuffer;

    /**
     * Presentation timestamp in microseconds.
     */
    public int timestampUs;
}
