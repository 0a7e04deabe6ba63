/*
 * Builds a fixed set of drawing values for the candidate list from resources and a theme. These
 * are a highlighted list selector, the gradient colors and stops, the text and border colors,
 * background and recommended colors chosen by candidate type, a half-transparent copy of the
 * border color, and text and line heights chosen by font size. Every field is final and set once
 * in the constructor, so a changed theme, type or size needs a new instance.
 */
package com.taltero.mobile.core.common;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.taltero.mobile.core.theme.ThemeBase;
import com.welralin.atokmobile.service.R;

public class CandidateStyle {
    /**
     * Platform list selector drawable, forced by the state set below into its enabled, focused and
     * pressed look.
     */
    public final Drawable selector;
    /**
     * The same array object the theme holds, as is positions; nothing is copied here.
     */
    public final int[] colors;
    public final float[] positions;
    public final int tintColor;
    public final int baseColor;
    public final int backgroundColor;
    public final int recommendedColor;
    public final int dimmedColor;
    public final float textHeight;
    public final float lineHeight;

    public CandidateStyle(Resources resources, int candidateType,
                          int candidateFontSize,
                          ThemeBase theme) {

        selector = resources.getDrawable(android.R.drawable.list_selector_background);
        selector.setState(
                new int[] {
                        android.R.attr.state_enabled,
                        android.R.attr.state_focused,
                        android.R.attr.state_window_focused,
                        android.R.attr.state_pressed
                });

        colors = theme.candidateGradientColors;
        positions= theme.candidateGradientStops;
        tintColor = theme.candidateTextColor;
        baseColor = theme.candidateBorderColor;

        // A type of 1 picks candidate_background, and every other value picks the type2
        // background; the recommended color is the same either way.
        if (candidateType == 1) {
            backgroundColor = resources.getColor(R.color.candidate_background);
            recommendedColor = resources.getColor(R.color.candidate_recommended);
        } else {
            backgroundColor = resources.getColor(R.color.candidate_background_type2);
            recommendedColor = resources.getColor(R.color.candidate_recommended);
        }

        // Half the alpha of the base color, keeping its RGB.
        int alpha = (baseColor >> 24) & 0xFF;
        // Arithmetic binds before the shift and minus binds before the mask. For base 0xFF336699
        // the alpha is 255, 255*50/100 is 127 by integer division, and the result is 0x7F336699.
        dimmedColor = (alpha * 50 / 100 << 24) | ((1 << 24) - 1 & baseColor);

        // Sizes 1 and 2 give a line one step taller than the text; 3 and 4 use equal heights; any
        // other value behaves like 2.
        switch (candidateFontSize) {
        case 1:
            textHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_small);
            lineHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_normal);
            break;
        case 2:
            textHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_normal);
            lineHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_big);
            break;
        case 3:
            textHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_big);
            lineHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_big);
            break;
        case 4:
            textHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_king);
            lineHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_king);
            break;
        default:
            textHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_normal);
            lineHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_big);
            break;
        }
    }
}
