/*
 * Runs one HTTP request and collects its result for polling callers. configure, setBody and
 * setOutput must be called before execute. receiveData builds a RequestConfig, opens a Transport
 * and turns the HTTP code or exception into a status code. Only when that status is DONE does
 * execute record the headers and read the body, unzipping it when the response is gzip-encoded.
 * handleStream then routes the body by saveMode into memory lines, a text file or
 * DictionaryImporter. The outcome is read afterwards through getStatus and the other getters,
 * which share the instance fields that each execute overwrites.
 */
package com.taltero.mobile.core.net;

import android.util.Pair;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.io.FileUtils;
import com.taltero.mobile.core.io.LineReader;
import com.taltero.mobile.core.sync.porting.remote.DictionaryImporter;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

class HttpFetcher {

    /**
     * Status codes kept in status and returned by the readers.
     */
    private static final int DONE = 1;
    private static final int CONNECTION_FAILED = 3;
    private static final int AUTH_FAILED = 4;
    private static final int TIMEOUT = 6;
    private static final int FAILED_IMPORT = 8;
    private static final int FAILED = 9;

    private String url = "";
    private HashMap<String, String> headers = null;
    private String method = "";
    private int timeoutMillis = 0;
    private String username = "";
    private String password = "";
    private boolean followRedirects = false;
    private int status = 0;
    private boolean cancelled = false;
    private byte[] body = new byte[0];
    private ArrayList<String> responseHeaders = null;
    private ArrayList<String> responseLines = null;
    /**
     * -1 until a response supplies a length.
     */
    private long contentLength = -1;
    private long bytesRead = -1;
    private int httpCode = 0;
    /**
     * 0 keeps the body as lines in memory, 1 writes it to outputFile, 2 passes it to
     * DictionaryImporter; any other value gives FAILED_IMPORT.
     */
    private int saveMode = 0;
    private File outputFile = null;
    private String outputPath = "";
    private String resultInfo = "";
    /**
     * Set only in saveMode 2, from DictionaryImporter.
     */
    private int resultCount = 0;

    void configure(String url, HashMap<String, String> headers, String method, int timeoutMillis, String username,
                   String password, boolean followRedirects) {
        this.url = url;
        this.headers = headers;
        this.method = method;
        this.timeoutMillis = timeoutMillis;
        this.username = username;
        this.password = password;
        this.followRedirects = followRedirects;
    }

    void execute() {
        InputStream is = null;
        int status;

        // Reset to 0 before the transfer because the reading methods add to it instead of
        // assigning it.
        bytesRead = 0;

        HttpResponse response = receiveData();
        // On any status other than DONE, receiveData's status stands and the body is not read, so
        // the response headers and lines keep their earlier values, null on a first call.
        if (this.status == DONE) {
            responseHeaders = new ArrayList<>();
            List<Pair<String, String>> fetchedHeaders = response.getHeaders();
            for (Pair<String, String> header : fetchedHeaders) {
                responseHeaders.add(header.first + ": " + header.second);
            }
            contentLength = response.getContentLength();
            try {
                is = response.getBodyStream();
                if (is == null) {
                    // only the login token request may come back without a body
                    if (!url.contains("/token/login?serial=") || !url.endsWith("&days=28")) {
                        throw new IllegalStateException();
                    }
                }
                if (is != null) {
                    status = isGzipEncoded(responseHeaders) ? readGzipStream(is) : handleStream(is);
                } else {
                    status = DONE;
                }
            } catch (Exception ex) {
                // Any exception while reading, including one from DictionaryImporter or a file
                // write, ends as FAILED.
                status = FAILED;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            this.status = status;
        }
    }

    int getStatus() {
        return status;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public ArrayList<String> getResponseHeaders() {
        return responseHeaders;
    }

    public ArrayList<String> getResponseLines() {
        return responseLines;
    }

    public int getHttpCode() {
        return this.httpCode;
    }

    long getContentLength() {
        return contentLength;
    }

    long getBytesRead() {
        return bytesRead;
    }

    void setBody(String body) {
        this.body = body.getBytes();
    }

    void setBody(byte[] body) {
        this.body = body;
    }

    void setOutput(String path, int save) {
        saveMode = save;
        outputPath = path;
        outputFile = new File(path);
    }

    int getResultCount() {
        return resultCount;
    }

    String getResultInfo() {
        return resultInfo;
    }

    /**
     * The HTTP code is kept in httpCode whatever status follows. Only 401 maps to AUTH_FAILED and
     * 408 to TIMEOUT, so a 404 or 500 still counts as DONE. SocketTimeoutException is an
     * IOException but is caught first, so a timeout gives TIMEOUT rather than FAILED. The socket
     * and host errors are caught next, ahead of the general IOException branch.
     */
    private HttpResponse receiveData() {
        Transport transport = null;
        HttpResponse response = null;
        int status;
        Exception errorCause = null;
        try {
            RequestConfig config = new RequestConfig.Builder()
                    .setConnectTimeout(timeoutMillis)
                    .setReadTimeout(timeoutMillis)
                    .setMethod(method)
                    .setUseCaches(false)
                    .setFollowRedirects(followRedirects)
                    .setHeadersFromMap(headers)
                    .setBody(body)
                    .setCredentials(username, password)
                    .setUrl(url)
                    .build();
            transport = TransportFactory.create(config);
            transport.open();
            httpCode = transport.getStatusCode();
            response = transport.getResponse();
            status = DONE;
            if (httpCode == 401) {
                status = AUTH_FAILED;
            } else if (httpCode == 408) {
                status = TIMEOUT;
            }
        } catch (SocketTimeoutException e) {
            errorCause = e;
            status = TIMEOUT;
        } catch (UnknownHostException | SSLPeerUnverifiedException | SocketException e) {
            errorCause = e;
            status = CONNECTION_FAILED;
        } catch (IllegalArgumentException | IOException | IllegalStateException | NullPointerException e) {
            errorCause = e;
            status = FAILED;
        } finally {
            if (transport != null) {
                transport.close();
            }
        }
        // Only failures caused by an exception are logged, so a 401 that arrives without an
        // exception leaves no log line.
        if (status != DONE && errorCause != null) {
            LogGuard.checkObjectThrowableDebug("ATOK NET", "receiveData()\n", errorCause);
        }
        this.status = status;
        return response;
    }

    private int handleStream(InputStream is) {
        int status;
        if (saveMode == 0) {
            status = readLines(is);
        } else {
            // Modes that write elsewhere clear responseLines, so a caller cannot read lines left
            // over from an earlier in-memory request.
            this.responseLines = null;
            if (saveMode == 1) {
                status = writeLines(is);
            } else if (saveMode == 2) {
                status = DictionaryImporter.importDictionary(is, outputFile, outputPath);
                resultCount = DictionaryImporter.getFormatVersion();
                bytesRead = DictionaryImporter.getTotalBytes();
                resultInfo = DictionaryImporter.getPendingPath();
            } else {
                status = FAILED_IMPORT;
            }
        }
        return status;
    }

    private int readGzipStream(InputStream is) {
        int status;
        InputStream zis = null;
        try {
            // Buffered and decompressed here, then passed through the same saveMode routing as an
            // uncompressed body.
            zis = new GZIPInputStream(new BufferedInputStream(is));
            status = handleStream(zis);
        } catch (IOException ex) {
            LogGuard.checkObjectInfo("ATOK NET", ex.getMessage());
            status = FAILED;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
        }
        return status;
    }

    /**
     * Keeps every line in responseLines and adds the byte length of each line in the default
     * charset, without its terminator, to bytesRead; "abc" adds 3. On an IOException the lines are
     * dropped and nothing is counted.
     */
    private int readLines(InputStream is) {
        long size = 0;
        ArrayList<String> content = null;
        int status = DONE;
        LineReader lr = FileUtils.openLineReader(new InputStreamReader(is));
        try {
            content = new ArrayList<>();
            String line;
            while ((line = lr.readLine()) != null) {
                content.add(line);
                size += line.getBytes().length;
            }
            this.responseLines = new ArrayList<>(content);
        } catch (IOException ex) {
            this.responseLines = null;
            status = FAILED;
            size = 0;
        }
        bytesRead += size;
        return status;
    }

    /**
     * Writes each line to outputFile with "\r\n" appended, whatever the original line ending was,
     * and counts those bytes too; "abc" adds 5. The status stays FAILED unless the whole stream is
     * copied, and a failure while closing also sets FAILED.
     */
    private int writeLines(InputStream is) {
        long size = 0;
        BufferedWriter bw = null;
        int status = FAILED;
        LineReader lr = FileUtils.openLineReader(new InputStreamReader(is));
        try {
            bw = new BufferedWriter(new FileWriter(outputFile));
            String line;
            while ((line = lr.readLine()) != null) {
                final String entryPhrase = line + "\r\n";
                bw.write(entryPhrase);
                size += (entryPhrase.getBytes().length);
            }
            status = DONE;
        } catch (IOException ex) {
        } finally {
            try {
                if (bw != null) bw.close();
                if (lr != null) lr.close();
            } catch (IOException ex) {
                status = FAILED;
            }
        }
        bytesRead += size;
        return status;
    }

    /**
     * The header name is matched without regard to case, but the value must equal "gzip" exactly;
     * "content-encoding: gzip" gives true, while "Content-Encoding: GZIP" or "gzip, br" gives
     * false.
     */
    private static boolean isGzipEncoded(ArrayList<String> headers) {
        String encoding = "";
        Pattern pattern = Pattern.compile("^Content-Encoding:\\s*(.*)$", Pattern.CASE_INSENSITIVE);
        for (String header : headers) {
            Matcher matcher = pattern.matcher(header);
            if (matcher.matches()) {
                encoding = matcher.group(1);
                break;
            }
        }
        return encoding.equals("gzip");
    }
}
