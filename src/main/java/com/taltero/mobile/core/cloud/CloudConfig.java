package com.taltero.mobile.core.cloud;

/**
 * Where and how a cloud service is reached: host, base path, the User-Agent sent, port, scheme,
 * gzip acceptance and the connection tag.
 */
public final class CloudConfig {
    public final String host;
    public final String basePath;
    /** The User-Agent the client sends. */
    public final String accountKey;
    public final int port;
    public final boolean secure;
    public final boolean acceptGzip;
    /** The connection tag handed to the client. */
    public final String userAgent;

    public CloudConfig(String host, String basePath, String accountKey, int port, boolean secure,
                       boolean acceptGzip, String userAgent) {
        this.host = host;
        this.basePath = basePath;
        this.accountKey = accountKey;
        this.port = port;
        this.secure = secure;
        this.acceptGzip = acceptGzip;
        this.userAgent = userAgent;
    }
}
