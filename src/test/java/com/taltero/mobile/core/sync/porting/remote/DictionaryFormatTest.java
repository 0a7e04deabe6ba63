package com.taltero.mobile.core.sync.porting.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

/**
 * A synced dictionary node: its content (a 55-byte header naming FORMAT 1, plain CRLF lines, or
 * FORMAT 2, the lines gzipped) and its key, whose second group holds the content's size and SHA-1.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryFormatTest {

    private static final String LINES = "やまだ\t山田\t姓\r\nかんじ\t幹事\t名詞\r\n";

    private static byte[] content(int format, String lines, boolean zip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(String.format("%-26s%-27s\r\n", "!!ATOK SYNC FOR MOBILE", "FORMAT: " + format)
                .getBytes(StandardCharsets.US_ASCII));
        byte[] body = lines.getBytes(StandardCharsets.UTF_8);
        if (zip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(body);
            gzip.close();
            body = zipped.toByteArray();
        }
        out.write(body);
        return out.toByteArray();
    }

    /** serial - size (6 base-32 digits) + SHA-1 (32) - 38 zeros - 38 zeros */
    private static String key(byte[] content) throws Exception {
        String size = Long.toString(content.length, 32);
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(content)).toString(32);
        String zeros = "00000000000000000000000000000000000000";
        return "01li55br-" + zeros.substring(0, 6 - size.length()) + size
                + zeros.substring(0, 32 - hash.length()) + hash + "-" + zeros + "-" + zeros;
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Test
    public void plainFormatIsSavedAsItCameAndMatchesItsKey() throws Exception {
        byte[] content = content(1, LINES, false);
        File saved = file("node");
        assertEquals(1, DictionaryImporter.importDictionary(new ByteArrayInputStream(content), saved, file("p").getPath()));
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));

        SyncFileInfo node = new SyncFileInfo(saved.getPath(), key(content), 1, 4);
        assertTrue(node.hasValidKey());
        assertEquals(content.length, node.getSize());
        assertTrue(node.matchesSize(saved.getPath()) && node.matchesHash(saved.getPath()));

        content[content.length - 3] ^= 1; // same size, other bytes
        Files.write(saved.toPath(), content);
        assertTrue(node.matchesSize(saved.getPath()));
        assertFalse(node.matchesHash(saved.getPath()));
    }

    @Test
    public void compressedFormatIsUnpackedAndItsRawCopyKeptForTheCheck() throws Exception {
        byte[] content = content(2, LINES, true);
        File saved = file("node2");
        String pending = file("pending").getPath();
        assertEquals(1, DictionaryImporter.importDictionary(new ByteArrayInputStream(content), saved, pending));
        assertEquals(2, DictionaryImporter.getFormatVersion());
        assertArrayEquals(content(2, LINES, false), Files.readAllBytes(saved.toPath()));
        String raw = DictionaryImporter.getPendingPath();
        SyncFileInfo node = new SyncFileInfo(saved.getPath(), key(content), 1, 4);
        assertTrue(node.matchesSize(raw) && node.matchesHash(raw));

        // Lines must end in CRLF; a bare LF makes the content unreadable.
        assertEquals(11, DictionaryImporter.importDictionary(
                new ByteArrayInputStream(content(2, "やまだ\t山田\t姓\n", true)), saved, pending));
        // A format this client does not know is refused.
        assertEquals(8, DictionaryImporter.importDictionary(
                new ByteArrayInputStream(content(3, LINES, false)), saved, pending));
    }

    @Test
    public void keyGroupsDecodeToSizeAndHash() {
        String zeros = SyncFileInfo.zeroKey();
        SyncFileInfo node = new SyncFileInfo("x", "01li55br-000010" + zeros.substring(0, 31) + "1-" + zeros + "-" + zeros, 1, 4);
        assertEquals(32, node.getSize());
        assertEquals(zeros + "01", node.getHash()); // hex, padded to a SHA-1's 40 digits

        SyncFileInfo unknown = new SyncFileInfo("x", "01li55br-" + zeros + "-0-0", 1, 4);
        assertFalse(unknown.hasValidKey());
        assertEquals(-1, unknown.getSize());
        assertEquals("", unknown.getHash());
    }
}
