/*
 * Hands out the file-backed EmojiCache, so callers depend only on the interface.
 */
package com.taltero.mobile.core.emoji;

public class EmojiCacheFactory {
    public EmojiCache createCache() {
        return new FileEmojiCache();
    }
}
