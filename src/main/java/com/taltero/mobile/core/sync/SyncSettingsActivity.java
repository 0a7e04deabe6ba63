/*
 * Shows the sync settings screen: it sets the layout and toolbar, then places the sync fragment in
 * the content area under the tag "SyncFragment".
 */
package com.taltero.mobile.core.sync;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.taltero.mobile.core.CoreFactory;
import com.taltero.mobile.core.apptheme.ThemedPreferenceActivityAppCompat;
import com.welralin.atokmobile.service.R;

public final class SyncSettingsActivity extends ThemedPreferenceActivityAppCompat {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// コンテンツ
		setContentView(R.layout.activity_cloud_settings);

		// ツールバー
		Toolbar toolBar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolBar);

		// フラグメント
		if (savedInstanceState == null) {
			// This runs only on a fresh start, since after recreation the fragment manager
			// restores the fragment itself. Reusing a tagged fragment found here avoids creating a
			// second one.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("SyncFragment");
			if (fragment == null) {
				fragment = CoreFactory.createSyncFragment();
			}
			FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
			fm.replace(R.id.content, fragment, "SyncFragment");
			fm.commit();
		}
	}

}
