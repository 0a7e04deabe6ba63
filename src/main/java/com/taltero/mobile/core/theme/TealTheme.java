/*
 * Defines a flat teal theme. The constructor forwards its twelve constants, in a fixed order, to
 * ThemeColors.applyPalette, which fills the ThemeBase color fields.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

/**
 * Teal theme.
 */
final class TealTheme extends ThemeBase {

    static final int BACKGROUND     = Color.rgb(0xec, 0xef, 0xf1);  // 236,239,241
    static final int ACCENT_LIGHT   = Color.rgb(0xb2, 0xdf, 0xdb);  // 178,223,219
    static final int ACCENT         = Color.rgb(0x4d, 0xb6, 0xac);  // 77,182,172
    static final int ACCENT_DARK    = Color.rgb(0x26, 0xa6, 0x9a);  // 38,166,154

    static final int SURFACE        = Color.rgb(0xff, 0xff, 0xff);  // 255,255,255
    static final int ACCENT_PALE    = Color.rgb(0xc9, 0xf1, 0xf6);  // 201,241,246
    static final int ACCENT_SOFT    = Color.rgb(0x80, 0xcb, 0xc4);  // 128,203,196
    static final int SURFACE_ALT    = Color.rgb(0xf5, 0xf7, 0xf8);  // 245,247,248
    static final int TEXT_ACCENT    = Color.rgb(0x00, 0x4d, 0x40);  // 0,77,64
    static final int TEXT_PRIMARY   = Color.rgb(0x00, 0x3b, 0x2f);  // 0,59,47
    /**
     * Alpha 0x64 is 100 of 255, about 0.39 opacity, laid over the ACCENT_DARK RGB.
     */
    static final int OVERLAY        = Color.argb(0x64, 0x26, 0xa6, 0x9a); // ACCENT_DARK 39%
    static final int ICON           = Color.rgb(0x26, 0xa6, 0x9a);   // 38,166,154 ACCENT_DARK

    public TealTheme() {
        // ThemePalette takes these by position, so swapping two arguments swaps the slots they
        // color.
        ThemeColors.applyPalette(this, new ThemePalette(
                BACKGROUND, ACCENT_LIGHT, ACCENT,
                ACCENT_DARK, SURFACE, ACCENT_PALE,
                ACCENT_SOFT, SURFACE_ALT, TEXT_ACCENT,
                TEXT_PRIMARY, OVERLAY, ICON));
    }
}
