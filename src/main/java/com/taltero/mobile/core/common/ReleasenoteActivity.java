/*
 * Shows a release note screen with the installed version name, the note text read from a raw
 * resource, and buttons whose clicks go to separate listener classes that each get this activity.
 * On pause, it writes the installed version code to a preferences file only when it is higher than
 * the stored one, so the stored value never goes down.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.taltero.mobile.core.RawTextLoader;
import com.welralin.atokmobile.service.R;

public class ReleasenoteActivity extends Activity {
	boolean openedFromIm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.releasenote);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();
		// False when the activity was started without an intent or without this extra.
		openedFromIm = intent != null &&
			intent.getBooleanExtra("opened_from_im", false);

		TextView versionView = (TextView)findViewById(R.id.version);
		String versionName;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			// If the own package cannot be found, the version shows as an empty string and the
			// formatted label still renders.
			versionName = "";
		}
		versionView.setText(getString(R.string.releasenote_version, versionName));

		final TextView releasnoteText = (TextView)findViewById(R.id.Releasenote);
		// Clearing the ellipsize mode lets the long note text show in full rather than being cut
		// off.
		releasnoteText.setEllipsize(null);
                releasnoteText.setText(RawTextLoader.readRawText(getApplicationContext(), R.raw.release_note));

		Button okButton = (Button)findViewById(R.id.Ok);
		okButton.setOnClickListener(new OkButtonListener(this));

		Resources res = getResources();
		Button followAtokJs = (Button)findViewById(R.id.follow_atok_js);
		Button searchExtendedDic = (Button)findViewById(R.id.search_extended_dic);
		Button receiveKeywords = (Button)findViewById(R.id.receive_keywords);

		followAtokJs.setText(res.getText(R.string.releasenote_follow_atok_js));
		// The button label becomes two lines: the title, a newline, then the summary.
		followAtokJs.append("\n");
		followAtokJs.append(res.getText(R.string.releasenote_summary_atok_js));

		searchExtendedDic.setOnClickListener(new SearchExtendedDicListener(this));
		receiveKeywords.setOnClickListener(new ReceiveKeywordsListener(this));
		followAtokJs.setOnClickListener(new FollowAtokJsListener(this));

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Context context = getApplicationContext();
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			String packageName = context.getPackageName();
			packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			// Without package info, nothing is stored.
			return;
		}
		int versionCode = packageInfo.versionCode;

		// Remember the newest version whose release note has been shown
		SharedPreferences sp = context.getSharedPreferences(
				getString(R.string.prefname_eternal), 0);
		String pKey = getString(R.string.pref_version_code);
		// The default of -1 means no version is recorded yet, so the first pause stores any
		// non-negative code. For example, a stored value of 12 with an installed 15 writes 15,
		// while an installed 12 writes nothing.
		int last = sp.getInt(pKey, -1);
		if (last < versionCode) {
			sp.edit().putInt(pKey, versionCode).commit();
		}
	}
}
