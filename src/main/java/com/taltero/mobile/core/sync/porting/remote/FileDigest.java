/*
 * Computes a file's SHA digest (the standard Java name for SHA-1) and renders it as lowercase hex.
 * It gives an empty string when the path is empty or the file cannot be read.
 * SyncFileInfo.matchesHash compares this result with the hash carried in a key.
 */
package com.taltero.mobile.core.sync.porting.remote;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileDigest {

    public static String hashFile(String filepath) {
        String hex = "";
        if (filepath.length() != 0) {
            byte[] digest = digestFile(filepath);
            hex = toHex(digest);
        }
        return hex;
    }

    // 読み込みに失敗した場合は null を返す
    private static byte[] digestFile(String filepath) {
        byte[] digest = null;
        if (filepath.length() != 0) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA");
                FileInputStream fis = new FileInputStream(filepath);
                byte[] buffer = new byte[256];
                int length;
                // Reads 256 bytes at a time until read returns -1, feeding every chunk, including
                // a short last one, with its real length.
                while ((length = fis.read(buffer)) >= 0) {
                    md.update(buffer, 0, length);
                }
                fis.close();
                digest = md.digest();
            } catch (NoSuchAlgorithmException e) {
                // ignored
            } catch (FileNotFoundException e) {
                // ignored
            } catch (IOException e) {
                // ignored
            }
        }
        return digest;
    }

    private static String toHex(byte[] digest) {
        String hex;
        if (digest == null) {
            hex = "";
        } else {
            StringBuilder sb = new StringBuilder();
            // Each byte widens to a sign-extended int, so 256 is added to negatives: byte -1
            // becomes 255 and prints as ff, keeping two digits per byte.
            for (final int b : digest) {
                int value = b;
                if (value < 0) {
                    value += 256;
                }
                sb.append(String.format("%02x", value));
            }
            hex = sb.toString();
        }
        return hex;
    }
}
