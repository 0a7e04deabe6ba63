/*
 * A dialog preference whose summary shows the stored vibration time followed by " ms". The value
 * is read from the default shared preferences, with 40 when unset. The summary is set at
 * construction and whenever updateSummary is called.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;

import com.welralin.atokmobile.service.R;

public final class VibrationTimeDialog extends DialogPreference {

	public VibrationTimeDialog(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		updateSummary();
	}

	public void updateSummary() {
		final Resources res = super.getContext().getResources();

		int vibrationTime = PreferenceManager
				.getDefaultSharedPreferences(super.getContext()).getInt(
						res.getString(R.string.pref_kbd_vibration_time), 40);
		// Negative values show as "0 ms". There is no upper clamp.
		if (vibrationTime < 0) {
			vibrationTime = 0;
		}

		setSummary(Integer.toString(vibrationTime) + " ms");
	}
}
