/*
 * Carries one frame's byte count and buffers between decoder and loop.
 */
package com.dranoto.dsg.mmap.api.audiodecoder;

import java.nio.ByteBuffer;

public class AudioFrame {
	public int size;
	public ByteBuffer inputBuffer;
	public ByteBuffer outputBuffer;
}
