/*
 * ContentChannel adds nothing to FeedBase: the no-argument constructor and the seven-builder
 * constructor each pass straight to the matching FeedBase constructor.
 */
package com.taltero.mobile.core.feed.xml;

public final class ContentChannel extends FeedBase {

    public ContentChannel()
    {
        super();
    }

    public ContentChannel(RequestBuilder title, RequestBuilder link, RequestBuilder updated, RequestBuilder author,
            RequestBuilder rawid, RequestBuilder format, RequestBuilder extUpdated)
    {
        super(title, link, updated, author, rawid, format, extUpdated);
    }

}
