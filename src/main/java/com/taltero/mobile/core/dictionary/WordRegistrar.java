/*
 * Sends a user-registered word, its reading and a style tag to a remote server as a URL-encoded
 * GET query, and reports whether the server answered with HTTP 200. uploadWord builds the query
 * with buildQueryString and appends it to the base URL that HttpClient.applyServerBase returns. It
 * then opens a connection with five-second connect and read timeouts. If encoding fails, the query
 * is empty and uploadWord returns false without touching the network.
 */
package com.taltero.mobile.core.dictionary;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.net.HttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.SSLException;

public final class WordRegistrar {
    private final static String REGISTER_URL = "https://word.example/upload/";
    private final static String WORD_STR = "word=";
    private final static String READING_STR = "read=";
    private final static String STYLE_STR = "style=";
    private final static String UTF8_ENCODING = "UTF-8";

    public WordRegistrar() {
    }

    /**
     * Returns true only when the response code is 200; any other status, an SSL failure or an I/O
     * failure leaves the result false, and the exceptions are logged rather than rethrown.
     */
    public static boolean uploadWord(String reading, String word, String tag) {
        boolean result = false;

        String jpneQueryString = buildQueryString(reading, word, tag);

        // An empty query only comes back when encoding failed, so the request is skipped and false
        // is returned.
        if (0 != jpneQueryString.length()) {
            String postUrl = HttpClient.applyServerBase(REGISTER_URL) + jpneQueryString;
            HttpURLConnection conn = null;

            try {
                URL url = new URL(postUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                conn.setRequestProperty("User-Agent", "ATOKAndroid01");
                conn.connect();

                if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (SSLException e) {
                LogGuard.checkObjectThrowableDebug("WORDSENDLOG", "SendRegisterWord()\n", e);
            } catch (IOException e) {
                LogGuard.checkObjectThrowableDebug("WORDSENDLOG", "SendRegisterWord()\n", e);
            } finally {
                // Runs on success and on every caught failure, so the connection is released
                // whichever path was taken.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return result;
    }

    /**
     * Parameters go out in word, reading, style order regardless of argument order; for example
     * reading "a b", word "x", tag "n" gives "?word=x&read=a+b&style=n", since URLEncoder turns a
     * space into '+'.
     */
    private static String buildQueryString(final String reading, final String word, final String tag) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("?");

            sb.append(WORD_STR);
            sb.append(URLEncoder.encode(word, UTF8_ENCODING));

            sb.append("&");

            sb.append(READING_STR);
            sb.append(URLEncoder.encode(reading, UTF8_ENCODING));

            sb.append("&");

            sb.append(STYLE_STR);
            sb.append(URLEncoder.encode(tag, UTF8_ENCODING));
        } catch (UnsupportedEncodingException e) {
            // Discards any partly built query so the caller sees an empty string and treats it as
            // failure.
            sb = new StringBuilder("");
            LogGuard.checkObjectInfo("WORDSENDLOG", "Failed to encode");

        }
        return sb.toString();
    }
}
