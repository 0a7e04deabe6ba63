/*
 * Defines the theme that ThemeManager.loadThemes puts first in the non-night list. The constructor
 * runs a static applyTheme that writes a fixed palette into the public ThemeBase fields. Because
 * applyTheme accepts any ThemeBase, code in this package can give another theme object the same
 * palette. Colours are ARGB ints. Each gradient is a colours array paired with a stops array of
 * the same length.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class DefaultTheme extends ThemeBase {
    public DefaultTheme() {
        super();
        // applyTheme runs after the ThemeBase constructor, so it overwrites the base defaults.
        // Fields it does not touch, such as accentColorBase or menuBorderColor, stay 0 or null,
        // and backgroundColor, hintColor and highlightColor keep their initial values.
        applyTheme(this);
    }

    /**
     * It is package-private and static, so it needs no DefaultTheme instance. Every array is
     * created fresh on each call, so two themes given this palette never share an array.
     */
    static void applyTheme(ThemeBase t) {
        // Each accent field and its Copy twin receive the same value here.
        t.accentColorStart = t.accentColorStartCopy = Color.rgb(0, 0, 0);
        t.accentColorEnd = t.accentColorEndCopy = Color.rgb(255, 255, 255);
        t.accentColorMid = t.accentColorMidCopy = Color.rgb(255, 255, 255);
        t.accentColorMinor = t.accentColorMinorCopy = Color.rgb(0, 0, 0);
        t.statusBarColor = 0xFF373737;
        // Three colours at stops 0, 0.6 and 1 put the middle grey 60% of the way along the
        // gradient.
        t.keyTopGradientColors = new int[] { 0xFFF2F2F2, 0xFFCBCBCB, 0xFFAEAEAE };
        t.keyTopGradientStops = new float[] { 0.0f, 0.6f, 1.0f };
        t.keyTopTextColor = 0xFF000000;
        t.keyTopPressedColor = 0xFFDEDEDE;
        t.keyBottomGradientColors = new int[] { 0xFF616161, 0xFF404040, 0xFF1E1E1E };
        t.keyBottomGradientStops = new float[] { 0.0f, 0.6f, 1.0f };
        t.keyBottomTextColor = 0xFF000000;
        t.keyBottomPressedColor = 0xFF4E4E4E;
        t.keyPressGradientColors = new int[] { 0xFF35A2FF, 0xFF1D49B6 };
        t.keyPressGradientStops = new float[] { 0.0f, 1.0f };
        t.keyPressTextColor = 0xFF000000;
        t.keyGradientDarkColors = new int[] {0xFF313032, 0xFF313032};
        t.keyGradientDarkStops = new float[] {0f, 1f};
        t.keyLabelColor = 0xFFFFFFFF;
        t.candidateGradientColors = new int[] { 0xFFEBEBF2, 0xFFD1DFE9, 0xFFBFCDD7 };
        t.candidateGradientStops = new float[] { 0.0f, 0.5f, 1.0f };
        t.candidateTextColor = 0xFFA9AAAC;
        t.candidateBorderColor = 0xFF2C2E30;
        t.toolbarGradientColors = new int[] { 0xFFD8E7F4, 0xFFA3C4E0, 0xFF90B1CE, 0xFF3D6584 };
        t.toolbarGradientStops = new float[] { 0.0f, 0.2f, 0.8f, 1.0f };
        t.toolbarTextColor = 0xFF0A3766;
        t.toolbarShadowColors = new int[] { 0xFF1C2F3A, 0xFF2A4E6D, 0xFF416D93, 0xFF9ABBCE };
        t.toolbarShadowStops = new float[] { 0.0f, 0.2f, 0.8f, 1.0f };
        t.toolbarAccentColor = 0xFF23425C;
        t.popupTextColor = 0xFF585858;
        t.popupBorderColor = 0xFF000000;
        t.popupHighlightColors = new int[] { 0xFFEDF7FF, 0xFF9BBDDB, 0xFF86C8FE };
        t.popupHighlightStops = new float[] { 0.0f, 0.6f, 1.0f };
        t.popupHighlightTextColor = 0xFF0A3766;
        // This has the same colours and stops as keyPressGradient above. Only the text colour
        // differs: 0xFF0A3766 here against black there.
        t.keyPressedGradientColors = new int[] { 0xFF35A2FF, 0xFF1D49B6 };
        t.keyPressedGradientStops = new float[] { 0.0f, 1.0f };
        t.keyPressedTextColor = 0xFF0A3766;
        t.sidebarGradientColors = new int[] { 0xFFF2F2F2, 0xFFCBCBCB, 0xFFAEAEAE };
        t.sidebarGradientStops = new float[] { 0.0f, 0.6f, 1.0f };
        t.sidebarTextColor = 0xFF585858;
        t.menuGradientColors = new int[] { 0xFFEDF7FF, 0xFFC9DCED, 0xFF9BBDDB, 0xFF8DC1EC, 0xFF86C8FE };
        t.menuGradientStops = new float[] { 0.0f, 0.3f, 0.6f, 0.8f, 1.0f };
        // It has five entries to match the five menuGradientColors, because ThemeBase has no
        // separate menu shadow colours array.
        t.menuShadowStops = new float[] { 0.0f, 0.35f, 0.7f, 0.85f, 1.0f };
        t.menuTextColor = 0xFF0A3766;
        t.menuPressedColors = new int[] { 0xFF7CC2FF, 0xFF4C86DB, 0xFF1D49B6, 0xFF3D61B9, 0xFF5B77BC };
        t.menuPressedStops = new float[] { 0.0f, 0.35f, 0.6f, 0.8f, 1.0f };
        t.menuSeparatorColors = new int[] { 0xFF1D49B6, 0xFF35A2FF };
        t.menuSeparatorStops = new float[] { 0.0f, 1.0f };
        t.menuHighlightColors = new int[] { 0xFF78C7FF, 0xFF50A7FF, 0xFF0C6BD7, 0xFF123999 };
        t.menuHighlightStops = new float[] { 0.0f, 0.6f, 0.85f, 1.0f };
        t.listGradientColors = new int[] { 0xFFEDF7FF, 0xFFCAE4F8, 0xFFB1CEE7, 0xFF9BBDDB, 0xFF86C8FE };
        t.listGradientStops = new float[] { 0.0f, 0.25f, 0.5f, 0.75f, 1.0f };
        t.fallbackColor = 0xFF999999;
        // The two fallback colours equal the first and last keyBottomGradientColors, 0xFF616161
        // and 0xFF1E1E1E.
        t.fallbackColors = new int[] { 0xFF616161, 0xFF1E1E1E };
        // Setting false makes isDarkTheme report false and getAlternateTheme return a new
        // DefaultTheme. ThemeManager then reads a cached list that starts with this theme as the
        // non-night list.
        t.nightMode = false;
    }
}
