/*
 * Builds a fixed pink palette by assigning the base theme's color, gradient and stop fields in its
 * constructor, area by area. Most surfaces use gradients of three to five colors whose stops
 * arrays match their colors arrays in length. Several values are shared between areas: 0x5A001E
 * serves as text and border color for the toolbar, popups and menu, and the sidebar repeats the
 * key-top gradient. No background override is made here, so that behavior comes from the base
 * theme.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class PinkTheme extends ThemeBase {

    public PinkTheme() {
        // === Accent colors ===
        accentColorStart = accentColorStartCopy = Color.rgb(0, 0, 0);
        // Accent values go into both the field and its Copy counterpart, so each pair starts out
        // equal; the end and mid accents are white, the start and minor accents black.
        accentColorEnd = accentColorEndCopy = Color.rgb(255, 255, 255);
        accentColorMid = accentColorMidCopy = Color.rgb(255, 255, 255);
        accentColorMinor = accentColorMinorCopy = Color.rgb(0, 0, 0);
        
        statusBarColor = Color.rgb(55, 55, 55);

        // === Key surfaces ===
        keyTopGradientColors = new int[]{
                Color.rgb(0xFF, 0xFB, 0xFD),  // #FFFBFD
                Color.rgb(0xFB, 0xDC, 0xEC),  // #FBDCEC
                Color.rgb(0xFA, 0xC0, 0xDD)   // #FAC0DD
        };
        // With stops at 0, 0.6 and 1, the two lightest pinks take the first 60% of the key, and
        // the last 40% shifts to the deeper #FAC0DD.
        keyTopGradientStops = new float[]{0.0f, 0.6f, 1.0f};
        keyTopTextColor = Color.rgb(0x12, 0x00, 0x06);
        // The dark theme uses a transparent 0 here; both pressed colors in this theme are opaque
        // pinks close to their key faces.
        keyTopPressedColor = Color.rgb(0xFF, 0xD8, 0xEB);
        
        keyBottomGradientColors = new int[]{
                Color.rgb(0xE3, 0x61, 0x8C),  // #E3618C
                Color.rgb(0xB8, 0x3B, 0x65),  // #B83B65
                Color.rgb(0x79, 0x03, 0x2B)   // #79032B
        };
        keyBottomGradientStops = new float[]{0.0f, 0.6f, 1.0f};
        keyBottomTextColor = Color.rgb(0x12, 0x00, 0x06);
        keyBottomPressedColor = Color.rgb(0xE3, 0x65, 0x8F);
        
        keyPressGradientColors = new int[]{
                Color.rgb(0xF1, 0x29, 0xA8),  // #F129A8
                Color.rgb(0x7D, 0x02, 0x03)   // #7D0203
        };
        keyPressGradientStops = new float[]{0.0f, 1.0f};
        keyPressTextColor = Color.rgb(0x12, 0x00, 0x06);

        // Both entries are the same gray, giving a uniform fill identical to the dark theme's.
        keyGradientDarkColors = new int[] {
            Color.rgb(49, 48, 50),  Color.rgb(49, 48, 50)
        };
        keyGradientDarkStops = new float[] {0f, 1f};  

        keyLabelColor = Color.rgb(255, 255, 255);

        // === Candidates ===
        candidateGradientColors = new int[]{
                Color.rgb(0xF5, 0xE6, 0xEB),  // #F5E6EB
                Color.rgb(0xF1, 0xDB, 0xE3),  // #F1DBE3
                Color.rgb(0xE9, 0xCE, 0xD7)   // #E9CED7
        };
        // Evenly spaced stops at 0, 0.5 and 1 give each of the two transitions half the candidate
        // bar.
        candidateGradientStops = new float[]{0.0f, 0.5f, 1.0f};
        candidateTextColor = Color.rgb(0xAC, 0xA9, 0xA9);
        candidateBorderColor = Color.rgb(0x2E, 0x2E, 0x2E);

        // === Toolbar ===
        toolbarGradientColors = new int[]{
                Color.rgb(0xFF, 0xFF, 0xFF),  // #FFFFFF
                Color.rgb(0xF1, 0x9A, 0xE0),  // #F19AE0
                Color.rgb(0xBF, 0x6E, 0xAF),  // #BF6EAF
                Color.rgb(0x87, 0x38, 0x77)   // #873877
        };
        toolbarGradientStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        toolbarTextColor = Color.rgb(0x5A, 0x00, 0x1E);
        toolbarShadowColors = new int[]{
                Color.rgb(0x31, 0x23, 0x28),  // #312328
                Color.rgb(0x4C, 0x35, 0x41),  // #4C3541
                Color.rgb(0x69, 0x50, 0x5A),  // #69505A
                Color.rgb(0xB3, 0x95, 0x9F)   // #B3959F
        };
        toolbarShadowStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        toolbarAccentColor = Color.rgb(0x5A, 0x00, 0x1E);

        // === Popups ===
        popupTextColor = Color.rgb(0x80, 0x53, 0x62);
        popupBorderColor = Color.rgb(0x5A, 0x00, 0x1E);
        popupHighlightColors = new int[]{
                Color.rgb(0xF5, 0xDC, 0xF1),  // #F5DCF1
                Color.rgb(0xD1, 0x7D, 0xC0),  // #D17DC0
                Color.rgb(0xF4, 0x86, 0xDE)   // #F486DE
        };
        // The ramp runs from light to dark over the first 60%, then turns back toward a brighter
        // pink by the end.
        popupHighlightStops = new float[]{0.0f, 0.6f, 1.0f};
        popupHighlightTextColor = Color.rgb(0x5A, 0x00, 0x1E);

        // === Sidebar ===
        keyPressedGradientColors = new int[]{
                Color.rgb(0xF1, 0x29, 0xA8),  // #F129A8
                Color.rgb(0x7D, 0x02, 0x03)   // #7D0203
        };
        keyPressedGradientStops = new float[]{0.0f, 1.0f};
        keyPressedTextColor = Color.rgb(0x5A, 0x00, 0x1E);
        sidebarGradientColors = new int[]{
                Color.rgb(0xFF, 0xFB, 0xFD),  // #FFFBFD
                Color.rgb(0xFB, 0xDC, 0xEC),  // #FBDCEC
                Color.rgb(0xFA, 0xC0, 0xDD)   // #FAC0DD
        };
        sidebarGradientStops = new float[]{0.0f, 0.6f, 1.0f};
        sidebarTextColor = Color.rgb(0x80, 0x53, 0x62);

        // === Main Menu ===
        menuGradientColors = new int[]{
                Color.rgb(0xF5, 0xDC, 0xF1),  // #F5DCF1
                Color.rgb(0xE2, 0xA7, 0xD7),  // #E2A7D7
                Color.rgb(0xD1, 0x7D, 0xC0),  // #D17DC0
                Color.rgb(0xF4, 0x86, 0xDE)   // #F486DE
        };
        // Four stops at 0, 0.3, 0.6 and 1 pair with the four menu colors; menuShadowStops, set
        // next, also has four entries but uses its own spacing.
        menuGradientStops = new float[]{0.0f, 0.3f, 0.6f, 1.0f};
        menuShadowStops = new float[]{0.0f, 0.35f, 0.7f, 1.0f};
        menuTextColor = Color.rgb(0x5A, 0x00, 0x1E);
        menuPressedColors = new int[]{
                Color.rgb(0xF7, 0x90, 0x90),  // #F79090
                Color.rgb(0xA4, 0x23, 0x23),  // #A42323
                Color.rgb(0x9C, 0x02, 0x03),  // #9C0203
                Color.rgb(0xC0, 0x13, 0x50),  // #C01350
                Color.rgb(0xE4, 0x28, 0x9F)   // #E4289F
        };
        // Five stops for five pressed colors; the widest span, 0 to 0.35, carries the fade from
        // #F79090 to #A42323.
        menuPressedStops = new float[]{0.0f, 0.35f, 0.6f, 0.8f, 1.0f};
        // The separator reverses the pressed-key pair, running from #7D0203 to #F129A8.
        menuSeparatorColors = new int[]{
                Color.rgb(0x7D, 0x02, 0x03),  // #7D0203
                Color.rgb(0xF1, 0x29, 0xA8)   // #F129A8
        };
        menuSeparatorStops = new float[]{0.0f, 1.0f};
        menuHighlightColors = new int[]{
                Color.rgb(0xFF, 0xBA, 0xBA),  // #FFBABA
                Color.rgb(0xF3, 0x7F, 0x7F),  // #F37F7F
                Color.rgb(0xA6, 0x01, 0x01),  // #A60101
                Color.rgb(0x6B, 0x03, 0x03)   // #6B0303
        };
        menuHighlightStops = new float[]{0.0f, 0.6f, 0.85f, 1.0f};

        // === Listbox ===
        listGradientColors = new int[]{
                Color.rgb(0xF5, 0xDC, 0xF1),  // #F5DCF1
                Color.rgb(0xF8, 0xBF, 0xED),  // #F8BFED
                Color.rgb(0xE2, 0x9D, 0xD5),  // #E29DD5
                Color.rgb(0xD1, 0x7D, 0xC0),  // #D17DC0
                Color.rgb(0xF4, 0x86, 0xDE)   // #F486DE
        };
        // Five colors at stops 0.25 apart give four equal bands in the list background.
        listGradientStops = new float[]{0.0f, 0.25f, 0.5f, 0.75f, 1.0f};

        // === Fallback Colors ===
        fallbackColor = 0xffe9789b;
        // The two fallback colors equal the first and last key-bottom gradient colors, #E3618C and
        // #79032B, each with an opaque ff alpha byte.
        fallbackColors = new int[]{
                0xffe3618c,
                0xff79032B
        };
        nightMode = false;
    }
}
