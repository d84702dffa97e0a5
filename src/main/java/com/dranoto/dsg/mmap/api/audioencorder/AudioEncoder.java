package com.dranoto.dsg.mmap.api.audioencorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;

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

    private static final String TAG = AudioEncoder.class.getSimpleName();
    private static final long TIMEOUT_US = 10000;
    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    private int channels = 2;
    private int sampleRate = 44100;
    private int bitRate = 128000;
    private boolean adts;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Access units encoded but not yet fetched with getFrame, oldest first.
     */
    private final LinkedList<byte[]> encoded = new LinkedList<byte[]>();

    private int createDecoder()
    {
        return 0;
    }

    private int nativeAddADTSFlag(long handle, boolean value)
    {
        adts = value;
        return 0;
    }

    private int nativeClose(long handle)
    {
        if (codec != null)
        {
            try
            {
                codec.stop();
            }
            catch (IllegalStateException e)
            {
                Log.w(TAG, "close: codec stop", e);
            }
            codec.release();
            codec = null;
        }
        encoded.clear();
        return 0;
    }

    /**
     * Encodes the 1024 sample frames (4096 bytes of 16-bit stereo) at the start of the input
     * buffer and keeps the access units that come out.
     */
    private int nativeEncodeFrame(long handle, EncodeFrame encodeFrame)
    {
        if (codec == null)
        {
            return -1;
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US * 10);
        if (index >= 0)
        {
            ByteBuffer source = encodeFrame.inputBuffer.duplicate();
            source.clear();
            source.limit(Math.min(source.capacity(), 1024 * 2 * channels));
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            int size = source.remaining();
            input.put(source);
            codec.queueInputBuffer(index, 0, size, encodeFrame.timestampUs, 0);
        }
        int out;
        while ((out = codec.dequeueOutputBuffer(info, TIMEOUT_US)) != MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            if (out < 0)
            {
                continue;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
            {
                ByteBuffer buffer = codec.getOutputBuffer(out);
                byte[] unit = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(unit);
                encoded.add(unit);
            }
            codec.releaseOutputBuffer(out, false);
        }
        return index >= 0 ? 0 : -1;
    }

    /**
     * Writes the oldest waiting access unit at the start of the frame's buffer, behind an ADTS
     * header when that flag is set. Size 0 means none is waiting.
     */
    private int nativeGetFrame(long handle, EncodedFrame encodedFrame)
    {
        byte[] unit = encoded.poll();
        if (unit == null)
        {
            encodedFrame.size = 0;
            return 0;
        }
        ByteBuffer out = encodedFrame.buffer;
        out.clear();
        if (adts)
        {
            out.put(adtsHeader(unit.length));
        }
        out.put(unit);
        encodedFrame.size = out.position();
        out.position(0);
        return 0;
    }

    private byte[] adtsHeader(int payload)
    {
        int length = payload + 7;
        int rateIndex = 4;
        for (int i = 0; i < ADTS_RATES.length; i++)
        {
            if (ADTS_RATES[i] == sampleRate)
            {
                rateIndex = i;
            }
        }
        // AAC LC (profile 1), no CRC.
        return new byte[]{
                (byte) 0xFF, (byte) 0xF1,
                (byte) ((1 << 6) | (rateIndex << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (length >> 11)),
                (byte) ((length >> 3) & 0xFF),
                (byte) (((length & 7) << 5) | 0x1F),
                (byte) 0xFC};
    }

    private int nativeInit(long handle)
    {
        try
        {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            return 0;
        }
        catch (Exception e)
        {
            if (codec != null)
            {
                codec.release();
            }
            codec = null;
            throw new IllegalStateException("init: AAC encoder", e);
        }
    }

    private int nativeSetBitRate(long handle, int value)
    {
        bitRate = value;
        return 0;
    }

    private int nativeSetNoOfChannels(long handle, int value)
    {
        channels = value;
        return 0;
    }

    private int nativeSetSampleRate(long handle, int value)
    {
        sampleRate = value;
        return 0;
    }

    /**
     * Initializes the native audio encoder.
     * <p>The number of channels, sample rate, bit rate and ADTS flag
     * must be set before this method is invoked.
     * @throws IllegalStateException when no AAC encoder takes these settings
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
