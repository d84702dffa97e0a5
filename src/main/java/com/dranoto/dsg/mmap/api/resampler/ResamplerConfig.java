package com.dranoto.dsg.mmap.api.resampler;

/**
 * <p> Resampler parameters: AudioChannels , SampleRate , Bits_Per_Sample, Flags, BufferSize.
 */
public class ResamplerConfig
{
    /**
     * Number of Audio channels.
     */
    public int channels;
    /**
     * Sampling of Audio per second.
     */
    public int sampleRate;
    /**
     * Bits Per Sample.
     */
    public int bitsPerSample;

    /**
     * Resampler flags.
     */
    public int flags;

    /**
     * Audio buffersize.
     */
    public int bufferSize;

    public ResamplerConfig()
    {
        // The defaults describe 16-bit stereo at 48000 Hz, so a 4096-byte buffer holds 1024 sample
        // frames. SlowMoAudioProcessor changes only the output sampleRate.
        this.channels = 2;
        this.sampleRate = 48000;
        this.bitsPerSample = 16;
        this.flags = 0;
        this.bufferSize = 4096;
    }
}
