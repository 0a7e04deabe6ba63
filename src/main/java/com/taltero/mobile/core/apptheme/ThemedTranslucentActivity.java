package com.taltero.mobile.core.apptheme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class ThemedTranslucentActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Code 2 selects the translucent theme. It must be set before super.onCreate.
		setTheme(ThemeStyle.current(this).themeFor(2));
		super.onCreate(savedInstanceState);
	}
}
