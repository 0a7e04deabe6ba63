/*
 * Small string helpers for joining and splitting slash-separated paths and URLs.
 */
package com.taltero.mobile.core.feed.contents;

public final class PathUtils {

    /**
     * Joins paths.
     * @param base prefix path
     * @param child suffix path
     * @return joined path
     */
    public static String join(String base, String child) {
        // An empty base returns child unchanged, even null, and an empty or null child returns
        // base. Otherwise one leading ./ or / is stripped from child and a single slash joins the
        // two, so join(a/, /b) and join(a, ./b) both give a/b.
        if (base == null || base.length() == 0) {
            base = child;
        } else if (child == null || child.length() == 0) {
            // null will be viewed as empty string
        } else {
            if (child.startsWith("./")) {
                child = child.substring(2);
            } else if (child.startsWith("/")) {
                child = child.substring(1);
            }
            if (base.charAt(base.length() - 1) == '/') {
                base = base + child;
            } else {
                base = base + '/' + child;
            }
        }
        return base;
    }

    /**
     * Drops one trailing slash, then keeps everything up to the last slash: a/b/c/ gives a/b/,
     * while /x and abc come back unchanged.
     */
    public static String getDirectoryPath(String url) {
        assert url != null;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        int index = url.lastIndexOf('/');
        if (index > 0) {
            url = url.substring(0, index + 1);
        }
        return url;
    }

}
