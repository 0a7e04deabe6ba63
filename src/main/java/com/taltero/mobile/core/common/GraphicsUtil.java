package com.taltero.mobile.core.common;

import android.graphics.RectF;

/**
 * Drawing helpers for the key painters.
 */
public final class GraphicsUtil {

	private GraphicsUtil() {
	}

	/**
	 * Shrinks the rect by one pixel on every side, so the next layer is drawn inside the one
	 * just drawn (border, then glow, then fill).
	 */
	public static void insetRect(RectF rect) {
		rect.inset(1.0f, 1.0f);
	}
}
