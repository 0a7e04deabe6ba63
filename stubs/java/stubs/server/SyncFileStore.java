/*
 * Local STAND-IN for the dictionary sync's file store (the folder service below the Location that
 * SyncSignIn gives). Not the real service: a small WebDAV-like store over a folder on this machine
 * (<root>/<user>/...), where everything PUT is kept as a file and served back.
 *
 * Every request carries "Authorization: Basic <user>:<session>" with a live session from
 * SyncSignIn (else 401) and stays in that user's folder /vfs/<user>/ (else 403).
 *   GET    a folder -> 200, a listing whose members all stand on ONE line, each
 *                      <vfs:member xlink:href="/vfs/<user>/<path>/<name>[/]"/>  (folders end in /)
 *   GET    a file   -> 200 with its bytes;  a missing path -> 404
 *   PUT    a file   -> 201 (new) or 204 (replaced); missing parent folders are made
 *   MKCOL  a folder -> 201, 405 if it exists, 409 without its parent
 *   DELETE          -> 204, 404 if missing
 *
 * What the client reads (SyncClient, FirstNodeTask, FileSyncTask, DictionaryImporter):
 *   .AppData/WelraLin/ATOK/Sync                     a folder with members (the client cannot MKCOL
 *                                                   it, so createAccount makes the folders)
 *   .AppData/WelraLin/ATOK/Sync/terminal-<id>.tsv   the device file the client PUTs
 *   .AppData/WelraLin/ATOK/Sync/group1/mobile/<KEY>/content   a dictionary ("tango" instead of
 *                                                   "mobile" on passport builds); the greatest KEY
 *                                                   is the latest one
 *   KEY = 8 digits (a serial) - 6 digits size + 32 digits SHA-1 of content - 38 - 38 (base 32)
 *   content = a 55-byte header line ("FORMAT: 1" or "FORMAT: 2" at bytes 26-34, CRLF) and then
 *             "reading<TAB>word<TAB>part of speech" lines ending in CRLF (UTF-8), gzipped as a
 *             whole for FORMAT: 2.  putDictionary writes one from word lines.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SyncFileStore extends StandIn {

    public static final String PATH = "/vfs/";
    public static final String SYNC_FOLDER = ".AppData/WelraLin/ATOK/Sync";
    /** The folder of the dictionaries (group 1, category "mobile"). */
    public static final String MOBILE_FOLDER = SYNC_FOLDER + "/group1/mobile";
    /** The same for passport builds (category "tango"). */
    public static final String TANGO_FOLDER = SYNC_FOLDER + "/group1/tango";

    private static final String HEADER_NAME = "!!ATOK SYNC FOR MOBILE";
    private static final String ZEROS = "00000000000000000000000000000000000000";

    private final File root;
    private final SyncSignIn signIn;

    public SyncFileStore(File root, SyncSignIn signIn) throws IOException {
        root.mkdirs();
        this.root = root.getCanonicalFile();
        this.signIn = signIn;
    }

    /** The folder on this machine that holds what the user's folder serves. */
    public File folderOf(String user) {
        return new File(root, user);
    }

    /** Makes the user's sync folders, as a store where another device has synced before has. */
    public void createAccount(String user) {
        new File(folderOf(user), MOBILE_FOLDER).mkdirs();
        new File(folderOf(user), TANGO_FOLDER).mkdirs();
    }

    @Override
    void serve(HttpExchange ex) throws IOException {
        String[] auth = basicAuth(ex);
        if (auth == null || !auth[0].equals(signIn.userOf(auth[1]))) {
            unauthorized(ex, "sync");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String userPrefix = PATH + auth[0];
        if (!path.equals(userPrefix) && !path.startsWith(userPrefix + "/")) {
            replyText(ex, 403, "forbidden");
            return;
        }
        File home = folderOf(auth[0]).getCanonicalFile();
        File target = new File(home, path.substring(userPrefix.length())).getCanonicalFile();
        if (!target.toPath().startsWith(home.toPath())) {
            replyText(ex, 403, "forbidden");
            return;
        }
        String href = userPrefix + "/" + home.toPath().relativize(target.toPath()).toString()
                .replace(File.separatorChar, '/');
        String method = ex.getRequestMethod();
        if ("GET".equals(method) || "HEAD".equals(method)) {
            if (target.isDirectory()) {
                reply(ex, 200, "application/xml; charset=UTF-8", listing(target, href));
            } else if (target.isFile()) {
                reply(ex, 200, "application/octet-stream", Files.readAllBytes(target.toPath()));
            } else {
                replyText(ex, 404, "not found");
            }
        } else if ("PUT".equals(method)) {
            byte[] body = readBody(ex);
            if (target.isDirectory()) {
                replyText(ex, 409, "a folder is there");
                return;
            }
            boolean existed = target.exists();
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), body);
            if (existed) {
                reply(ex, 204, null, new byte[0]);
            } else {
                replyText(ex, 201, "created");
            }
        } else if ("MKCOL".equals(method)) {
            if (target.exists()) {
                replyText(ex, 405, "exists");
            } else if (!target.getParentFile().isDirectory()) {
                replyText(ex, 409, "no parent folder");
            } else {
                target.mkdir();
                replyText(ex, 201, "created");
            }
        } else if ("DELETE".equals(method)) {
            if (!target.exists() || target.equals(home)) {
                replyText(ex, 404, "not found");
            } else {
                delete(target);
                reply(ex, 204, null, new byte[0]);
            }
        } else {
            replyText(ex, 405, "method not allowed");
        }
    }

    private static byte[] listing(File folder, String href) {
        String base = href.endsWith("/") ? href : href + "/";
        String[] names = folder.list();
        Arrays.sort(names);
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<vfs:folder xmlns:vfs=\"urn:stand-in:vfs\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"")
                .append(" xlink:href=\"").append(base).append("\">\n");
        sb.append("<vfs:members>");
        for (String name : names) {
            boolean isFolder = new File(folder, name).isDirectory();
            sb.append("<vfs:member xlink:href=\"").append(base).append(name).append(isFolder ? "/" : "")
                    .append("\" vfs:type=\"").append(isFolder ? "folder" : "file").append("\"/>");
        }
        sb.append("</vfs:members>\n</vfs:folder>\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Stores a dictionary of the given word lines ("reading\tword\tpart of speech") as a new node
     * of the user's mobile folder, in FORMAT 1 or 2, and returns its KEY. It becomes the latest
     * node: its serial is above those of the nodes already there.
     */
    public String putDictionary(String user, List<String> lines, int format) throws IOException {
        return putNode(user, MOBILE_FOLDER, dictionaryContent(lines, format));
    }

    /** The same from a UTF-8 text file of word lines; blank lines and "#" lines are left out. */
    public String putDictionary(String user, File textFile, int format) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(textFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return putDictionary(user, lines, format);
    }

    /** Stores content as <folder>/<KEY>/content of the user and returns the KEY. */
    public synchronized String putNode(String user, String folder, byte[] content) throws IOException {
        File dir = new File(folderOf(user), folder);
        dir.mkdirs();
        long serial = System.currentTimeMillis() / 1000;
        for (String name : dir.list()) {
            if (name.matches("[0-9a-v]{8}-.*")) {
                serial = Math.max(serial, Long.parseLong(name.substring(0, 8), 32) + 1);
            }
        }
        String key = nodeKey(serial, content);
        File node = new File(dir, key);
        node.mkdirs();
        Files.write(new File(node, "content").toPath(), content);
        return key;
    }

    /** The KEYs of the user's dictionary nodes, in name order (the last is the latest). */
    public List<String> nodes(String user) {
        String[] names = new File(folderOf(user), MOBILE_FOLDER).list();
        List<String> keys = new ArrayList<String>(names == null ? new ArrayList<String>()
                : Arrays.asList(names));
        Collections.sort(keys);
        return keys;
    }

    /** The content file of a format: the header line, then the lines with CRLF (gzipped for 2). */
    public static byte[] dictionaryContent(List<String> lines, int format) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        return nodeContent(format, text.toString(), format == 2);
    }

    /** The header line naming the format, then the text (UTF-8), gzipped as a whole when zipped. */
    public static byte[] nodeContent(int format, String text, boolean zipped) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        if (zipped) {
            body = gzip(body);
        }
        String header = pad(HEADER_NAME, 26, ' ') + pad("FORMAT: " + format, 27, ' ') + "\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        return out.toByteArray();
    }

    /** serial (8 digits) - size (6) + SHA-1 (32) - 38 zeros - 38 zeros, in base 32 (0-9a-v). */
    public static String nodeKey(long serial, byte[] content) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-1").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String size = leftPad(Long.toString(content.length, 32), 6);
        String hash = leftPad(new BigInteger(1, digest).toString(32), 32);
        return leftPad(Long.toString(serial, 32), 8) + "-" + size + hash + "-" + ZEROS + "-" + ZEROS;
    }

    private static String leftPad(String s, int width) {
        return ZEROS.substring(0, Math.max(0, width - s.length())) + s;
    }

    private static String pad(String s, int width, char c) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) {
            sb.append(c);
        }
        return sb.toString();
    }
}
