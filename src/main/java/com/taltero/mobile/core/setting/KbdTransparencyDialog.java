/*
 * A dialog preference whose summary shows the stored keyboard transparency as a plain number. The
 * value is read from the default shared preferences, with 50 when unset. The summary is set at
 * construction and again whenever updateSummary runs, as the dialog fragment does after saving.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;

import com.welralin.atokmobile.service.R;

public final class KbdTransparencyDialog extends DialogPreference {

	public KbdTransparencyDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateSummary();
	}

	public void updateSummary() {
		final Resources res = super.getContext().getResources();

		int transparency = PreferenceManager
				.getDefaultSharedPreferences(super.getContext()).getInt(
						res.getString(R.string.pref_sip_transparency), 50);
		// Only the low end is clamped, so a negative value shows as "0".
		if (transparency < 0) {
			transparency = 0;
		}

		setSummary(Integer.toString(transparency));
	}
}
