/*
 * Stand-in for the NewPipe extractor's StreamInfo (not served; the library reads a public video
 * site). This one reads the video pages of the app's own video server through the Downloader
 * given to NewPipe.init. A page is a JSON object:
 *   {"videoStreams": [{"url", "format" (a MediaFormat MIME type, e.g. "video/mp4"), "resolution"}],
 *    "videoOnlyStreams": [same],
 *    "relatedStreams": [{"url" (another page), "name", "thumbnailUrl", "uploaderName",
 *                        "viewCount", "duration" (seconds, -1 live)}]}
 * A missing list is empty; a stream of a format not in MediaFormat is left out.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Downloader;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StreamInfo {

    private final List<VideoStream> videoStreams;
    private final List<VideoStream> videoOnlyStreams;
    private final List<InfoItem> relatedStreams;

    private StreamInfo(List<VideoStream> videoStreams, List<VideoStream> videoOnlyStreams,
                       List<InfoItem> relatedStreams) {
        this.videoStreams = videoStreams;
        this.videoOnlyStreams = videoOnlyStreams;
        this.relatedStreams = relatedStreams;
    }

    public static StreamInfo getInfo(String url) throws IOException {
        Downloader downloader = NewPipe.getDownloader();
        if (downloader == null) {
            throw new IOException("NewPipe.init was not called");
        }
        try {
            JSONObject page = new JSONObject(downloader.download(url));
            List<InfoItem> related = new ArrayList<>();
            JSONArray items = page.optJSONArray("relatedStreams");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                related.add(new StreamInfoItem(item.getString("url"), item.optString("name"),
                        item.optString("thumbnailUrl"), item.optString("uploaderName"),
                        item.optLong("viewCount"), item.optLong("duration", -1)));
            }
            return new StreamInfo(streams(page.optJSONArray("videoStreams")),
                    streams(page.optJSONArray("videoOnlyStreams")), related);
        } catch (JSONException e) {
            throw new IOException("Not a video page: " + url, e);
        }
    }

    private static List<VideoStream> streams(JSONArray array) throws JSONException {
        List<VideoStream> streams = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject stream = array.getJSONObject(i);
            MediaFormat format = MediaFormat.getFromMimeType(stream.optString("format"));
            if (format != null) {
                streams.add(new VideoStream(stream.getString("url"), format.id, stream.getString("resolution")));
            }
        }
        return streams;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<InfoItem> getRelatedStreams() {
        return relatedStreams;
    }
}
