/*
 * Defines a yellow-green theme by assigning ThemeBase's gradient, text and fallback fields by hand
 * in the constructor. Keys, candidates, popups and lists use two-stop gradients; the toolbar,
 * toolbar shadow and menu highlight use four-stop ones. Because ThemeColors.applyPalette is not
 * called, fields it would set but that are not named here, such as candidateLineColor,
 * menuBorderColor and the menu tints, keep whatever ThemeBase gives them.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

/**
 * Green theme.
 */
final class GreenTheme extends ThemeBase {

    public GreenTheme() {
        // Working accent fields and their Copy twins get the same black, white, white, black
        // values as in GrayImageTheme and NavyTheme.
        accentColorStart = accentColorStartCopy = Color.rgb(0x00, 0x00, 0x00);
        accentColorEnd = accentColorEndCopy = Color.rgb(0xff, 0xff, 0xff);
        accentColorMid = accentColorMidCopy = Color.rgb(0xff, 0xff, 0xff);
        accentColorMinor = accentColorMinorCopy = Color.rgb(0x00, 0x00, 0x00);

        statusBarColor = Color.rgb(0x46, 0x4D, 0x2A);
        keyTopGradientColors = new int[]{Color.rgb(0xfa, 0xfd, 0xec), Color.rgb(0xd9, 0xe7, 0x8f)};
        keyTopGradientStops = new float[]{0.0f, 1.0f};
        keyTopTextColor = Color.rgb(0x2e, 0x37, 0x00);
        // 0 leaves the pressed color fully transparent, whereas NavyTheme sets a real color in
        // this slot.
        keyTopPressedColor = 0;

        keyBottomGradientColors = new int[]{Color.rgb(0xaa, 0xca, 0x06), Color.rgb(0x73, 0x8a, 0x00)};
        keyBottomGradientStops = new float[]{0.0f, 1.0f};
        keyBottomTextColor = Color.rgb(0x2e, 0x37, 0x00);
        keyBottomPressedColor = 0;

        // The green press pair is repeated in keyPressedGradientColors and menuPressedColors, and
        // menuSeparatorColors uses it in reverse.
        keyPressGradientColors = new int[]{Color.rgb(0x72, 0xce, 0x44), Color.rgb(0x1a, 0x7b, 0x2a)};
        keyPressGradientStops = new float[]{0.0f, 1.0f};
        keyPressTextColor = Color.rgb(0x2e, 0x37, 0x00);

        keyGradientDarkColors = new int[]{Color.rgb(0x31, 0x30, 0x32), Color.rgb(0x31, 0x30, 0x32)};
        keyGradientDarkStops = new float[]{0.0f, 1.0f};
        keyLabelColor = Color.rgb(0xff, 0xff, 0xff);

        candidateGradientColors = new int[]{Color.rgb(0xfc, 0xfe, 0xf0), Color.rgb(0xda, 0xe7, 0x96)};
        candidateGradientStops = new float[]{0.0f, 1.0f};
        candidateTextColor = Color.rgb(0xa0, 0xaa, 0x6d);
        candidateBorderColor = Color.rgb(0x2e, 0x30, 0x24);

        toolbarGradientColors = new int[]{
                Color.rgb(0xf7, 0xfc, 0xd9), Color.rgb(0xd5, 0xf2, 0x45),
                Color.rgb(0xb3, 0xcb, 0x3d), Color.rgb(0x7a, 0x8c, 0x1e)
        };
        toolbarGradientStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        toolbarTextColor = Color.rgb(0x47, 0x55, 0x00);

        toolbarShadowColors = new int[]{
                Color.rgb(0x2e, 0x30, 0x23), Color.rgb(0x49, 0x4c, 0x36),
                Color.rgb(0x64, 0x69, 0x4f), Color.rgb(0xad, 0xb2, 0x94)
        };
        toolbarShadowStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        toolbarAccentColor = Color.rgb(0x37, 0x42, 0x00);

        popupTextColor = Color.rgb(0x47, 0x55, 0x00);
        popupBorderColor = Color.rgb(0x7e, 0x8f, 0x2f);
        // The same yellow-green pair is reused for the menu and list backgrounds, so those three
        // surfaces match only while they are edited together.
        popupHighlightColors = new int[]{Color.rgb(0xe0, 0xff, 0x37), Color.rgb(0x92, 0xb0, 0x00)};
        popupHighlightStops = new float[]{0.0f, 1.0f};
        popupHighlightTextColor = Color.rgb(0x47, 0x55, 0x00);

        keyPressedGradientColors = new int[]{Color.rgb(0x72, 0xce, 0x44), Color.rgb(0x1a, 0x7b, 0x2a)};
        keyPressedGradientStops = new float[]{0.0f, 1.0f};
        keyPressedTextColor = Color.rgb(0x47, 0x55, 0x00);

        // Uses the same colors as the key tops.
        sidebarGradientColors = new int[]{Color.rgb(0xfa, 0xfd, 0xec), Color.rgb(0xd9, 0xe7, 0x8f)};
        sidebarGradientStops = new float[]{0.0f, 1.0f};
        sidebarTextColor = Color.rgb(0x47, 0x55, 0x00);

        menuGradientColors = new int[]{Color.rgb(0xe0, 0xff, 0x37), Color.rgb(0x92, 0xb0, 0x00)};
        menuGradientStops = new float[]{0.0f, 1.0f};
        menuShadowStops = new float[]{0.0f, 1.0f};
        menuTextColor = Color.rgb(0x47, 0x55, 0x00);
        menuPressedColors = new int[]{Color.rgb(0x72, 0xce, 0x44), Color.rgb(0x1a, 0x7b, 0x2a)};
        menuPressedStops = new float[]{0.0f, 1.0f};
        menuSeparatorColors = new int[]{Color.rgb(0x1a, 0x7b, 0x2a), Color.rgb(0x72, 0xce, 0x44)};
        menuSeparatorStops = new float[]{0.0f, 1.0f};
        menuHighlightColors = new int[]{
                Color.rgb(0x70, 0xcc, 0x43), Color.rgb(0x68, 0xc6, 0x39),
                Color.rgb(0x25, 0x85, 0x2d), Color.rgb(0x1c, 0x7d, 0x2b)
        };
        // The stops put the second color at 60% and the third at 85%, so the two brighter greens
        // cover most of the highlight.
        menuHighlightStops = new float[]{0.0f, 0.6f, 0.85f, 1.0f};

        listGradientColors = new int[]{Color.rgb(0xe0, 0xff, 0x37), Color.rgb(0x92, 0xb0, 0x00)};
        listGradientStops = new float[]{0.0f, 1.0f};

        // Both fallback values are opaque (alpha 0xFF). The first entry of fallbackColors is the
        // same color as the lighter key-bottom color.
        fallbackColor = 0xFFA0C808;
        fallbackColors = new int[]{0xFFAACA06, 0xFF738200};

        // Set explicitly to false, whereas ThemeColors.applyPalette sets true for the flat palette
        // themes.
        nightMode = false;
    }
}
