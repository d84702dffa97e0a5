/*
 * Lists the times of the key frames in a media file's first video track by stepping through every
 * sample with MediaExtractor; getVideoSyncTable just delegates to the private reader.
 */
package com.dranoto.dsg.mmap.api.mediareader;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaReader class
 */
public class MediaReader
{

    /**
     * Returns null when the file cannot be read and an empty array when it has no video track, so
     * callers must handle both.
     */
    public long[] getVideoSyncTable(String mediaPath)
    {
        return nativeGetVideoSyncTable(mediaPath);
    }

    /**
     * Times of the sync samples of the first video track, ascending, in microseconds. Null when
     * the file cannot be read.
     */
    private long[] nativeGetVideoSyncTable(String mediaPath)
    {
        MediaExtractor extractor = new MediaExtractor();
        try
        {
            extractor.setDataSource(mediaPath);
            for (int i = 0; i < extractor.getTrackCount(); i++)
            {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME type starts with "video/" is read; any later
                // video track is ignored.
                if (mime != null && mime.startsWith("video/"))
                {
                    extractor.selectTrack(i);
                    List<Long> times = new ArrayList<Long>();
                    long timeUs;
                    // getSampleTime turns negative after the last sample, which ends the walk;
                    // only samples flagged as key frames are kept.
                    while ((timeUs = extractor.getSampleTime()) >= 0)
                    {
                        if ((extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
                        {
                            times.add(timeUs);
                        }
                        extractor.advance();
                    }
                    long[] table = new long[times.size()];
                    for (int k = 0; k < table.length; k++)
                    {
                        table[k] = times.get(k);
                    }
                    return table;
                }
            }
            return new long[0];
        }
        catch (Exception e)
        {
            Log.w(MediaReader.class.getSimpleName(), "getVideoSyncTable: " + mediaPath, e);
            return null;
        }
        finally
        {
            // Runs on every path, the early returns and the exception included, so the extractor
            // is released each time.
            extractor.release();
        }
    }
}
