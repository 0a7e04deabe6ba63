/*
 * Immutable feed entry holding a name, URL and time, each taken from an XML feed entry node.
 */
package com.taltero.mobile.core.feed.contents;

public final class FeedEntry {
    final String name;
    final String url;
    final long time;

    /**
     * The name comes from the title node, the URL from the link node's href header, and the time
     * from FeedUtils.parseTimestamp on the updated node's value.
     */
    public static FeedEntry fromNode(com.taltero.mobile.core.feed.xml.FeedEntry entry) {
        String title = entry.getTitle().getValue();
        String url = (String) entry.getLink().getHeaders().get("href");
        long timestamp = FeedUtils.parseTimestamp(entry.getUpdated().getValue());
        return new FeedEntry(title, url, timestamp);
    }

    /**
     * Null-safe, because the literal is the receiver of equals.
     */
    public boolean isAll() {
    	return "all".equals(name);
    }

    private FeedEntry(String name, String url, long time) {
        this.name = name;
        this.url = url;
        this.time = time;
    }

}
