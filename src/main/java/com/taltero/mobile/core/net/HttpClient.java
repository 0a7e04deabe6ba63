/*
 * Runs one HTTP request per execute call. It turns a RequestData and a mode number into a body and
 * a save mode, snapshots the client's settings into a RequestSpec, and passes that to a static
 * routine that drives a new HttpFetcher and copies status, headers and body lines back. Host,
 * scheme and user agent are fixed per instance, and credentials, timeout and redirects are set
 * before a call. The save mode, protocol version and server message live in static fields shared
 * by every HttpClient. The fetcher of the latest execute stays in the instance so cancel and the
 * byte counters can reach it.
 */
package com.taltero.mobile.core.net;

import android.preference.PreferenceManager;

import com.taltero.mobile.core.BaseAtok;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends requests through an {@link HttpFetcher}.
 */
public final class HttpClient {

    /**
     * Returns 9 with no data for a null request. Otherwise it returns the code from
     * performRequest, and only for code 1 adds a RequestData whose method, path, headers and body
     * are the caller's and whose HTTP code, headers and body lines come from the response.
     */
    public Tuple<Integer, RequestData> execute(RequestData request, int requestMode) {

        if (request == null) {
            return new Tuple<>(9);
        } else {

            // A fresh fetcher per call replaces the previous one, so cancel and the byte counters
            // always refer to the latest request.
            this.transport = new HttpFetcher();
            Object requestBody = null;

            // Modes 2 and 4 read the body from a file, and every other mode, including 0, 1, 3 and
            // 5, sends the body inline. The mode also picks the static save mode: 3 and 4 give 1,
            // 5 gives 2, and anything else gives 0. For example, mode 2 sends a file without a
            // save mode.
            switch (requestMode) {
                default:
                    byte[] bytes = new byte[0];
                    if (request.body instanceof String) {
                        String string = (String) request.body;
                        // getBytes uses the platform default charset.
                        bytes = string.getBytes();
                    }
                    else if (request.body instanceof byte[]) {
                        bytes = (byte[]) request.body;
                    }

                    // A missing or empty body, or a body of any other type, becomes null, so no
                    // body is set on the fetcher.
                    requestBody = bytes.length > 0 ? bytes : null;

                    // This static field is what performRequest reads, and it is shared by all
                    // HttpClient instances.
                    if (requestMode == 3) {
                        this.requestMode = 1;
                    }
                    else if (requestMode == 5) {
                        this.requestMode = 2;
                    }
                    else {
                        this.requestMode = 0;
                    }

                    break;

                case 2:
                case 4:
                    // the request body names a file
                    File file = new File((String) request.body);
                    long fileSize = 0;

                    try {
                        // length() returns 0 for a missing file, so a missing or empty file leaves
                        // the body null; the catch covers a file that disappears between the two
                        // calls.
                        fileSize = file.length();
                        requestBody = fileSize > 0 ? new FileInputStream(file):null;
                    }
                    catch (FileNotFoundException ignored) {
                    }

                    if (requestMode == 4) {
                        this.requestMode = 1;
                    }
                    else {
                        this.requestMode = 0;
                    }

                    break;
            }

            // The transformed body goes into the spec here, while the caller's original body is
            // what goes back in the result.
            RequestSpec spec = new RequestSpec(
                    request.method, request.path, request.headers,
                    requestBody, request.httpCode, request.responseHeaders, request.responseBody,
                    host, secure, userAgent, username, password, timeout, followRedirects, transport, tag);

            Tuple<Integer, RequestSpec> r;
            // The finally closes an opened file stream even when performRequest throws.
            try {
                r = performRequest(spec);
            } finally {
                if (requestBody instanceof FileInputStream) {
                    try {
                        ((FileInputStream) requestBody).close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Codes from performRequest are 9 for a null spec, 2 for a cancelled fetch and 1 for
            // success; any other value is the fetcher's own status.
            int result = r.first;

            // check if request failed
            if (result != 1)
                return new Tuple<>(result);
                // return result code and current request data
            else {
                return new Tuple<>(result, new RequestData(
                        request.method, request.path, request.headers, request.body,
                        r.second.httpCode, r.second.responseHeaders, r.second.responseBody));
            }
        }
    }

    /**
     * Returns 0 before the first execute, and afterwards reports the most recent request only.
     */
    public long getBytesSent() {
        return transport == null ? 0: transport.getContentLength();
    }

    public long getBytesReceived() {
        return transport == null ? 0: transport.getBytesRead();
    }

    // session info
    private static int requestMode = 0;
    /**
     * Static and shared by every instance. It is set only after a mode-5 request whose fetcher
     * reports a result count of 2, and it keeps that value until the next such request.
     */
    private static String serverMessage = "";
    /**
     * Stays 1 until a mode-5 request stores the fetcher's result count.
     */
    private static int protocolVersion = 1;

    // http
    private final String host;
    private final boolean secure;
    private final String userAgent;
    private final int port;
    private final String tag;

    // session
    private boolean followRedirects;
    private int timeout;
    private String username;
    private String password;
    /**
     * Null until the first execute. Copies made by the copy constructor share the same fetcher.
     */
    private HttpFetcher transport;

    public HttpClient() {
        host = "";
        secure = false;
        userAgent = "";
        port = 0;
        tag = "";

        followRedirects = false;
        timeout = 0;
        username = "";
        password = "";

        transport = null;
    }

    /**
     * Credentials start empty and redirects off; set them with setCredentials and
     * setFollowRedirects before execute.
     */
    public HttpClient(String host, boolean secure, String userAgent, int port, String tag,
                      String certAlias, String certPrivateKeyPassword, String sessionId, int timeout) {
        this.host = host;
        this.secure = secure;
        this.userAgent = userAgent;
        this.port = port;
        this.tag = tag;

        followRedirects = false;
        this.timeout = timeout;
        this.username = "";
        this.password = "";

        this.transport = null;
    }

    public HttpClient(String host, boolean secure, String userAgent, int port, int timeout) {
        this(host, secure, userAgent, port, "", "",
                "", "", timeout);
    }

    /**
     * Copies every setting and shares the source's current fetcher, so cancel on either object
     * reaches the same request until one of them executes again.
     */
    public HttpClient(HttpClient src) {
        this.host = src.host;
        this.secure = src.secure;
        this.userAgent = src.userAgent;
        this.port = src.port;
        this.tag = src.tag;

        this.followRedirects = src.followRedirects;
        this.timeout = src.timeout;
        this.username = src.username;
        this.password = src.password;

        this.transport = src.transport;
    }

    public final String getHost() {
        return host;
    }

    public final boolean isSecure() {
        return secure;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getPort() {
        return port;
    }

    public String getTag() {
        return tag;
    }


    /**
     * Aborts the active request.
     *
     * @return true if the request was aborted, false if no request exists.
     */
    public boolean cancel() {
        // Returns true whenever execute has run on this instance, including when that request has
        // already completed.
        if (transport == null) return false;

        transport.cancel();
        return true;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    /**
     * Only changes the flag handed to the next configure call.
     */
    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Both parts must be non-empty, so the empty defaults make this false until setCredentials is
     * called.
     */
    public boolean hasCredentials() {
        return (username.length() != 0) && (password.length() != 0);
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Static value shared by all clients, taken from the most recent mode-5 request.
     */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Sends the request through its session.
     *
     * @param request the request to send.
     * @return 1 and the completed request on success, otherwise the result code.
     */
    private static Tuple<Integer, RequestSpec> performRequest(RequestSpec request) {
        // parse data and send request
        if (request == null) return new Tuple<>(9);

        // get request headers
        HashMap<String, String> headers = new HashMap<>();
        // The User-Agent header is added first, so a "User-Agent: ..." entry in the request
        // headers overrides it.
        if (request.userAgent.length() != 0) {
            headers.put("User-Agent", request.userAgent);
        }
        // Each entry must be "Name: value" with exactly one ": ". For example, "X: a: b" splits
        // into three parts and is dropped, and a later duplicate name replaces an earlier one.
        for (String str : request.headers) {
            String[] pair = str.split(": ");
            if (pair.length == 2) {
                headers.put(pair[0], pair[1]);
            }
        }

        // get request parameters
        String url = applyServerBase((request.secure ? "https://" : "http://") + request.host + request.path);
        // An unknown method code yields an empty method name.
        String method = methodName(request.method);

        // configure the transport layer

        request.transport.configure(
                url, headers, method, request.timeout, request.username, request.password,
                request.followRedirects);

        if (request.body != null) {
            if (request.body instanceof String) {
                request.transport.setBody((String) request.body);
            } else if (request.body instanceof byte[]) {
                request.transport.setBody((byte[]) request.body);
            }
        }

        // save the response when a save mode is active
        if (requestMode >= 1) {
            // In save modes request.responseBody must be a String, which is passed with the mode
            // to setOutput; the cast throws for any other type.
            request.transport.setOutput((String) request.responseBody, requestMode);
        }

        request.transport.execute();

        // Status 1 means the fetch completed, but a completed fetch can still report itself
        // cancelled, which maps to 2.
        int result = request.transport.getStatus();

        // network request failed
        if (result != 1)
            return new Tuple<>(result);
        // network request cancelled
        else if (request.transport.isCancelled()) {
            return new Tuple<>(2);
        }

        ArrayList<String> headersOutput = request.transport.getResponseHeaders();
        ArrayList<String> bodyOutput = request.transport.getResponseLines();

        // protocol information in streamed mode
        if (requestMode == 2) {
            // Internal mode 2 comes only from caller mode 5.
            protocolVersion = request.transport.getResultCount();
            if (protocolVersion == 2) {
                serverMessage = request.transport.getResultInfo();
            }
        }

        // The lines are copied into an array so the result's body is a String[], matching
        // RequestData.getResponseBody; a null list stays null.
        String[] bodyLines = null;
        if (bodyOutput != null) {
            bodyLines = bodyOutput.toArray(new String[bodyOutput.size()]);
        }

        // get cache mode
        int httpCode = request.transport.getHttpCode();

        // request succeeded, return new properties
        RequestSpec newResponse = new RequestSpec(
                request.method, request.path, request.headers, request.body,
                httpCode, headersOutput, bodyLines,
                request.host, request.secure, request.userAgent, request.username, request.password,
                request.timeout, request.followRedirects, request.transport, request.tag);

        return new Tuple<>(1, newResponse);
    }

    /**
     * Key of a default-SharedPreferences string, a server base such as "http://127.0.0.1:8080"
     * (no trailing slash). When set, it takes the place of the scheme, host and port of every URL
     * opened here and by WordRegistrar, and of the feed's detail links (FeedItem), e.g. to reach
     * the local stand-ins of the servers. When
     * unset, the hosts written in the code are used.
     */
    public static final String PREF_SERVER_BASE = "debug_server_base";

    public static String applyServerBase(String url) {
        String base = PreferenceManager.getDefaultSharedPreferences(BaseAtok.getContext())
                .getString(PREF_SERVER_BASE, "");
        if (base.length() == 0) {
            return url;
        }
        // Without "://", indexOf returns -1, so the search starts at index 2.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }

    /**
     * Converts an HTTP method code to its string representation.
     *
     * @param methodCode the method code.
     * @return a string name describing the given method. Returns an
     * empty string if the method code is invalid.
     */
    private static String methodName(int methodCode) {
        String methodName;

        switch (methodCode) {
            case 0:
                methodName = "HEAD";
                break;
            case 1:
                methodName = "GET";
                break;
            case 2:
                methodName = "POST";
                break;
            case 3:
                methodName = "PUT";
                break;

            case 4:
                methodName = "PROPFIND";
                break;
            case 5:
                methodName = "PROPPATCH";
                break;

            case 6:
                methodName = "COPY";
                break;
            case 7:
                methodName = "MOVE";
                break;

            case 8:
                methodName = "MKCOL";
                break;
            case 9:
                methodName = "DELETE";
                break;

            case 10:
                methodName = "LOCK";
                break;
            case 11:
                methodName = "UNLOCK";
                break;

            default:
                methodName = "";
                break;
        }

        return methodName;
    }

}
