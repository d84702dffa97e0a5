package com.dranoto.dsg.mmap.api.audioencorder;

/**
 * Audio Encoder
 * 
 * <p>Wraps the native AAC audio encoder.
 * <p>Set the number of channels, sample rate, bit rate and ADTS flag, then call {@link #init()}.
 * 
 * <p>Simple case usage:
 * <pre class="prettyprint">
 * AudioEncoder encoder=new AudioEncoder();
 * encoder.setNoOfChannels(audioChannels);
 * encoder.setSampleRate(sampleRate);
 * encoder.addADTSFlag(true);
 * encoder.init();
 * </pre>
 */
public class AudioEncoder
{
    /**
     * Handle of the native encoder instance, passed unchanged to every native method of this
     * class.
     */
    private long handle;

    public AudioEncoder()
    {
        // The native instance is created here, before any setter runs, so settings can be applied
        // right after construction.
        createDecoder();
    }

    private native int createDecoder();

    private native int nativeAddADTSFlag(long handle, boolean value);

    private native int nativeClose(long handle);

    private native int nativeEncodeFrame(long handle, EncodeFrame encodeFrame);

    private native int nativeGetFrame(long handle, EncodedFrame encodedFrame);

    private native int nativeInit(long handle);

    private native int nativeSetBitRate(long handle, int value);

    private native int nativeSetNoOfChannels(long handle, int value);

    private native int nativeSetSampleRate(long handle, int value);

    /**
     * Initializes the native audio encoder.
     * <p>The number of channels, sample rate, bit rate and ADTS flag
     * must be set before this method is invoked.
     */
    public void init()
    {
        nativeInit(handle);
    }

    /**
     * Set no of Channels:
     * <p>The user must pass the AudioChannels value means the no of channels.
     * @param AudioChannels number of channels
     */
    public void setNoOfChannels(int AudioChannels)
    {
        nativeSetNoOfChannels(handle, AudioChannels);
    }

    /**
     * Call native encoder to encode the audio frame.
     * @param encodeFrame
     */
    public void encodeFrame(EncodeFrame encodeFrame)
    {
        nativeEncodeFrame(handle, encodeFrame);
    }

    /**
     *Call native encoder to get the encoded frame.
     * @param encodedFrame
     */
    public void getFrame(EncodedFrame encodedFrame)
    {
        // Reads the result of the preceding encodeFrame call into encodedFrame. AacEncoderWrapper
        // pairs each encodeFrame with one getFrame on the same output buffer.
        nativeGetFrame(handle, encodedFrame);
    }

    /**
     * Sets whether ADTS headers are added to the encoded frames.
     * @param addADTS, boolean
     */
    public void addADTSFlag(boolean addADTS)
    {
        nativeAddADTSFlag(handle, addADTS);
    }

    /**
     * Close audio encoder instance.
     */
    public void close()
    {
        nativeClose(handle);
    }

    /**
     * Sets the sample rate of the samples
     * to be put to the encoder.
     *
     * @param SampleRate sample rate
     */
    public void setSampleRate(int SampleRate)
    {
        nativeSetSampleRate(handle, SampleRate);
    }

    /**
     * Sets the output bit rate (in bits/sec).
     *
     * @param BitRate bit rate
     */
    public void setBitRate(int BitRate)
    {
        nativeSetBitRate(handle, BitRate);
    }
}
