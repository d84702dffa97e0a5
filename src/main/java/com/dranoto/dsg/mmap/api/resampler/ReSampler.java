package com.dranoto.dsg.mmap.api.resampler;

import android.util.Log;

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
     * Guards the state. Every native call except nativeClose runs while this lock is held.
     */
    private ResamplerState mState;

    static
    {
        System.loadLibrary("mmap_jni");
    }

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

    private native int nativeAttachFrame(ResamplerFrame resamplerFrame);

    private native int nativeClose();

    private native int nativeGetFrame(ResamplerFrame resamplerFrame);

    private native int nativeInit(ResamplerConfig imputConfig, ResamplerConfig outPutConfig);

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
        // nativeClose runs outside the lock and in any state. SlowMoAudioProcessor calls close
        // before its first init.
        nativeClose();
        synchronized (mState)
        {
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
