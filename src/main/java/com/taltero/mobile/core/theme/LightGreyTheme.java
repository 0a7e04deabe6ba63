/*
 * Defines a flat light-grey theme whose twelve constants are passed in a fixed order to
 * ThemeColors.applyPalette, which fills the ThemeBase color fields.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

/**
 * LightGrey theme.
 */
final class LightGreyTheme extends ThemeBase {

    /**
     * ThemeColors reads BACKGROUND, ACCENT_LIGHT and ACCENT_DARK for themes whose
     * hasCustomBackground returns true. Editing them here therefore also changes GreyTheme's popup
     * highlight, pressed keys and sidebar.
     */
    static final int BACKGROUND     = Color.rgb(0xfa, 0xfa, 0xfa);  // 250,250,250
    static final int ACCENT_LIGHT   = Color.rgb(0xbd, 0xbd, 0xbd);  // 189,189,189
    static final int ACCENT         = Color.rgb(0x42, 0x42, 0x42);  // 66,66,66
    static final int ACCENT_DARK    = Color.rgb(0x21, 0x21, 0x21);  // 33,33,33

    static final int SURFACE        = Color.rgb(0xff, 0xff, 0xff);  // 255,255,255
    static final int ACCENT_PALE    = Color.rgb(0xf0, 0xf0, 0xf0);  // 240,240,240
    static final int ACCENT_SOFT    = Color.rgb(0x75, 0x75, 0x75);  // 117,117,117
    static final int SURFACE_ALT    = Color.rgb(0xfc, 0xfc, 0xfc);  // 252,252,252
    static final int TEXT_ACCENT    = Color.rgb(0x42, 0x42, 0x42);  // 66,66,66
    static final int TEXT_PRIMARY   = Color.rgb(0x33, 0x33, 0x33);  // 51,51,51
    static final int OVERLAY        = Color.argb(0x64, 0x21, 0x21, 0x21); // ACCENT_DARK 39%
    static final int ICON           = Color.rgb(0x21, 0x21, 0x21);   // 33,33,33 ACCENT_DARK

    public LightGreyTheme() {
        // The constructor arguments are positional, so their order must match ThemePalette's
        // parameters.
        ThemeColors.applyPalette(this, new ThemePalette(
                BACKGROUND, ACCENT_LIGHT, ACCENT,
                ACCENT_DARK, SURFACE, ACCENT_PALE,
                ACCENT_SOFT, SURFACE_ALT, TEXT_ACCENT,
                TEXT_PRIMARY, OVERLAY, ICON));
    }
}
