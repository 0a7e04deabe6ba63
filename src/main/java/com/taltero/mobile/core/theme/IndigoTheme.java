/*
 * Defines a flat indigo theme. Its twelve constants are handed in a fixed order to
 * ThemeColors.applyPalette, which writes them onto the ThemeBase color fields as single-color
 * fills.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

/**
 * Indigo theme.
 */
final class IndigoTheme extends ThemeBase {

    static final int BACKGROUND     = Color.rgb(0xec, 0xef, 0xf1);  // 236,239,241
    static final int ACCENT_LIGHT   = Color.rgb(0xc5, 0xca, 0xe9);  // 197,202,233
    static final int ACCENT         = Color.rgb(0x5c, 0x6b, 0xc0);  // 92,107,192
    static final int ACCENT_DARK    = Color.rgb(0x39, 0x49, 0xab);  // 57,73,171

    static final int SURFACE        = Color.rgb(0xff, 0xff, 0xff);  // 255,255,255
    static final int ACCENT_PALE    = Color.rgb(0xd6, 0xda, 0xf0);  // 214,218,240
    static final int ACCENT_SOFT    = Color.rgb(0x8c, 0x9e, 0xff);  // 140,158,255
    static final int SURFACE_ALT    = Color.rgb(0xf4, 0xf7, 0xf8);  // 244,247,248
    static final int TEXT_ACCENT    = Color.rgb(0x1a, 0x23, 0x7e);  // 26,35,126
    static final int TEXT_PRIMARY   = Color.rgb(0x06, 0x2f, 0x5e);  // 6,47,94
    /**
     * Alpha 0x64 is 100 of 255, about 0.39 opacity, laid over the ACCENT_DARK RGB.
     */
    static final int OVERLAY        = Color.argb(0x64, 0x39, 0x49, 0xab); // ACCENT_DARK 39%
    static final int ICON           = Color.rgb(0x39, 0x49, 0xab);   // 57,73,171 ACCENT_DARK

    public IndigoTheme() {
        // ThemePalette reads its colors by position, so reordering these arguments moves colors
        // into the wrong slots.
        ThemeColors.applyPalette(this, new ThemePalette(
                BACKGROUND, ACCENT_LIGHT, ACCENT,
                ACCENT_DARK, SURFACE, ACCENT_PALE,
                ACCENT_SOFT, SURFACE_ALT, TEXT_ACCENT,
                TEXT_PRIMARY, OVERLAY, ICON));
    }
}
