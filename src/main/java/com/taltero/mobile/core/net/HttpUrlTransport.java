/*
 * Implements the transport on HttpURLConnection. open builds one connection from the RequestConfig
 * and sets headers and Basic authorization, then writes the body for POST or PUT. After that,
 * getStatusCode and getResponse read the reply, and close disconnects. open must run first,
 * because both readers throw IOException while no connection exists, and each open replaces the
 * shared connection field.
 */
package com.taltero.mobile.core.net;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.taltero.mobile.core.common.LogGuard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

class HttpUrlTransport extends Transport {
    private static final String TAG = HttpUrlTransport.class.getSimpleName();

    private HttpURLConnection connection;

    HttpUrlTransport(RequestConfig config) {
        super(config);
    }

    @Override
    public void open() throws IOException {
        URL url = new URL(config.url);
        connection = (HttpURLConnection) url.openConnection();

        // Timeouts are in milliseconds, and 0, the builder's default, means no timeout for
        // HttpURLConnection.
        connection.setInstanceFollowRedirects(config.followRedirects);
        connection.setReadTimeout(config.readTimeout);
        connection.setConnectTimeout(config.connectTimeout);
        connection.setRequestMethod(config.method);
        connection.setUseCaches(config.useCaches);

        // Headers and authorization must be set before writeBody, because getOutputStream connects
        // and request properties can no longer be changed after that.
        applyHeaders(connection);
        applyAuthorization(connection);
        writeBody(connection);

        // 이냐셜라이징뒤에 호출되어야 한다.
        if ("GET".equals(config.method)) {
            // Other methods connect on demand: POST or PUT with a body connects inside
            // getOutputStream, and the rest connect when the status is first read.
            connection.connect();
        }
    }

    @Override
    int getStatusCode() throws IOException {
        if (connection == null) {
            throw new IOException("no connection");
        }
        return connection.getResponseCode();
    }

    @Override
    HttpResponse getResponse() throws IOException {
        if (connection == null) {
            throw new IOException("no connection");
        }
        return new HttpResponse(
                connection.getHeaderFields(),
                readBody(connection), connection.getContentLength());
    }

    @Override
    void close() {
        // Does nothing when open never ran.
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Returns null when the input stream cannot be opened, which HttpURLConnection signals by
     * throwing for error statuses such as 404. It also returns null when reading fails partway,
     * because data is only set after the whole body has been read.
     */
    private byte[] readBody(HttpURLConnection connection) {
        // 이 함수는 응답을 읽는다.
        byte[] data = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {

            // 연결을 감지한다.
            if (connection != null) {

                // 스트림을 얻는다.
                try {
                    is = connection.getInputStream();
                } catch (IOException e) {
                    LogGuard.checkErrorTag(e.getMessage());
                    return data;
                }

                // 스트림 연결해서 자료읽기
                baos = new ByteArrayOutputStream();

                byte[] byteChunk = new byte[1024]; // Or whatever size you want to read in at a time.
                int n;
                // read returns -1 at end of stream; a return of 0 writes nothing and the loop
                // continues.
                while ((n = is.read(byteChunk)) >= 0) {
                    baos.write(byteChunk, 0, n);
                }
                baos.flush();
                data = baos.toByteArray();
            } else {
                LogGuard.checkObjectInfo(TAG, "connection is null");
            }

        } catch (final Exception e) {
            LogGuard.checkObjectInfo(TAG, e.getMessage());
        } finally {
            // 스트림들이 열려 있으면 닫기
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                    LogGuard.checkObjectInfo(TAG, e.getMessage());
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    LogGuard.checkObjectInfo(TAG, e.getMessage());
                }
            }
        }

        // 돌려주기띄크자료
        return data;
    }

    /**
     * setRequestProperty replaces any earlier value, so with repeated names the last configured
     * value wins.
     */
    private void applyHeaders(HttpURLConnection connection) {
        if (config.headers != null) {
            for (Pair<String, String> header : config.headers) {
                connection.setRequestProperty(header.first, header.second);
            }
        }
        Map<String, List<String>> properties = connection.getRequestProperties();
        // Asking for identity stops Android's HttpURLConnection from requesting gzip itself and
        // decoding it transparently, which would clear Content-Length. A caller-supplied
        // Accept-Encoding is kept.
        if (properties != null && properties.containsKey("Accept-Encoding") == false) {
            connection.setRequestProperty("Accept-Encoding", "identity");
        }
    }

    /**
     * Sends a body only for POST and PUT with a non-null body, and an empty array still opens and
     * flushes the output, giving a zero-length body. Write failures are logged and swallowed, so
     * open does not throw for them.
     */
    private void writeBody(HttpURLConnection connection) {
        // 이 함수는 요청본문을 출력한다.

        // requestBody 가 유효한가를 점검한다.
        if (config.body == null) {
            LogGuard.checkObjectInfo(this, "requestBody is null");
            return;
        }

        // method 가 POST 또는 PUT 인가를 점검한다.
        if (!"POST".equals(config.method) && !"PUT".equals(config.method)) {
            LogGuard.checkObjectInfo(this, "method is not POST or PUT");
            return;
        }


        // setRequestMethod(method) 뒤에 호출되여야 한다.
        connection.setDoOutput(true);

        OutputStream os = null;
        try {
            // 스트림을 얻는다.
            os = connection.getOutputStream();

            // 스트림에 씨기
            if (config.body.length > 0) {
                os.write(config.body);
            }
            os.flush();

        } catch (final IOException e) {
            LogGuard.checkObjectInfo(this, e.getMessage());
        } finally {

            if (os != null) {
                try {
                    os.close();
                } catch (final IOException e) {
                    LogGuard.checkObjectInfo(this, e.getMessage());
                }
            }
        }

    }

    /**
     * Username and password must both be non-empty. NO_WRAP keeps the Base64 text on one line,
     * since a line break would split the header value; e.g. "u" and "p" encode "u:p" as "dTpw".
     */
    private void applyAuthorization(HttpURLConnection connection) throws UnsupportedEncodingException {

        if (!TextUtils.isEmpty(config.username) && !TextUtils.isEmpty(config.password)) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    (config.username + ":" + config.password).getBytes("UTF-8"),
                    Base64.NO_WRAP));
        }
    }
}
