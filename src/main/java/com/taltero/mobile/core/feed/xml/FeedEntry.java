package com.taltero.mobile.core.feed.xml;

/**
 * Represents a feed entry
 */
public final class FeedEntry extends BaseFeed {

    /**
     * Creates an empty entry.
     */
    public FeedEntry() {
        // All fields keep the defaults set by BaseFeed.
        super();
    }

    /**
     * Creates an instance of this class.
     *
     * @param title the title
     * @param id the uid
     * @param link the url
     * @param summary the summary
     * @param datePublished the updated date
     * @param dateUpdated the atws updated date
     */
    public FeedEntry(RequestBuilder title, RequestBuilder id,
                     RequestBuilder link, RequestBuilder summary,
                     RequestBuilder datePublished, RequestBuilder dateUpdated) {
        // FeedHandler passes the entry's updated element as datePublished and atws:updated as
        // dateUpdated, so the order here must match BaseFeed.
        super(title, id, link, summary, datePublished, dateUpdated);
    }
}
