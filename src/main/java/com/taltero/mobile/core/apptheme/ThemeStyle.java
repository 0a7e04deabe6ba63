/*
 * Maps each named theme to Android style resources and picks one based on a platform check.
 * current and startPage return a dark entry when DeviceUtils.isBeforeIceCreamSandwich() is true
 * and a light one otherwise. Activities pass the chosen constant's themeFor or getListRes result
 * to setTheme.
 */
package com.taltero.mobile.core.apptheme;

import android.content.Context;

import com.taltero.mobile.core.common.DeviceUtils;
import com.welralin.atokmobile.service.R;

public enum ThemeStyle {
	STANDARD(R.style.Theme_Standard, false),
	INDIGO(R.style.Theme_Indigo, false),
	COSMOS(R.style.Theme_Cosmos, false),
	FRESH_GREEN(R.style.Theme_FreshGreen, false),
	SAFFLOWER(R.style.Theme_Safflower, false),
	CHARCOAL(R.style.Theme_Black, true),
	WHITE(R.style.Theme_White, false),
	START_WHITE(R.style.StartPage_White, false),
	START_BLACK(R.style.StartPage_Black, true);

	private final int themeRes;
	private final int listRes;
	private final int wordRes;
	private final int dialogRes;
	private final int translucentRes;

	/**
	 * Legacy entries list with the shared Theme_Listed style; the others reuse their own theme for
	 * lists. Every entry shares the same word-register, dialog and translucent styles, so only
	 * themeRes and listRes differ between entries.
	 */
	ThemeStyle(final int themeResId, final boolean legacy) {
		themeRes = themeResId;
		if (legacy) {
			listRes = R.style.Theme_Listed;
			wordRes = R.style.Theme_ApplicationWordRegister;
		} else {
			listRes = themeResId;
			wordRes = R.style.Theme_ApplicationWordRegister;
		}

		dialogRes = R.style.Theme_WhiteDialog;
		translucentRes = R.style.Theme_White_Translucent_NoTitleBar;
	}

	/**
	 * The context argument is not read; the result depends only on the DeviceUtils check.
	 */
	public static ThemeStyle current(Context context) {
		return DeviceUtils.isBeforeIceCreamSandwich() ? CHARCOAL : STANDARD;
	}

	public static ThemeStyle startPage(Context context) {
		return DeviceUtils.isBeforeIceCreamSandwich() ? START_BLACK : START_WHITE;
	}

	/**
	 * Selector 2 gives the translucent style, 3 the dialog style and 4 the word-register style;
	 * any other value gives the main theme. For example, themeFor(5) on START_WHITE returns
	 * R.style.StartPage_White.
	 */
	public int themeFor(final int r) {
		final int id;

		switch (r) {
			case 2:
				id = translucentRes;
				break;
			case 3:
				id = dialogRes;
				break;
			case 4:
				id = wordRes;
				break;
			default:
				id = themeRes;
				break;
		}

		return id;
	}

	int getListRes() {
		return listRes;
	}
}
