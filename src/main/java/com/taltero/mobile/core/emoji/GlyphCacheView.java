/*
 * Answers glyph queries from a map loaded out of the cache, with no live measurement.
 */
package com.taltero.mobile.core.emoji;

import com.taltero.mobile.core.common.LogGuard;

import java.util.Map;

public class GlyphCacheView implements GlyphChecker {

    private final Map<String, Boolean> glyphs;

    public GlyphCacheView(Map<String, Boolean> glyphs) {
        this.glyphs = glyphs;
    }

    @Override
    public boolean hasGlyph(String emojiV2StringCache) {
        boolean hasGlyph = false;
        // An absent key or null map is logged and reported as no glyph.
        if (glyphs != null && glyphs.containsKey(emojiV2StringCache)) {
            hasGlyph = glyphs.get(emojiV2StringCache).booleanValue();
        } else {
            LogGuard.checkObjectDebug("", "EmojiCacheView hasGlyph Error");
        }
        return hasGlyph;
    }

}
