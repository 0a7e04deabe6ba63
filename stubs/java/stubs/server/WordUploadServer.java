/*
 * Local STAND-IN for the opt-in word upload server (dictionary/WordRegistrar's REGISTER_URL, path
 * /upload/). Not the real server: it receives the request and stores it, nothing more.
 *
 *   GET /upload/?word=W&read=R&style=S   (or a POST of the same form)
 *     -> 200 "OK", and the line "W<TAB>R<TAB>S<TAB>User-Agent" is appended (UTF-8) to
 *        uploads.tsv in its folder
 *     -> 400 without word or read
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class WordUploadServer extends StandIn {

    public static final String PATH = "/upload/";

    private final File file;

    public WordUploadServer(File folder) {
        folder.mkdirs();
        this.file = new File(folder, "uploads.tsv");
    }

    /** The file the received words are kept in. */
    public File getFile() {
        return file;
    }

    @Override
    void serve(HttpExchange ex) throws IOException {
        Map<String, String> params = query(ex);
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(parseForm(new String(readBody(ex), StandardCharsets.UTF_8)));
        } else if (!"GET".equals(ex.getRequestMethod())) {
            replyText(ex, 405, "method not allowed");
            return;
        }
        String word = params.get("word");
        String reading = params.get("read");
        if (word == null || word.length() == 0 || reading == null || reading.length() == 0) {
            replyText(ex, 400, "word and read required");
            return;
        }
        String style = params.containsKey("style") ? params.get("style") : "";
        String agent = ex.getRequestHeaders().getFirst("User-Agent");
        String line = clean(word) + "\t" + clean(reading) + "\t" + clean(style) + "\t"
                + clean(agent == null ? "" : agent) + "\n";
        synchronized (this) {
            OutputStream out = new FileOutputStream(file, true);
            try {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        }
        replyText(ex, 200, "OK");
    }

    /** Each received word as {word, reading, style, user agent}, oldest first. */
    public synchronized List<String[]> received() throws IOException {
        List<String[]> words = new ArrayList<String[]>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                words.add(line.split("\t", -1));
            }
        }
        return words;
    }

    private static String clean(String s) {
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
