/*
 * Extends RequestData with a snapshot of the client's connection settings and fetcher. This lets
 * HttpClient's static request routine work from this one object and return a new one with the
 * response filled in.
 */
package com.taltero.mobile.core.net;

import java.util.ArrayList;

public final class RequestSpec extends RequestData {
    final String host;
    final boolean secure;
    final String userAgent;
    final String username;
    final String password;
    final int timeout;
    final boolean followRedirects;
    /**
     * The same fetcher object as the client's, so cancelling through the client affects the
     * request built from this spec.
     */
    final HttpFetcher transport;
    final String tag;

    RequestSpec(
            int method, String path, ArrayList<String> headers, Object body, int httpCode,
            ArrayList<String> responseHeaders, Object responseBody,
            String host, boolean secure, String userAgent, String username, String password,
            int timeout, boolean followRedirects, HttpFetcher transport, String tag) {
        super(method, path, headers, body, httpCode, responseHeaders, responseBody);

        // http
        this.host = host;
        this.secure = secure;
        this.userAgent = userAgent;

        // session
        this.username = username;
        this.password = password;
        this.timeout = timeout;
        this.followRedirects = followRedirects;
        this.transport = transport;
        this.tag = tag;
    }
}
