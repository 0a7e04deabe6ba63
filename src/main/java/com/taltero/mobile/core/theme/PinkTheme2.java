/*
 * Defines a flat pink theme as twelve constants that the constructor passes to
 * ThemeColors.applyPalette, which turns them into single-color fills on the ThemeBase fields.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

/**
 * Pink theme 2.
 */
final class PinkTheme2 extends ThemeBase {

    static final int BACKGROUND     = Color.rgb(0xfa, 0xfa, 0xfa);  // 250,250,250
    static final int ACCENT_LIGHT   = Color.rgb(0xfc, 0xe4, 0xec);  // 252,228,236
    static final int ACCENT         = Color.rgb(0xec, 0x40, 0x7a);  // 236,64,122
    static final int ACCENT_DARK    = Color.rgb(0xd8, 0x1b, 0x60);  // 216,27,96

    /**
     * Unlike the pure-white SURFACE of AmberTheme or TealTheme, this surface carries a pink tint.
     */
    static final int SURFACE        = Color.rgb(0xfd, 0xf2, 0xf6);  // 253,242,246
    static final int ACCENT_PALE    = Color.rgb(0xfa, 0xcf, 0xde);  // 250,207,222
    static final int ACCENT_SOFT    = Color.rgb(0xf4, 0x8f, 0xb1);  // 244,143,177
    static final int SURFACE_ALT    = Color.rgb(0xfc, 0xfc, 0xfc);  // 252,252,252
    static final int TEXT_ACCENT    = Color.rgb(0x88, 0x0e, 0x4f);  // 136,14,79
    static final int TEXT_PRIMARY   = Color.rgb(0x56, 0x03, 0x31);  // 86,3,49
    /**
     * Alpha 0x64 is 100 of 255, about 0.39 opacity, laid over the ACCENT_DARK RGB.
     */
    static final int OVERLAY        = Color.argb(0x64, 0xd8, 0x1b, 0x60); // ACCENT_DARK 39%
    static final int ICON           = Color.rgb(0xd8, 0x1b, 0x60);   // 216,27,96 ACCENT_DARK

    public PinkTheme2() {
        // The arguments are positional, so the order must track ThemePalette's parameters.
        ThemeColors.applyPalette(this, new ThemePalette(
                BACKGROUND, ACCENT_LIGHT, ACCENT,
                ACCENT_DARK, SURFACE, ACCENT_PALE,
                ACCENT_SOFT, SURFACE_ALT, TEXT_ACCENT,
                TEXT_PRIMARY, OVERLAY, ICON));
    }
}
