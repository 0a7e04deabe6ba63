/*
 * Defines a navy theme by hand-assigning ThemeBase's color fields. Key tops, key bottoms,
 * candidates, popup highlight, sidebar and menu use three-stop gradients; menu-pressed and list
 * use five stops; toolbar, shadow and highlight use four. Unlike GreenTheme and GrayImageTheme, it
 * gives both key faces a nonzero pressed color. ThemeColors.applyPalette is never called, so
 * fields that only that method sets keep their ThemeBase values.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

/**
 * Navy theme.
 */
final class NavyTheme extends ThemeBase {

    public NavyTheme() {
        accentColorStart = accentColorStartCopy = Color.rgb(0x00, 0x00, 0x00);
        accentColorEnd = accentColorEndCopy = Color.rgb(0xff, 0xff, 0xff);
        accentColorMid = accentColorMidCopy = Color.rgb(0xff, 0xff, 0xff);
        accentColorMinor = accentColorMinorCopy = Color.rgb(0x00, 0x00, 0x00);

        statusBarColor = Color.rgb(0x37, 0x37, 0x37);
        keyTopGradientColors = new int[]{
                Color.rgb(0xed, 0xef, 0xf7), Color.rgb(0xba, 0xbe, 0xd3), Color.rgb(0x98, 0x9f, 0xc3)
        };
        // The middle color sits at 60%, so the top fades slowly from near-white 0xed/0xef/0xf7 to
        // 0xba/0xbe/0xd3 and then quickly to 0x98/0x9f/0xc3.
        keyTopGradientStops = new float[]{0.0f, 0.6f, 1.0f};
        keyTopTextColor = Color.rgb(0x00, 0x00, 0x00);
        keyTopPressedColor = Color.rgb(0xd7, 0xd8, 0xde);

        keyBottomGradientColors = new int[]{
                Color.rgb(0x55, 0x5a, 0x72), Color.rgb(0x2f, 0x35, 0x4e), Color.rgb(0x1f, 0x29, 0x46)
        };
        keyBottomGradientStops = new float[]{0.0f, 0.6f, 1.0f};
        keyBottomTextColor = Color.rgb(0x00, 0x00, 0x00);
        keyBottomPressedColor = Color.rgb(0x40, 0x41, 0x4a);

        // The violet-to-navy press pair is repeated in keyPressedGradientColors, and
        // menuSeparatorColors reverses it.
        keyPressGradientColors = new int[]{Color.rgb(0x64, 0x51, 0xc9), Color.rgb(0x00, 0x21, 0x5a)};
        keyPressGradientStops = new float[]{0.0f, 1.0f};
        keyPressTextColor = Color.rgb(0x00, 0x00, 0x00);

        keyGradientDarkColors = new int[]{Color.rgb(0x31, 0x30, 0x32), Color.rgb(0x31, 0x30, 0x32)};
        keyGradientDarkStops = new float[]{0.0f, 1.0f};
        keyLabelColor = Color.rgb(0xff, 0xff, 0xff);

        candidateGradientColors = new int[]{
                Color.rgb(0xee, 0xef, 0xf5), Color.rgb(0xe4, 0xe6, 0xf0), Color.rgb(0xd8, 0xda, 0xe7)
        };
        candidateGradientStops = new float[]{0.0f, 0.5f, 1.0f};
        candidateTextColor = Color.rgb(0xa9, 0xa9, 0xac);
        candidateBorderColor = Color.rgb(0x2e, 0x2e, 0x2e);

        toolbarGradientColors = new int[]{
                Color.rgb(0xe5, 0xe5, 0xf4), Color.rgb(0x9a, 0xb7, 0xf1),
                Color.rgb(0x83, 0x9a, 0xca), Color.rgb(0x2a, 0x4c, 0x92)
        };
        toolbarGradientStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        toolbarTextColor = Color.rgb(0x17, 0x20, 0x31);

        toolbarShadowColors = new int[]{
                Color.rgb(0x24, 0x2e, 0x42), Color.rgb(0x45, 0x53, 0x6d),
                Color.rgb(0x6a, 0x6a, 0x8c), Color.rgb(0xa9, 0xa9, 0xc9)
        };
        toolbarShadowStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        toolbarAccentColor = Color.rgb(0x00, 0x21, 0x5a);

        popupTextColor = Color.rgb(0x58, 0x58, 0x58);
        popupBorderColor = Color.rgb(0x00, 0x00, 0x00);
        // The stops 0, 0.6 and 1 on the next line map to these three colors in order, so the
        // blue-grey lands at 60% and the bright blue at the far edge. The same trio is reused for
        // the menu background.
        popupHighlightColors = new int[]{Color.rgb(0xe7, 0xe5, 0xf4), Color.rgb(0x8b, 0x9d, 0xc1), Color.rgb(0x9a, 0xb7, 0xf1)};
        popupHighlightStops = new float[]{0.0f, 0.6f, 1.0f};
        popupHighlightTextColor = Color.rgb(0x17, 0x20, 0x31);

        keyPressedGradientColors = new int[]{Color.rgb(0x64, 0x51, 0xc9), Color.rgb(0x00, 0x21, 0x5a)};
        keyPressedGradientStops = new float[]{0.0f, 1.0f};
        keyPressedTextColor = Color.rgb(0x17, 0x20, 0x31);

        sidebarGradientColors = new int[]{
                Color.rgb(0xed, 0xef, 0xf7), Color.rgb(0xba, 0xbe, 0xd3), Color.rgb(0x98, 0x9f, 0xc3)
        };
        sidebarGradientStops = new float[]{0.0f, 0.6f, 1.0f};
        sidebarTextColor = Color.rgb(0x58, 0x58, 0x58);

        menuGradientColors = new int[]{Color.rgb(0xe7, 0xe5, 0xf4), Color.rgb(0x8b, 0x9d, 0xc1), Color.rgb(0x9a, 0xb7, 0xf1)};
        menuGradientStops = new float[]{0.0f, 0.6f, 1.0f};
        // The three shadow stops put the midpoint at 0.7, not at the menu gradient's 0.6.
        menuShadowStops = new float[]{0.0f, 0.7f, 1.0f};
        menuTextColor = Color.rgb(0x17, 0x20, 0x31);
        // Five colors with five stops: light violet at 0, deep blue at 0.35, navy at 0.6, then two
        // lighter blues at 0.8 and 1.
        menuPressedColors = new int[]{
                Color.rgb(0x7d, 0x77, 0xf3), Color.rgb(0x27, 0x27, 0x82),
                Color.rgb(0x00, 0x21, 0x5a), Color.rgb(0x30, 0x4a, 0x81),
                Color.rgb(0x36, 0x73, 0xc6)
        };
        menuPressedStops = new float[]{0.0f, 0.35f, 0.6f, 0.8f, 1.0f};
        menuSeparatorColors = new int[]{Color.rgb(0x00, 0x21, 0x5a), Color.rgb(0x64, 0x51, 0xc9)};
        menuSeparatorStops = new float[]{0.0f, 1.0f};
        menuHighlightColors = new int[]{
                Color.rgb(0x85, 0x72, 0xe8), Color.rgb(0x65, 0x51, 0xc9),
                Color.rgb(0x01, 0x31, 0x84), Color.rgb(0x00, 0x21, 0x5a)
        };
        menuHighlightStops = new float[]{0.0f, 0.6f, 0.85f, 1.0f};

        listGradientColors = new int[]{
                Color.rgb(0xe7, 0xe5, 0xf4), Color.rgb(0xd0, 0xce, 0xea),
                Color.rgb(0xad, 0xb4, 0xd3), Color.rgb(0x8b, 0x9d, 0xc1), Color.rgb(0x9a, 0xb7, 0xf1)
        };
        // Five colors at even 0.25 steps; the colors and stops arrays must keep the same length,
        // here five each.
        listGradientStops = new float[]{0.0f, 0.25f, 0.5f, 0.75f, 1.0f};

        fallbackColor = 0xFF656F8D;
        // fallbackColors repeat the first and last key-bottom colors, 0x555A72 and 0x1F2946, with
        // full alpha.
        fallbackColors = new int[]{0xFF555A72, 0xFF1F2946};

        // Set explicitly to false, unlike the true that ThemeColors.applyPalette writes for
        // palette themes.
        nightMode = false;
    }
}
