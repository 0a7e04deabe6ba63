/*
 * Builds the yellow and orange palette of the non-night series, fifth in ThemeManager's list, so
 * preference index 5 selects it. The constructor sets the same fields as DefaultTheme.applyTheme,
 * written inline and with its own values. Most of its gradients use only two stops, at 0 and 1.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class YellowTheme extends ThemeBase {

    public YellowTheme() {
        super();
        // The accent values match DefaultTheme's black and white, with each Copy field equal to
        // its partner.
        accentColorStart = accentColorStartCopy = Color.rgb(0, 0, 0);
        accentColorEnd = accentColorEndCopy = Color.rgb(255, 255, 255);
        accentColorMid = accentColorMidCopy = Color.rgb(255, 255, 255);
        accentColorMinor = accentColorMinorCopy = Color.rgb(0, 0, 0);
        statusBarColor = 0xFF664400;
        keyTopGradientColors = new int[] { 0xFFFFF0A6, 0xFFF3D53E };
        keyTopGradientStops = new float[] { 0.0f, 1.0f };
        keyTopTextColor = 0xFF4E3B00;
        // 0x00000000 has zero alpha, so the pressed colours for both key rows are fully
        // transparent.
        keyTopPressedColor = 0x00000000;
        keyBottomGradientColors = new int[] { 0xFFFF9C3C, 0xFFD36900 };
        keyBottomGradientStops = new float[] { 0.0f, 1.0f };
        keyBottomTextColor = 0xFF4E3B00;
        keyBottomPressedColor = 0x00000000;
        keyPressGradientColors = new int[] { 0xFFFF5500, 0xFF943100 };
        keyPressGradientStops = new float[] { 0.0f, 1.0f };
        keyPressTextColor = 0xFF4E3B00;
        keyGradientDarkColors = new int[] {0xFF313032, 0xFF313032};
        keyGradientDarkStops = new float[] {0f, 1f};
        keyLabelColor = 0xFFFFFFFF;
        candidateGradientColors = new int[] { 0xFFF9F9B7, 0xFFF7F75A };
        candidateGradientStops = new float[] { 0.0f, 1.0f };
        candidateTextColor = 0xFF9D9D00;
        candidateBorderColor = 0xFF323218;
        toolbarGradientColors = new int[] { 0xFFFFFDC9, 0xFFFCF400, 0xFFEDBB0E, 0xFFD58F16 };
        toolbarGradientStops = new float[] { 0.0f, 0.2f, 0.8f, 1.0f };
        toolbarTextColor = 0xFF554400;
        toolbarShadowColors = new int[] { 0xFF302E23, 0xFF554E32, 0xFF7D703D, 0xFFB2AC94 };
        toolbarShadowStops = new float[] { 0.0f, 0.2f, 0.8f, 1.0f };
        toolbarAccentColor = 0xFF423700;
        popupTextColor = 0xFF554400;
        popupBorderColor = 0xFF957C00;
        popupHighlightColors = new int[] { 0xFFFFF600, 0xFFEEBE00 };
        popupHighlightStops = new float[] { 0.0f, 1.0f };
        popupHighlightTextColor = 0xFF554400;
        keyPressedGradientColors = new int[] { 0xFFFF5500, 0xFF943100 };
        keyPressedGradientStops = new float[] { 0.0f, 1.0f };
        keyPressedTextColor = 0xFF554400;
        sidebarGradientColors = new int[] { 0xFFFFF0A6, 0xFFF3D53E };
        sidebarGradientStops = new float[] { 0.0f, 1.0f };
        sidebarTextColor = 0xFF554400;
        menuGradientColors = new int[] { 0xFFFFF600, 0xFFEEBE00 };
        menuGradientStops = new float[] { 0.0f, 1.0f };
        // Two stops, to match the two menuGradientColors.
        menuShadowStops = new float[] { 0.0f, 1.0f };
        menuTextColor = 0xFF554400;
        menuPressedColors = new int[] { 0xFFFF5500, 0xFF943100 };
        menuPressedStops = new float[] { 0.0f, 1.0f };
        // These are the same two colours as menuPressedColors, in reverse order.
        menuSeparatorColors = new int[] { 0xFF943100, 0xFFFF5500 };
        menuSeparatorStops = new float[] { 0.0f, 1.0f };
        // Four colours at stops 0, 0.6, 0.85 and 1, the same stop layout DefaultTheme uses for its
        // menu highlight.
        menuHighlightColors = new int[] { 0xFFFE5500, 0xFFD24600, 0xFF973200, 0xFF872D00 };
        menuHighlightStops = new float[] { 0.0f, 0.6f, 0.85f, 1.0f };
        listGradientColors = new int[] { 0xFFFFF600, 0xFFEEBE00 };
        listGradientStops = new float[] { 0.0f, 1.0f };
        fallbackColor = 0xFFF89840;
        fallbackColors = new int[] { 0xFFFF9C3C, 0xFFD36946 };
        // Setting false places this theme in the non-night series: isDarkTheme reports false and
        // getAlternateTheme returns a new DefaultTheme.
        nightMode = false;
    }
}
