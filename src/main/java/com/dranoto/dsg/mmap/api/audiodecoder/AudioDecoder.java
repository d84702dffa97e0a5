/*
 * Decodes the first audio track of a file with MediaExtractor and MediaCodec and hands it out as
 * fixed 4096-byte PCM frames. initFile opens the track and starts the codec. getFrame pulls
 * decoded data through a RateConverter into the pcm backlog and returns one frame at a time, and
 * close releases both. Calls go initFile, then getFrame repeatedly, then close.
 */
package com.dranoto.dsg.mmap.api.audiodecoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.dranoto.dsg.mmap.api.resampler.RateConverter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class AudioDecoder {
	private static final String TAG = AudioDecoder.class.getSimpleName();
	/**
	 * Frames are 1024 sample frames of 16-bit stereo. Without a requested rate the output is
	 * 44100 Hz, the rate of the AAC encoder the frames go to.
	 */
	private static final int FRAME_BYTES = 4096;
	private static final int DEFAULT_RATE = 44100;
	private static final long TIMEOUT_US = 10000;
	/**
	 * Up to 200 dequeues in a row with nothing, each waiting TIMEOUT_US, about two seconds in all,
	 * before decodeUntil gives up for this frame.
	 */
	private static final int MAX_IDLE_TRIES = 200;

	private long handle;

	private MediaExtractor extractor;
	private MediaCodec codec;
	private RateConverter converter;
	private int outputRate;
	/**
	 * Set once the extractor has run dry and end of stream has been queued. outputDone is set once
	 * the codec emits its end-of-stream buffer.
	 */
	private boolean inputDone;
	private boolean outputDone;
	/**
	 * Backlog of converted PCM not yet handed out: decodeUntil appends to it and nativeGetFrame
	 * removes from the front.
	 */
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

	/**
	 * Fills audio_frame.outputBuffer from its start with the next frame of PCM and sets its size.
	 * The last frame may be short and is padded with silence. A non-zero result means the stream
	 * has ended; the buffer then holds silence and size is 0.
	 */
	private int nativeGetFrame(long handle, AudioFrame audio_frame) {
		ByteBuffer output = audio_frame.outputBuffer;
		output.clear();
		if (codec != null) {
			// After close the codec is null, so only the remaining backlog is drained.
			decodeUntil(FRAME_BYTES);
		}
		byte[] frame = new byte[FRAME_BYTES];
		// Example: with 6000 bytes buffered, size is 4096 and the 1904 left over stay for the next
		// call. With 1000 left at end of stream, size is 1000 and the rest of the frame stays
		// zero.
		int size = Math.min(FRAME_BYTES, pcm.size());
		if (size > 0) {
			byte[] all = pcm.toByteArray();
			System.arraycopy(all, 0, frame, 0, size);
			pcm.reset();
			pcm.write(all, size, all.length - size);
		}
		// Always writes the full 4096 bytes, so outputBuffer needs at least that much capacity.
		output.put(frame);
		output.position(0);
		audio_frame.size = size;
		return size > 0 ? 0 : -1;
	}

	public int getFrame(AudioFrame audio_frame) {
		return nativeGetFrame(handle, audio_frame);
	}

	private void decodeUntil(int bytes) {
		int idle = 0;
		// Stops once enough PCM is buffered, once the codec has signalled end of stream, or after
		// too many empty dequeues in a row.
		while (pcm.size() < bytes && !outputDone && idle < MAX_IDLE_TRIES) {
			if (!inputDone) {
				int in = codec.dequeueInputBuffer(TIMEOUT_US);
				if (in >= 0) {
					int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
					// A negative sample size means no samples remain, so an empty buffer carrying
					// the end-of-stream flag is queued instead.
					if (size < 0) {
						codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
					} else {
						codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
						extractor.advance();
					}
				}
			}
			int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
			// The decoder's actual channel count and rate can differ from the container's, so the
			// converter is rebuilt from the output format.
			if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				createConverter(codec.getOutputFormat());
			} else if (out >= 0) {
				// Only real output resets the idle count. A format change neither resets it nor
				// adds to it.
				idle = 0;
				if (info.size > 0) {
					ByteBuffer buffer = codec.getOutputBuffer(out);
					byte[] data = new byte[info.size];
					buffer.position(info.offset);
					buffer.get(data);
					// The copied samples go to the converter, with pcm as the destination.
					converter.convert(data, 0, data.length, pcm);
				}
				// Released before the flag is checked, so the buffer goes back to the codec even
				// on the last output.
				codec.releaseOutputBuffer(out, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					outputDone = true;
				}
			} else {
				idle++;
			}
		}
	}

	private void createConverter(MediaFormat format) {
		// Missing keys fall back to two channels and to the output rate.
		int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
				? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
		int rate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
				? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : outputRate;
		converter = new RateConverter(channels, rate, 2, outputRate);
	}

	/**
	 * Opens the first audio track of file_path from option seconds on. rate is the output sample
	 * rate, 0 for the default.
	 */
	private int nativeInitFile(String file_path, int option, int rate) {
		outputRate = rate > 0 ? rate : DEFAULT_RATE;
		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(file_path);
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith("audio/")) {
					extractor.selectTrack(i);
					if (option > 0) {
						// Seconds are turned into microseconds as a long, since 3000 seconds gives
						// 3e9, beyond int range. SEEK_TO_CLOSEST_SYNC lands on the nearest sync
						// sample, which can be before or after the target.
						extractor.seekTo(option * 1000000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					}
					createConverter(format);
					codec = MediaCodec.createDecoderByType(mime);
					codec.configure(format, null, null, 0);
					codec.start();
					return 0;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "initFile: " + file_path, e);
		}
		// Reached when no audio track exists or setup throws. It releases whatever was created
		// before returning -1.
		nativeClose(handle);
		return -1;
	}

	public int initFile(String file_path, int option, int rate) {
		return nativeInitFile(file_path, option, rate);
	}

	private int nativeClose(long handle) {
		if (codec != null) {
			// stop throws IllegalStateException if the codec is not in a started state, and
			// release still runs after it.
			try {
				codec.stop();
			} catch (IllegalStateException e) {
				Log.w(TAG, "close: codec stop", e);
			}
			codec.release();
			codec = null;
		}
		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
		return 0;
	}

	public void close() {
		nativeClose(handle);
	}

}
