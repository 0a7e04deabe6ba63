/*
 * Defines a dark-grey flat theme from twelve constants passed to ThemeColors.applyPalette. It also
 * overrides hasCustomBackground, which changes the colors that routine assigns.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

/**
 * Grey theme.
 */
final class GreyTheme extends ThemeBase {

    static final int BACKGROUND     = Color.rgb(0x75, 0x75, 0x75);  // 117,117,117
    static final int ACCENT_LIGHT   = Color.rgb(0x61, 0x61, 0x61);  // 97,97,97
    static final int ACCENT         = Color.rgb(0x42, 0x42, 0x42);  // 66,66,66
    static final int ACCENT_DARK    = Color.rgb(0x21, 0x21, 0x21);  // 33,33,33

    static final int SURFACE        = Color.rgb(0xf0, 0xf0, 0xf0);  // 240,240,240
    static final int ACCENT_PALE    = Color.rgb(0x99, 0x99, 0x99);  // 153,153,153
    static final int ACCENT_SOFT    = Color.rgb(0xfa, 0xfa, 0xfa);  // 250,250,250
    static final int SURFACE_ALT    = Color.rgb(0xfc, 0xfc, 0xfc);  // 252,252,252
    static final int TEXT_ACCENT    = Color.rgb(0xff, 0xff, 0xff);  // 255,255,255
    static final int TEXT_PRIMARY   = Color.rgb(0x33, 0x33, 0x33);  // 51,51,51
    /**
     * Alpha 0x32 is 50 of 255, about 0.2. The overlay is white, not the ACCENT_DARK-based tint
     * that AmberTheme or TealTheme use.
     */
    static final int OVERLAY        = Color.argb(0x32, 0xff, 0xff, 0xff); // white 20%
    static final int ICON           = Color.rgb(0x21, 0x21, 0x21);   // 33,33,33

    public GreyTheme() {
        ThemeColors.applyPalette(this, new ThemePalette(
                BACKGROUND, ACCENT_LIGHT, ACCENT,
                ACCENT_DARK, SURFACE, ACCENT_PALE,
                ACCENT_SOFT, SURFACE_ALT, TEXT_ACCENT,
                TEXT_PRIMARY, OVERLAY, ICON));
    }

    /**
     * applyPalette calls this method on the theme under construction and reaches this override.
     * Returning true sends it down the branch that takes the popup highlight, pressed-key and
     * sidebar colors from LightGreyTheme instead of this palette.
     */
    @Override
    public boolean hasCustomBackground() {
        return true;
    }
}
