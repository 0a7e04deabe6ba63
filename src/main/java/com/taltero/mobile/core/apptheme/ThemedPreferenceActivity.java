/*
 * Framework PreferenceActivity base that keeps the current ThemeStyle and applies its main theme,
 * themeFor(1), before super.onCreate builds the screen.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public abstract class ThemedPreferenceActivity extends PreferenceActivity {

	private ThemeStyle themeHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		themeHelper = ThemeStyle.current(this);
		setTheme(themeHelper.themeFor(1));
		super.onCreate(savedInstanceState);
	}
}
