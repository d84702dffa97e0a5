/*
 * Helpers that format counts and durations, fetch stream info with NewPipe and choose which video
 * stream to play. getVideoStreams reads the higher-resolution and format preferences and calls
 * filterStreams, which keeps one stream per resolution and sorts them. getDefaultResolutionIndex
 * reads the saved resolution and returns an index into that list through findPreferredIndex and
 * findIndexOfResolution. Preferences come from the default SharedPreferences of the given context.
 */
package com.ralsalia.gallery3d.tubeyeah.video.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralsalia.gallery3d.tubeyeah.video.toro.media.PlaybackInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class StreamUtils {

    private static final PlaybackInfo EMPTY_INFO;
    private static final PlaybackInfo INVALID_INFO;

    static {
        EMPTY_INFO = new PlaybackInfo();
        INVALID_INFO = new PlaybackInfo(0, -9223372036854775807L);
    }

    /**
     * True only for a PlaybackInfo equal to one of the two fixed values built in the static block.
     */
    public static boolean isPlaceholder(PlaybackInfo playbackInfo) {
        return EMPTY_INFO.equals(playbackInfo) || INVALID_INFO.equals(playbackInfo);
    }

    /**
     * Example: 3725 seconds is 1 hour, 2 minutes and 5 seconds, giving "01:02:05"; 125 seconds
     * gives "02:05".
     */
    public static String formatDuration(long timeSeconds) {
        int hour = (int) (timeSeconds / 3600);
        long remainSec = timeSeconds % 3600;
        int min = (int) (remainSec / 60);
        remainSec = remainSec % 60;
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, min, remainSec);
        } else {
            return String.format(Locale.US, "%02d:%02d", min, remainSec);
        }
    }

    /**
     * Counts above a million are shown in millions with one decimal, counts above a thousand in
     * thousands, and the rest as digits. For example, 1,234,567 scales to 12.34567, rounds to 12
     * and gives "1.2M".
     */
    public static String formatCount(long count) {
        if (count - 1_000_000 > 0) {
            return (Math.round(count / 1_000_000f * 10) / 10f) + "M";
        } else if (count - 1_000 > 0) {
            return (Math.round(count / 1_000f * 10) / 10f) + "K";
        } else {
            return count <= 0 ? "0" : (count + "");
        }
    }

    /**
     * NewPipe's downloader is set on every call before fetching. Any exception is swallowed and
     * reported as null, so callers must check for null.
     */
    public static StreamInfo fetchStreamInfo(String url) {
        StreamInfo streamInfo = null;
        try {
            NewPipe.init(StreamDownloader.getInstance());
            streamInfo = StreamInfo.getInfo(url);
        } catch (Exception e) {
            //ignored
        }
        return streamInfo;
    }

    /**
     * The stream format defaults to mp4 when no preference is saved.
     */
    public static List<VideoStream> getVideoStreams(Context context, List<VideoStream> videoStreams, List<VideoStream> videoOnlyStreams, boolean ascendingOrder) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showHigherResolutions = preferences.getBoolean("show_higher_resolutions", false);

        return filterStreams(getDefaultFormat(context, "default_video_format", "video_mp4"), showHigherResolutions, videoStreams, videoOnlyStreams, ascendingOrder);
    }

    public static List<VideoStream> filterStreams(MediaFormat defaultFormat, boolean showOptionsWithHigherRes, List<VideoStream> videoStreams, List<VideoStream> videoOnlyStreams, boolean ascendingOrder) {
        ArrayList<VideoStream> streamsWrapper = new ArrayList<>();
        Map<String, VideoStream> hashMap = new HashMap<>();

        if (videoOnlyStreams != null) {
            for (final VideoStream s : videoOnlyStreams) {
                // Resolutions in PREFERRED_RESOLUTIONS are dropped unless the caller allows higher
                // resolutions.
                if (!showOptionsWithHigherRes && PREFERRED_RESOLUTIONS.contains(s.resolution)) {
                    continue;
                }
                streamsWrapper.add(s);
            }
        }
        if (videoStreams != null) {
            for (final VideoStream s : videoStreams) {
                if (!showOptionsWithHigherRes && PREFERRED_RESOLUTIONS.contains(s.resolution)) {
                    continue;
                }
                streamsWrapper.add(s);
            }
        }

        // Video-only streams were added first, so for a shared resolution the muxed stream
        // replaces them here. The next pass lets a stream in the preferred format replace either;
        // for example, video-only 720p webm and muxed 720p mp4, with mp4 preferred, keep the mp4
        // stream.
        for (final VideoStream s : streamsWrapper) hashMap.put(s.resolution, s);

        for (final VideoStream s : streamsWrapper) if (s.format == defaultFormat.id) hashMap.put(s.resolution, s);

        // One stream per resolution remains; HashMap order is arbitrary, so the list is sorted
        // afterwards.
        streamsWrapper.clear();
        streamsWrapper.addAll(hashMap.values());
        sortByResolution(streamsWrapper, ascendingOrder);
        return streamsWrapper;
    }

    private static MediaFormat getDefaultFormat(Context context, String defaultFormatKey, String formatValueKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        MediaFormat defaultFormat = parseFormat(preferences.getString(defaultFormatKey, formatValueKey));
        if (defaultFormat == null) {
            // Unknown stored format: reset the preference to the default and use that
            preferences.edit().putString(defaultFormatKey, formatValueKey).apply();
            defaultFormat = parseFormat(formatValueKey);
        }
        return defaultFormat;
    }

    /**
     * Maps the five known preference values to formats; any other string yields null, which
     * getDefaultFormat then replaces.
     */
    private static MediaFormat parseFormat(String format) {
        MediaFormat result = null;
        if (format.equals("video_webm")) {
            result = MediaFormat.WEBM;
        }
        if (format.equals("video_mp4")) {
            result = MediaFormat.MPEG_4;
        }
        if (format.equals("video_3gp")) {
            result = MediaFormat.v3GPP;
        }
        if (format.equals("audio_webm")) {
            result = MediaFormat.WEBMA;
        }
        if (format.equals("audio_m4a")) {
            result = MediaFormat.M4A;
        }
        return result;
    }

    /**
     * Resolutions hidden unless higher resolutions are enabled.
     */
    private final static List<String> PREFERRED_RESOLUTIONS = Arrays.asList("1440p", "2160p", "1440p60", "2160p60");

    /**
     * Sorts a list of video streams by resolution.
     *
     * @param streamList streams to be sorted
     */
    public static void sortByResolution(List<VideoStream> streamList, boolean ascendingOrder) {
        Collections.sort(streamList, new Comparator<VideoStream>() {
            @Override
            public int compare(final VideoStream o1, final VideoStream o2) {
                // "0p60" becomes "1" so a 60 fps stream ranks just above its base resolution
                int res1 = Integer.parseInt(o1.resolution.replace("0p60", "1").replaceAll("[^\\d.]", ""));
                int res2 = Integer.parseInt(o2.resolution.replace("0p60", "1").replaceAll("[^\\d.]", ""));
                // Example: "720p60" becomes 721, so it sorts between "720p" at 720 and "1080p" at
                // 1080.
                return ascendingOrder ? res1 - res2 : res2 - res1;
            }
        });
    }

    /**
     * Sorts the caller's list in place, highest first, so index 0 is the best stream. The
     * best_resolution_key value picks index 0 directly. Otherwise the exact resolution is
     * searched, and a p60 setting is retried without the frame rate, for example "720p60" as
     * "720p". If every search fails the result is 0, so -1 is returned only for a null or empty
     * list.
     */
    private static int findPreferredIndex(final String defaultResolution, final String defaultPreferredResolution, final MediaFormat defaultFormat, final List<VideoStream> videoStreams) {
        if (videoStreams == null || videoStreams.isEmpty()) {
            return -1;
        }

        sortByResolution(videoStreams, false);

        // Load preferred resolution otherwise get default
        int defaultResolutionPos = defaultPreferredResolution.equals(defaultResolution) ? 0 : findIndexOfResolution(defaultResolution, defaultFormat, videoStreams);

        if (defaultResolutionPos == -1 && defaultResolution.contains("p60")) {
            defaultResolutionPos = findIndexOfResolution(defaultResolution.replace("p60", "p"), defaultFormat, videoStreams);
        }

        return defaultResolutionPos == -1 ? 0 : defaultResolutionPos;
    }

    /**
     * Remembers the first stream with the requested resolution. A match on both resolution and
     * format wins and stops the search; -1 means no stream has that resolution.
     */
    private static int findIndexOfResolution(String resolution, MediaFormat format, List<VideoStream> videoStreams) {
        int i = -1;
        VideoStream videoStream;

        for (int index = 0; index < videoStreams.size(); index++) {
            videoStream = videoStreams.get(index);
            if (i == -1 && videoStream.resolution.equals(resolution)) {
                i = index;
            }
            if (videoStream.format == format.id && videoStream.resolution.equals(resolution)) {
                i = index;
                break;
            }
        }

        return i;
    }

    /**
     * Uses the default_resolution preference, or 360p when it is unset, and resolves it against
     * the stream list.
     */
    public static int getDefaultResolutionIndex(Context context, List<VideoStream> videoStreams) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences == null) {
            return 0;
        } else {
            return findDefaultIndex(context, preferences.getString("default_resolution", "360p"), videoStreams);
        }
    }

    private static int findDefaultIndex(Context context, String defaultResolution, List<VideoStream> videoAudioStreams) {
        // Uses the same format lookup as getVideoStreams, so format tie-breaks here agree with the
        // filtering.
        return findPreferredIndex(defaultResolution, "best_resolution_key", getDefaultFormat(context, "default_video_format", "video_mp4"), videoAudioStreams);
    }
}
