/*
 * Declares a SkinTheme built with the string "Custom2" and Color.BLACK. Its default bitmap is
 * decoded from the new_custom2_kbd_bg drawable, and it always reports itself as a dark theme.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.welralin.atokmobile.service.R;

final class Custom2Theme extends SkinTheme {

    Custom2Theme() {
        super("Custom2", Color.BLACK);
    }

    @Override
    protected Bitmap decodeDefault(Resources r, int size,
                                   BitmapFactory.Options opts) {
        return BitmapFactory.decodeResource(r, R.drawable.new_custom2_kbd_bg, opts);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }
}
