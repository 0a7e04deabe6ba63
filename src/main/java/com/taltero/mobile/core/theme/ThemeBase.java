/*
 * Holds the colour set that every keyboard theme exposes, as public fields that subclasses fill in
 * their constructors and callers read directly. Gradients are stored as parallel colour and stop
 * arrays, and the few getters pick the ends of those arrays. The empty hook and flag methods give
 * defaults that a subclass may override. ThemeManager calls initResources when a theme is selected
 * and release before the next selection, and nightMode decides which series the theme counts as.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public abstract class ThemeBase {
    /**
     * Color.argb(255, 53, 56, 57) is 0xFF353839. This field and the next two keep their initial
     * values unless a subclass assigns them, and neither DefaultTheme nor YellowTheme does.
     */
    public int backgroundColor = Color.argb(255, 53, 56, 57);
    public int hintColor = 0xFF141414;
    public int highlightColor = 0xFFF8FCFF;

    public int accentColorStart;
    public int accentColorEnd;
    public int accentColorMid;
    public int accentColorMinor;
    public int accentColorStartCopy;
    public int accentColorEndCopy;
    public int accentColorMidCopy;
    public int accentColorMinorCopy;
    /**
     * Neither DefaultTheme nor YellowTheme assigns this field, so in those themes it stays 0,
     * which is fully transparent black.
     */
    public int accentColorBase;
    public int statusBarColor;

    public int[] keyTopGradientColors;
    public float[] keyTopGradientStops;
    public int keyTopTextColor;
    public int keyTopPressedColor;
    public int[] keyBottomGradientColors;
    public float[] keyBottomGradientStops;
    public int keyBottomTextColor;
    public int keyBottomPressedColor;
    public int[] keyPressGradientColors;
    public float[] keyPressGradientStops;
    public int keyPressTextColor;
    public int[] keyGradientDarkColors;
    public float[] keyGradientDarkStops;
    public int keyLabelColor;

    public int[] candidateGradientColors;
    public float[] candidateGradientStops;
    public int candidateTextColor;
    public int candidateBorderColor;
    public int candidateLineColor;
    public int candidateIndicatorColor;
    public int toolbarBorderColor;
    public int[] toolbarGradientColors;
    public float[] toolbarGradientStops;
    public int toolbarTextColor;
    public int[] toolbarShadowColors;
    public float[] toolbarShadowStops;
    public int toolbarAccentColor;
    public int[] popupShadowColors;

    public int popupTextColor;
    public int popupBorderColor;
    public int[] popupHighlightColors;
    public float[] popupHighlightStops;
    public int popupHighlightTextColor;
    public int[] keyPressedGradientColors;
    public float[] keyPressedGradientStops;
    public int keyPressedTextColor;
    public int[] sidebarGradientColors;
    public float[] sidebarGradientStops;
    public int sidebarTextColor;

    public int[] menuGradientColors;
    public float[] menuGradientStops;
    public float[] menuShadowStops;
    public int menuTextColor;
    public int menuBorderColor;
    public int[] menuPressedColors;
    public float[] menuPressedStops;
    public int menuSelectedTint;
    public int[] menuSeparatorColors;
    public float[] menuSeparatorStops;
    public int[] menuHighlightColors;
    public float[] menuHighlightStops;
    public int menuHighlightTint;
    public int[] listGradientColors;
    public float[] listGradientStops;

    /**
     * These are protected, unlike the colour fields. Outside the package and subclasses they are
     * read through isDarkTheme, getAlternateTheme and the two fallback getters.
     */
    protected boolean nightMode;
    protected int fallbackColor;
    protected int[] fallbackColors;

    public ThemeBase() {
    }

    public final int getKeyTopStart() {
        // Requires keyTopGradientColors to be set and non-empty, otherwise this throws. For
        // DefaultTheme it returns 0xFFF2F2F2.
        return keyTopGradientColors[0];
    }

    public final int getStatusBarColor() {
        return statusBarColor;
    }

    public final int getKeyBottomStart() {
        return keyBottomGradientColors[0];
    }

    public final int getKeyBottomEnd() {
        // Returns the last element of the array. With YellowTheme's {0xFFFF9C3C, 0xFFD36900} this
        // gives 0xFFD36900, while getKeyBottomStart gives 0xFFFF9C3C.
        return keyBottomGradientColors[keyBottomGradientColors.length - 1];
    }

    public int[] getFallbackColors() {
        // Returns the array itself, so a caller that writes into it changes this theme.
        return fallbackColors;
    }

    public int getFallbackColor() {
        return this.fallbackColor;
    }

    /**
     * A no-op hook. ThemeManager.releaseCurrent calls it on the outgoing theme before another is
     * selected.
     */
    void release() {
    }

    /**
     * A no-op hook. ThemeManager.selectTheme calls it with the context on every theme it returns,
     * including cached ones it has just released.
     */
    void initResources(Context context) {
    }

    public boolean hasCustomBackground() {
        return false;
    }

    public boolean hasShadow() {
        return false;
    }

    public boolean hasPressAnimation() {
        return false;
    }

    public Bitmap loadBackgroundImage(Context context) {
        return null;
    }

    /**
     * True when the keyboard view should draw its keys without its top padding. No theme does.
     */
    public boolean ignoresTopPadding() {
        return false;
    }

    /**
     * 現在のテーマ系列の先頭のテーマを新しく生成して返す。
     *
     * @return 先頭のテーマ
     */
    public ThemeBase getAlternateTheme() {
        // The choice matches index 0 of each ThemeManager list: LightGreyTheme heads the night
        // list and DefaultTheme heads the other. Each call builds a new object rather than
        // returning the cached one.
        return nightMode ? new LightGreyTheme() : new DefaultTheme();
    }

    /**
     * 現在のテーマが新テーマ系列に属するならTrueを返す。
     *
     * @return 新テーマ系列かどうか
     */
    public boolean isDarkTheme() {
        // ThemeManager checks this value on the first cached theme against the requested series to
        // decide whether to drop its cache.
        return nightMode;
    }
}
