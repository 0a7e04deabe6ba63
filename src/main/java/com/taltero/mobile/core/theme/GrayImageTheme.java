/*
 * Builds a grey theme with hand-written gradients for keys, candidates, toolbar, popups, menus and
 * lists, and backs it with a bitmap decoded from the custom1_kbd_bg drawable. The constructor
 * fills the ThemeBase fields directly instead of calling ThemeColors.applyPalette, so its
 * gradients use two or four stops rather than one. loadBackgroundImage keeps a single decoded
 * Bitmap per instance and returns that same object until the resource id changes. The class is not
 * final, so subclasses inherit both the colors and the bitmap cache.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.welralin.atokmobile.service.R;

/**
 * Gray image theme — loads custom1_kbd_bg bitmap.
 */
class GrayImageTheme extends ThemeBase {

    /**
     * The decoded background handed to every caller of loadBackgroundImage. This instance owns it
     * and recycles it before replacing it.
     */
    private Bitmap background;
    /**
     * Starts at -1, so the first loadBackgroundImage call never matches and always decodes.
     */
    private int cachedResId = -1;

    GrayImageTheme() {
        // Each chained assignment gives a working accent field and its Copy twin the same value:
        // here black, white, white and black.
        accentColorStart = accentColorStartCopy = Color.rgb(0x00, 0x00, 0x00);
        accentColorEnd = accentColorEndCopy = Color.rgb(0xff, 0xff, 0xff);
        accentColorMid = accentColorMidCopy = Color.rgb(0xff, 0xff, 0xff);
        accentColorMinor = accentColorMinorCopy = Color.rgb(0x00, 0x00, 0x00);

        statusBarColor = Color.rgb(0x2c, 0x2c, 0x2c);
        // Each colors array is paired with a stops array of equal length whose entries rise from
        // 0.0 to 1.0. Here the key top fades from grey 0x8c to grey 0x49.
        keyTopGradientColors = new int[]{Color.rgb(0x8c, 0x8c, 0x8c), Color.rgb(0x49, 0x49, 0x49)};
        keyTopGradientStops = new float[]{0.0f, 1.0f};
        keyTopTextColor = Color.rgb(0x00, 0x00, 0x00);
        // 0 is a fully transparent color int, not black; opaque black would be 0xFF000000.
        keyTopPressedColor = 0;

        keyBottomGradientColors = new int[]{Color.rgb(0x4b, 0x4b, 0x4b), Color.rgb(0x12, 0x12, 0x12)};
        keyBottomGradientStops = new float[]{0.0f, 1.0f};
        keyBottomTextColor = Color.rgb(0x00, 0x00, 0x00);
        keyBottomPressedColor = 0;

        keyPressGradientColors = new int[]{Color.rgb(0x72, 0x99, 0xd3), Color.rgb(0x29, 0x40, 0x64)};
        keyPressGradientStops = new float[]{0.0f, 1.0f};
        keyPressTextColor = Color.rgb(0x00, 0x00, 0x00);

        keyGradientDarkColors = new int[]{Color.rgb(0x31, 0x30, 0x32), Color.rgb(0x31, 0x30, 0x32)};
        keyGradientDarkStops = new float[]{0.0f, 1.0f};
        keyLabelColor = Color.rgb(0xff, 0xff, 0xff);

        candidateGradientColors = new int[]{Color.rgb(0xe8, 0xe8, 0xe8), Color.rgb(0xba, 0xba, 0xba)};
        candidateGradientStops = new float[]{0.0f, 1.0f};
        candidateTextColor = Color.rgb(0xae, 0xae, 0xae);
        candidateBorderColor = Color.rgb(0x2d, 0x2d, 0x2d);

        toolbarGradientColors = new int[]{
                Color.rgb(0xf6, 0xf6, 0xf6), Color.rgb(0xd6, 0xd6, 0xd6),
                Color.rgb(0xc0, 0xc0, 0xc0), Color.rgb(0x8b, 0x8b, 0x8b)
        };
        // With four stops, the two middle colors sit at 20% and 80% of the gradient, so the outer
        // bands are narrow.
        toolbarGradientStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        toolbarTextColor = Color.rgb(0x38, 0x44, 0x55);

        toolbarShadowColors = new int[]{
                Color.rgb(0x21, 0x23, 0x28), Color.rgb(0x42, 0x46, 0x4b),
                Color.rgb(0x63, 0x69, 0x72), Color.rgb(0xa0, 0xa8, 0xb5)
        };
        toolbarShadowStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        toolbarAccentColor = Color.rgb(0x00, 0x00, 0x00);

        popupTextColor = Color.rgb(0x00, 0x00, 0x00);
        popupBorderColor = Color.rgb(0x00, 0x00, 0x00);
        popupHighlightColors = new int[]{Color.rgb(0xee, 0xee, 0xee), Color.rgb(0xbb, 0xbb, 0xbb)};
        popupHighlightStops = new float[]{0.0f, 1.0f};
        popupHighlightTextColor = Color.rgb(0x38, 0x44, 0x55);

        // Uses the same blue pair as keyPressGradientColors and menuPressedColors;
        // menuSeparatorColors below uses it in reverse.
        keyPressedGradientColors = new int[]{Color.rgb(0x72, 0x99, 0xd3), Color.rgb(0x29, 0x40, 0x64)};
        keyPressedGradientStops = new float[]{0.0f, 1.0f};
        keyPressedTextColor = Color.rgb(0x38, 0x44, 0x55);

        sidebarGradientColors = new int[]{Color.rgb(0x8c, 0x8c, 0x8c), Color.rgb(0x49, 0x49, 0x49)};
        sidebarGradientStops = new float[]{0.0f, 1.0f};
        sidebarTextColor = Color.rgb(0x00, 0x00, 0x00);

        menuGradientColors = new int[]{Color.rgb(0xee, 0xee, 0xee), Color.rgb(0xbb, 0xbb, 0xbb)};
        menuGradientStops = new float[]{0.0f, 1.0f};
        menuShadowStops = new float[]{0.0f, 1.0f};
        menuTextColor = Color.rgb(0x38, 0x44, 0x55);
        menuPressedColors = new int[]{Color.rgb(0x72, 0x99, 0xd3), Color.rgb(0x29, 0x40, 0x64)};
        menuPressedStops = new float[]{0.0f, 1.0f};
        menuSeparatorColors = new int[]{Color.rgb(0x29, 0x40, 0x64), Color.rgb(0x72, 0x99, 0xd3)};
        menuSeparatorStops = new float[]{0.0f, 1.0f};
        menuHighlightColors = new int[]{
                Color.rgb(0x8a, 0xae, 0xe3), Color.rgb(0x6c, 0x91, 0xc9),
                Color.rgb(0x41, 0x5c, 0x87), Color.rgb(0x21, 0x36, 0x57)
        };
        menuHighlightStops = new float[]{0.0f, 0.6f, 0.85f, 1.0f};

        listGradientColors = new int[]{Color.rgb(0xee, 0xee, 0xee), Color.rgb(0xbb, 0xbb, 0xbb)};
        listGradientStops = new float[]{0.0f, 1.0f};

        // Alpha 0xCC is 204 of 255, about 80% opacity, whereas fallbackColors are fully opaque
        // light grey.
        fallbackColor = 0xCC303030;
        fallbackColors = new int[]{0xFFCCCCCC, 0xFFCCCCCC};
    }

    @Override
    public boolean hasShadow() {
        return true;
    }

    @Override
    public boolean hasPressAnimation() {
        return true;
    }

    @Override
    public Bitmap loadBackgroundImage(Context context) {
        int resId = R.drawable.custom1_kbd_bg;
        // Decode once and reuse the bitmap while the resource stays the same
        if (resId != cachedResId) {
            // The old bitmap is recycled before the field is replaced, so its pixel memory can be
            // freed at once.
            if (background != null) {
                background.recycle();
                background = null;
            }
            // The id is recorded before decoding. If decodeResource returns null, that null is
            // cached and returned on later calls without another attempt.
            cachedResId = resId;
            background = BitmapFactory.decodeResource(context.getResources(), resId, null);
        }
        return background;
    }
}
