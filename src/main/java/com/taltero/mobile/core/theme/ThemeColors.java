/*
 * Holds color constants shared by themes and the routine that turns a ThemePalette into
 * ThemeBase's gradient, text and fallback fields. The palette theme constructors call applyPalette
 * on themselves, so these assignments run while that theme is being built. Each gradient written
 * here is a one-element colors array paired with the shared ZERO_STOPS array, giving a flat
 * single-color fill. The routine ends by setting nightMode to true.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

/**
 * Shared color palette for flat single-color themes.
 */
public class ThemeColors {

    // Shared across all themes
    public static final int BLACK = Color.rgb(0x00, 0x00, 0x00);
    /**
     * Has the same RGB as LightGreyTheme.ACCENT_LIGHT, 189,189,189.
     */
    public static final int GRAY = Color.rgb(0xbd, 0xbd, 0xbd);
    public static final int WHITE = Color.rgb(0xff, 0xff, 0xff);

    // White surface for button labels / accent mid
    static final int WHITE_SURFACE = Color.rgb(0xff, 0xff, 0xff);

    /**
     * Applies the given palette to the theme's color fields.
     */
    public static void applyPalette(ThemeBase t, ThemePalette p) {
        // Accent
        t.accentColorBase = t.accentColorStart = t.accentColorStartCopy = p.background;
        // The end and minor accents become 0, a fully transparent color, while the base, start and
        // start copy all take the palette's background value assigned just above.
        t.accentColorEnd = t.accentColorEndCopy = 0;
        t.accentColorMid = t.accentColorMidCopy = WHITE_SURFACE;
        t.accentColorMinor = t.accentColorMinorCopy = 0;

        // Status bar
        t.statusBarColor = p.statusBar;

        // Key top
        t.keyTopGradientColors = new int[]{p.primary};
        // ZERO_STOPS is one shared array assigned to many fields of every theme built here, so
        // writing into it from any theme changes the stops of all of them.
        t.keyTopGradientStops = ZERO_STOPS;
        t.keyTopTextColor = p.secondary;
        t.keyTopPressedColor = 0;

        // Key bottom
        t.keyBottomGradientColors = new int[]{p.tertiary};
        t.keyBottomGradientStops = ZERO_STOPS;
        t.keyBottomTextColor = p.accent;
        t.keyBottomPressedColor = 0;

        // Key press
        t.keyPressGradientColors = new int[]{p.accent};
        t.keyPressGradientStops = ZERO_STOPS;
        t.keyPressTextColor = p.accent;

        // Key gradient dark
        t.keyGradientDarkColors = new int[]{p.dark};
        t.keyGradientDarkStops = ZERO_STOPS;
        t.keyLabelColor = WHITE_SURFACE;

        // Candidate bar
        t.candidateGradientColors = new int[]{p.light};
        t.candidateGradientStops = ZERO_STOPS;
        t.candidateTextColor = p.secondary;
        t.candidateBorderColor = p.border;

        // Candidate line
        t.candidateLineColor = p.accent;

        // Toolbar
        t.toolbarGradientColors = new int[]{WHITE};
        t.toolbarGradientStops = ZERO_STOPS;
        t.toolbarTextColor = WHITE;
        t.toolbarShadowColors = new int[]{p.accent};
        t.toolbarShadowStops = ZERO_STOPS;
        t.toolbarAccentColor = 0;

        // Popup
        t.popupTextColor = p.secondary;
        t.popupBorderColor = 0;

        // Popup highlight + sidebar — differ for custom background themes
        if (t.hasCustomBackground()) {
            // hasCustomBackground is called on the theme under construction and reaches its
            // override, so GreyTheme arrives here. This branch ignores the palette and takes its
            // colors from LightGreyTheme.
            t.popupHighlightColors = new int[]{LightGreyTheme.BACKGROUND};
            t.popupHighlightStops = ZERO_STOPS;
            t.popupHighlightTextColor = LightGreyTheme.ACCENT_LIGHT;
            t.keyPressedGradientColors = new int[]{LightGreyTheme.ACCENT_DARK};
            t.keyPressedGradientStops = ZERO_STOPS;
            t.keyPressedTextColor = LightGreyTheme.ACCENT_DARK;
            t.sidebarGradientColors = new int[]{LightGreyTheme.BACKGROUND};
            t.sidebarGradientStops = ZERO_STOPS;
            t.sidebarTextColor = LightGreyTheme.ACCENT_LIGHT;
        } else {
            // In the default branch, popup highlight and sidebar use the palette's primary fill
            // with secondary text, and pressed keys use the accent.
            t.popupHighlightColors = new int[]{p.primary};
            t.popupHighlightStops = ZERO_STOPS;
            t.popupHighlightTextColor = p.secondary;
            t.keyPressedGradientColors = new int[]{p.accent};
            t.keyPressedGradientStops = ZERO_STOPS;
            t.keyPressedTextColor = p.accent;
            t.sidebarGradientColors = new int[]{p.primary};
            t.sidebarGradientStops = ZERO_STOPS;
            t.sidebarTextColor = p.secondary;
        }

        // Menu
        t.menuGradientColors = new int[]{p.primary};
        t.menuGradientStops = ZERO_STOPS;
        t.menuShadowStops = ZERO_STOPS;
        t.menuTextColor = p.primary;
        t.menuBorderColor = p.overlay;
        t.menuPressedColors = new int[]{p.accent};
        t.menuPressedStops = ZERO_STOPS;
        t.menuSelectedTint = p.accent;
        t.menuSeparatorColors = new int[]{p.accent};
        t.menuSeparatorStops = ZERO_STOPS;
        t.menuHighlightColors = new int[]{p.accent};
        t.menuHighlightStops = ZERO_STOPS;
        t.menuHighlightTint = p.overlay;

        // List
        t.listGradientColors = new int[]{p.primary};
        t.listGradientStops = ZERO_STOPS;

        // Fallback
        t.fallbackColor = 0;
        // Both fallback slots get the tertiary color, the same one used for key bottoms, while
        // fallbackColor itself is 0.
        t.fallbackColors = new int[]{p.tertiary, p.tertiary};

        // Set last. Hand-built themes such as GreenTheme and NavyTheme assign false themselves.
        t.nightMode = true;
    }

    // Reusable stop array for single-color themes
    static final float[] ZERO_STOPS = {0.0f};
}
