/*
 * AppCompat preference base that applies the fixed Theme_ApplicationPreference style instead of a
 * ThemeStyle theme, while still keeping the current ThemeStyle for subclasses.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welralin.atokmobile.service.R;

public abstract class ThemedPreferenceActivityAppCompat extends AppCompatActivity {
	private ThemeStyle themeHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		themeHelper = ThemeStyle.current(this);
		setTheme(R.style.Theme_ApplicationPreference);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public final ThemeStyle getThemeHelper() {
		return themeHelper;
	}
}
