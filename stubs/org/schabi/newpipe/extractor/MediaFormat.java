/*
 * Stand-in for the NewPipe extractor's MediaFormat (not served): the container formats of a
 * stream, each with its id and MIME type.
 */
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4(0x0, "video/mp4"),
    v3GPP(0x10, "video/3gpp"),
    WEBM(0x20, "video/webm"),
    M4A(0x100, "audio/mp4"),
    WEBMA(0x200, "audio/webm");

    public final int id;
    public final String mimeType;

    MediaFormat(int id, String mimeType) {
        this.id = id;
        this.mimeType = mimeType;
    }

    /** The format of this MIME type, or null. */
    public static MediaFormat getFromMimeType(String mimeType) {
        for (MediaFormat format : values()) {
            if (format.mimeType.equals(mimeType)) {
                return format;
            }
        }
        return null;
    }
}
