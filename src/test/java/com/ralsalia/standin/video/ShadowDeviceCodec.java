/*
 * Adds a MediaCodec config for each codec built from a MIME type, before Robolectric's own
 * constructor runs at the end. Video codecs and audio encoders copy every input byte to the
 * output, using 1 MiB buffers for video and 64 KiB buffers for audio. Audio decoders each get
 * their own SilentAudioDecoder, which writes zeroed PCM sized by the configured channel count.
 * Names that start with neither prefix, and codecs built from a codec name, are configured the way
 * Robolectric does it by default.
 */
package com.ralsalia.standin.video;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * Robolectric's pass-through MediaCodec with a device's buffer sizes, so whole video frames and
 * PCM frames fit. Nothing decodes audio here: an audio decoder gives, for each access unit, the
 * 1024 sample frames of silence that a decoded AAC unit holds.
 */
@Implements(MediaCodec.class)
public class ShadowDeviceCodec extends ShadowMediaCodec {
    /**
     * Input and output buffers of video codecs both hold 1 << 20 = 1,048,576 bytes.
     */
    private static final int VIDEO_BUFFER_SIZE = 1 << 20;
    /**
     * 65,536 bytes, so one silent stereo unit of 4,096 bytes fits many times over.
     */
    private static final int AUDIO_BUFFER_SIZE = 1 << 16;

    /**
     * Copies all remaining input into the output, so each output buffer repeats its input byte for
     * byte.
     */
    private static final CodecConfig.Codec PASS_THROUGH = new CodecConfig.Codec() {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
        }
    };

    /**
     * Holds per-codec state, so each decoder registered at construction gets a new instance.
     */
    private static final class SilentAudioDecoder implements CodecConfig.Codec {
        private int channels = 2;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // A format without a channel count keeps the stereo default.
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // An input buffer with no bytes, such as an empty end-of-stream buffer, produces no
            // silence.
            if (in.hasRemaining()) {
                // 1024 frames × channels × 2 bytes per 16-bit sample; stereo gives 4,096 zero
                // bytes.
                out.put(new byte[1024 * channels * 2]);
            }
        }
    }

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // The configs are added before the superclass constructor below, so that construction can
        // find them.
        if (nameIsType) {
            if (name.startsWith("video/")) {
                CodecConfig config = new CodecConfig(VIDEO_BUFFER_SIZE, VIDEO_BUFFER_SIZE, PASS_THROUGH);
                if (encoder) {
                    addEncoder(name, config);
                } else {
                    addDecoder(name, config);
                }
            } else if (name.startsWith("audio/")) {
                if (encoder) {
                    addEncoder(name, new CodecConfig(AUDIO_BUFFER_SIZE, AUDIO_BUFFER_SIZE, PASS_THROUGH));
                } else {
                    addDecoder(name, new CodecConfig(AUDIO_BUFFER_SIZE, AUDIO_BUFFER_SIZE, new SilentAudioDecoder()));
                }
            }
        }
        super.__constructor__(name, nameIsType, encoder);
    }
}
