/*
 * Declares a SkinTheme built with the string "Custom1". Its default bitmap is decoded from the
 * new_custom1_kbd_bg drawable, and it always reports itself as a dark theme.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welralin.atokmobile.service.R;

final class Custom1Theme extends SkinTheme {

    Custom1Theme() {
        super("Custom1");
    }

    @Override
    protected Bitmap decodeDefault(Resources r, int size,
                                   BitmapFactory.Options opts) {
        return BitmapFactory.decodeResource(r, R.drawable.new_custom1_kbd_bg, opts);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }
}
