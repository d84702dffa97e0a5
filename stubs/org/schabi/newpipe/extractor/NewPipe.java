/*
 * Stand-in for the NewPipe extractor's NewPipe (not served): holds the Downloader that the
 * extractor reads pages through.
 */
package org.schabi.newpipe.extractor;

public final class NewPipe {

    private static Downloader downloader;

    private NewPipe() {
    }

    public static void init(Downloader d) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }
}
