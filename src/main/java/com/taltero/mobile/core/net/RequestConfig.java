/*
 * Immutable settings for one HTTP request, filled through the nested Builder and read field by
 * field by the transport when it opens a connection. build copies the values, but the header list
 * and body array are the builder's own objects. Changing them, or calling setHeaders after build,
 * therefore also changes the built config.
 */
package com.taltero.mobile.core.net;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class RequestConfig {
    final int connectTimeout;
    final int readTimeout;
    final String method;
    final boolean followRedirects;
    final boolean useCaches;
    final ArrayList<Pair<String, String>> headers;
    final byte[] body;
    final String username;
    final String password;
    final String url;

    private RequestConfig(Builder b) {
        connectTimeout = b.connectTimeout;
        readTimeout = b.readTimeout;
        method = b.method;
        followRedirects = b.followRedirects;
        useCaches = b.useCaches;
        headers = b.headers;
        body = b.body;
        username = b.username;
        password = b.password;
        url = b.url;
    }

    /**
     * Unset fields keep Java defaults: zero timeouts, null method, url, credentials, headers and
     * body, and false flags.
     */
    static class Builder {
        int connectTimeout;
        int readTimeout;
        String method;
        boolean followRedirects;
        boolean useCaches;
        ArrayList<Pair<String, String>> headers;
        byte[] body;
        String username;
        String password;
        String url;

        Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        Builder setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        Builder setUseCaches(boolean useCaches) {
            this.useCaches = useCaches;
            return this;
        }

        Builder setCredentials(String username, String password) {
            this.username = username;
            this.password = password;
            return this;
        }

        Builder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        /**
         * Appends rather than replaces, so two calls give both lists in order; the list is created
         * on the first call. A null argument throws NullPointerException.
         */
        Builder setHeaders(List<Pair<String, String>> headers) {
            if (this.headers == null) {
                this.headers = new ArrayList<>(headers.size());
                this.headers.addAll(headers);
            } else {
                this.headers.addAll(headers);
            }
            return this;
        }

        /**
         * Pairs follow the map's iteration order.
         */
        Builder setHeadersFromMap(Map<String, String> headers) {
            ArrayList<Pair<String, String>> list = new ArrayList<>(headers.size());
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                list.add(new Pair<>(entry.getKey(), entry.getValue()));
            }
            return setHeaders(list);
        }

        Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        RequestConfig build() {
            return new RequestConfig(this);
        }
    }
}
