/*
 * Supplies a skin theme under a fixed name whose fallback keyboard background is the bundled
 * custom1_kbd_bg drawable, whatever the orientation; it keeps the inherited white default
 * foreground.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welralin.atokmobile.service.R;

final class CustomTheme1 extends SkinTheme {
    CustomTheme1() {
        super("カスタム1");
    }
    @Override
    protected Bitmap decodeDefault(Resources res, int orientation, BitmapFactory.Options opts) {
        return BitmapFactory.decodeResource(res, R.drawable.custom1_kbd_bg, opts);
    }
}
