/*
 * Defines a flat amber theme as twelve color constants. The constructor passes them to
 * ThemeColors.applyPalette, which turns them into single-color gradients and text colors on the
 * inherited ThemeBase fields.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

/**
 * Amber theme.
 */
final class AmberTheme extends ThemeBase {

    static final int BACKGROUND     = Color.rgb(0xfa, 0xfa, 0xfa);  // 250,250,250
    static final int ACCENT_LIGHT   = Color.rgb(0xfa, 0xe0, 0x82);  // 250,224,130
    static final int ACCENT         = Color.rgb(0xfa, 0xb3, 0x00);  // 250,179,0
    static final int ACCENT_DARK    = Color.rgb(0xff, 0xa0, 0x00);  // 255,160,0

    static final int SURFACE        = Color.rgb(0xff, 0xff, 0xff);  // 255,255,255
    static final int ACCENT_PALE    = Color.rgb(0xff, 0xa0, 0x00);  // 255,160,0
    static final int ACCENT_SOFT    = Color.rgb(0xff, 0xd5, 0x4f);  // 255,213,79
    static final int SURFACE_ALT    = Color.rgb(0xfc, 0xfc, 0xfc);  // 252,252,252
    static final int TEXT_ACCENT    = Color.rgb(0x73, 0x28, 0x00);  // 115,40,0
    static final int TEXT_PRIMARY   = Color.rgb(0x55, 0x19, 0x00);  // 85,25,0
    /**
     * Alpha 0x64 is 100 of 255, so the overlay is about 0.39 opaque.
     */
    static final int OVERLAY        = Color.argb(0x64, 0xff, 0xa0, 0x00); // ACCENT_DARK 39%
    static final int ICON           = Color.rgb(0xff, 0xa0, 0x00);   // 255,160,0 ACCENT_DARK

    public AmberTheme() {
        // ThemePalette takes its colors by position, so this argument order must stay in step with
        // its constructor's parameters.
        ThemeColors.applyPalette(this, new ThemePalette(
                BACKGROUND, ACCENT_LIGHT, ACCENT,
                ACCENT_DARK, SURFACE, ACCENT_PALE,
                ACCENT_SOFT, SURFACE_ALT, TEXT_ACCENT,
                TEXT_PRIMARY, OVERLAY, ICON));
    }
}
