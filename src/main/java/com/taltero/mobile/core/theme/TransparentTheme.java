/*
 * A skin theme named "transparent" with a gray color and no default bitmap, whose isDarkTheme
 * result is the flag passed to its constructor.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class TransparentTheme extends SkinTheme {
	private final boolean enabled;

	TransparentTheme(final boolean enabled) {
		super("transparent", 0xff808080);
		this.enabled = enabled;
	}

	@Override
	public boolean isDarkTheme() {
		return enabled;
	}

	@Override
	protected Bitmap decodeDefault(final Resources resources, final int age, final BitmapFactory.Options options) {
		return null;
	}
}
