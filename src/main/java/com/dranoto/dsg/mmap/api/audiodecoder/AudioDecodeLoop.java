/*
 * Decodes an audio file on a named looper thread and passes each PCM frame to a FrameCallback.
 * start posts a job that runs decodeFrames once, or again and again while loop is set and stop has
 * not been called. The volatile running flag is read by both loops, so stop from another thread
 * ends decoding after the current frame.
 */
package com.dranoto.dsg.mmap.api.audiodecoder;

import android.media.MediaCodec;
import android.util.Log;

import com.dranoto.slowmo.worker.LooperThread;

import java.nio.ByteBuffer;

public class AudioDecodeLoop {

	private static final String TAG = AudioDecodeLoop.class.getSimpleName();
	private volatile boolean running=false;

	public void start(final String path,final boolean loop, final int format, final FrameCallback callback) {
		running=true; 
		// The thread name includes hashCode, so each instance posts to a thread name of its own.
		LooperThread.cancelQuit("audio.decoder.thread"+hashCode());
		LooperThread.post("audio.decoder.thread"+hashCode(), new Runnable() {
			@Override
			public void run() {

				try {

					do {
						decodeFrames(path,loop, callback,format);
					} while(loop&&running);
				} catch (Throwable e) {

					e.printStackTrace();
				}
			}
		});
		LooperThread.quitThread("audio.decoder.thread"+hashCode());
	}

	protected void decodeFrames(String media_path,boolean loop, FrameCallback callback,int format) {
		Log.d(TAG, "AudioDecoder Test Starts");
		
		// format is passed to initFile as its start offset in seconds, and rate 0 selects the
		// default output rate. The init result is not checked, so a failed open gives an immediate
		// end of stream.
		AudioDecoder audio_decoder = new AudioDecoder();

		// initialise the audio decoder
		audio_decoder.initFile(media_path, format, 0);

		int inputSize = 16 * 1024;
		// 16 KB holds the 4096-byte frames that getFrame writes. The same buffer goes to the
		// callback for every frame, so each frame overwrites the one before.
		ByteBuffer output = ByteBuffer.allocateDirect(inputSize);

		AudioFrame frame = new AudioFrame();
		frame.inputBuffer = null;
		frame.size = inputSize;
		frame.outputBuffer = output;

		int result = 0;

		// read a frame from the audio decoder until it returns an error
		do {
			result = audio_decoder.getFrame(frame);
			if(result==0) {	
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				bufferInfo.size = frame.size;
				bufferInfo.offset = 0;
				bufferInfo.flags=0;
				callback.onFrame(output,bufferInfo);
			} else {
				// The zero-size end-of-stream frame is sent only when not looping, so a looping
				// run starts over without that signal.
				if( !loop ) {
					MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
					bufferInfo.size = frame.size;
					bufferInfo.offset = 0;
					bufferInfo.flags=MediaCodec.BUFFER_FLAG_END_OF_STREAM;
					callback.onFrame(output,bufferInfo);
				}
			}
			Log.d(TAG, "Obtained a frame of size " + frame.size+ " from the Audio Decoder "+result);
		} 
		while (result == 0&&running);

		// free native resources
		audio_decoder.close();
		Log.d(TAG, "AudioDecoder Test Ends");
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		running=false;
	}
}
