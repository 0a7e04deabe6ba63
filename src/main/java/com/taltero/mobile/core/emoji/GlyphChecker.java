/*
 * Single query whether a string has a glyph, answered from a stored map or measured live.
 */
package com.taltero.mobile.core.emoji;

public interface GlyphChecker {
    boolean hasGlyph(String str);
}
