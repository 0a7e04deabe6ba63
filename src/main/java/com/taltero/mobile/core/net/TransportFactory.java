/*
 * Every config gets an HttpURLConnection-based transport.
 */
package com.taltero.mobile.core.net;

class TransportFactory {

    static Transport create(RequestConfig config) {
        return new HttpUrlTransport(config);
    }
}
