/*
 * Declares a store of per-table glyph maps (emoji string to boolean), plus an EmojiCacheVersion
 * that holds the OS SDK level and emoji data version recorded when tables were saved, for
 * comparison with the running system.
 */
package com.taltero.mobile.core.emoji;

import java.util.Map;

public interface EmojiCache {

    enum GlyphTableType {
        DEFAULT (0),
        SDK27  (27),
        ;

        /**
         * The number that keys each stored table; FileEmojiCache puts it in the data file name.
         */
        private final int sdkVersion;
        private GlyphTableType(final int sdkVersion) {
            this.sdkVersion = sdkVersion;
        }

        public int getSdkVersion() {
            return this.sdkVersion;
        }
    }

    class EmojiCacheVersion {
        private final int osVersion;
        private final String emojiVersion;

        EmojiCacheVersion(int osVersion, String emojiVersion) {
            this.osVersion = osVersion;
            this.emojiVersion = emojiVersion;
        }

        final String getEmojiVersion() {
            return this.emojiVersion;
        }

        final int getOsVersion() {
            return this.osVersion;
        }
    }

    EmojiCacheVersion getVersion();

    GlyphChecker createChecker(GlyphTableType glyphTableType);

    boolean clearCache();

    boolean saveGlyphs(GlyphTableType glyphTableType, Map<String, Boolean> emojiMap);
    
    boolean isCached(GlyphTableType glyphTableType);
}
