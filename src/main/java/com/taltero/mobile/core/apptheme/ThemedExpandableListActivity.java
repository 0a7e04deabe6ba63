/*
 * Gives a framework ExpandableListActivity AppCompat styling and a toolbar action bar. It does
 * this by sending content views, menu inflation, the action bar and lifecycle events through one
 * lazily created AppCompatDelegate. onCreate sets the list theme, then installs the delegate's
 * view factory, then calls the delegate's onCreate, all before the framework's onCreate. Later
 * lifecycle callbacks call super first and then forward to the delegate.
 */
package com.taltero.mobile.core.apptheme;

import android.app.ExpandableListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ThemedExpandableListActivity extends ExpandableListActivity {
	private AppCompatDelegate themeHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeStyle.current(this).getListRes());
		// The view factory has to be installed before any layout is inflated, or framework views
		// are not swapped for AppCompat ones.
		getThemeHelper().installViewFactory();
		getThemeHelper().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getThemeHelper().onPostCreate(savedInstanceState);
	}

	/**
	 * Routes the given Toolbar to the delegate so it acts as this activity's action bar.
	 */
	public void setToolbar(Toolbar toolbar){
		getThemeHelper().setSupportActionBar(toolbar);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getThemeHelper().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID) {
		getThemeHelper().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getThemeHelper().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getThemeHelper().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getThemeHelper().addContentView(view, params);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getThemeHelper().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getThemeHelper().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getThemeHelper().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getThemeHelper().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getThemeHelper().onDestroy();
	}

	@Override
	public void invalidateOptionsMenu() {
		getThemeHelper().invalidateOptionsMenu();
	}

	/**
	 * Created on first use with a null callback and reused afterwards, so every forwarded call
	 * reaches the same delegate.
	 */
	private AppCompatDelegate getThemeHelper() {
		if (themeHelper == null) {
			themeHelper = AppCompatDelegate.create(this, null);
		}
		return themeHelper;
	}
}
