/*
 * Holds one parsed content entry as RequestBuilder values: six common fields go to BaseFeed and
 * ten content-specific ones, such as uid, url and visualization, are kept here. ContentXmlHandler
 * fills it once per entry end tag through the long constructor, and this class offers no setters,
 * so the getters are how callers read it afterwards.
 */
package com.taltero.mobile.core.feed.xml;

public final class ContentItem extends BaseFeed {
    private RequestBuilder contentUid;
    private RequestBuilder contentTitle;
    private RequestBuilder contentType;
    private RequestBuilder contentGuidance;
    private RequestBuilder copyright;
    private RequestBuilder filename;
    private RequestBuilder contentVersion;
    private RequestBuilder contentUrl;
    private RequestBuilder jsAccount;
    private RequestBuilder contentVisualization;
    
    /**
     * Every field of this class starts as an empty builder, so the ten getters below return no
     * null on a default-built item.
     */
    public ContentItem()
    {
        super();
        contentUid = new RequestBuilder();
        contentTitle = new RequestBuilder();
        contentType = new RequestBuilder();
        contentGuidance = new RequestBuilder();
        copyright = new RequestBuilder();
        filename = new RequestBuilder();
        contentVersion = new RequestBuilder();
        contentUrl = new RequestBuilder();
        jsAccount = new RequestBuilder();
        contentVisualization = new RequestBuilder();
    }
    
    /**
     * There are no null checks here. ContentXmlHandler swaps in empty builders before calling, but
     * any null passed by another caller stays null.
     */
    public ContentItem(RequestBuilder title, RequestBuilder id, RequestBuilder link, RequestBuilder summary,
            RequestBuilder updated, RequestBuilder contentUid, RequestBuilder contentTitle, RequestBuilder contentType,
            RequestBuilder contentGuidance, RequestBuilder copyright, RequestBuilder filename,
            RequestBuilder contentVersion, RequestBuilder contentUrl, RequestBuilder jsAccount,
            RequestBuilder contentVisualization, RequestBuilder extUpdated)
    {
        // extUpdated comes last in this parameter list but sixth in the BaseFeed call, right after
        // updated.
        super(title, id, link, summary, updated, extUpdated);
        this.contentUid = contentUid;
        this.contentTitle = contentTitle;
        this.contentType = contentType;
        this.contentGuidance = contentGuidance;
        this.copyright = copyright;
        this.filename = filename;
        this.contentVersion = contentVersion;
        this.contentUrl = contentUrl;
        this.jsAccount = jsAccount;
        this.contentVisualization = contentVisualization;
    }

    /**
     * Each getter returns the stored builder itself, so a change a caller makes to it is seen by
     * every other holder of this item.
     */
    public RequestBuilder getContentUid() {
        return contentUid;
    }

    public RequestBuilder getContentTitle() {
        return contentTitle;
    }

    public RequestBuilder getContentType() {
        return contentType;
    }

    public RequestBuilder getContentGuidance() {
        return contentGuidance;
    }

    public RequestBuilder getCopyright() {
        return copyright;
    }

    public RequestBuilder getFilename() {
        return filename;
    }

    public RequestBuilder getContentVersion() {
        return contentVersion;
    }

    public RequestBuilder getContentUrl() {
        return contentUrl;
    }

    public RequestBuilder getJsAccount() {
        return jsAccount;
    }

    public RequestBuilder getContentVisualization() {
        return contentVisualization;
    }
}
