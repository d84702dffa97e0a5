package com.dranoto.dsg.mmap.api.resampler;

import java.nio.ByteBuffer;

/**
 * <p> Audio data passed to and from the resampler.
 */
public class ResamplerFrame
{
    /**
     * Audio bytes.
     */
    public ByteBuffer buffer;

    /**
     * Number of audio bytes.
     */
    public int size;
}
