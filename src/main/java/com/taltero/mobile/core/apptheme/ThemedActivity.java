/*
 * Base activity that sets the current ThemeStyle's main theme before super.onCreate builds the
 * window.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class ThemedActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeStyle.current(this).themeFor(1));
		super.onCreate(savedInstanceState);
	}
}
