package com.dranoto.dsg.mmap.api.resampler;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Resampler
 * <p> audio resampling which converts one digital audio sampling rate to another at a given sample rate.
 */
public class ReSampler
{

    public static class ResamplerState
    {
        private State state = State.INIT;

        public enum State
        {
            INIT, PLAYING, CLOSED
        }
    }

    /**
     * Created on first request; every caller of getInstance receives this one object.
     */
    private static ReSampler instance;

    /**
     * Guards the state. Every native call runs while this lock is held.
     */
    private ResamplerState mState;

    /**
     * Converted bytes not yet handed out, the converter of the open context, and the buffer each
     * output chunk is handed out in.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private RateConverter converter;
    private int chunkSize;
    private ByteBuffer output;

    protected ReSampler()
    {
        mState = new ResamplerState();
    }

    public static ReSampler getInstance()
    {
        if (null == instance)
        {
            instance = new ReSampler();
        }
        return instance;
    }

    /**
     * Reads size bytes of 16-bit PCM from the frame's buffer, from its start, without moving the
     * buffer's position.
     */
    private int nativeAttachFrame(ResamplerFrame resamplerFrame)
    {
        ByteBuffer input = resamplerFrame.buffer.duplicate();
        input.clear();
        int size = Math.min(resamplerFrame.size, input.capacity());
        byte[] data = new byte[size];
        input.get(data);
        converter.convert(data, 0, size, pending);
        return 0;
    }

    private int nativeClose()
    {
        synchronized (pending)
        {
            pending.reset();
        }
        converter = null;
        return 0;
    }

    /**
     * Hands out the next whole chunk of bufferSize bytes in this resampler's own buffer, positioned
     * at 0. Size 0 means fewer than bufferSize converted bytes are waiting.
     */
    private int nativeGetFrame(ResamplerFrame resamplerFrame)
    {
        synchronized (pending)
        {
            if (pending.size() < chunkSize)
            {
                resamplerFrame.size = 0;
                return 0;
            }
            byte[] all = pending.toByteArray();
            pending.reset();
            pending.write(all, chunkSize, all.length - chunkSize);
            output.clear();
            output.put(all, 0, chunkSize);
            output.position(0);
            resamplerFrame.buffer = output;
            resamplerFrame.size = chunkSize;
        }
        return 0;
    }

    private int nativeInit(ResamplerConfig imputConfig, ResamplerConfig outPutConfig)
    {
        converter = new RateConverter(imputConfig.channels, imputConfig.sampleRate,
                outPutConfig.channels, outPutConfig.sampleRate);
        chunkSize = outPutConfig.bufferSize;
        output = ByteBuffer.allocate(chunkSize);
        return 0;
    }

    /**
     * Open a Resampler conversion context for the given input and output options.
     *
     * @param inputConfig  Input parameters.
     * @param outPutConfig Output parameters.
     */
    public void init(ResamplerConfig inputConfig, ResamplerConfig outPutConfig)
    {
        synchronized (mState)
        {
            // A second init while PLAYING is ignored, so new configs need close first.
            // SlowMoAudioProcessor closes before each re-init.
            if(mState.state == ResamplerState.State.PLAYING)
                return;
            Log.i(ReSampler.class.getName(), "init: " + mState.state);
            nativeInit(inputConfig, outPutConfig);
            mState.state = ResamplerState.State.PLAYING;
        }
    }

    /**
     * This feeds the given data to the ReSampler.
     *
     * @param resamplerFrame Input parameters.
     */
    public void attachFrame(ResamplerFrame resamplerFrame)
    {
        synchronized (mState)
        {
            // Frames are dropped unless init has run and no close has followed.
            if(mState.state != ResamplerState.State.PLAYING)
                return;
            nativeAttachFrame(resamplerFrame);
        }
    }

    /**
     * Close a Resampler conversion context.
     */
    public void close()
    {
        // nativeClose runs in any state, under the lock so that no attachFrame meets the dropped
        // converter. SlowMoAudioProcessor calls close before its first init.
        synchronized (mState)
        {
            nativeClose();
            mState.state = ResamplerState.State.CLOSED;
            Log.i(ReSampler.class.getName(), "close: " + mState.state);
        }
    }

    /**
     * This retrieve the FormatConverted Frame data  from the ReSampler.
     *
     * @param resamplerFrame Output parameters.
     */
    public void getFrame(ResamplerFrame resamplerFrame)
    {
        synchronized (mState)
        {
            // Outside PLAYING the frame is left untouched, so its size keeps whatever value the
            // caller set.
            if(mState.state != ResamplerState.State.PLAYING)
                return;
            nativeGetFrame(resamplerFrame);
        }
    }
}
