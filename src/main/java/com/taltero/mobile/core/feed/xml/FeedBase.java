/*
 * Abstract holder for the seven header fields of a feed, each a RequestBuilder. It has BaseFeed's
 * fields minus summary, plus author and feedType. The no-argument constructor gives every field
 * its own new builder; the seven-argument one stores the given builders as passed, with no null
 * check.
 */
package com.taltero.mobile.core.feed.xml;

/**
 * The header fields every feed carries, each held as a RequestBuilder.
 */
public abstract class FeedBase {
    private RequestBuilder title;
    private RequestBuilder link;
    private RequestBuilder updated;
    private RequestBuilder author;
    private RequestBuilder id;
    private RequestBuilder feedType;
    private RequestBuilder extUpdated;

    /**
     * Every field starts as an empty builder.
     */
    public FeedBase() {
        this(new RequestBuilder(), new RequestBuilder(), new RequestBuilder(), new RequestBuilder(),
                new RequestBuilder(), new RequestBuilder(), new RequestBuilder());
    }

    /**
     * The parameter order differs from BaseFeed's: here id comes after link, updated and author,
     * so positional callers must not mix up the two constructors.
     */
    public FeedBase(RequestBuilder title, RequestBuilder link, RequestBuilder updated,
                    RequestBuilder author, RequestBuilder id, RequestBuilder feedType,
                    RequestBuilder extUpdated) {
        this.title = title;
        this.link = link;
        this.updated = updated;
        this.author = author;
        this.id = id;
        this.feedType = feedType;
        this.extUpdated = extUpdated;
    }
}
