/*
 * Stand-in for the NewPipe extractor's Downloader (org.schabi.newpipe.extractor, not served): what
 * fetches a page for the extractor. The app gives its own (StreamDownloader) to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;

public interface Downloader {

    /** The text of the page at siteUrl. */
    String download(String siteUrl) throws IOException;
}
