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
import java.io.File;
import java.nio.file.Files;

import stubs.server.SyncFileStore;

/**
 * A synced dictionary node: its content (a 55-byte header naming FORMAT 1, plain CRLF lines, or
 * FORMAT 2, the lines gzipped) and its key, whose second group holds the content's size and SHA-1.
 * The plain format, its key check and a damaged download are tried through the sync itself
 * (DictionarySyncTest); the nodes are made as the stand-in file store makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryFormatTest {

    private static final String LINES = "やまだ\t山田\t姓\r\nかんじ\t幹事\t名詞\r\n";

    private static String key(byte[] content) {
        return SyncFileStore.nodeKey(Long.parseLong("01li55br", 32), content);
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Test
    public void compressedFormatIsUnpackedAndItsRawCopyKeptForTheCheck() throws Exception {
        byte[] content = SyncFileStore.nodeContent(2, LINES, true);
        File saved = file("node2");
        String pending = file("pending").getPath();
        assertEquals(1, DictionaryImporter.importDictionary(new ByteArrayInputStream(content), saved, pending));
        assertEquals(2, DictionaryImporter.getFormatVersion());
        assertArrayEquals(SyncFileStore.nodeContent(2, LINES, false), Files.readAllBytes(saved.toPath()));
        String raw = DictionaryImporter.getPendingPath();
        SyncFileInfo node = new SyncFileInfo(saved.getPath(), key(content), 1, 4);
        assertTrue(node.matchesSize(raw) && node.matchesHash(raw));

        // Lines must end in CRLF; a bare LF makes the content unreadable.
        assertEquals(11, DictionaryImporter.importDictionary(
                new ByteArrayInputStream(SyncFileStore.nodeContent(2, "やまだ\t山田\t姓\n", true)), saved, pending));
        // A format this client does not know is refused.
        assertEquals(8, DictionaryImporter.importDictionary(
                new ByteArrayInputStream(SyncFileStore.nodeContent(3, LINES, false)), saved, pending));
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
