/*
 * Abstract holder for the six fields of a feed entry, each a RequestBuilder. The no-argument
 * constructor gives every field its own new builder, and the six-argument one stores the given
 * builders as passed. The getters for title, link and updated return the stored builder itself,
 * not a copy.
 */
package com.taltero.mobile.core.feed.xml;

/**
 * The fields every feed entry carries, each held as a RequestBuilder.
 */
public abstract class BaseFeed {
    private RequestBuilder title;
    private RequestBuilder id;
    private RequestBuilder link;
    private RequestBuilder summary;
    private RequestBuilder updated;
    private RequestBuilder extUpdated;

    /**
     * Every field starts as an empty builder.
     */
    public BaseFeed() {
        this(new RequestBuilder(), new RequestBuilder(), new RequestBuilder(),
                new RequestBuilder(), new RequestBuilder(), new RequestBuilder());
    }

    /**
     * Arguments are stored without null checks, so a null passed here is what the matching getter
     * returns.
     */
    public BaseFeed(RequestBuilder title, RequestBuilder id, RequestBuilder link,
                    RequestBuilder summary, RequestBuilder updated, RequestBuilder extUpdated) {
        this.title = title;
        this.id = id;
        this.link = link;
        this.summary = summary;
        this.updated = updated;
        this.extUpdated = extUpdated;
    }

    public RequestBuilder getTitle() {
        return title;
    }

    public RequestBuilder getLink() {
        return link;
    }

    public RequestBuilder getUpdated() {
        return updated;
    }
}
