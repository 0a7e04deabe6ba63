/*
 * A preference entry whose clicks go to a separate listener, plus static helpers that listener can
 * use: read the download-confirmation flag, turn it off when a checkbox is ticked, and open the
 * dictionary download settings. The flag lives in the default shared preferences and defaults to
 * true, so the confirmation shows until it is turned off.
 */
package com.taltero.mobile.core.dldic;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.welralin.atokmobile.service.R;

public final class DownloadDictionaryPreference extends Preference {
	/**
	 * Must hold the view containing the checkbox before saveConfirmChoice runs.
	 */
	View checkboxView;

	public DownloadDictionaryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnPreferenceClickListener(new DictionaryPreferenceClickListener(this));
	}

	// Whether the download confirmation should still be shown
	static boolean isConfirmShown(DownloadDictionaryPreference preference) {
		Context context = preference.getContext();
		String key = context.getResources().getString(R.string.pref_dic_download_show_confirm);
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(key, true);
	}

	// Turns the confirmation off when the checkbox is ticked
	static void saveConfirmChoice(DownloadDictionaryPreference preference) {
		if (((CheckBox)preference.checkboxView.findViewById(R.id.checkbox)).isChecked()) {
			Context context = preference.getContext();
			String key = context.getResources().getString(R.string.pref_dic_download_show_confirm);
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
					.putBoolean(key, false).commit();
		}
	}

	static void openDownloadSettings(DownloadDictionaryPreference preference) {
		Context context = preference.getContext();
		Intent intent = new Intent(context, DownloadDictionarySettings.class);
		// NEW_TASK lets a non-activity context start it, and CLEAR_TOP drops activities above an
		// existing settings instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
