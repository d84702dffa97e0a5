package com.dranoto.dsg.mmap.api.audioencorder;

import java.nio.ByteBuffer;

/**
 * Class for EncodedFrame parameters
 */
public class EncodedFrame
{
    /**
     * Takes the byte stream.
     */
    public ByteBuffer buffer;

    /**
     * Takes the size of byte stream.
     */
    public int size;
}
