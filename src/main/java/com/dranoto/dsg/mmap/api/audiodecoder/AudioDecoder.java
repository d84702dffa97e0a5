package com.dranoto.dsg.mmap.api.audiodecoder;

public class AudioDecoder {
	/**
	 * Opaque native handle passed unchanged to the native frame and close calls.
	 */
	private long handle;

	private native int nativeGetFrame(long handle, AudioFrame audio_frame);

	public int getFrame(AudioFrame audio_frame) {
		return nativeGetFrame(handle, audio_frame);
	}

	private native int nativeInitFile(String file_path, int option, int rate);

	/**
	 * Returns the native status code unchanged.
	 */
	public int initFile(String file_path, int option, int rate) {
		return nativeInitFile(file_path, option, rate);
	}

	private native int nativeClose(long handle);

	public void close() {
		nativeClose(handle);
	}

}
