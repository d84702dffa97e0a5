/*
 * Turns a source video into a re-timed output video. It decodes the chosen source frames onto a GL
 * texture, scales and sharpens them into off-screen buffers, and hands each one to a recorder at a
 * scheduled output time. export posts setup to a GL looper. Setup builds a schedule of RenderFrame
 * entries that maps output times to source sample times, then starts input and output decoder
 * workers and, when calculateMotion is set, an audio worker. The output worker releases each
 * wanted frame to the decoder surface and waits on frameSync until onFrameAvailable has drawn it
 * on the GL looper and passed it to renderNextFrame. Each worker reports a bit flag, and once all
 * four are in, resources are released on the GL looper, with ExportControl holding the phase every
 * thread reads.
 */
package com.dranoto.slowmo;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.dranoto.dsg.mmap.api.audiodecoder.FrameCallback;
import com.dranoto.dsg.mmap.api.audioencorder.AacEncoderWrapper;
import com.dranoto.dsg.mmap.api.audioencorder.EncodeListener;
import com.dranoto.dsg.mmap.api.resampler.ReSampler;
import com.dranoto.slowmo.gl2.EglCore;
import com.dranoto.slowmo.gl2.FrameBuffer;
import com.dranoto.slowmo.gl2.FrameRenderer;
import com.dranoto.slowmo.gl2.FrameTimestampMapper;
import com.dranoto.slowmo.gl2.RecorderConfig;
import com.dranoto.slowmo.gl2.RecorderListener;
import com.dranoto.slowmo.gl2.RecorderStatus;
import com.dranoto.slowmo.gl2.TextureInfo;
import com.dranoto.slowmo.gl2.TextureSurface;
import com.dranoto.slowmo.gl2.VideoRecorder;
import com.dranoto.slowmo.worker.LooperThread;
import com.dranoto.slowmo.worker.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Passed to TextureSurface.init in startDecoder as the frame-available listener for the decoder's
 * output surface.
 */
public class SlowMoExporter implements OnFrameAvailableListener {
	private static final String LOG_TAG = SlowMoExporter.class.getName();
	public static String VERSION = "SimpleSlowMo_VERSION_20160217_0230PM";
	/**
	 * Replaced by each accepted export call and read from every worker thread during that run.
	 */
	private ExportParam config;

	// control
	private SeekableVideoReader extractor;
	/**
	 * Source video track format; it configures the decoder and supplies the source width and
	 * height.
	 */
	private MediaFormat videoFormat;
	private ArrayList<Long> frameTimesUs;
	/**
	 * End of the source as found in preparePlayer; it caps endTimeUs.
	 */
	private long lastFrameTimeUs;
	/**
	 * Created by pushFrames; pullFrames maps decoded presentation times back to source times
	 * through originalPts.
	 */
	private FrameTimestampMapper timeMapper;
	private VideoRecorder muxer;
	/**
	 * Serves both as the lock for phase changes and as the holder of the phase, thread flags and
	 * frame counters.
	 */
	private ExportControl control = new ExportControl();
	/**
	 * Monitor for the handshake between the decoder output thread and the GL looper.
	 */
	private FrameSync frameSync = new FrameSync();
	/**
	 * Output schedule in render order; the head is always the next frame to record.
	 */
	private List<RenderFrame> renderFrames = new ArrayList<RenderFrame>();
	/**
	 * Source sample times that pullFrames renders, one entry per scheduled frame.
	 */
	private List<Long> decodedTimesUs = new ArrayList<Long>();
	private int frameCount = 0;
	private ReSampler resampler = ReSampler.getInstance();
	/**
	 * Last source time included; pushFrames sends end of stream for any sample after it.
	 */
	long endTimeUs;
	/**
	 * Output timeline length in microseconds after the slow-motion span is clipped to the source.
	 */
	long timeScale;

	private SlowMoAudioProcessor audioExporter;

	private Effect sharpenEffect;

	private FrameRenderer.MatrixCallback matrixCallback;
	// media
	private EglCore eglCore;
	/**
	 * True only when preparePlayer created eglCore, so releaseResources releases only a core it
	 * made.
	 */
	private boolean ownsEglCore;
	private MediaCodec decoder;
	private TextureSurface surfaceDecoder;

	private FrameRenderer externalRenderer;
	private FrameRenderer normalRenderer;

	// export states
	private FrameBuffer sourceBuffer;
	private FrameBuffer sharpenBuffer;

	// states for diff threads
	int FLAG_INPUT_DONE = 1;
	int FLAG_OUTPUT_DONE = 2;
	int FLAG_RENDER_DONE = 4;
	int FLAG_AUDIO_DONE = 8;

	// frame buffers
	private List<FrameBuffer> inUseBuffers = new ArrayList<FrameBuffer>();
	/**
	 * Pool of output-size buffers returned after their last scheduled use; both lists are guarded
	 * by the inUseBuffers lock.
	 */
	private List<FrameBuffer> freeBuffers = new ArrayList<FrameBuffer>();

	// buffer method
	private FrameBuffer obtainFrameBuffer(int width, int height) {
		synchronized (inUseBuffers) {
			FrameBuffer buffer = null;
			if (!freeBuffers.isEmpty()) {
				buffer = freeBuffers.remove(0);
			}
			if (buffer == null) {
				buffer = new FrameBuffer();
				buffer.create(width, height);
			}
			inUseBuffers.add(buffer);
			return buffer;
		}
	}

	/**
	 * Completion fires only when the sum reaches 1+2+4+8=15; release is posted to the GL looper
	 * because it deletes GL objects.
	 */
	private void onThreadComplete(int completeFlag) {
		Log.i(LOG_TAG, String.format("::onCompleteThreads: %d", completeFlag));
		synchronized (control) {
			control.completedThreads += completeFlag;
			if (control.completedThreads == (FLAG_INPUT_DONE | FLAG_OUTPUT_DONE | FLAG_RENDER_DONE | FLAG_AUDIO_DONE)) {
				LooperThread.post(getGlThreadName(), new Runnable() {
					@Override
					public void run() {
						releaseResources();
					}
				});
			}
		}
	}

	// reused frame texture
	private TextureInfo inputFrame = new TextureInfo();

	// others
	private void applyEffect(int width, int height, FrameBuffer buffer) {
		// Sharpens the texture in place, using the same texture as both input and output.
		sharpenEffect.apply(buffer.getTexture().textureId, width, height, buffer.getTexture().textureId);
	}

	/**
	 * Keeps, for each scheduled frame, the scanned sample closest to its target time. For a target
	 * of 40,000 us with samples at 0 and 33,333 us, 0 is taken first (distance 40,000) and then
	 * replaced by 33,333 (distance 6,667); on a tie the earlier sample stays.
	 */
	private void updateNearestFrame(long mediaTimeUs) {
		synchronized (renderFrames) {
			for (RenderFrame frame : renderFrames) {
				if (Math.abs(frame.nearestMediaTimeUs - frame.mediaTimeUs) > Math.abs(frame.mediaTimeUs - mediaTimeUs)) {
					frame.nearestMediaTimeUs = mediaTimeUs;
				}
			}
		}
	}

	/**
	 * Attaches the buffer to every scheduled frame that chose this sample, so under slow motion
	 * one decoded frame can fill several output frames.
	 */
	private void addNewFrame(long mediaTimeUs, FrameBuffer buffer) {
		Log.i(LOG_TAG, String.format("::addNewFrame: + %d", mediaTimeUs));
		synchronized (renderFrames) {
			Log.i(LOG_TAG, String.format("::addNewFrame: ++ %d", mediaTimeUs));
			for (RenderFrame frame : renderFrames) {
				if (frame.nearestMediaTimeUs == mediaTimeUs) {
					frame.frameBuffer = buffer;
				}
			}
			renderNextFrame();
		}
	}

	private void recycleFrameBuffer(FrameBuffer buffer) {
		synchronized (inUseBuffers) {
			inUseBuffers.remove(buffer);
			freeBuffers.add(buffer);
			inUseBuffers.notifyAll();
		}
	}

	/**
	 * Example: interval factors [1,1], motion factors [2,0.5] and outputDurationUs 10,000,000 give
	 * motionSum 2 and slowMoDuration 5e6*2+5e6*0.5=12,500,000. If the source ends only 6,250,000
	 * us after outputStartUs, endTimeUs is clipped there and timeScale becomes
	 * 10e6*6.25e6/12.5e6=5,000,000. slowMoDuration must come out nonzero and outputFrameRate must
	 * be positive, or the integer divisions throw.
	 */
	private void prepareTimesAndRenderFrame(SeekableVideoReader extractor) {
		Log.i(LOG_TAG, "::prepareTimesAndRenderFrame++");
		long timeUs;

		// calculate slow-mo time scale
		float motionSum = 0;
		for (float factor : config.motionIntervalFactors) {
			motionSum += factor;
		}

		long slowMoDuration = 0;
		for (int i = 0; i < config.motionIntervalFactors.length; i++) {
			slowMoDuration += config.outputDurationUs / motionSum * config.motionIntervalFactors[i] * config.motionFactors[i];
		}

		if (config.outputStartUs + slowMoDuration <= lastFrameTimeUs) {
			endTimeUs = config.outputStartUs + slowMoDuration;
		} else {
			endTimeUs = lastFrameTimeUs;
		}

		timeScale = config.outputDurationUs * (endTimeUs - config.outputStartUs) / slowMoDuration;

		// Cumulative output end time of each interval, which splits timeScale in proportion to the
		// interval factors. With the example above and no clipping this gives [5,000,000,
		// 10,000,000].
		long[] eaeSlowMoEndUs = new long[config.motionIntervalFactors.length];
		long temEndUs = 0;
		for (int i = 0; i < eaeSlowMoEndUs.length; i++) {
			eaeSlowMoEndUs[i] = (long) (temEndUs + timeScale * config.motionIntervalFactors[i] / motionSum);
			temEndUs = eaeSlowMoEndUs[i];
		}

		renderFrames.clear();
		long outFrameTimeUs = 0;
		long endMediaUs = config.outputStartUs;
		long endRendUs = 0;
		long outFrameInterval = 1000000L / config.outputFrameRate;
		// Each step advances source time by one output interval times the interval's motion
		// factor. At 30 fps with factor 2, output times 0, 33,333 and 66,666 map to outputStartUs
		// plus 0, 66,666 and 133,332. A frame that lands exactly on an interval's end belongs to
		// that interval.
		for (int i = 0; i < eaeSlowMoEndUs.length; i++) {
			while (outFrameTimeUs <= eaeSlowMoEndUs[i]) {
				RenderFrame renderFrame = new RenderFrame();
				renderFrame.renderTimeUs = outFrameTimeUs;
				renderFrame.mediaTimeUs = (long) ((outFrameTimeUs - endRendUs) * config.motionFactors[i] + endMediaUs);
				endMediaUs = renderFrame.mediaTimeUs;
				renderFrames.add(renderFrame);

				outFrameTimeUs += outFrameInterval;
				endRendUs = outFrameTimeUs - outFrameInterval;
			}
		}

		// Scans every sample from the sync frame at or before outputStartUs through endTimeUs.
		// This ties each scheduled frame to a real sample time, so pullFrames can match decoded
		// times exactly; the reader is left past the range and pushFrames seeks again.
		extractor.seekTo(config.outputStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		timeUs = extractor.getSampleTime();
		while (timeUs >= 0 && timeUs <= endTimeUs) {
			updateNearestFrame(timeUs);
			extractor.advance();
			timeUs = extractor.getSampleTime();
		}

		for (RenderFrame frame : renderFrames) {
			Log.i(LOG_TAG, String.format("::preparePlayer: %s", frame));
		}
		Log.i(LOG_TAG, "::prepareTimesAndRenderFrame--");
	}

	/**
	 * Runs on the GL looper under the control lock. A metadata failure is only printed, which
	 * leaves channelCount and sourceBytes at their earlier values.
	 */
	private void preparePlayer(ExportParam config) throws IOException {
		Log.i(LOG_TAG, String.format("::preparePlayer: %s", config));
		synchronized (control) {
			MediaMetadataRetriever media = new MediaMetadataRetriever();
			try {
				media.setDataSource(config.sourceVideoFile);
				String rotationStr = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				String bitRateStr = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
				// channelCount takes the rotation metadata and is later passed on as the
				// recorder's rotation.
				config.channelCount = Integer.valueOf(rotationStr);
				config.sourceBytes = Long.valueOf(bitRateStr);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					media.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			/*
			 * ********************************************************************************************************
			 * calculate max Bit Rate for Audio
			 */
			if (config.calculateMotion) {
				config.outSourceAudioBitRate = MediaUtils.getSampleBits(config.sourceVideoFile);
				Log.i(LOG_TAG, "::preparePlayer: outSourceAudioBitRate = " + config.outSourceAudioBitRate);
			}

			/*
			 * ********************************************************************************************************
			 * get ChannelCount and point Count for Audio
			 */
			extractor = new SeekableVideoReader();
			extractor.setDataSource(config.sourceVideoFile);
			// Audio format details are read only when the audio worker will run.
			if (config.calculateMotion) {
				MediaFormat audioFormat = MediaUtils.peekAudioFormat(extractor);
				Log.i(LOG_TAG, "::preparePlayer: audioFormat = " + audioFormat.toString());
				config.bitRateDivisor = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				config.pointCount = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			}

			/*
			 * ********************************************************************************************************
			 * preparePlayer Video
			 */
			// get source video format
			videoFormat = MediaUtils.getVideoFormat(extractor);
			Log.i(LOG_TAG, "::preparePlayer: videoFormat = " + videoFormat.toString());

			frameTimesUs = MediaUtils.getAllSyncFramesTimeUs(extractor);
			// Throws if no sync frame is found, so the source must have at least one.
			lastFrameTimeUs = MediaUtils.getLastFrameTimeUs(extractor, frameTimesUs.get(frameTimesUs.size() - 1));
			Log.i(LOG_TAG, "::preparePlayer: lastFrameTimeUs = " + lastFrameTimeUs);

			// Must follow lastFrameTimeUs, which caps endTimeUs in the schedule.
			prepareTimesAndRenderFrame(extractor);

			// quality holds the source width and rotation the source height; the sample sizes are
			// halves rounded down, so a width of 1921 gives 960.
			config.quality = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
			config.rotation = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
			config.sampleWidth = config.quality / 2;
			config.sampleHeight = config.rotation / 2;
			Log.i(LOG_TAG, String.format("::preparePlayer: %d,%d,%d", config.quality, config.rotation, config.channelCount));
			Rect rect = new Rect(0, 0, config.quality, config.rotation);
			// An eglCore that already exists is kept and not marked as owned.
			if (eglCore == null) {
				eglCore = new EglCore(rect.width(), rect.height());
				ownsEglCore = true;
			}

			// The renderer and inputFrame must agree on texture type, so both follow
			// config.enabled.
			if (config.enabled) {
				externalRenderer = new FrameRenderer(FrameRenderer.TextureType.EXTERNAL_G);
			} else {
				externalRenderer = new FrameRenderer(FrameRenderer.TextureType.EXTERNAL_A);
			}

			if (config.enabled) {
				inputFrame.type = FrameRenderer.TextureType.EXTERNAL_G;
			} else {
				inputFrame.type = FrameRenderer.TextureType.EXTERNAL_A;
			}
			externalRenderer.ensureReady();

			normalRenderer = new FrameRenderer(FrameRenderer.TextureType.NORMAL);
			normalRenderer.ensureReady();

			// Builds the effect context from the current GL context, so this must run on the GL
			// looper after eglCore exists.
			createSharpenEffect();

		}
	}

	/**
	 * Every looper name carries hashCode, so separate exporter instances post to separate names.
	 */
	private String getGlThreadName() {
		return "SimpleSlowMo.thread.name.gl" + hashCode();
	}

	private String getDecoderInputThreadName() {
		return "SimpleSlowMo.thread.name.decoder.input" + hashCode();
	}

	private String getDecoderOutputThreadName() {
		return "SimpleSlowMo.thread.name.decoder.ouput" + hashCode();
	}

	private String getOnFrameThreadName() {
		return "SimpleSlowMo.thread.name.onframe" + hashCode();
	}

	private String getAddAudioThreadName() {
		return "SimpleSlowMo.thread.name.add.audio" + hashCode();
	}

	/**
	 * The decoder renders into surfaceDecoder's surface, so an output buffer released with render
	 * set leads to onFrameAvailable.
	 */
	private void startDecoder() throws IOException {
		surfaceDecoder = new TextureSurface();
		surfaceDecoder.init(this);
		decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
		decoder.configure(videoFormat, surfaceDecoder.getSurface(), null, 0);
		decoder.start();
	}

	/**
	 * Nulls the fields after release, so repeated calls do nothing more.
	 */
	private void stopDecoder() {
		if (surfaceDecoder != null) {
			surfaceDecoder.release();
			surfaceDecoder = null;
		}
		if (decoder != null) {
			decoder.release();
			decoder = null;
		}
	}

	/**
	 * Resetting to UNINIT lets the next export start. The context is made current before GL
	 * buffers and the effect are deleted, and eglCore is released last, only when owned.
	 */
	private void releaseResources() {
		synchronized (control) {
			control.state = ExportPhase.UNINIT;
			if (externalRenderer != null) {
				this.externalRenderer.release();
				externalRenderer = null;
			}

			if (normalRenderer != null) {
				this.normalRenderer.release();
				normalRenderer = null;
			}

			if (extractor != null) {
				extractor.release();
				extractor = null;
			}

			stopDecoder();

			if (eglCore != null) {
				eglCore.makeCurrent();
			}

			releaseBuffers();
			releaseEffect();

			if (ownsEglCore) {
				if (eglCore != null) {
					eglCore.release();
				}
				eglCore = null;
			}
		}
	}

	// render state
	private void pushFrames() {
		// Runs on its own looper. dequeueInputBuffer blocks without a timeout, and a failure
		// breaks the loop, after which the caller still reports FLAG_INPUT_DONE.
		Log.i(LOG_TAG, String.format("::pushFrames: + outFramesAreOrders=%b", config.keepAudio));
		timeMapper = new FrameTimestampMapper();
		timeMapper.setEnabled(config.keepAudio);

		long timeUs;
		long startTimeUs;
		int size, index;
		ByteBuffer[] buffers;
		startTimeUs = config.outputStartUs;
		buffers = decoder.getInputBuffers();
		// If no sample exists at or before the start, it falls back to the first sync frame.
		extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		if (extractor.getSampleTime() < 0) {
			extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		}

		while (control.isExporting()) {
			try {
				// then push frames
				index = decoder.dequeueInputBuffer(-1);
				if (index < 0) {
					continue;
				}
				timeUs = extractor.getSampleTime();
				// Samples past endTimeUs, or the reader's end (negative time), close the decoder
				// input with end of stream.
				if (timeUs < 0 || timeUs > endTimeUs) {
					index = decoder.dequeueInputBuffer(-1);
					decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					break;
				}
				size = extractor.readSampleData(buffers[index], 0);
				if (size > 0) {
					// The queued time comes from timeMapper; pullFrames reverses it with
					// originalPts.
					long pts = timeMapper.assignPts(timeUs);
					decoder.queueInputBuffer(index, 0, size, pts, extractor.getSampleFlags());
				}
				extractor.advance();
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		Log.i(LOG_TAG, String.format("::pushFramesReverse: -", ""));
	}

	/**
	 * Each decoded frame is rendered only if it is non-empty and its source time appears in
	 * decodedTimesUs; others are released without drawing. The 1000 us dequeue timeout lets the
	 * loop recheck the phase.
	 */
	private void pullFrames() {
		Log.i(LOG_TAG, String.format("::pullFrames: + ", ""));
		decodedTimesUs.clear();
		for (RenderFrame frame : renderFrames) {
			decodedTimesUs.add(frame.nearestMediaTimeUs);
		}

		while (control.isExportingForPull()) {
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int status = decoder.dequeueOutputBuffer(bufferInfo, 1000);
			if (status < 0) {
				continue;
			}
			long frameTime = timeMapper.originalPts(bufferInfo.presentationTimeUs);
			Log.i(LOG_TAG, String.format("::pullFrames: mappedTime=%d,realTime=%d", bufferInfo.presentationTimeUs, frameTime));
			boolean render = bufferInfo.size != 0 && decodedTimesUs.contains(frameTime);

			// Releasing and setting renderTimeUs both happen under the frameSync lock, so the GL
			// looper cannot read the time before it is set. wait() gives up the lock until
			// onFrameAvailable notifies after adding the frame.
			synchronized (frameSync) {
				decoder.releaseOutputBuffer(status, render);
				if (render) {
					try {
						frameSync.renderTimeUs = frameTime;
						frameSync.wait();
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
				break;
			}
		}
		decoder.flush();
		Log.i(LOG_TAG, String.format("::pullFrames: -", ""));
	}

	/**
	 * Deletes pooled, source and sharpen buffers, which needs the GL context that releaseResources
	 * makes current first.
	 */
	private void releaseBuffers() {
		synchronized (inUseBuffers) {
			for (FrameBuffer frameBuffer : inUseBuffers) {
				frameBuffer.delete();
			}
			inUseBuffers.clear();

			for (FrameBuffer frameBuffer : freeBuffers) {
				frameBuffer.delete();
			}
			freeBuffers.clear();
		}

		if (sourceBuffer != null) {
			sourceBuffer.delete();
		}
		sourceBuffer = null;

		if (sharpenBuffer != null) {
			sharpenBuffer.delete();
		}
		sharpenBuffer = null;
		matrixCallback = null;
	}

	/**
	 * Records scheduled frames strictly in order: it stops at the head if its buffer has not
	 * arrived yet, and otherwise draws it and recurses to drain the following ready frames.
	 */
	private void renderNextFrame() {
		synchronized (control) {
			if (control.state == ExportPhase.CANCEL) {
				// On cancel it stops the recorder, deletes the partial file and reports
				// FLAG_RENDER_DONE once; the flag check keeps a second call from adding it again.
				if ((control.completedThreads & FLAG_RENDER_DONE) != FLAG_RENDER_DONE) {
					muxer.stopRecording();
					deleteOutputFile();
					onThreadComplete(FLAG_RENDER_DONE);
				}
			}
		}

		if (!renderFrames.isEmpty()) {
			RenderFrame frame = renderFrames.get(0);
			if (frame.frameBuffer != null) {
				if (muxer != null) {
					Log.i(LOG_TAG, String.format("::checkAndRender:currentTimeNs= %d,mediatime=%d", frame.renderTimeUs, frame.mediaTimeUs));

					// renderTimeUs is in microseconds and the recorder takes nanoseconds, so
					// 33,333 us becomes 33,333,000.
					muxer.beforeDrawFrame(frame.renderTimeUs * 1000);

					FrameRenderer.clearScreen();
					normalRenderer.draw(frame.frameBuffer.getTexture(), null, 1);
					muxer.afterDrawFrame();
					synchronized (control) {
						control.onFrameRendered();
					}
				}
				renderFrames.remove(0);
				// A buffer goes back to the pool only after its last scheduled use; two output
				// frames sharing one decoded sample keep it until the second is drawn.
				boolean otherRender = false;
				for (RenderFrame it : renderFrames) {
					if (it.frameBuffer == frame.frameBuffer) {
						otherRender = true;
						break;
					}
				}
				if (!otherRender) {
					// no pending frame shares this buffer any more
					recycleFrameBuffer(frame.frameBuffer);
				}
				renderNextFrame();
			}
		} else {
			// An empty schedule means every frame has been recorded, so the recorder is stopped
			// and rendering reports done once.
			synchronized (control) {
				if ((control.completedThreads & FLAG_RENDER_DONE) != FLAG_RENDER_DONE) {
					muxer.stopRecording();
					onThreadComplete(FLAG_RENDER_DONE);
				}
			}
		}
	}

	private void deleteOutputFile() {
		File outPutFile = new File(config.outputVideoPath);
		// The delete result is only logged.
		boolean delete_ret = outPutFile.delete();
		Log.i(LOG_TAG, "::deleteOutputFile " + delete_ret);
	}

	private void createSharpenEffect() {
		EffectFactory effectFactory = EffectContext.createWithCurrentGlContext().getFactory();
		sharpenEffect = effectFactory.createEffect(EffectFactory.EFFECT_SHARPEN);
		// The sharpen strength comes from motionThreshold.
		sharpenEffect.setParameter("scale", config.motionThreshold);
	}

	private void releaseEffect() {
		if (sharpenEffect != null) {
			sharpenEffect.release();
			sharpenEffect = null;
		}
	}

	/**
	 * UNINIT is idle and accepts export; EXPORT keeps the workers looping; CANCEL stops them.
	 */
	private enum ExportPhase {
		UNINIT, EXPORT, CANCEL
	}

	/**
	 * Stops the audio processor at once; the video side stops through the phase set by
	 * requestCancel.
	 */
	public void cancel() {
		synchronized (control) {
			Log.i(LOG_TAG, String.format("::cancelSimpleExport: %d, %d, %s",
					control.renderedFrames, control.totalFrames, control.state));
			control.requestCancel();
			if(audioExporter!=null){
				audioExporter.stop();
			}
		}
	}

	/**
	 * Returns true only when the exporter was idle and setup was queued. Setup runs later on the
	 * GL looper, so true does not mean setup succeeded, and a call during a run returns false.
	 */
	public boolean export(final ExportParam config) {
		boolean res = false;
		Log.i(LOG_TAG, "::simpleSlowMoExport++");
		synchronized (control) {
			if (control.state == ExportPhase.UNINIT) {

				control.state = ExportPhase.EXPORT;

				this.config = config;
				control.completedThreads = 0;
				control.renderedFrames = 0;
				control.totalFrames = 0;
				control.cancelRequested = false;

				// The null listener leaves the inherited callbacks silent; errors reach
				// config.processor through the onError override below.
				LooperThread.post(getGlThreadName(), new ListenerTask(this, null) {

					/**
					 * A setup failure ends the export: the exporter is idle again and the
					 * listener hears of the error.
					 */
					@Override
					public void onError(Exception e) {
						synchronized (control) {
							releaseResources();
							control.state = ExportPhase.UNINIT;
						}
						if (config.processor != null) {
							config.processor.onExportEvent(SlowMoExporter.this, RecorderStatus.ERROR, e);
						}
					}

					@Override
					public void runTask() {
						try {
							if(config.processor!=null){
								config.processor.onExportEvent(SlowMoExporter.this, RecorderStatus.PRE);
							}
							Log.i(LOG_TAG, "::simpleSlowMoExport: ");
							preparePlayer(config);
							startDecoder();
							muxer = new VideoRecorder();
							muxer.setRenderer(eglCore, getGlThreadName());
							// Follows calculateMotion, the same switch that starts the audio
							// worker below.
							muxer.setWaitForTracks(config.calculateMotion);

							final RecorderConfig recorderConfig = new RecorderConfig();
							recorderConfig.outputPath = config.outputVideoPath;
							recorderConfig.audioEnabled = false;
							recorderConfig.width = config.outputWidth;
							recorderConfig.height = config.outputHeight;
							config.calculateOutputVideoBitRate();
							recorderConfig.bitrate = (int) config.outputVideoBitRate;
							// channelCount carries the source rotation metadata read in
							// preparePlayer.
							recorderConfig.rotation = config.channelCount;
							// Limits the recorder to 95% of the size cap, so 100,000,000 bytes
							// gives 95,000,000.
							recorderConfig.maxBytes = (long) (config.outputMaxFileSizeBytes * 0.95f);
							recorderConfig.metadataKey = config.titleTag;
							recorderConfig.metadataValue = config.wechatTag;

							muxer.setConfig(recorderConfig, new RecorderListener() {

								@Override
								public void onProgress(int percent, long timeUs) {
									if(config.processor!=null){
										config.processor.onExportEvent(SlowMoExporter.this, RecorderStatus.PROGRESS, timeUs);
									}
								}

								@Override
								public void onFinished() {
									if(config.processor!=null){
										// SUCESS is sent before POST.
										config.processor.onExportEvent(SlowMoExporter.this, RecorderStatus.SUCESS);
									}
									if(config.processor!=null){
										config.processor.onExportEvent(SlowMoExporter.this, RecorderStatus.POST);
									}
								}
							});

							// The recorder starts before any worker is posted, so the first
							// rendered frame has a target.
							muxer.start();

							// Input and output run on separate loopers because input blocks on
							// free decoder buffers while output waits on frameSync.
							LooperThread.post(getDecoderInputThreadName(), new ListenerTask(SlowMoExporter.this, null) {
								@Override
								public void runTask() {
									pushFrames();
									onThreadComplete(FLAG_INPUT_DONE);
								}
							});

							LooperThread.post(getDecoderOutputThreadName(), new ListenerTask(SlowMoExporter.this, null) {
								@Override
								public void runTask() {
									pullFrames();
									onThreadComplete(FLAG_OUTPUT_DONE);
								}
							});

							// Without audio, FLAG_AUDIO_DONE is reported at once so the flag sum
							// can still reach 15.
							if (config.calculateMotion) {

								LooperThread.post(getAddAudioThreadName(), new ListenerTask(SlowMoExporter.this, null) {
									@Override
									public void runTask() {
										try {

											final AacEncoderWrapper encoder = new AacEncoderWrapper();
											
											// The encoder starts first, so its output format reaches the recorder before
											// the first decoded frame is added.
											encoder.start(new EncodeListener() {
												@Override
												public void onFormatChanged(MediaFormat newFormat) {
													// A format change is passed with null data, only to
													// hand the recorder the audio track format.
													muxer.onAudioSample(newFormat, null, null);
												}

												@Override
												public void onEncodedFrame(MediaFormat newFormat,ByteBuffer buff, MediaCodec.BufferInfo bufferInfo) {
													// The buffer is rewound so the recorder reads from
													// its start.
													buff.position(0);
													muxer.onAudioSample(newFormat, buff, bufferInfo);
												}
											});

											audioExporter = new SlowMoAudioProcessor();
											audioExporter.start(config, 0, new FrameCallback() {
    											@Override
    											public void onFrame(ByteBuffer encodedBuff, MediaCodec.BufferInfo decodeInfo) {
    												encodedBuff.position(0);
    												// On cancel, the same empty frame used for end of
    												// stream is sent in place of the data.
    												if(control.state == ExportPhase.CANCEL) {
    													encoder.addAudioFrame(null, 0, 0);
    												} else {
    													// array() requires an array-backed buffer and throws
    													// otherwise.
    													encoder.addAudioFrame(encodedBuff.array(), 0, decodeInfo.size);
    													// The decoder's end of stream ends the encoder's stream too.
    													if ((decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
    														encoder.addAudioFrame(null, 0, 0);
    													}
    												}
												}
												});
											 
										} catch (Exception e) {
											e.printStackTrace();
										}

										onThreadComplete(FLAG_AUDIO_DONE);
									}
								});

							} else {
								onThreadComplete(FLAG_AUDIO_DONE);
							}

						} catch (IOException e) {
							// IOException is handled here; any other exception reaches
							// CallbackTask.run, which also calls onError.
							e.printStackTrace();
							onError(e);
						}
					}
				});

				res = true;
			}
		}
		return res;
	}

	/**
	 * The callback hops through its own looper to the GL looper, so every GL call runs on the GL
	 * looper.
	 */
	@Override
	public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
		LooperThread.post(getOnFrameThreadName(), new Runnable() {
			@Override
			public void run() {
				LooperThread.post(getGlThreadName(), new Runnable() {
					@Override
					public void run() {
						try {
							// When the run is no longer exporting or the surface is not ready, it
							// only wakes the waiting output thread and lets renderNextFrame handle
							// cancel or finish.
							if (!control.isExportingForRender()) { // render complete
								synchronized (frameSync) {
									frameSync.notifyAll();
									renderNextFrame();
								}
							} else {
								if (!surfaceDecoder.isInitialized()) {
									synchronized (frameSync) {
										frameSync.notifyAll();
										renderNextFrame();
									}
								} else {
									synchronized (frameSync) {
										Log.i(LOG_TAG, String.format("onFrameAvailable::run: %d", frameSync.renderTimeUs));
										// Latches the newly released frame into the external
										// texture before it is drawn.
										surfaceTexture.updateTexImage();

										// The frame goes through three passes: full source size,
										// then half size, then a pooled buffer at output size.
										ensureSourceBuffer();
										sourceBuffer.bind(config.quality, config.rotation);
										inputFrame.textureId = surfaceDecoder.getTextureId();
										inputFrame.width = config.quality;
										inputFrame.height = config.rotation;
										externalRenderer.draw(inputFrame, null, 1);
										sourceBuffer.unbind();

										ensureSharpenBuffer();

										sharpenBuffer.bind(config.sampleWidth, config.sampleHeight);
										normalRenderer.draw(sourceBuffer.getTexture(), null, 1);
										sharpenBuffer.unbind();

										FrameBuffer targetBuffer = obtainFrameBuffer(config.outputWidth, config.outputHeight);
										targetBuffer.bind(config.outputWidth, config.outputHeight);
										if (matrixCallback == null) {
											// Created once per run and cleared in releaseBuffers;
											// it sets only the MVP matrix to identity and leaves
											// the texture matrix as it is.
											matrixCallback = new FrameRenderer.MatrixCallback() {
												@Override
												public void computeMatrices(float[] mvp, float[] tex) {
													Matrix.setIdentityM(mvp, 0);
												}
											};
										}
										normalRenderer.draw(sharpenBuffer.getTexture(), matrixCallback, 1);
										targetBuffer.unbind();

										applyEffect(config.outputWidth, config.outputHeight, targetBuffer);
										// Waits for all drawing to finish before the buffer is
										// handed to the recorder's draw.
										GLES20.glFinish();

										// Files the buffer under the source time set by the output
										// thread, then wakes that thread.
										addNewFrame(frameSync.renderTimeUs, targetBuffer);
										frameSync.notifyAll();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * Created once per run at source size and deleted in releaseBuffers.
	 */
	private void ensureSourceBuffer() {
		if (sourceBuffer == null) {
			sourceBuffer = new FrameBuffer();
			sourceBuffer.create(config.quality, config.rotation);
		}
	}

	/**
	 * Half of source size, matching sampleWidth and sampleHeight.
	 */
	private void ensureSharpenBuffer() {
		if (sharpenBuffer == null) {
			sharpenBuffer = new FrameBuffer();
			sharpenBuffer.create(config.quality / 2, config.rotation / 2);
		}
	}

	private static class RenderFrame {
		/**
		 * Any scanned sample closer to mediaTimeUs than mediaTimeUs + 10,000,000 replaces this
		 * start value.
		 */
		public long nearestMediaTimeUs = -10000000;
		public long renderTimeUs;
		public long mediaTimeUs;
		public FrameBuffer frameBuffer;

		@Override
		public String toString() {
			return "RenderFrame [nearestMediaTimeUs=" + nearestMediaTimeUs + ", renderTimeUs=" + renderTimeUs + ", mediaTimeUs=" + mediaTimeUs
					+ ", frameBuffer=" + frameBuffer + "]";
		}

	}

	/**
	 * The output thread writes renderTimeUs and the GL looper reads it, both under this monitor.
	 */
	private static class FrameSync {
		public long renderTimeUs;
	}

	/**
	 * Phase, flag sum and frame counters shared by every thread; callers outside these methods
	 * lock on the instance.
	 */
	private static class ExportControl {
		ExportPhase state = ExportPhase.UNINIT;
		int completedThreads = 0;
		long renderedFrames = 0;
		long totalFrames = 0;
		boolean cancelRequested = false;

		public synchronized boolean isExporting() {
			return state == ExportPhase.EXPORT;
		}

		public synchronized boolean isExportingForPull() {
			return state == ExportPhase.EXPORT;
		}

		public synchronized boolean isExportingForRender() {
			return state == ExportPhase.EXPORT;
		}

		/**
		 * The phase moves to CANCEL at once only if a frame has been rendered and totalFrames is
		 * positive; otherwise cancelRequested defers it.
		 */
		public void requestCancel() {
			if (renderedFrames > 0 && totalFrames > 0) {
				state = ExportPhase.CANCEL;
			} else {
				cancelRequested = true;
			}
		}

		/**
		 * A deferred cancel takes effect when the next frame is rendered.
		 */
		public void onFrameRendered() {
			renderedFrames++;
			if (cancelRequested && renderedFrames > 0) {
				state = ExportPhase.CANCEL;
			}
		}
	}

	/**
	 * Runs onPre, then runTask. onSuccess follows only if runTask returns normally, onError only
	 * if it throws, and onPost always.
	 */
	private static abstract class CallbackTask implements Runnable {
		@Override
		public void run() {
			onPre();
			try {
				runTask();
				onSuccess();
			} catch (Exception e) {
				e.printStackTrace();
				onError(e);
			} finally {
				onPost();
			}
		}

		public abstract void runTask();

		public abstract void onError(Exception e);

		public abstract void onPre();

		public abstract void onPost();

		public abstract void onSuccess();
	}

	/**
	 * Forwards each stage to the listener when it is not null.
	 */
	private static abstract class ListenerTask extends CallbackTask {
		private ExportListener listener;
		private SlowMoExporter owner;

		private ListenerTask(SlowMoExporter owner, ExportListener listener) {
			this.listener = listener;
			this.owner = owner;
		}

		@Override
		public void onError(Exception e) {
			if (listener != null) {
				listener.onExportEvent(owner, RecorderStatus.ERROR, e);
			}
		}

		@Override
		public void onPre() {
			if (listener != null) {
				listener.onExportEvent(owner, RecorderStatus.PRE);
			}
		}

		@Override
		public void onPost() {
			if (listener != null) {
				listener.onExportEvent(owner, RecorderStatus.POST);
			}
		}

		@Override
		public void onSuccess() {
			if (listener != null) {
				listener.onExportEvent(owner, RecorderStatus.SUCESS);
			}
		}
	}
}
