/*
 * Local STAND-IN for the keyword feed's content server (the code's "/feed/" base). Not the real
 * server: a small file server over a folder of stored feed files (the sample set is
 * stubs/data/feed). Every request is answered from the file it names, at the time it is made:
 *
 *   GET /feed/<path>   -> 200 with the file (gzip-encoded when the client accepts gzip; an empty
 *                         file gives an empty 200, which the client reads as the end of the feed)
 *                      -> 404 for a missing file or a folder
 *                      -> 401 for a word feed (any file under a "words" folder) without
 *                         "Cookie: token=\"<token>\"" of a live token from TokenSignIn
 *
 * The files are the Atom feeds the client's parsers (core/feed/xml) read, with the atws: prefix:
 * index.xml (genre list), <genre>/feed.xml (genre feed: "all" and diff entries), <genre>/list-*.xml
 * (word lists) and <genre>/words/*.xml (word feeds). Links in them are relative.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedContentServer extends StandIn {

    public static final String PATH = "/feed/";

    private static final Pattern TOKEN_COOKIE = Pattern.compile("(?:^|[;,]\\s*)token=\"?([^\";,]*)");

    private final File root;
    private final TokenSignIn tokens;

    public FeedContentServer(File root, TokenSignIn tokens) throws IOException {
        this.root = root.getCanonicalFile();
        this.tokens = tokens;
    }

    public File getRoot() {
        return root;
    }

    @Override
    void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            replyText(ex, 405, "method not allowed");
            return;
        }
        String relative = ex.getRequestURI().getPath().substring(PATH.length());
        File file = new File(root, relative).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            replyText(ex, 404, "not found");
            return;
        }
        if (isWordFeed(relative) && tokens.userOf(cookieToken(ex)) == null) {
            unauthorized(ex, "feed");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (body.length > 0 && acceptsGzip(ex)) {
            body = gzip(body);
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        reply(ex, 200, file.getName().endsWith(".html") ? "text/html; charset=UTF-8"
                : "application/atom+xml; charset=UTF-8", body);
    }

    private static boolean isWordFeed(String relative) {
        return ("/" + relative).contains("/words/");
    }

    private static String cookieToken(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return null;
        }
        Matcher m = TOKEN_COOKIE.matcher(cookie);
        return m.find() ? m.group(1) : null;
    }
}
