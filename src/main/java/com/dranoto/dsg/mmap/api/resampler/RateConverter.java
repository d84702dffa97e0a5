package com.dranoto.dsg.mmap.api.resampler;

import java.io.ByteArrayOutputStream;

/**
 * Converts interleaved 16-bit little-endian PCM between channel counts and sample rates, with
 * linear interpolation between neighbouring sample frames. State carries over from one call to
 * the next, so a stream may be fed in pieces of any size; an integer rate ratio gives exactly
 * that many output frames per input frame.
 */
public class RateConverter {
    private final int inChannels;
    private final int outChannels;
    private final long inRate;
    private final long outRate;
    private short[] carry;
    private long position;

    public RateConverter(int inChannels, int inRate, int outChannels, int outRate) {
        this.inChannels = Math.max(1, inChannels);
        this.outChannels = Math.max(1, outChannels);
        this.inRate = Math.max(1, inRate);
        this.outRate = Math.max(1, outRate);
    }

    private short sample(byte[] data, int offset, int frame, int channel) {
        int index = offset + (frame * inChannels + Math.min(channel, inChannels - 1)) * 2;
        return (short) ((data[index] & 0xff) | (data[index + 1] << 8));
    }

    /**
     * Converts length bytes of data from offset and appends the result to out.
     */
    public void convert(byte[] data, int offset, int length, ByteArrayOutputStream out) {
        int frames = length / (2 * inChannels);
        if (frames == 0) {
            return;
        }
        // src[0] is the last frame of the previous call, or the first frame at the very start.
        short[][] src = new short[frames + 1][outChannels];
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < outChannels; c++) {
                if (outChannels == 1 && inChannels > 1) {
                    int sum = 0;
                    for (int k = 0; k < inChannels; k++) {
                        sum += sample(data, offset, f, k);
                    }
                    src[f + 1][c] = (short) (sum / inChannels);
                } else {
                    src[f + 1][c] = sample(data, offset, f, c);
                }
            }
        }
        src[0] = carry != null ? carry : src[1];
        long end = frames * outRate;
        while (position < end) {
            int i = (int) (position / outRate);
            long fraction = position % outRate;
            for (int c = 0; c < outChannels; c++) {
                int value = (int) (src[i][c] + (src[i + 1][c] - src[i][c]) * fraction / outRate);
                out.write(value & 0xff);
                out.write((value >> 8) & 0xff);
            }
            position += inRate;
        }
        position -= end;
        carry = src[frames];
    }
}
