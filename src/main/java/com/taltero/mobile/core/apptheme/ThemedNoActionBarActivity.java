/*
 * Base activity for start-page screens: themeFor(5) falls to the default case, so the start-page
 * entry's main theme is set before super.onCreate.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class ThemedNoActionBarActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeStyle.startPage(this).themeFor(5));
		super.onCreate(savedInstanceState);
	}
}
