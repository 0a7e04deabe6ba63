package com.taltero.mobile.core.theme;

/**
 * The twelve colors of a flat palette theme, in the order the themes pass them
 * (BACKGROUND, ACCENT_LIGHT, ACCENT, ACCENT_DARK, SURFACE, ACCENT_PALE, ACCENT_SOFT, SURFACE_ALT,
 * TEXT_ACCENT, TEXT_PRIMARY, OVERLAY, ICON). ThemeColors.applyPalette reads them by role.
 */
final class ThemePalette {
    /** Key tops, popup highlight, sidebar, menu and list fill. */
    final int primary;
    /** Key top, candidate and popup text. */
    final int secondary;
    /** Key bottoms and the fallback fill. */
    final int tertiary;
    /** Pressed keys, menu accents and the candidate line. */
    final int accent;
    /** Key label, preview text and icon tint (accentColorStart): TEXT_ACCENT. */
    final int background;
    /** Keyboard background (statusBarColor). */
    final int statusBar;
    /** The dark key gradient. */
    final int dark;
    /** Candidate bar fill. */
    final int light;
    /** Candidate border. */
    final int border;
    /** Menu border and highlight tint. */
    final int overlay;

    /**
     * SURFACE and ICON are taken in their positions but no theme field uses them.
     */
    ThemePalette(int primary, int secondary, int tertiary, int accent, int surface,
            int statusBar, int dark, int light, int background, int border, int overlay, int icon) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.accent = accent;
        this.background = background;
        this.statusBar = statusBar;
        this.dark = dark;
        this.light = light;
        this.border = border;
        this.overlay = overlay;
    }
}
