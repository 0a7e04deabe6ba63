/*
 * Draws scrollbars for a scrolling view onto a Canvas, and lets an implementing view say whether a
 * touch falls on its bar. ScrollbarDrawer's two static methods share one scheme: edge shades show
 * there is more content beyond an end, and a thumb is sized and placed from the track length, the
 * scroll offset and the scroll range. Both methods set a new shader on the caller's Paint for each
 * shape and leave the last one set. The gradient colors and stops are the interface's constants.
 */
package com.taltero.mobile.core.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;

public interface ScrollbarTheme {
    /**
     * Focused thumbs use a three-color gradient with stops at 0, 0.3 and 1; plain thumbs use two
     * colors spread evenly.
     */
    static final int[] thumbColorsFocused =
            {Color.rgb(0xd5, 0xd5, 0xd5), Color.rgb(0xff, 0xff, 0xff), Color.rgb(0xb1, 0xb1, 0xb1)};
    static final float[] thumbColorStops = {0.0F, 0.3F, 1.0F};
    static final int[] thumbColorsPlain =
            {Color.rgb(0xdc, 0xdc, 0xdc), Color.rgb(0x96, 0x96, 0x9b)};
    static final float[] thumbPlainStops = {0.0F, 1.0F};

    boolean isTouchOnScrollbar(float x, float y);

    public static final class ScrollbarDrawer {
        /**
         * Offset and range are in the same units as the track, with offset expected between 0 and
         * range.
         */
        public static final void drawVerticalScrollbar(Canvas canvas, int shadowColor, boolean focused, float left,
                                                       float top, float right, float bottom, float offset, float range, Paint paint) {
            RectF rect = new RectF();
            // Each edge shade fades over 20 pixels from shadowColor at alpha 0x99 to the same
            // color fully transparent.
            int shadeColor = Color.argb(0x99, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
            int clearColor = Color.argb(0, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
            int startShade[] = {shadeColor, clearColor};
            int endShade[] = {clearColor, shadeColor};
            final int EDGE_DRAW_LENGTH = 20;
            float thumbLength;
            // Shade the edges that have more content beyond them.
            if (offset > 1.0F) {
                rect.set(left, top, right, top + EDGE_DRAW_LENGTH);
                paint.setShader(new LinearGradient(rect.left, rect.top, rect.left,
                        rect.bottom, startShade, null, android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(rect, paint);
            }
            if (offset < range - 1.0F) {
                rect.set(left, bottom - EDGE_DRAW_LENGTH, right, bottom);
                paint.setShader(new LinearGradient(rect.left, rect.top, rect.left,
                        rect.bottom, endShade, null, android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(rect, paint);
            }
            float trackLength = bottom - top;
            // For example a 200 pixel track with range 300 gives 40000 / 500 = 80; a range of 0
            // gives the whole track, and the thumb is never shorter than 8 pixels.
            thumbLength = Math.max((trackLength * trackLength) / (range + trackLength), 8F);
            // With that track, an offset of 150 places the thumb 150 × 120 / 300 = 60 pixels below
            // the top; a range of 0 keeps it at the top and avoids dividing by zero.
            float thumbStart = top + (range == 0 ? 0 : (offset * (trackLength - thumbLength)) / range);
            final int SCROLL_THUMB_WIDTH = 6;
            // The thumb is 6 pixels wide against the right edge, its gradient running across that
            // width.
            rect.set(right - SCROLL_THUMB_WIDTH, thumbStart, right, thumbStart + thumbLength);
            paint.setShader(new LinearGradient(rect.left, rect.top, rect.right,
                    rect.top, focused ? thumbColorsFocused : thumbColorsPlain, focused ? thumbColorStops : thumbPlainStops, android.graphics.Shader.TileMode.CLAMP));
            final float ROUND_RECT_RX = 2.0f;
            final float ROUND_RECT_RY = 2.0f;
            canvas.drawRoundRect(rect, ROUND_RECT_RX, ROUND_RECT_RY, paint);
        }

        /**
         * Same as the vertical bar along the x axis: shades sit on the left and right ends, and
         * the 6 pixel thumb lies along the bottom edge with its gradient running top to bottom.
         */
        public static final void drawHorizontalScrollbar(Canvas canvas, int shadowColor, boolean focused, float left,
                                                         float top, float right, float bottom, float offset, float range, Paint paint) {
            RectF rect = new RectF();
            int shadeColor = Color.argb(0x99, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
            int clearColor = Color.argb(0, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
            int startShade[] = {shadeColor, clearColor};
            int endShade[] = {clearColor, shadeColor};
            final int EDGE_DRAW_LENGTH = 20;
            float thumbLength;
            // Shade the edges that have more content beyond them.
            if (offset > 1.0F) {
                rect.set(left, top, EDGE_DRAW_LENGTH + left, bottom);
                paint.setShader(new LinearGradient(rect.left, rect.top, rect.right,
                        rect.top, startShade, null, android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(rect, paint);
            }
            if (offset < range - 1.0F) {
                rect.set(right - EDGE_DRAW_LENGTH, top, right, bottom);
                paint.setShader(new LinearGradient(rect.left, rect.top, rect.right,
                        rect.top, endShade, null, android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(rect, paint);
            }
            float trackLength = right - left;
            thumbLength = Math.max((trackLength * trackLength) / (range + trackLength), 8F);
            float thumbStart = left + (range == 0 ? 0 : (offset * (trackLength - thumbLength)) / range);
            final int SCROLL_THUMB_WIDTH = 6;
            rect.set(thumbStart, bottom - SCROLL_THUMB_WIDTH, thumbStart + thumbLength, bottom);
            paint.setShader(new LinearGradient(rect.left, rect.top, rect.left,
                    rect.bottom, focused ? thumbColorsFocused : thumbColorsPlain, focused ? thumbColorStops : thumbPlainStops, android.graphics.Shader.TileMode.CLAMP));
            final float ROUND_RECT_RX = 2.0f;
            final float ROUND_RECT_RY = 2.0f;
            canvas.drawRoundRect(rect, ROUND_RECT_RX, ROUND_RECT_RY, paint);
        }
    }

}
