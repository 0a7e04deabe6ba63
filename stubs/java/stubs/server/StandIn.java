/*
 * Part of the local STAND-INS for the outside servers the program talks to (see StandInServers).
 * Not any real service and not its code: the base of each stand-in's HTTP handler, with small
 * helpers to read a request and write a reply, and a log of the requests it got.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public abstract class StandIn implements HttpHandler {

    private static final SecureRandom RANDOM = new SecureRandom();

    static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** A token or session given to a user, valid until expires (ms since the epoch). */
    static final class Grant {
        final String user;
        volatile long expires;

        Grant(String user, int days) {
            this.user = user;
            extend(days);
        }

        void extend(int days) {
            expires = System.currentTimeMillis() + days * DAY_MILLIS;
        }

        boolean isLive() {
            return expires >= System.currentTimeMillis();
        }
    }

    private final List<String> requests = new ArrayList<String>();

    /** Answers one request. The exchange is closed afterwards; an exception becomes a 500. */
    abstract void serve(HttpExchange ex) throws IOException;

    @Override
    public final void handle(HttpExchange ex) throws IOException {
        synchronized (requests) {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        }
        try {
            serve(ex);
        } catch (RuntimeException | IOException e) {
            try {
                replyText(ex, 500, "stand-in error: " + e);
            } catch (IOException ignored) {
                // the reply had already started
            }
        } finally {
            ex.close();
        }
    }

    /** "METHOD uri" of every request this stand-in got, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** {user, secret} of a Basic Authorization header, or null without a readable one. */
    static String[] basicAuth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? null
                : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    /** The decoded parameters of the query string (a repeated name keeps the last value). */
    static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new HashMap<String, String>();
        if (raw == null || raw.length() == 0) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
        return params;
    }

    static int intParam(Map<String, String> params, String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean acceptsGzip(HttpExchange ex) {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        return accept != null && accept.toLowerCase().contains("gzip");
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        zip.write(data);
        zip.close();
        return out.toByteArray();
    }

    /** Deletes a file, or a folder with all it holds. */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Lowercase hex of n random bytes. */
    static String randomHex(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Sends status, Content-Type and body (none for HEAD, 204 or an empty body). */
    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean noBody = body.length == 0 || status == 204 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static void replyText(HttpExchange ex, int status, String text) throws IOException {
        reply(ex, status, "text/plain; charset=UTF-8", (text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static void unauthorized(HttpExchange ex, String realm) throws IOException {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        replyText(ex, 401, "unauthorized");
    }
}
