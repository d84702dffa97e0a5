/*
 * Wraps a MediaExtractor so that every call is serialized on it, and makes seeks on a selected
 * video track land on a key frame picked from an index of sync sample times for each file.
 * Selecting a video track builds a key from the track, the file's timestamp, size and path, then
 * fetches or creates a shared SyncIndex from a static cache. Creating an index starts a background
 * thread that fills it. The index first asks MediaReader for a sync table and, if that yields
 * nothing, hands off to a second extractor that scans samples for key-frame flags. setDataSource
 * must come before selectTrack, since the path feeds both the key and the index.
 */
package com.dranoto.slowmo;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranoto.dsg.mmap.api.mediareader.MediaReader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeekableVideoReader{
    private static final String TAG = SeekableVideoReader.class.getSimpleName();
    /**
     * Shared by every reader in the process and guarded by the synchronized getOrCreateSeeker.
     * Nothing in this class removes an entry, so an index built once serves each later reader of
     * the same unchanged file and track.
     */
    private static final Map<String, SyncIndex> cache = new HashMap<>();
    private boolean hasVideoTrack = false;
    private MediaExtractor extractor;
    private String dataSource;
    private String cacheKey;
    private int trackIndex;
    public SeekableVideoReader() {
        extractor = new MediaExtractor();
    }
    private static synchronized SyncIndex getOrCreateSeeker(String path, int track, String cacheKey) {
        SyncIndex seeker = cache.get(cacheKey);
        if (seeker == null) {
            seeker = new MediaReaderSeeker(path, track);
            cache.put(cacheKey, seeker);
        }
        return seeker;
    }
    private static String buildCacheKey(String path, int track){
        // numeric sum of track, lastModified and length, followed by the absolute path
        File file = new File(path);
        // For track 1, lastModified 1000 and length 500, the key is "1501" followed by the path,
        // so a changed file gets a new key and a fresh index.
        return track + file.lastModified() + file.length() + file.getAbsolutePath();
    }
    public int readSampleData(ByteBuffer byteBuf, int offset) {
        synchronized (extractor) {
            return extractor.readSampleData(byteBuf, offset);
        }
    }
    public MediaFormat getTrackFormat(int index) {
        synchronized (extractor) {
            return extractor.getTrackFormat(index);
        }
    }
    public synchronized void seekTo(long us, int mode) {
        synchronized (extractor) {
            if (!hasVideoTrack) {
                extractor.seekTo(us, mode);
                return;
            }
            if(cacheKey == null){
                cacheKey = buildCacheKey(dataSource, trackIndex);
            }
            // This can block until the background load of the index ends, because findSyncUs is
            // synchronized on the index.
            SyncIndex seeker = getOrCreateSeeker(dataSource, trackIndex, cacheKey);
            // The index turns us into a sync time for the mode; for example, CLOSEST with syncs at
            // 2s and 4s maps 3.5s to 4s.
            long toSeekUs = seeker.findSyncUs(us, mode);
            extractor.seekTo(toSeekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // toSeekUs is itself a sync time, so stepping forward until the current sample reaches
            // it leaves the extractor on that key frame.
            while (extractor.getSampleTime() < toSeekUs) {
                extractor.advance();
            }
            Log.d(TAG, "seekTo: toSeekUs = = " + toSeekUs + " " + us + " " + mode + " " + extractor.getSampleTime());
        }
    }
    public void setDataSource(String path) throws IOException {
        synchronized (extractor) {
            extractor.setDataSource(path);
            this.dataSource = path;
        }
    }
    public boolean advance() {
        synchronized (extractor) {
            return extractor.advance();
        }
    }
    public long getSampleTime() {
        synchronized (extractor) {
            return extractor.getSampleTime();
        }
    }
    /**
     * Each call clears hasVideoTrack first, so selecting a non-video track afterwards sends seekTo
     * back to plain extractor seeks. A mime type containing "video", such as "video/avc", turns
     * index seeking on for this track.
     */
    public void selectTrack(int index) {
        synchronized (extractor) {
            hasVideoTrack = false;
            extractor.selectTrack(index);
            final MediaFormat format = extractor.getTrackFormat(index);
            if (format != null) {
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (mimeType != null) {
                    if (mimeType.contains("video")) {
                        hasVideoTrack = true;
                        this.trackIndex = index;
                        this.cacheKey = buildCacheKey(this.dataSource, this.trackIndex);
                        // The returned index is not used yet; fetching it here creates it, so its
                        // background load starts before the first seek.
                        getOrCreateSeeker(this.dataSource, this.trackIndex, this.cacheKey);
                    }
                }
            }
        }
    }
    public int getSampleFlags() {
        synchronized (extractor) {
            return extractor.getSampleFlags();
        }
    }
    public void unselectTrack(int index) {
        synchronized (extractor) {
            extractor.unselectTrack(index);
        }
    }
    public int getTrackCount() {
        synchronized (extractor) {
            return extractor.getTrackCount();
        }
    }
    public void release() {
        synchronized (extractor) {
            extractor.release();
        }
    }
    /**
     * Holds sync sample times in microseconds for one file; the scanning subclass passes version
     * to selectTrack as the track number.
     */
    private static abstract class SyncIndex {
        protected String path;
        protected int version;
        protected List<Long> syncTimes;
        protected SyncIndex(String path, int version) {
            syncTimes = new ArrayList<>();
            this.path = path;
            this.version = version;
        }
        public abstract long findSyncUs(long time, int mode);
        // maps a time onto the sorted sync sample times according to the seek mode
        protected synchronized long nearestSyncUs(long time, int mode) {
            long toSeekUs = 0;
            // The list needs at least one entry, since get(0) is read first, and it must be
            // ascending. Times before the first sync clamp to the first, and times at or after the
            // last sync clamp to the last.
            if (time < syncTimes.get(0)) {
                toSeekUs = syncTimes.get(0);
            } else if (time < syncTimes.get(syncTimes.size() - 1)) {
                toSeekUs = time;
                for (int i = 1; i < syncTimes.size(); i++) {
                    Long lessTs = syncTimes.get(i - 1);
                    Long largerTs = syncTimes.get(i);
                    if (time >= lessTs && time < largerTs) {
                        switch (mode) {
                            case MediaExtractor.SEEK_TO_PREVIOUS_SYNC:
                                return lessTs;
                            case MediaExtractor.SEEK_TO_NEXT_SYNC:
                                return largerTs;
                            case MediaExtractor.SEEK_TO_CLOSEST_SYNC:
                                // Ties go to the earlier sync: with syncs at 2s and 4s, a time of
                                // 3s gives equal gaps of 1s, the test fails, and 2s is returned.
                                if (time - lessTs > largerTs - time) {
                                    lessTs = largerTs;
                                }
                                return lessTs;
                            default:
                                // An unknown mode returns the requested time itself.
                                return toSeekUs;
                        }
                    }
                    toSeekUs = lessTs;
                }
            } else {
                toSeekUs = syncTimes.get(syncTimes.size() - 1);
            }
            return toSeekUs;
        }
    }
    private static class ExtractorSeeker extends SyncIndex {
        /**
         * The furthest time any caller has asked for; the background loop keeps scanning one
         * second past it.
         */
        private long lastSeekUs;
        private MediaExtractor extractor = null;
        private boolean finished = false;
        private ExtractorSeeker(String path, int version) {
            super(path, version);
            lastSeekUs = 0;
            HandlerThread handlerThread = new HandlerThread(ExtractorSeeker.class.getSimpleName() + "_" + hashCode());
            handlerThread.start();
            final Handler handler = new Handler(handlerThread.getLooper());
            // Each run scans up to the first key frame more than a second beyond lastSeekUs, then
            // reposts itself. The stream is thus indexed in steps, and foreground calls to the
            // synchronized findSyncUs can run between them; the thread quits once the end is
            // reached.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findSyncUs(lastSeekUs + 1000000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    if (!finished) {
                        handler.post(this);
                    } else {
                        handlerThread.quit();
                    }
                }
            });
        }
        @Override
        public synchronized long findSyncUs(long us, int mode) {
            if (lastSeekUs < us) {
                lastSeekUs = us;
            }
            // The extractor is opened lazily and stays where it stopped between calls, so each
            // call resumes the scan. After the end it is null, and finished skips all scanning.
            if (!finished && extractor == null) {
                try {
                    extractor = new MediaExtractor();
                    extractor.setDataSource(path);
                    extractor.selectTrack(version);
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing can be scanned, so the stream's start, always a sync, is the one
                    // entry; the scan below then ends at once and marks the index finished.
                    syncTimes.add(0L);
                }
            }
            long sampleTime = -1;
            while (!finished) {
                sampleTime = extractor.getSampleTime();
                if (sampleTime < 0) {
                    break;
                }
                Log.d(TAG, "getToSeekUs: " + extractor.getSampleFlags() + " " + sampleTime);
                if ((extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                    // When the scan resumes, it reads again the key frame that stopped the
                    // previous call, so this check keeps that frame from being listed twice.
                    if (!syncTimes.contains(sampleTime)) {
                        syncTimes.add(sampleTime);
                    }
                    // Stopping at the first key frame after us means a following sync is already
                    // known for NEXT and CLOSEST, if the stream has one.
                    if (sampleTime > us) {
                        break;
                    }
                }
                extractor.advance();
            }
            if (!finished) {
                // A negative sample time means the stream ran out, so the index is complete and
                // the scanning extractor is released.
                if (sampleTime < 0) {
                    extractor.release();
                    extractor = null;
                    finished = true;
                }
            }
            Log.d(TAG, "getToSeekUs: " + finished + " " + syncTimes + " " + this);
            // The answer uses only the times found so far, so until the scan ends, the last known
            // sync bounds the result.
            return nearestSyncUs(us, mode);
        }
    }
    private static class MediaReaderSeeker extends SyncIndex{
        /**
         * Once indexed or fallback is set, later calls skip MediaReader entirely.
         */
        private boolean indexed;
        private ExtractorSeeker fallback;
        protected MediaReaderSeeker(String path, int version){
            super(path, version);
            final HandlerThread handler = new HandlerThread(MediaReaderSeeker.class.getSimpleName() + "_" + hashCode());
            handler.start();
            final Handler h = new Handler(handler.getLooper());
            // Loads the index once in the background; foreground seeks made meanwhile wait on the
            // synchronized findSyncUs.
            h.post(new Runnable() {
                @Override
                public void run() {
                    findSyncUs(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    handler.quit();
                }
            });
        }
        @Override
        public synchronized long findSyncUs(long us, int mode) {
            long toSeekUs;
            if(fallback == null){
                if(!indexed){
                    long begin = System.currentTimeMillis();
                    final MediaReader mediaReader = new MediaReader();
                    long[] ivSyncTable = mediaReader.getVideoSyncTable(path);
                    // A null or empty table makes the extractor scan the source of sync times for
                    // this file from then on.
                    if(ivSyncTable == null || ivSyncTable.length <= 0){
                        //use extractor,
                        if(fallback == null){
                            fallback = new ExtractorSeeker(path, version);
                        }
                        return fallback.findSyncUs(us, mode);
                    }else{
                        // The table is copied in its given order with no sorting, so nearestSyncUs
                        // relies on it already being ascending.
                        for(int i = 0; i < ivSyncTable.length; i++){
                            Log.d(TAG, "getToSeekUs: " + ivSyncTable[i]);
                            syncTimes.add(ivSyncTable[i]);
                        }
                        indexed = true;
                        Log.d(TAG, "getToSeekUs: " + (System.currentTimeMillis() - begin) + " " + syncTimes);
                    }
                }
                toSeekUs = nearestSyncUs(us, mode);
            }else{
                toSeekUs = fallback.findSyncUs(us, mode);
            }
            return toSeekUs;
        }
    }
}
