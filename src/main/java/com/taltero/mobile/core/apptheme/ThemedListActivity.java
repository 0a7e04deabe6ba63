/*
 * Base AppCompat activity that applies the current ThemeStyle's list style before super.onCreate;
 * that style differs from the main theme only for legacy entries.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class ThemedListActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeStyle.current(this).getListRes());
		super.onCreate(savedInstanceState);
	}
}
