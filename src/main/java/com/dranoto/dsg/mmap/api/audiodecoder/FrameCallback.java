/*
 * Receives each PCM frame with its size, offset and end-of-stream flag.
 */
package com.dranoto.dsg.mmap.api.audiodecoder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface FrameCallback {
	public abstract void onFrame(ByteBuffer output,MediaCodec.BufferInfo bufferInfo);
}
