/*
 * Decodes the audio of param.sourceVideoFile from startSec and stretches it through the shared
 * ReSampler, which is reopened whenever the speed factor for the current time changes. The
 * decoder's callback keeps a running timestamp derived from each frame's byte count, chooses the
 * factor, attaches the 4096-byte frame and drains every whole output chunk to the caller's
 * callback with the input frame's time and flags. stop halts the decoder, which also ends the
 * drain loop.
 */
package com.dranoto.slowmo;

import android.media.MediaCodec;
import android.util.Log;

import com.dranoto.dsg.mmap.api.audiodecoder.AudioDecodeLoop;
import com.dranoto.dsg.mmap.api.audiodecoder.FrameCallback;
import com.dranoto.dsg.mmap.api.resampler.ReSampler;
import com.dranoto.dsg.mmap.api.resampler.ResamplerConfig;
import com.dranoto.dsg.mmap.api.resampler.ResamplerFrame;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * SlowMoAudioProcessor decodes the audio and resamples it by the slow motion speed factor.
 */
public class SlowMoAudioProcessor
{
    private final static String TAG = SlowMoAudioProcessor.class.getSimpleName();
    private AudioDecodeLoop decoder;
    private ReSampler resampler;
    /**
     * Factor the resampler is currently set for; 0 until the first frame sets it.
     */
    private int resampleFactor = 0;

    private int speedFactor(long timestamp, ExportParam param)
    {
        if (timestamp >= param.lastUs && timestamp <= param.elapsedUs)
        {
            // Integer division: frameIndex 25 gives 4 and 30 gives 3; outside [lastUs, elapsedUs]
            // the factor is 1, and frameIndex 0 throws ArithmeticException.
            return (100 / param.frameIndex);
        }
        else
        {
            return 1;
        }
    }

    public void stop()
    {
        if (decoder != null)
        {
            decoder.stop();
        }
    }

    public void start(final ExportParam param, int startSec, final FrameCallback callback)
    {
        this.decoder = new AudioDecodeLoop();
        resampler = ReSampler.getInstance();
        final int startTime = startSec;

        decoder.start(param.sourceVideoFile, false, startTime, new FrameCallback()
        {

            private long timestamp = startTime * 1000L * 1000L;

            @Override
            public void onFrame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo)
            {
                if (decoder.isRunning())
                {
                    // 4 bytes per sample frame; duration in microseconds
                    float duration = 1f * bufferInfo.size / 4 / param.pointCount * 1000 * 1000;
                    // Example: 4096 bytes with pointCount 48000 adds about 21333 µs; the compound
                    // assignment drops the fraction each frame, and the frame carries its end
                    // time, not its start.
                    timestamp += duration;
                    bufferInfo.presentationTimeUs = timestamp;

                    int factor = speedFactor(timestamp, param);

                    if (resampleFactor != factor)
                    {
                        Log.i(TAG, "onFrameAvaiable: before resampler close");

                        ResamplerConfig inConfig = new ResamplerConfig();
                        ResamplerConfig outConfig = new ResamplerConfig();
                        synchronized (resampler)
                        {
                            // close must come first because init returns without doing anything
                            // while the state is PLAYING; close also discards converted bytes not
                            // yet drained.
                            resampler.close();
                            // Both configs keep their defaults (2 channels, 48000 Hz, 4096-byte
                            // chunks), so factor 4 gives an output rate of 192000 Hz and four
                            // times as many bytes per input frame.
                            outConfig.sampleRate = inConfig.sampleRate * factor;
                            resampler.init(inConfig, outConfig);
                            resampleFactor = factor;
                        }
                    }
                    else
                    {
                        Log.i(TAG, "onFrameAvaiable: resamplerfactor same");
                    }
                    ResamplerFrame originFrame = new ResamplerFrame();
                    if (byteBuffer != null)
                    {
                        ((Buffer) byteBuffer).position(0);
                        originFrame.buffer = byteBuffer;
                        // AudioDecoder frames are always 4096 bytes, silence-padded past the
                        // decoded size. The end-of-stream frame (size 0) thus still yields a
                        // chunk, which carries the end-of-stream flag on to the consumer.
                        originFrame.size = 4096;
                        resampler.attachFrame(originFrame);
                    }
                    // Drains whole chunks until getFrame reports size 0 or the decoder stops;
                    // originFrame is reused, and after getFrame its buffer is the resampler's own
                    // output buffer.
                    while (decoder.isRunning())
                    {
                        resampler.getFrame(originFrame);
                        if (originFrame.size > 0)
                        {
                            try
                            {
                                ByteBuffer newBuffer = originFrame.buffer;
                                byte[] audioData = new byte[originFrame.size];
                                // get copies size bytes and throws BufferUnderflowException if
                                // fewer remain. flip then puts the position back at 0 and the
                                // limit at size for the callback.
                                newBuffer.get(audioData);
                                ((Buffer) newBuffer).flip();
                                if (audioData.length > 0)
                                {
                                    MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
                                    // Each chunk from one input frame gets that frame's time and
                                    // flags, so several callbacks can share one time.
                                    outInfo.set(0, audioData.length, bufferInfo.presentationTimeUs, bufferInfo.flags);
                                    callback.onFrame(newBuffer, outInfo);
                                }
                            }
                            catch (BufferUnderflowException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
        });
    }
}
