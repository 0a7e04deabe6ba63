/*
 * Holds one response as a flat list of (name, value) header pairs, the raw body bytes and the
 * reported content length, built from the header map that a URL connection returns.
 */
package com.taltero.mobile.core.net;

import android.text.TextUtils;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class HttpResponse {
    private List<Pair<String, String>> headers;
    private byte[] body;
    private int contentLength;

    HttpResponse(Map<String, List<String>> headers, byte[] body, int contentLength) {
        this(toHeaderPairs(headers), body, contentLength);
    }

    private HttpResponse(List<Pair<String, String>> headers, byte[] body, int contentLength) {
        this.headers = headers;
        this.body = body;
        this.contentLength = contentLength;
    }

    List<Pair<String, String>> getHeaders() {
        return headers;
    }

    int getContentLength() {
        return contentLength;
    }

    /**
     * Returns a new stream over the same array on each call, so every caller reads from the start;
     * it is null when the body could not be read.
     */
    ByteArrayInputStream getBodyStream() {
        return body == null ? null : new ByteArrayInputStream(body);
    }

    /**
     * Each value of a multi-valued header becomes its own pair, e.g. two Set-Cookie values give
     * two pairs. Null or empty names, such as the key HttpURLConnection uses for the status line,
     * are skipped, and a null map gives an empty list.
     */
    private static List<Pair<String, String>> toHeaderPairs(Map<String, List<String>> headerFields) {
        if (headerFields == null) {
            return new ArrayList<>();
        }

        Iterator<String> i = headerFields.keySet().iterator();
        List<Pair<String, String>> headers = new ArrayList<>(8);
        while (i.hasNext()) {
            String key = i.next();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            List<String> items = headerFields.get(key);
            if (items != null) {
                for (String item : items) {
                    headers.add(new Pair<>(key, item));
                }
            }
        }
        return headers;
    }
}
