/*
 * Drives the ReSampler singleton. Each case closes it to drop earlier state, inits it with an
 * output rate that is a multiple of the input rate, attaches one 4096-byte frame and reads chunks
 * back with getFrame until a size of 0 ends the stream.
 */
package com.dranoto.dsg.mmap.api.resampler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
public class ReSamplerTest {

    /** Attaches one 4096-byte frame at the given rate factor and returns the sizes handed out. */
    private static String chunkSizes(int factor, ByteBuffer input) {
        ReSampler resampler = ReSampler.getInstance();
        resampler.close();
        ResamplerConfig in = new ResamplerConfig();
        ResamplerConfig out = new ResamplerConfig();
        out.sampleRate = in.sampleRate * factor;
        resampler.init(in, out);
        ResamplerFrame frame = new ResamplerFrame();
        frame.buffer = input;
        frame.size = 4096;
        resampler.attachFrame(frame);
        StringBuilder sizes = new StringBuilder();
        do {
            resampler.getFrame(frame);
            // Each chunk arrives in a buffer other than the input, at position 0, and its size is
            // logged.
            assertNotSame(input, frame.buffer);
            assertEquals(0, frame.buffer.position());
            sizes.append(frame.size).append(' ');
        } while (frame.size > 0);
        return sizes.toString().trim();
    }

    @Test
    public void eachFactorStretchesAFrameIntoWholeChunks() {
        ByteBuffer pcm = ByteBuffer.allocate(4096).asReadOnlyBuffer();
        // Factor n yields n full 4096-byte chunks and then 0, e.g. factor 2 gives "4096 4096 0";
        // the same read-only zero buffer serves all three factors.
        assertEquals("4096 0", chunkSizes(1, pcm));
        assertEquals("4096 4096 0", chunkSizes(2, pcm));
        assertEquals("4096 4096 4096 4096 0", chunkSizes(4, pcm));
    }

    @Test
    public void upsamplingInterpolatesBetweenSamples() {
        ByteBuffer pcm = ByteBuffer.allocate(4096);
        // The left channel ramps 0, 100, 200, ...; at twice the rate each step is halved.
        for (int i = 0; i < 1024; i++) {
            // Stores the left 16-bit sample of each 4-byte frame at byte i*4, little-endian
            // through reverseBytes, while the right sample stays 0; the % 30000 wraps only from i
            // = 300, far past the frames checked.
            pcm.putShort(i * 4, Short.reverseBytes((short) (i * 100 % 30000)));
        }
        ReSampler resampler = ReSampler.getInstance();
        resampler.close();
        ResamplerConfig in = new ResamplerConfig();
        ResamplerConfig out = new ResamplerConfig();
        out.sampleRate = in.sampleRate * 2;
        resampler.init(in, out);
        ResamplerFrame frame = new ResamplerFrame();
        frame.buffer = pcm;
        frame.size = 4096;
        resampler.attachFrame(frame);
        resampler.getFrame(frame);
        ByteBuffer chunk = frame.buffer;
        // Stereo frames are 4 bytes; frames 3, 4, 5 of the output lie at input 1, 1.5, 2.
        assertEquals(50, Short.reverseBytes(chunk.getShort(12)));
        assertEquals(100, Short.reverseBytes(chunk.getShort(16)));
        assertEquals(150, Short.reverseBytes(chunk.getShort(20)));
    }
}
