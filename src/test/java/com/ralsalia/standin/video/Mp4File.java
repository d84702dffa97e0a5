/*
 * Reads MP4 files into per-track descriptions and writes MP4 files from samples, both through
 * isoparser. open() parses the movie box and turns each video or sound track box into a Track with
 * read(): mime, size, rotation, codec config, presentation times in microseconds, sync flags and
 * sample buffers. sample() hands out rewound duplicates of those buffers. The RandomAccessFile
 * stays open until close(), because the parser's sample lists were built over its channel. write()
 * wraps each non-empty TrackData in a WrittenTrack, builds the movie with DefaultMp4Builder, then
 * patches the ctts version and the rotation matrix before saving.
 */
package com.ralsalia.standin.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.CompositionTimeToSample;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.SampleDependencyTypeBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SoundMediaHeaderBox;
import com.coremedia.iso.boxes.SubSampleInformationBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.VideoMediaHeaderBox;
import com.coremedia.iso.boxes.h264.AvcConfigurationBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the device's MP4 container code, for the media shadows of this package: reads the
 * tracks, sample times, sync flags and sample bytes of an MP4 file from its own boxes, and writes
 * MP4 files from samples (isoparser does both). Nothing here decodes or encodes.
 */
public final class Mp4File implements Closeable {

    /** One track as an extractor sees it. Times are presentation times in microseconds. */
    public static final class Track {
        /**
         * Set from the sample entry type in read(). isVideo() and format() branch on its "video/"
         * prefix.
         */
        public String mime;
        public int width;
        public int height;
        public int rotation;
        public int sampleRate;
        public int channels;
        public long durationUs;
        /**
         * One entry per sample, in decode order, parallel to sync and samples. Each is the decode
         * time plus its composition offset, so the values need not rise.
         */
        public long[] timesUs;
        public boolean[] sync;
        public List<ByteBuffer> samples;
        /**
         * For AVC, each SPS and then each PPS, each carrying a 4-byte start code. format()
         * publishes them as csd-0, csd-1 and so on, in this order.
         */
        public final List<byte[]> csd = new ArrayList<>();
        /**
         * Largest limit() among the samples. format() reports it as KEY_MAX_INPUT_SIZE.
         */
        public int maxSampleSize;

        public boolean isVideo() {
            return mime.startsWith("video/");
        }

        public MediaFormat format() {
            MediaFormat format;
            if (isVideo()) {
                format = MediaFormat.createVideoFormat(mime, width, height);
                if (durationUs > 0) {
                    // Frame rate is samples per second, rounded. For example, 300 samples over
                    // 10,000,000 us gives round(300 * 1e6 / 1e7) = 30. It is left unset when the
                    // duration is 0, which avoids dividing by zero.
                    format.setInteger(MediaFormat.KEY_FRAME_RATE,
                            (int) Math.round(timesUs.length * 1000000.0 / durationUs));
                }
                format.setInteger(MediaFormat.KEY_ROTATION, rotation);
            } else {
                format = MediaFormat.createAudioFormat(mime, sampleRate, channels);
            }
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSampleSize);
            // One SPS and one PPS become csd-0 and csd-1, the two keys WrittenTrack reads back
            // when writing AVC.
            for (int i = 0; i < csd.size(); i++) {
                format.setByteBuffer("csd-" + i, ByteBuffer.wrap(csd.get(i)));
            }
            return format;
        }
    }

    /**
     * Only tracks with a "vide" or "soun" handler, in the order the movie box lists them.
     */
    public final List<Track> tracks = new ArrayList<>();
    /**
     * Duration of the longest track.
     */
    public long durationUs;
    private final RandomAccessFile file;

    private Mp4File(RandomAccessFile file) {
        this.file = file;
    }

    private static final byte[] START_CODE = {0, 0, 0, 1};

    /** Reads the movie box of path; sample bytes are read when asked for. */
    public static Mp4File open(File path) throws IOException {
        // If parsing fails, the file is closed here. On success the returned Mp4File owns it until
        // close().
        RandomAccessFile raf = new RandomAccessFile(path, "r");
        Mp4File mp4 = new Mp4File(raf);
        try {
            IsoFile iso = new IsoFile(raf.getChannel());
            MovieBox moov = iso.getMovieBox();
            if (moov == null) {
                throw new IOException("no movie box in " + path);
            }
            for (TrackBox box : moov.getBoxes(TrackBox.class)) {
                Mp4TrackImpl impl = new Mp4TrackImpl(box);
                Track track = read(box, impl);
                if (track != null) {
                    mp4.tracks.add(track);
                    mp4.durationUs = Math.max(mp4.durationUs, track.durationUs);
                }
            }
        } catch (IOException | RuntimeException e) {
            raf.close();
            // Parser runtime exceptions are wrapped, so callers only have to handle IOException.
            throw e instanceof IOException ? (IOException) e : new IOException("cannot read " + path, e);
        }
        return mp4;
    }

    /**
     * Returns null for any handler other than "vide" or "soun", and open() skips those tracks.
     */
    private static Track read(TrackBox box, Mp4TrackImpl impl) {
        String handler = impl.getHandler();
        if (!"vide".equals(handler) && !"soun".equals(handler)) {
            return null;
        }
        Track track = new Track();
        SampleEntry entry = impl.getSampleDescriptionBox().getSampleEntry();
        String type = entry.getType();
        if (entry instanceof VisualSampleEntry) {
            VisualSampleEntry visual = (VisualSampleEntry) entry;
            track.mime = videoMime(type);
            track.width = visual.getWidth();
            track.height = visual.getHeight();
            for (AvcConfigurationBox avcc : visual.getBoxes(AvcConfigurationBox.class)) {
                for (byte[] sps : avcc.getSequenceParameterSets()) {
                    track.csd.add(withStartCode(sps));
                }
                for (byte[] pps : avcc.getPictureParameterSets()) {
                    track.csd.add(withStartCode(pps));
                }
            }
            // The matrix is 16.16 fixed point: m[0] is cos and m[1] is sin of the display
            // rotation. For example, write() with 90 stores 0 and 65536, so atan2 gives 90. For
            // 270 it stores 0 and -65536, giving -90, and (-90 + 360) % 360 = 270.
            long[] m = box.getTrackHeaderBox().getMatrix();
            int degrees = (int) Math.round(Math.toDegrees(Math.atan2((int) m[1], (int) m[0])));
            track.rotation = (degrees + 360) % 360;
        } else if (entry instanceof AudioSampleEntry) {
            AudioSampleEntry audio = (AudioSampleEntry) entry;
            track.mime = "mp4a".equals(type) ? MediaFormat.MIMETYPE_AUDIO_AAC
                    : "samr".equals(type) ? MediaFormat.MIMETYPE_AUDIO_AMR_NB : "audio/" + type;
            track.sampleRate = (int) audio.getSampleRate();
            track.channels = audio.getChannelCount();
        } else {
            // Sample entries that are neither visual nor audio get a mime from the handler plus
            // the entry type, and leave the size and audio fields at 0.
            track.mime = ("vide".equals(handler) ? "video/" : "audio/") + type;
        }

        long timescale = impl.getTrackMetaData().getTimescale();
        List<ByteBuffer> samples = impl.getSamples();
        int count = samples.size();
        // dts[i] is the decode time of sample i in timescale ticks, and dts[count] is where the
        // last sample ends. For example, three samples with delta 3000 give 0, 3000, 6000, 9000.
        long[] dts = new long[count + 1];
        int i = 0;
        for (TimeToSampleBox.Entry e : impl.getDecodingTimeEntries()) {
            // The i < count guard keeps a longer stts from overrunning the array. Samples it does
            // not cover keep 0.
            for (long k = 0; k < e.getCount() && i < count; k++, i++) {
                dts[i + 1] = dts[i] + e.getDelta();
            }
        }
        // With no ctts table, every offset stays 0, so presentation time equals decode time.
        long[] offsets = new long[count];
        List<CompositionTimeToSample.Entry> ctts = impl.getCompositionTimeEntries();
        if (ctts != null) {
            i = 0;
            for (CompositionTimeToSample.Entry e : ctts) {
                for (int k = 0; k < e.getCount() && i < count; k++, i++) {
                    offsets[i] = e.getOffset();
                }
            }
        }
        track.timesUs = new long[count];
        track.sync = new boolean[count];
        long[] syncSamples = impl.getSyncSamples();
        for (i = 0; i < count; i++) {
            // Ticks are multiplied before dividing to keep precision. For example, decode 3000
            // plus offset 6000 at timescale 90000 gives 9000 * 1000000 / 90000 = 100000 us.
            track.timesUs[i] = (dts[i] + offsets[i]) * 1000000L / timescale;
            // A null or empty sync table means every sample is a sync sample. Otherwise all start
            // false and only the listed 1-based numbers are set below, ignoring any out of range.
            track.sync[i] = syncSamples == null || syncSamples.length == 0;
        }
        if (syncSamples != null) {
            for (long number : syncSamples) {
                if (number >= 1 && number <= count) {
                    track.sync[(int) number - 1] = true;
                }
            }
        }
        // The duration is the end of the last sample, not its presentation time. For example, 9000
        // ticks at 90000 gives 100000 us.
        track.durationUs = dts[count] * 1000000L / timescale;
        track.samples = samples;
        for (ByteBuffer sample : samples) {
            track.maxSampleSize = Math.max(track.maxSampleSize, sample.limit());
        }
        return track;
    }

    /**
     * Unknown sample entry types fall back to "video/" plus the type.
     */
    private static String videoMime(String type) {
        switch (type) {
            case "avc1":
            case "avc3":
                return MediaFormat.MIMETYPE_VIDEO_AVC;
            case "hvc1":
            case "hev1":
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case "mp4v":
                return MediaFormat.MIMETYPE_VIDEO_MPEG4;
            case "s263":
                return MediaFormat.MIMETYPE_VIDEO_H263;
            default:
                return "video/" + type;
        }
    }

    /**
     * Prepends 00 00 00 01. For example, a 3-byte NAL becomes 7 bytes.
     */
    private static byte[] withStartCode(byte[] nal) {
        byte[] out = Arrays.copyOf(START_CODE, START_CODE.length + nal.length);
        System.arraycopy(nal, 0, out, START_CODE.length, nal.length);
        return out;
    }

    /**
     * Reads the whole buffer from position 0 through a duplicate, leaving the caller's position
     * alone. Strips a leading 4- or 3-byte start code if there is one; otherwise it returns all
     * the bytes.
     */
    private static byte[] withoutStartCode(ByteBuffer buffer) {
        ByteBuffer b = buffer.duplicate();
        b.rewind();
        byte[] all = new byte[b.remaining()];
        b.get(all);
        int skip = 0;
        if (all.length >= 4 && all[0] == 0 && all[1] == 0 && all[2] == 0 && all[3] == 1) {
            skip = 4;
        } else if (all.length >= 3 && all[0] == 0 && all[1] == 0 && all[2] == 1) {
            skip = 3;
        }
        return Arrays.copyOfRange(all, skip, all.length);
    }

    /** The bytes of one sample, positioned at 0. */
    public synchronized ByteBuffer sample(Track track, int index) {
        // The duplicate gives each caller its own position and limit over the shared track buffer,
        // so reading one sample never disturbs another reader.
        ByteBuffer b = track.samples.get(index).duplicate();
        b.rewind();
        return b;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    // ---- writing ----

    /** Samples of one track to write, in decode order, with their presentation times. */
    public static final class TrackData {
        /**
         * The three lists are parallel: index i of data, timesUs and sync describe the same
         * sample.
         */
        public final MediaFormat format;
        public final List<byte[]> data = new ArrayList<>();
        public final List<Long> timesUs = new ArrayList<>();
        public final List<Boolean> sync = new ArrayList<>();

        public TrackData(MediaFormat format) {
            this.format = format;
        }

        public void add(byte[] sample, long timeUs, int flags) {
            data.add(sample);
            timesUs.add(timeUs);
            // A sample counts as sync only when the codec flags mark it BUFFER_FLAG_KEY_FRAME.
            sync.add((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
        }
    }

    /** Writes an MP4 with the given tracks; rotation turns the video tracks' display matrix. */
    public static void write(File out, List<TrackData> tracks, int rotation) throws IOException {
        Movie movie = new Movie();
        // Track ids start at 1. Only written tracks take an id, so skipped empty tracks leave no
        // gaps.
        long id = 1;
        for (TrackData data : tracks) {
            if (!data.data.isEmpty()) {
                movie.addTrack(new WrittenTrack(data, id++));
            }
        }
        IsoFile iso = new DefaultMp4Builder().build(movie);
        for (TrackBox box : iso.getMovieBox().getBoxes(TrackBox.class)) {
            CompositionTimeToSample ctts = box.getSampleTableBox().getCompositionTimeToSample();
            if (ctts != null) {
                ctts.setVersion(1); // signed offsets: a frame shown before the one decoded at its time
            }
        }
        if (rotation != 0) {
            // Builds the 16.16 rotation matrix that read() decodes. For example, 90 gives cos 0
            // and sin 65536, that is {0, 65536, 0, -65536, 0, 0, 0, 0, 1 << 30}, where the last
            // value is 1.0 in 2.30 fixed point. Every video track gets it.
            double r = Math.toRadians(rotation);
            long cos = Math.round(Math.cos(r) * 65536);
            long sin = Math.round(Math.sin(r) * 65536);
            for (TrackBox box : iso.getMovieBox().getBoxes(TrackBox.class)) {
                if ("vide".equals(box.getMediaBox().getHandlerBox().getHandlerType())) {
                    box.getTrackHeaderBox().setMatrix(new long[]{cos, sin, 0, -sin, cos, 0, 0, 0, 1L << 30});
                }
            }
        }
        // The stream is closed in finally, even when writing the boxes throws.
        FileOutputStream stream = new FileOutputStream(out);
        try {
            iso.getBox(stream.getChannel());
        } finally {
            stream.close();
        }
    }

    /**
     * Adapts one TrackData to isoparser's track interface. The constructor precomputes the sample
     * description, stts, ctts and sync table, and the getters only return them.
     */
    private static final class WrittenTrack extends AbstractTrack {
        private final boolean video;
        private final TrackMetaData meta = new TrackMetaData();
        private final SampleDescriptionBox stsd = new SampleDescriptionBox();
        private final List<ByteBuffer> samples = new ArrayList<>();
        private final List<TimeToSampleBox.Entry> stts = new ArrayList<>();
        private List<CompositionTimeToSample.Entry> ctts;
        private final long[] syncSamples;

        WrittenTrack(TrackData data, long id) {
            MediaFormat format = data.format;
            String mime = format.getString(MediaFormat.KEY_MIME);
            video = mime.startsWith("video/");
            // Video uses 90000 ticks per second; audio uses one tick per audio sample, for example
            // 44100 at 44.1 kHz.
            long timescale = video ? 90000 : format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            meta.setTimescale(timescale);
            meta.setTrackId(id);
            meta.setLanguage("eng");
            meta.setCreationTime(new Date());
            meta.setModificationTime(new Date());
            if (video) {
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                meta.setWidth(width);
                meta.setHeight(height);
                // AVC gets an "avc1" entry with an avcC box; any other video mime is labelled
                // "mp4v".
                VisualSampleEntry entry = new VisualSampleEntry(MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) ? "avc1" : "mp4v");
                entry.setDataReferenceIndex(1);
                entry.setWidth(width);
                entry.setHeight(height);
                entry.setHorizresolution(72);
                entry.setVertresolution(72);
                entry.setFrameCount(1);
                entry.setDepth(24);
                entry.setCompressorname("");
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
                    AvcConfigurationBox avcc = new AvcConfigurationBox();
                    List<byte[]> sps = new ArrayList<>();
                    List<byte[]> pps = new ArrayList<>();
                    // Only csd-0 is taken as the SPS and csd-1 as the PPS. Their start codes are
                    // stripped because avcC stores bare NAL units.
                    if (format.containsKey("csd-0")) {
                        sps.add(withoutStartCode(format.getByteBuffer("csd-0")));
                    }
                    if (format.containsKey("csd-1")) {
                        pps.add(withoutStartCode(format.getByteBuffer("csd-1")));
                    }
                    avcc.setConfigurationVersion(1);
                    // Bytes 1 to 3 of the SPS, after its NAL header byte, are the profile,
                    // compatibility and level. Shorter SPS data leaves them unset.
                    if (!sps.isEmpty() && sps.get(0).length >= 4) {
                        avcc.setAvcProfileIndication(sps.get(0)[1] & 0xff);
                        avcc.setProfileCompatibility(sps.get(0)[2] & 0xff);
                        avcc.setAvcLevelIndication(sps.get(0)[3] & 0xff);
                    }
                    // A value of 3 declares 4-byte NAL length prefixes in the samples.
                    avcc.setLengthSizeMinusOne(3);
                    avcc.setSequenceParameterSets(sps);
                    avcc.setPictureParameterSets(pps);
                    entry.addBox(avcc);
                }
                stsd.addBox(entry);
            } else {
                meta.setVolume(1);
                // Every audio track is written as an "mp4a" entry with 16-bit sample size,
                // whatever its mime.
                AudioSampleEntry entry = new AudioSampleEntry("mp4a");
                entry.setDataReferenceIndex(1);
                entry.setChannelCount(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                entry.setSampleRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                entry.setSampleSize(16);
                stsd.addBox(entry);
            }

            int count = data.data.size();
            long[] ticks = new long[count];
            List<Long> sync = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                samples.add(ByteBuffer.wrap(data.data.get(i)));
                // Converts microseconds to ticks, rounded. For example, 33333 us at 90000 gives
                // round(2999.97) = 3000.
                ticks[i] = Math.round(data.timesUs.get(i) * (double) timescale / 1000000.0);
                if (data.sync.get(i)) {
                    // Sync table entries are 1-based sample numbers.
                    sync.add((long) i + 1);
                }
            }
            // Decode times are the presentation times in rising order; where a sample is shown at
            // another time than it is decoded (B-frames), its offset goes into ctts.
            long[] decode = ticks.clone();
            // Sorting the presentation ticks gives the decode times. For example, ticks 0, 9000,
            // 3000, 6000 sort to 0, 3000, 6000, 9000, so the offsets are 0, 6000, -3000, -3000,
            // stored as runs (1,0), (1,6000), (2,-3000). The negative offsets are why write() sets
            // ctts version 1. When the ticks already rise, ctts stays null.
            Arrays.sort(decode);
            if (!Arrays.equals(decode, ticks)) {
                ctts = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    int offset = (int) (ticks[i] - decode[i]);
                    CompositionTimeToSample.Entry last = ctts.isEmpty() ? null : ctts.get(ctts.size() - 1);
                    if (last != null && last.getOffset() == offset) {
                        last.setCount(last.getCount() + 1);
                    } else {
                        ctts.add(new CompositionTimeToSample.Entry(1, offset));
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                // Each delta is the gap to the next decode time. The last sample repeats the
                // previous gap, and a lone sample gets timescale / 30 (3000 ticks at 90000). For
                // example, 0, 3000, 6000, 9000 becomes one run (4, 3000).
                long delta = i + 1 < count ? decode[i + 1] - decode[i] : (i > 0 ? decode[i] - decode[i - 1] : timescale / 30);
                // Equal times would give a delta of 0, so they are forced to 1 tick.
                delta = Math.max(1, delta);
                TimeToSampleBox.Entry last = stts.isEmpty() ? null : stts.get(stts.size() - 1);
                if (last != null && last.getDelta() == delta) {
                    last.setCount(last.getCount() + 1);
                } else {
                    stts.add(new TimeToSampleBox.Entry(1, delta));
                }
            }
            if (video) {
                syncSamples = new long[sync.size()];
                for (int i = 0; i < syncSamples.length; i++) {
                    syncSamples[i] = sync.get(i);
                }
            } else {
                // With no sync table, read() treats every audio sample as sync. The same happens
                // for a video track with no key frames, whose table is empty.
                syncSamples = null;
            }
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return stsd;
        }

        @Override
        public List<TimeToSampleBox.Entry> getDecodingTimeEntries() {
            return stts;
        }

        @Override
        public List<CompositionTimeToSample.Entry> getCompositionTimeEntries() {
            return ctts;
        }

        @Override
        public long[] getSyncSamples() {
            return syncSamples;
        }

        @Override
        public List<SampleDependencyTypeBox.Entry> getSampleDependencies() {
            return null;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return meta;
        }

        @Override
        public String getHandler() {
            return video ? "vide" : "soun";
        }

        @Override
        public List<ByteBuffer> getSamples() {
            return samples;
        }

        @Override
        public Box getMediaHeaderBox() {
            return video ? new VideoMediaHeaderBox() : new SoundMediaHeaderBox();
        }

        @Override
        public SubSampleInformationBox getSubsampleInformationBox() {
            return null;
        }
    }
}
