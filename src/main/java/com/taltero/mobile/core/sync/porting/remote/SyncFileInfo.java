/*
 * Holds a sync file's path and a key, and parses the key's second hyphen group of 38 base-32
 * digits. Its first 6 digits give an expected size and the remaining 32 give a 40-digit hex hash.
 * matchesSize and matchesHash check a local file against these values.
 */
package com.taltero.mobile.core.sync.porting.remote;

import java.io.File;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncFileInfo {

    protected final String path;
    protected final String key;
    protected final int revision;
    protected final int flags;


    public SyncFileInfo(String path, String key, int revision, int flags) {
        this.path = path;
        this.key = key;
        this.revision = revision;
        this.flags = flags;
    }


    public static String zeroKey() {
        return "00000000000000000000000000000000000000";
    }

    public static boolean isValidKey(String key) {
        // 0-9 と a-v のみが使用される
        String pattern = "^([0-9a-v]{8})-([0-9a-v]{38})-([0-9a-v]{38})-([0-9a-v]{38})$";
        // The key must be an 8-digit group followed by three 38-digit groups, joined by hyphens;
        // the pattern is compiled on every call.
        Pattern comp = Pattern.compile(pattern);
        return comp.matcher(key).matches();
    }


    public String getKey() {
        return key;
    }

    public String getPayload() {
        String pattern = "^([0-9a-v]{8})-([0-9a-v]{38})-([0-9a-v]{38})-([0-9a-v]{38})$";
        Pattern comp = Pattern.compile(pattern);
        Matcher match = comp.matcher(key);
        // Only the second group is used. A key that fails the pattern yields zeroKey(), which
        // getSize and getHash treat as having no payload.
        return match.matches() ? match.group(2) : zeroKey();
    }


    public long getSize() {
        long size = 0;
        final String payload = getPayload();
        if (payload.equals(zeroKey())) {
            // unknown
            size = -1;
        } else {
            final String field = payload.substring(0, 6);

            try {
                // Six base-32 digits give at most 32^6 - 1 = 1073741823; for example, 000010
                // parses to 32.
                size = Long.parseLong(field, 32);
            } catch (NumberFormatException e) {
                // ignored
            }
        }
        return size;
    }

    public String getHash() {
        String hash = "";
        final String payload = getPayload();
        if (!payload.equals(zeroKey())) {
            final String field = payload.substring(6, 38);
            try {
                BigInteger bi = new BigInteger(field, 32);
                hash = bi.toString(16);
            } catch (NumberFormatException e) {
                return hash;
            }
            // BigInteger drops leading zeros, so a short result is left-padded to 40 hex digits;
            // for example, a field whose value is 31 prints as 1f and gains 38 zeros in front.
            final int i = hash.length();
            final int n = 40;
            if (i != n) {
                if (i > n) {
                    // これはありえない
                    hash = "";
                } else {
                    StringBuilder prefix = new StringBuilder();
                    for (int j = 0, m = n - i; j < m; j++) {
                        prefix.append("0");
                    }
                    hash = prefix.toString() + hash;
                }
            }
        }
        return hash;
    }

    public String getPath() {
        return path;
    }

    public boolean hasValidKey() {
        return isValidKey(key);
    }

    public boolean fileExists() {
        return new File(path).exists();
    }

    public boolean matchesSize(String filepath) {
        // File.length gives 0 for a missing file. A key that fails the pattern gives size -1,
        // which no length can equal.
        long length = new File(filepath).length();
        return length >= 0 && length == getSize();
    }

    public boolean matchesHash(String filepath) {
        return getHash().equals(FileDigest.hashFile(filepath));
    }

}
