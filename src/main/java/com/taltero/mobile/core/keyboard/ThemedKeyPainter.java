/*
 * Paints keys as flat rectangles in the theme's accent colour. The normal, special, tab, head and
 * symbol styles are all the same plain style. The switch style differs only on dark themes. Key
 * backgrounds are drawn as solid fills, translucent press overlays and one-pixel outlines. Switch
 * keys on dark themes instead get a line along their bottom edge. Icons are tinted with MULTIPLY
 * filters built once in the constructor, and a dimmer filter is used for idle switch-key icons on
 * dark themes.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.taltero.mobile.core.theme.ThemeBase;

final class ThemedKeyPainter extends KeyRenderer {
    private final PorterDuffColorFilter normalFilter, dimFilter;
    private final Paint strokePaint = new Paint();
    private final RectF keyBounds = new RectF();
    private static final float LINE_WIDTH = 1.0F;

    ThemedKeyPainter(Resources resources, ThemeBase theme, boolean flatStyle, boolean hideTenkeySublabel) {
        super(resources, theme, flatStyle, hideTenkeySublabel);

        int color = theme.accentColorStart;
        // The same accent colour at alpha 100 of 255, used for the dim icon tint.
        int alphaColor = Color.argb(100, Color.red(color), Color.green(color), Color.blue(color));
        normalFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        dimFilter = new PorterDuffColorFilter(alphaColor, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected KeyStyle getNormalStyle() {
        // Builds a new style on every call, so callers such as getSwitchStyle can change it
        // without affecting other keys.
        KeyStyle.PlainKeyStyle style = new KeyStyle.PlainKeyStyle();
        style.fillColor = style.strokeColor = theme.accentColorStart;
        style.shadowColor = Color.argb(160, 100, 100, 100);
        // offsetX and offsetY hold colours here, not offsets. drawKeyBackground uses offsetX as
        // the outline and underline colour and offsetY as the press overlay colour.
        style.offsetX = theme.keyTopTextColor;
        style.offsetY = theme.keyPressGradientColors[0];
        return style;
    }

    @Override
    protected KeyStyle getSpecialStyle() { return getNormalStyle(); }
    @Override
    protected KeyStyle getTabStyle() { return getNormalStyle(); }
    @Override
    protected KeyStyle getSwitchStyle() {
        KeyStyle style = getNormalStyle();
        if (theme.isDarkTheme()) {
            // On dark themes the switch style fills with the translucent accent colour and keeps
            // the full accent colour for the latched bar.
            style.fillColor = style.shadowColor = Color.argb(100,
                    Color.red(theme.accentColorStart),
                    Color.green(theme.accentColorStart),
                    Color.blue(theme.accentColorStart));
            style.strokeColor = theme.accentColorStart;
        }

        return style;
    }
    @Override
    protected KeyStyle getHeadStyle() { return getNormalStyle(); }
    @Override
    protected KeyStyle getSymbolStyle() { return getNormalStyle(); }

    @Override
    protected void fillKeyBackground(Canvas canvas, FlickKey key, int color,
            RectF bounds, int style) {
        final Paint paint = textPaint;
        paint.setShader(null);
        paint.setColor(color);
        // Fills one pixel past the right and bottom edges. The paint's alpha is reset afterwards
        // because the shared text paint took on the colour's alpha.
        canvas.drawRect(bounds.left, bounds.top, bounds.right + 1, bounds.bottom + 1, paint);
        paint.setAlpha(255);
    }

    @Override
    protected void drawKeyBackground(Canvas canvas, FlickKey key, RectF bounds, int keyType, KeyStyle _style,
            boolean isGestureMode) {
        final KeyStyle.PlainKeyStyle style = (KeyStyle.PlainKeyStyle) _style;
        final Paint paint = textPaint;
        final Paint stroke = strokePaint;
        final RectF keyBounds = this.keyBounds;

        final boolean isCharKey = isSwitchKey(key) && theme.isDarkTheme();

        keyBounds.set(bounds);
        // Special keys whose style is SPECIAL are drawn one pixel shorter at the bottom.
        if (isSpecialOrModifier(key) && key.style == KeyRole.SPECIAL) {
            keyBounds.bottom -= 1.0F;
        }

        boolean isLatched = isActiveSwitch(key);
        boolean isPressed = hasVisibleLabel(key, isGestureMode);

        // This branch applies only to switch keys on a dark theme. A latched key gets a solid bar
        // 4 px tall along its bottom edge. Any other such key gets a 1 px line in the outline
        // colour.
        if (isCharKey) {
            if (isLatched) {
                // ラッチ中は下端に太い線を引く
                keyBounds.top = keyBounds.bottom - LINE_WIDTH * 4;
                paint.setColor(style.strokeColor);
                canvas.drawRect(keyBounds, paint);
            } else {
                stroke.setColor(style.offsetX);
                keyBounds.top = keyBounds.bottom - 1.0F;
                canvas.drawRect(keyBounds, stroke);
            }

            if (key.icon != null) {
                Drawable icon = key.icon.getCurrent();
                Rect rect = new Rect((int) bounds.left, (int) bounds.top,
                        (int) bounds.right, (int) bounds.bottom);
                rect = fitIconBounds(icon, key, rect);
                keyBounds.set(rect);
            }

        } else {
            // For other keys, a latched key or one for which hasVisibleLabel is true gets an
            // overlay at alpha 0x7A (122 of 255). Alpha is then restored to opaque for later text
            // drawing.
            if (isLatched || isPressed) {
                // 押下中・ラッチ中のキーは半透明で塗る
                paint.setColor(style.offsetY);
                paint.setAlpha(0x7A);
                canvas.drawRect(keyBounds, paint);
                paint.setAlpha(0xFF);
            }

            stroke.setColor(style.offsetX);
            stroke.setStrokeWidth(1.0F);
            Paint.Style beforePaintStyle = stroke.getStyle();
            stroke.setStyle(Paint.Style.STROKE);
            canvas.drawRect(keyBounds, stroke);
            // The stroke paint's style is restored because the 1 px underline in the switch-key
            // branch draws with this same paint and relies on its fill style.
            stroke.setStyle(beforePaintStyle);
        }
    }

    @Override
    protected boolean hasTextShadow(FlickKey key) {
        // Text shadows are drawn only on light themes.
        return !theme.isDarkTheme();
    }

    @Override
    protected ColorFilter getColorFilter(FlickKey key) {
        if (!theme.isDarkTheme())
            return normalFilter;

        if (!isSwitchKey(key))
            return normalFilter;

        if (key.icon == null)
            return normalFilter;

        // Only a switch key with an icon on a dark theme, neither pressed nor flagged, gets the
        // dim filter. Every other case uses the full accent tint.
        if (key.pressed || key.flagged)
            return normalFilter;

        return dimFilter;
    }
}
