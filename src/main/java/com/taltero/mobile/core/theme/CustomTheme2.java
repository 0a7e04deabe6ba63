/*
 * Supplies a skin theme under a fixed name with black as its default foreground, which seeds the
 * skin file before loading, and the bundled custom2_kbd_bg drawable as its fallback background.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.welralin.atokmobile.service.R;

final class CustomTheme2 extends SkinTheme {
    CustomTheme2() {
        super("カスタム2", Color.BLACK);
    }
    @Override
    protected Bitmap decodeDefault(Resources res, int orientation, BitmapFactory.Options opts) {
        return BitmapFactory.decodeResource(res, R.drawable.custom2_kbd_bg, opts);
    }
}
