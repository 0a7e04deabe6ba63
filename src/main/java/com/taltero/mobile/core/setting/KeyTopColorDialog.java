/*
 * A dialog preference that owns the SkinFile for the "transparent" skin. The SkinFile is created
 * with 0xff808080 and loaded at construction, and the summary shows its red channel. The dialog
 * fragment edits and saves this same object through getColorTheme, then calls updateSummary, which
 * reads it from memory.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.taltero.mobile.core.theme.SkinFile;
import com.taltero.mobile.core.theme.SkinLoader;

import java.io.File;

public final class KeyTopColorDialog extends DialogPreference {

	private SkinFile colorTheme;

	public KeyTopColorDialog(Context context, AttributeSet attrs) {
		super(context, attrs);

		final File skinDir = SkinLoader.getSkinDir(context);

		colorTheme = new SkinFile(skinDir, 0xff808080);
		colorTheme.load("transparent");

		updateSummary();
	}

	@Override
	public void onDependencyChanged(Preference preference, boolean disableDependent) {
		// When preference.isEnabled() is false, true is passed on. Otherwise the inverse of
		// disableDependent is passed.
		super.onDependencyChanged(preference, !preference.isEnabled() || !disableDependent);
	}

	public void applyColor(boolean reload) {
		if (reload) {
			colorTheme.load("transparent");
		}
		// The summary is the red channel as a decimal number.
		setSummary(Integer.toString(colorTheme.getRed()));
	}

	public void updateSummary() {
		// Passes false so the in-memory theme, which the fragment may just have changed, is shown
		// without being reloaded from disk.
		applyColor(false);
	}

	public SkinFile getColorTheme() {
		return colorTheme;
	}
}
