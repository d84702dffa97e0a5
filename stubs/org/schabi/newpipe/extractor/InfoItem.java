/*
 * Stand-in for the NewPipe extractor's InfoItem (not served): one entry of a list on a page.
 */
package org.schabi.newpipe.extractor;

public abstract class InfoItem {

    private final String url;
    private final String name;
    private final String thumbnailUrl;

    protected InfoItem(String url, String name, String thumbnailUrl) {
        this.url = url;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
