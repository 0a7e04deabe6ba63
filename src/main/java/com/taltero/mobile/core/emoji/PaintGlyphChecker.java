/*
 * Measures glyph support live through the support library's PaintCompat.hasGlyph, using one
 * default Paint held per instance, instead of reading a stored table.
 */
package com.taltero.mobile.core.emoji;

import android.graphics.Paint;

public class PaintGlyphChecker implements GlyphChecker {

    private final EmojiCache.GlyphTableType cacheType;
    private final Paint paint = new Paint();

    public PaintGlyphChecker(EmojiCache.GlyphTableType cacheType) {
        this.cacheType = cacheType;
    }

    @Override
    public boolean hasGlyph(String str) {
        return android.support.v4.graphics.PaintCompat.hasGlyph(this.paint, str);
    }

}
