/*
 * Builds a fixed dark palette by assigning the base theme's color, gradient and stop fields in its
 * constructor, grouped by the keyboard area each set styles. Gradient fields come in pairs: a
 * colors array and a stops array of equal length, with stop i placing color i along the fill.
 * Unlike the skin themes, it reports a custom background.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class DarkTheme extends ThemeBase {

    public DarkTheme() {

        // Each chained assignment writes the accent value into both its field and its Copy
        // counterpart, so the two start out equal.
        accentColorStart = accentColorStartCopy = Color.rgb(0, 0, 0);
        accentColorEnd = accentColorEndCopy = Color.rgb(255, 255, 255);
        accentColorMid = accentColorMidCopy = Color.rgb(255, 255, 255);
        accentColorMinor = accentColorMinorCopy = Color.rgb(0, 0, 0);
        
        statusBarColor = Color.rgb(44, 44, 44);

        // === Key surfaces === 
        keyTopGradientColors = new int[]{
                Color.rgb(140, 140, 140),
                Color.rgb(73, 73, 73)
        };
        // Two stops at 0 and 1 spread the two colors evenly from one edge to the other.
        keyTopGradientStops = new float[]{0.0f, 1.0f};
        keyBottomGradientColors = new int[]{
                Color.rgb(75, 75, 75),
                Color.rgb(18, 18, 18)
        };
        keyBottomGradientStops = new float[]{0.0f, 1.0f};

        keyTopTextColor = Color.rgb(0, 0, 0);
        // A color int of 0 has zero alpha, so the pressed top color is fully transparent here.
        keyTopPressedColor = 0;
        
        keyBottomTextColor = Color.rgb(0, 0, 0);
        keyBottomPressedColor = 0;
        
        // The same blue pair is reused for the sidebar's pressed keys and the pressed menu entry,
        // and reversed for the menu separator.
        keyPressGradientColors = new int[] {
            Color.rgb(114, 153, 211), Color.rgb(41, 64, 100)
        };
        keyPressGradientStops = new float[] {0f, 1f};  


        keyPressTextColor = Color.rgb(0, 0, 0);

        // Both entries are the same color, so this gradient is uniform across its length.
        keyGradientDarkColors = new int[] {
            Color.rgb(49, 48, 50),  Color.rgb(49, 48, 50)
        };
        keyGradientDarkStops = new float[] {0f, 1f};  

        keyLabelColor = Color.rgb(255, 255, 255);

        // === Candidates === 
        candidateGradientColors = new int[]{
                Color.rgb(232, 232, 232),
                Color.rgb(186, 186, 186)
        };
        candidateGradientStops = new float[]{0.0f, 1.0f};
        candidateTextColor = Color.rgb(174, 174, 174);
        candidateBorderColor = Color.rgb(45, 45, 45);

        // === Toolbar === 
        toolbarGradientColors = new int[]{
                Color.rgb(0xF6, 0xF6, 0xF6), // #F6F6F6
                Color.rgb(0xD6, 0xD6, 0xD6), // #D6D6D6
                Color.rgb(0xC0, 0xC0, 0xC0), // #C0C0C0
                Color.rgb(0x8B, 0x8B, 0x8B)  // #8B8B8B
        };
        // Stops at 0.2 and 0.8 confine the first and last transitions to the outer fifths. Across
        // the middle 60%, the fill blends from #D6D6D6 to #C0C0C0, so halfway along it sits near
        // #CBCBCB.
        toolbarGradientStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        toolbarTextColor = Color.rgb(56, 68, 85);
        toolbarShadowColors = new int[]{
                Color.rgb(0x21, 0x23, 0x28),    // #212328
                Color.rgb(0x42, 0x46, 0x4b),    // #42464b
                Color.rgb(0x63, 0x69, 0x72),    // #636972
                Color.rgb(0xa0, 0xa8, 0xb5)
        };
        toolbarShadowStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        toolbarAccentColor = Color.rgb(0x00, 0x00, 0x00);

        // === Popups === 
        popupTextColor = Color.rgb(0, 0, 0);
        popupBorderColor = Color.rgb(0, 0, 0);
        popupHighlightColors = new int[]{
                Color.rgb(238, 238, 238),  // #EEEEEE
                Color.rgb(187, 187, 187)   // #BBBBBB
        };
        popupHighlightStops = new float[]{0f, 1f};


        popupHighlightTextColor = Color.rgb(56, 68, 85);

        // === Sidebar === 
        keyPressedGradientColors = new int[] {
            Color.rgb(114, 153, 211), Color.rgb(41, 64, 100)
        };
        keyPressedGradientStops = new float[] {0f, 1f};  
        keyPressedTextColor = Color.rgb(56, 68, 85);
        sidebarGradientColors = new int[]{
                Color.rgb(140, 140, 140),  // #8C8C8C
                Color.rgb(73, 73, 73)     // #494949
        };
        sidebarGradientStops = new float[]{0f, 1f};  
        sidebarTextColor = Color.rgb(0, 0, 0);

        // === Main Menu === 
        menuGradientColors = new int[]{
                Color.rgb(238, 238, 238),  // #EEEEEE
                Color.rgb(187, 187, 187)   // #BBBBBB
        };
        menuGradientStops = new float[]{ 0f, 1f};
        menuShadowStops = new float[]{0f, 1f}; 
        menuTextColor = Color.rgb(56, 68, 85);
        menuPressedColors = new int[] {
             Color.rgb(114, 153, 211), Color.rgb(41, 64, 100),
        };
        menuPressedStops = new float[] {
           0.0f, 1.0f
        };
        menuSeparatorColors= new int[] {
           Color.rgb(41, 64, 100), Color.rgb(114, 153, 211)
        };
        menuSeparatorStops = new float[] {0f, 1f};
        menuHighlightColors = new int[] {
           Color.rgb(0x8A, 0xAE, 0xE3), Color.rgb(0x6C, 0x91, 0xC9), Color.rgb(0x41, 0x5C, 0x87), Color.rgb(0x21, 0x36, 0x57)
        };
        // The first color blends into the second over 60% of the length, leaving the last 40% for
        // the two darker blues.
        menuHighlightStops = new float[] {0f, 0.6f, 0.85f, 1f};

        // === Listbox === 
        listGradientColors = new int[]{
                Color.rgb(238, 238, 238),  // #EEEEEE
                Color.rgb(187, 187, 187)   // #BBBBBB
        };
        listGradientStops = new float[]{0f, 1f };

        // === Fallback Colors === 
        fallbackColor = 0xff303030;
        // Fallback values are written as ARGB literals with an ff alpha byte, so they are fully
        // opaque.
        fallbackColors = new int[]{
                0xff616161,
                0xff1e1e1e
        };
        nightMode = false;
    }

    /**
     * Returns true unconditionally, unlike SkinTheme, which fixes this to false.
     */
    @Override
    public boolean hasCustomBackground() {
        return true;
    }

}
