package com.taltero.mobile.core.feed.xml;

/**
 * Represents a feed
 */
public final class Feed extends FeedBase {
    /** feed uid */
    private RequestBuilder contentUid;

    /**
     * Creates an empty feed.
     */
    public Feed() {
        // An empty feed still has a non-null contentUid.
        super();
        contentUid = new RequestBuilder();
    }

    /**
     * Creates an instance of this class.
     *
     * @param title the feed title
     * @param url the feed url
     * @param datePublished the published data
     * @param feedOwner the feed owner
     * @param feedUid the feed uid
     * @param feedType the feed type info
     * @param contentUid the content uid
     * @param dateUpdated the last updated
     */
    public Feed(RequestBuilder title, RequestBuilder url,
                RequestBuilder datePublished,
                RequestBuilder feedOwner, RequestBuilder feedUid,
                RequestBuilder feedType, RequestBuilder contentUid,
                RequestBuilder dateUpdated) {
        // FeedHandler passes link as url, updated as datePublished, author as feedOwner, id as
        // feedUid and atws:updated as dateUpdated.
        super(title, url, datePublished, feedOwner, feedUid, feedType, dateUpdated);
        // The given object is stored as is; only this field is kept here rather than in FeedBase.
        this.contentUid = contentUid;
    }
}
