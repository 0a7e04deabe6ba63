/*
 * Holds one group record, keyed by a 32-character lowercase hex string, and renders it as a single
 * tab-separated line. Random keys come from a UUID with its hyphens removed, which is the shape
 * isValidKey accepts.
 */
package com.taltero.mobile.core.sync.porting.remote;

import java.util.UUID;
import java.util.regex.Pattern;

public final class GroupEntry {
    private final String key;
    private final int groupNumber;
    private final String title;
    private final String summary;
    private final String memo;

    /**
     * Title, summary and memo must be non-null because replaceAll is called on each of them; the
     * key is stored without any check.
     */
    public GroupEntry(final String key, final int groupNumber, String title,
            String summary, String memo) {
        this.key = key;
        this.groupNumber = groupNumber;
        // Tabs separate the fields of toLine()
        title = title.replaceAll("\t", " ");
        summary = summary.replaceAll("\t", " ");
        memo = memo.replaceAll("\t", " ");
        this.title = title;
        this.summary = summary;
        this.memo = memo;
    }

    public static String newRandomKey() {
        // A UUID string is 36 chars including 4 hyphens, which leaves 32 lowercase hex digits.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static boolean isValidKey(final String key) {
        return Pattern.compile("^[0-9a-f]{32}$").matcher(key).matches();
    }

    public boolean hasValidKey() {
        return isValidKey(key);
    }

    public String toLine() {
        // For example, key k, group 3 and texts T, S, M give "k\tgroup 3\tT\tS\tM".
        return key + "\tgroup " + groupNumber + "\t" + title + "\t" + summary + "\t" + memo;
    }

    public String getKey() {
        return key;
    }
}
