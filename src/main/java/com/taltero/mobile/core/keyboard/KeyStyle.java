/*
 * Colors a key role is drawn with; subclasses add drawable sets, gradient arrays with their stop
 * positions, or label offsets.
 */
package com.taltero.mobile.core.keyboard;

import android.graphics.drawable.Drawable;

/**
 * テーマによるキー描画スタイル
 */
class KeyStyle {

    int shadowColor;
    int strokeColor;
    int fillColor;

    /** Drawableを使用する場合 */
    static final class DrawableKeyStyle extends KeyStyle {
        /**
         * getDrawable reads the same slot from the pressed array when darken is true.
         */
        final Drawable[] normalDrawables = new Drawable[3];
        final Drawable[] pressedDrawables = new Drawable[3];

        public Drawable getDrawable(int idx, boolean darken) {
            return darken ? pressedDrawables[idx] : normalDrawables[idx];
        }
    }


    /** グラデーションを利用する場合 */
    static final class GradientKeyStyle extends KeyStyle {
        int[] colors;
        float[] positions;
        int[] pressedColors;
        float[] pressedPositions;

        /**
         * drawKeyBackground skips the glow ring when its glow color is 0.
         */
        int borderColor = 0;
        int glowColor = 0;
        int pressedBorderColor = 0;
        int pressedGlowColor = 0;
    }

    /** プレーンキーの場合 */
    static final class PlainKeyStyle extends KeyStyle {
        int offsetX;
        int offsetY;
    }

}
