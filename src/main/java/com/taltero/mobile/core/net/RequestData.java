/*
 * Carries a request's method code, path, "Name: value" header lines and body, together with its
 * result: HTTP code, response header lines and body. HttpClient reads the request fields and, on
 * success, returns a new instance with the response fields filled.
 */
package com.taltero.mobile.core.net;

import java.util.ArrayList;

public class RequestData {
    final int method;
    final String path;
    final ArrayList<String> headers;
    final Object body;
    final int httpCode;
    final ArrayList<String> responseHeaders;
    /**
     * Holds different things by stage. In a save-mode request it is a String passed to the
     * fetcher's output, and in a successful result it holds the body lines as String[] or null.
     */
    final Object responseBody;

    public RequestData(
            int method, String path, ArrayList<String> headers, Object body, int httpCode,
            ArrayList<String> responseHeaders, Object responseBody) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body;
        this.httpCode = httpCode;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    public ArrayList<String> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * The cast throws ClassCastException unless the field holds a String[] or null, as results
     * from HttpClient.execute do.
     */
    public String[] getResponseBody() {
        return (String[]) responseBody;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
