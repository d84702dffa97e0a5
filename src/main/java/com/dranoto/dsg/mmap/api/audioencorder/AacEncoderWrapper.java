/*
 * Buffers 16-bit stereo PCM at 44.1 kHz and turns it into raw AAC access units, each passed to an
 * EncodeListener with a running presentation time. start must come first: it stores the listener,
 * posts format creation to a named LooperThread and allocates the input, output and scratch
 * buffers. addAudioFrame appends bytes, feeds every complete 4096-byte chunk (1024 sample frames)
 * to AudioEncoder, then moves the leftover bytes to the front of the input buffer. A null data
 * array ends the stream.
 */
package com.dranoto.dsg.mmap.api.audioencorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.dranoto.slowmo.worker.LooperThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Audio Encoder
 * <p>encodes the ByteBuffers to aac encoding
 */

public class AacEncoderWrapper
{
    private static final String TAG = AacEncoderWrapper.class.getSimpleName();

    /**
     * Appends bytesRead bytes of data starting at offset and encodes every complete
     * 4096-byte chunk; a null data array signals the end of the stream.
     */
    public void addAudioFrame(final byte[] data, final int offset, final int bytesRead)
    {
        Log.d(TAG, "addAudioFrame " + data + " " + bytesRead + " " + presentationTimeUs);
        // Creates and reports the format here as well if the posted task has not yet done it, so
        // the listener sees onFormatChanged before any encoded frame; once the format exists the
        // synchronized method does nothing.
        initAudioEncoder(listener);
        AudioEncoder audioEncoder = encoder;

        if (null == data)
        {
            if (null != listener)
            {
                // The end-of-stream info has size 0 and time 0; pending bytes under 4096 are not
                // encoded, and close clears units the encoder has not yet handed out.
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                info.offset = 0;
                info.size = 0;
                info.presentationTimeUs = 0;
                listener.onEncodedFrame(outputFormat, outputBuffer, info);
            }
            if (null != audioEncoder)
            {
                audioEncoder.close();
            }
            LooperThread.quitThread(threadName);
            return;
        }

        if (null == inputBuffer)
        {
            inputBuffer = ByteBuffer.allocateDirect(4194304);
        }
        ((Buffer) inputBuffer).position(inputPosition);
        // The write starts at inputPosition; put throws BufferOverflowException if the waiting
        // bytes plus bytesRead exceed 4194304.
        inputBuffer.put(data, offset, bytesRead);
        inputPosition+=bytesRead;
        pendingBytes += bytesRead;

        if (null == audioEncoder)
        {
            Log.i(TAG, "addAudioFrame: audioEncoder NULL");
            return;
        }

        ((Buffer) inputBuffer).position(0);
        // Example: 3000 bytes waiting plus 5000 added gives 8000, so one pass encodes the first
        // 4096 and leaves 3904 for the next call.
        while (pendingBytes >= 4096)
        {
            EncodeFrame encodeFrame = new EncodeFrame();
            encodeFrame.inputBuffer = inputBuffer;
            encodeFrame.outputBuffer = outputBuffer;
            // The time is narrowed to int, so values past 2147483647 µs (about 35.8 minutes) wrap.
            encodeFrame.timestampUs = Long.valueOf(presentationTimeUs).intValue();
            audioEncoder.encodeFrame(encodeFrame);
            EncodedFrame encodedFrame = new EncodedFrame();
            encodedFrame.buffer = outputBuffer;
            // The encoder reads the first 4096 bytes whatever the buffer's position. getFrame then
            // hands out the oldest waiting access unit, which may come from an earlier chunk; size
            // 0 means none is ready and nothing is reported for this chunk.
            audioEncoder.getFrame(encodedFrame);
            Log.i(TAG, "addAudioFrame: encoderGetFrameParams.size" + encodedFrame.size);

            if (null != listener && encodedFrame.size > 0)
            {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.flags = 0;
                info.offset = 0;
                info.size = encodedFrame.size;
                info.presentationTimeUs = presentationTimeUs;
                listener.onEncodedFrame(outputFormat, outputBuffer, info);
            }
            // Snaps the time to the next multiple of one 1024-sample AAC frame so truncation does
            // not build up: from 0, round(0)+1 = 1 gives 1024000000/44100 = 23219; from 23219,
            // round(0.9999999)+1 = 2 gives 46439.
            presentationTimeUs = (Math.round(presentationTimeUs * 44100.0 / (1024.0 * 1000 * 1000)) + 1) * 1024L * 1000 * 1000 / 44100; // 1024/44100*1000*1000
            pendingBytes -= 4096;
            inputPosition-=4096;
            ((Buffer) inputBuffer).position(4096); // move cursor to right positon
            // Copies the remainder from offset 4096 to offset 0 through chunk, so the waiting
            // bytes always start at position 0.
            inputBuffer.get(chunk, 0, pendingBytes);
            ((Buffer) inputBuffer).position(0);
            inputBuffer.put(chunk, 0, pendingBytes);
            ((Buffer) inputBuffer).position(0);
        }
    }
    /**
     * Starts the encoder thread and resets the buffers and the presentation time.
     *
     * @param encodeListener receives the output format and the encoded frames
     */

    public void start(final EncodeListener encodeListener)
    {
        this.listener = encodeListener;
        this.threadName = "audio.encoder.thread" + hashCode();
        // initAudioEncoder runs on the named handler thread. The same name is passed to
        // quitThread at end of stream, and errors there are only printed.
        LooperThread.post(threadName, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    initAudioEncoder(encodeListener);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Fresh buffers and zeroed counters drop anything left from an earlier stream; chunk is as
        // large as the input buffer, so any remainder fits.
        inputBuffer = ByteBuffer.allocateDirect(4194304);
        outputBuffer = ByteBuffer.allocateDirect(4194304);
        chunk = new byte[4194304];
        presentationTimeUs = 0;
        inputPosition = 0;
        pendingBytes = 0;
    }

    /**
     * Creates the AAC output format once and reports it to the listener.
     */

    protected synchronized void initAudioEncoder(EncodeListener encodeListener)
    {
        if (null == outputFormat)
        {
            outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1000);

            // AudioSpecificConfig: AAC LC, 44.1 kHz, 2 channels
            byte[] audioHead = new byte[2];
            audioHead[0] = 18;
            audioHead[1] = 16;
            ByteBuffer codecSpecificData = ByteBuffer.wrap(audioHead);
            outputFormat.setByteBuffer("csd-0", codecSpecificData);
            Log.i(TAG, "++initAudioEncoder: outputFormat:" + outputFormat.toString());

            if (null != encodeListener)
            {
                encodeListener.onFormatChanged(outputFormat);
            }
        }
    }

    private AudioEncoder encoder;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    private int pendingBytes;
    private long presentationTimeUs;
    private MediaFormat outputFormat;
    private EncodeListener listener;
    private String threadName;
    private byte[] chunk;
    private int inputPosition;

    /**
     * The codec is configured and started here, before start; init throws IllegalStateException if
     * no AAC encoder accepts these settings.
     */
    public AacEncoderWrapper()
    {
        encoder = new AudioEncoder();

        encoder.setNoOfChannels(2);

        encoder.setSampleRate(44100);
        encoder.setBitRate(128 * 1000);
        // Without ADTS headers the listener gets bare access units, which the csd-0 entry of
        // outputFormat describes.
        encoder.addADTSFlag(false);
        encoder.init();
        Log.i(TAG, "native AudioEncoder init: Done");
    }

}
