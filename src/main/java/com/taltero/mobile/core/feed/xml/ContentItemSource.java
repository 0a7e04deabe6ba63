package com.taltero.mobile.core.feed.xml;

/**
 * Specifies the source of feed data that can parse a entry
 */
public interface ContentItemSource extends DownloadWorker {
    /**
     * After data has finished loading, this method returns the entry data object
     * parsed by inner system
     * @return ContentItem object or empty object
     */
    ContentItem getEntry();
}
