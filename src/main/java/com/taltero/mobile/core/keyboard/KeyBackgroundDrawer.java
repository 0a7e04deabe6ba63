/*
 * Paints key backgrounds for each key role from the current theme's colors. Each get*Style method
 * starts from baseStyle's shared pressed and stroke settings, then overrides fill, gradient and
 * border colors, with dark-theme and custom-background variants. drawKeyBackground casts the style
 * to GradientKeyStyle, picks normal, active or pressed colors, and draws rounded, tab-like or
 * plain rectangles. getColorFilter tints switch-key icons in dark themes with one of two MULTIPLY
 * filters built in the constructor.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.taltero.mobile.core.common.GraphicsUtil;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.theme.ThemeColors;

/**
 * キーの背景をテーマに応じて描画するオブジェクト
 */
final class KeyBackgroundDrawer extends KeyRenderer {

    /**
     * Both are reused on every draw; mBounds is reset from bounds and then inset or reshaped in
     * place.
     */
    private final Paint borderPaint = new Paint();
    private final RectF mBounds = new RectF();

    /**
     * MULTIPLY darkens icon pixels by the filter color. The pressed filter uses the candidate
     * border color with a custom background, and the first toolbar shadow color otherwise.
     */
    private final PorterDuffColorFilter pressedIconFilter;
    private final PorterDuffColorFilter normalIconFilter;

    /**
     * Gap between the icon's bottom and the key's bottom. It changes only when a launch key with
     * an icon is drawn, so a later key without an icon reuses the last value.
     */
    private int iconInset;

    KeyBackgroundDrawer(Resources res, ThemeBase theme, boolean plainLabels, boolean plainKeys) {
        super(res, theme, plainLabels, plainKeys);

        if (this.theme.hasCustomBackground()) {
            pressedIconFilter = new PorterDuffColorFilter(
                    theme.candidateBorderColor, PorterDuff.Mode.MULTIPLY);
        } else {
            pressedIconFilter = new PorterDuffColorFilter(
                    theme.toolbarShadowColors[0], PorterDuff.Mode.MULTIPLY);
        }

        normalIconFilter = new PorterDuffColorFilter(
                ThemeColors.GRAY, PorterDuff.Mode.MULTIPLY);

        iconInset = 0;
    }


    /** 各スタイル共通の値を設定したスタイルを生成 */
    private KeyStyle.GradientKeyStyle baseStyle() {
        // Values common to every role: press gradient and border, accent stroke, and a grey shadow
        // at alpha 200.
        KeyStyle.GradientKeyStyle style = new KeyStyle.GradientKeyStyle();
        style.pressedColors = theme.keyPressGradientColors;
        style.pressedPositions = theme.keyPressGradientStops;
        style.pressedBorderColor = theme.keyPressTextColor;
        style.strokeColor = theme.accentColorMid;
        style.shadowColor = Color.argb(200, 100, 100, 100);
        return style;
    }


    @Override
    protected KeyStyle getNormalStyle() {
        KeyStyle.GradientKeyStyle style = baseStyle();

        if (theme.hasCustomBackground()) {
            style.fillColor = theme.accentColorMid;
        } else {
            style.fillColor = theme.accentColorStart;
        }

        style.colors = theme.keyTopGradientColors;
        style.positions = theme.keyTopGradientStops;
        style.borderColor = theme.keyTopTextColor;
        style.glowColor = theme.keyTopPressedColor;

        return style;
    }

    @Override
    protected KeyStyle getSpecialStyle() {
        KeyStyle.GradientKeyStyle style = baseStyle();

        style.fillColor = theme.accentColorMid;

        style.colors = theme.keyBottomGradientColors;
        style.positions = theme.keyBottomGradientStops;
        style.borderColor = theme.keyBottomTextColor;
        style.glowColor = theme.keyBottomPressedColor;

        return style;
    }

    @Override
    protected KeyStyle getTabStyle() {
        KeyStyle.GradientKeyStyle style = baseStyle();

        style.fillColor = theme.accentColorStart;

        style.colors = theme.toolbarGradientColors;
        style.positions = theme.toolbarGradientStops;
        style.borderColor = theme.toolbarTextColor;
        // Dark themes draw the tab border in the toolbar border color; with a custom background,
        // the fill switches to the candidate border color too.
        if (theme.isDarkTheme()) {
            if (theme.hasCustomBackground()) {
                style.fillColor = theme.candidateBorderColor;
            }
            style.borderColor = theme.toolbarBorderColor;
        }

        return style;
    }

    @Override
    protected KeyStyle getSwitchStyle() {
        KeyStyle.GradientKeyStyle style = baseStyle();

        style.fillColor = theme.accentColorStart;

        style.colors = theme.toolbarGradientColors;
        style.positions = theme.toolbarGradientStops;
        style.borderColor = theme.toolbarTextColor;
        style.pressedBorderColor = theme.toolbarTextColor;
        if (theme.isDarkTheme()) {
            // The chained assignment sets both fill and shadow to gray.
            style.fillColor =
                    style.shadowColor = ThemeColors.GRAY;

            if (theme.hasCustomBackground()) {
                style.strokeColor = theme.candidateBorderColor;
            } else {
                style.strokeColor = theme.toolbarShadowColors[0];
            }

            style.borderColor = theme.toolbarBorderColor;
            style.pressedBorderColor = theme.toolbarBorderColor;
        }

        return style;
    }

    @Override
    protected KeyStyle getHeadStyle() {
        KeyStyle.GradientKeyStyle style = baseStyle();

        style.fillColor = 0xFFFFFFFF;

        int color = 0xFF313032;
        // Normal and pressed colors share one array, so pressing a head key draws the same flat
        // dark fill.
        style.colors = new int[]{color, color};
        style.pressedColors = style.colors;

        return style;
    }

    @Override
    protected KeyStyle getSymbolStyle() {
        KeyStyle.GradientKeyStyle style = baseStyle();

        style.colors = theme.keyGradientDarkColors;
        style.positions = theme.keyGradientDarkStops;
        style.fillColor = theme.keyLabelColor;
        if (theme.isDarkTheme()) {
            style.borderColor = theme.keyBottomTextColor;
            style.pressedColors = theme.keyPressGradientColors;
            style.pressedBorderColor = theme.keyPressTextColor;

            if (theme.hasCustomBackground()) {
                style.fillColor = theme.keyBottomGradientColors[0];
            }
        }

        return style;
    }


    /** キーを描画 */
    @Override
    protected void drawKeyBackground(Canvas canvas, FlickKey key, RectF bounds, int offset,
                           KeyStyle style, boolean darken) {

        // Any other KeyStyle subclass would fail this cast, so each get*Style here returns a
        // GradientKeyStyle.
        final KeyStyle.GradientKeyStyle gradStyle = (KeyStyle.GradientKeyStyle) style;
        final Paint   fill       = textPaint;
        final Paint   stroke     = borderPaint;
        final RectF   rect       = mBounds;
        final boolean active     = isActiveSwitch(key);
        final boolean highlight  = hasVisibleLabel(key, darken);
        // landscape holds the theme's dark flag, so launch is true only for switch keys in a dark
        // theme.
        final boolean landscape  = theme.isDarkTheme();
        final boolean launch     = isSwitchKey(key) && landscape;
        final boolean customBack = theme.hasCustomBackground();

        rect.set(bounds);

        int[] colors      = gradStyle.colors;
        float[] positions = gradStyle.positions;
        int borderColor   = gradStyle.borderColor;
        int glowColor     = gradStyle.glowColor;

        // 必要であれば、アクティブキーの状態に合わせてカラーの選択を変える
        if (active) {
            colors = theme.toolbarShadowColors;
            positions = theme.toolbarShadowStops;
            borderColor = gradStyle.borderColor;
            glowColor = gradStyle.glowColor;
        } else if (highlight) {
            colors = gradStyle.pressedColors;
            positions = gradStyle.pressedPositions;
            borderColor = gradStyle.pressedBorderColor;
            glowColor = gradStyle.pressedGlowColor;
        }

        // 選択色の設定
        if ((key.style == KeyRole.NORMAL) && key.on) {
            borderColor = theme.popupTextColor;
            if (landscape && !active && !highlight && !customBack) {
                colors = theme.popupHighlightColors;
            }
        }


        // Dark themes fill flat with the first color. Otherwise the fill is a top-to-bottom
        // gradient unless plainLabels is set; a plain active key uses colors[2], so that array
        // needs at least three entries.
        if (landscape) {
            fill.setColor(colors[0]);
        } else if (!plainLabels) {
            final LinearGradient gradient = new LinearGradient(
                    bounds.left, bounds.top, bounds.left, bounds.bottom,
                    colors, positions, Shader.TileMode.CLAMP);
            fill.setShader(gradient);
        } else if (active) {
            // プレーンラベルでアクティブな場合は 3 番目の色で塗る
            fill.setColor(colors[2]);
        } else {
            fill.setColor(colors[0]);
        }

        stroke.setColor(borderColor);

        // Draws the border, insets one step, optionally adds a glow ring and insets again, then
        // fills, giving nested rounded rectangles with corner radius offset. In dark themes,
        // flickMode 9 keys skip the border ring.
        if ((isPlainKey(key) && !launch) || (key.flickMode == 9)) {

            if ((key.flickMode == 9) && landscape) {
                if (customBack) {
                    fill.setColor(theme.keyBottomGradientColors[0]);
                }
            } else {

                canvas.drawRoundRect(rect, offset, offset, stroke);
                GraphicsUtil.insetRect(rect);

            }

            if (!plainLabels && (glowColor != 0)) {
                stroke.setColor(glowColor);
                canvas.drawRoundRect(rect, offset, offset, stroke);
                GraphicsUtil.insetRect(rect);
            }

            canvas.drawRoundRect(rect, offset, offset, fill);

        } else if (launch) {
            stroke.setColor(gradStyle.colors[0]);
            canvas.drawRect(rect, stroke);

            Rect iconBounds = null;
            if (key.icon != null) {
                iconBounds = fitIconBounds(key.icon.getCurrent(), key,
                        new Rect(
                                (int) bounds.left, (int) bounds.top,
                                (int) bounds.right, (int) bounds.bottom));
                iconInset = (int) (rect.bottom - iconBounds.bottom);
            }

            final int borderHeight = 1;
            // 4 px per density step, e.g. 12 at density 3.
            final int tabHeight = density * 4;


            // Saves the outline color so the stroke returns to it after the top line.
            int savedColor = stroke.getColor();

            float savedBottom = rect.bottom;
            stroke.setColor(borderColor);
            rect.bottom = rect.top + borderHeight;
            canvas.drawRect(rect, stroke);

            stroke.setColor(savedColor);
            rect.bottom = savedBottom;

            if (active) {

                // The bar is iconInset tall when that is positive and smaller than tabHeight, and
                // tabHeight tall otherwise; e.g. an inset of 8 with tabHeight 12 gives an 8 px
                // bar.
                if ((tabHeight > iconInset) && (iconInset > 0)) {
                    rect.top = rect.bottom - iconInset;
                } else {
                    rect.top = rect.bottom - tabHeight;
                }

                canvas.drawRect(rect, fill);
            } else {

                stroke.setColor(borderColor);
                rect.top = rect.bottom - borderHeight;
                canvas.drawRect(rect, stroke);
            }

            // Covers the icon's area with the style's first color, painting over any bar drawn
            // beneath it.
            if (iconBounds != null) {
                rect.set(iconBounds);
                fill.setColor(gradStyle.colors[0]);
                canvas.drawRect(rect, fill);
            }
        } else {
            // Other keys get a square border, one inset step, then the fill.
            canvas.drawRect(rect, stroke);
            GraphicsUtil.insetRect(rect);
            canvas.drawRect(rect, fill);
        }

    }




    @Override
    protected ColorFilter getColorFilter(FlickKey key) {
        // Only switch keys with an icon in a dark theme are tinted; pressed or flagged keys get
        // the pressed filter.
        if (!theme.isDarkTheme()
                || !isSwitchKey(key)
                || (key.icon == null)) {
            return null;
        }

        return (key.pressed || key.flagged) ? pressedIconFilter : normalIconFilter;
    }



}
