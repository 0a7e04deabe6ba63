package com.taltero.mobile.core.feed.xml;

/**
 * A URL split into host, path (with its query), port (-1 when not given) and scheme (secure: 1
 * https, 0 other, -1 unknown).
 */
public final class FeedUrlParts {
    public final String host;
    public final String account;
    public final int port;
    public final int secure;

    public FeedUrlParts(String host, String account, int port, int secure) {
        this.host = host;
        this.account = account;
        this.port = port;
        this.secure = secure;
    }
}
