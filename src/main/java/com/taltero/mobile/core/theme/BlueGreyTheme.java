/*
 * Defines a flat blue-grey theme. Its twelve constants go, in a fixed order, through
 * ThemeColors.applyPalette onto the ThemeBase color fields, and the constructor does nothing else.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

/**
 * BlueGrey theme.
 */
final class BlueGreyTheme extends ThemeBase {

    static final int BACKGROUND     = Color.rgb(0xf6, 0xf7, 0xf8);  // 246,247,248
    static final int ACCENT_LIGHT   = Color.rgb(0xcf, 0xd8, 0xdc);  // 207,216,220
    static final int ACCENT         = Color.rgb(0x37, 0x47, 0x4f);  // 55,71,79
    static final int ACCENT_DARK    = Color.rgb(0x26, 0x32, 0x38);  // 38,50,56

    static final int SURFACE        = Color.rgb(0xff, 0xff, 0xff);  // 255,255,255
    static final int ACCENT_PALE    = Color.rgb(0xde, 0xe4, 0xe6);  // 222,228,230
    static final int ACCENT_SOFT    = Color.rgb(0x54, 0x6e, 0x7a);  // 84,110,122
    static final int SURFACE_ALT    = Color.rgb(0xfa, 0xfb, 0xfc);  // 250,251,252
    /**
     * Holds the same value as ACCENT but as a separate literal, so editing one leaves the other
     * unchanged.
     */
    static final int TEXT_ACCENT    = Color.rgb(0x37, 0x47, 0x4f);  // 55,71,79
    static final int TEXT_PRIMARY   = Color.rgb(0x17, 0x23, 0x29);  // 23,35,41
    /**
     * Alpha 0x64 is 100 of 255, laid over the ACCENT_DARK RGB.
     */
    static final int OVERLAY        = Color.argb(0x64, 0x26, 0x32, 0x38); // ACCENT_DARK 39%
    static final int ICON           = Color.rgb(0x26, 0x32, 0x38);   // 38,50,56 ACCENT_DARK

    public BlueGreyTheme() {
        // The arguments are positional, so swapping two of them moves each color into the other's
        // slot.
        ThemeColors.applyPalette(this, new ThemePalette(
                BACKGROUND, ACCENT_LIGHT, ACCENT,
                ACCENT_DARK, SURFACE, ACCENT_PALE,
                ACCENT_SOFT, SURFACE_ALT, TEXT_ACCENT,
                TEXT_PRIMARY, OVERLAY, ICON));
    }
}
