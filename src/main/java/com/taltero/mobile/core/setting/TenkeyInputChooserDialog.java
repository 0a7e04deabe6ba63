/*
 * Keeps the ten-key input type's summary and the enabled state of four related preferences in step
 * with the chosen type. Construction sets only the summary, read from the default shared
 * preferences, and touches no other preference. onAttached, callChangeListener and
 * refreshInputType all go through applySelectedInput, which sets the summary and enables or
 * disables the dependent entries.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.util.AttributeSet;

import com.welralin.atokmobile.service.R;

/**
 * Ten-key input type list with indexes 0..3. "-1" means unset and is treated as 1. Each type sets
 * the enabled flag on the flick, gesture, multitap and auto cursor preferences.
 */
public final class TenkeyInputChooserDialog extends ListPreference {

	public TenkeyInputChooserDialog(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initInputType();
	}

	@Override
	public void onAttached () {
		super.onAttached();
		String valueStr = getValue();
		// Unset is replaced by "1", both here and through setValue().
		if (valueStr.equals("-1")) {
			valueStr = "1";
			setValue("1");
		}

		applySelectedInput(Integer.parseInt(valueStr));
	}

	@Override
    public boolean callChangeListener(Object newValue) {
		// An unchanged choice does nothing. For a new choice the flags and summary are applied
		// before super.callChangeListener runs, and its result does not undo them.
		if (!newValue.equals(getValue())) {
			final int tenkeyInputTypeIndex = Integer.parseInt((String) newValue);
			applySelectedInput(tenkeyInputTypeIndex);
		}
		return super.callChangeListener(newValue);
	}

	/**
	 * All four keys must resolve to preferences in getPreferenceManager(), or the calls at the end throw.
	 */
	private void applySelectedInput(int tenkeyInputTypeIndex) {
		final Resources res = super.getContext().getResources();
		PreferenceScreen flick_preferenceScreen = (PreferenceScreen) getPreferenceManager().findPreference((CharSequence) res.getString(R.string.pref_kbd_flick_input_settings));
		PreferenceScreen gesture_preferenceScreen = (PreferenceScreen) getPreferenceManager().findPreference((CharSequence) res.getString(R.string.pref_kbd_gesture_input_settings));
		CheckBoxPreference multitap_toggle = (CheckBoxPreference) getPreferenceManager().findPreference((CharSequence) res.getString(R.string.pref_kbd_multitap_toggle_enable));
		PreferenceScreen auto_cursor_preferenceScreen = (PreferenceScreen) getPreferenceManager().findPreference((CharSequence) res.getString(R.string.pref_kbd_auto_cursor_settings));
		// Types 0 and 3 enable only auto cursor, type 1 enables gesture and multitap, and type 2
		// enables flick and multitap. Auto cursor is on for every type.
		boolean flick = false;
		boolean gesture = false;
		boolean tap = false;
		boolean auto_cursor = false;

		String[] tenkeyTypes = res.getStringArray(R.array.setting_kbd_input);
		String tenkeyTypeStr;

		switch (tenkeyInputTypeIndex) {
		case 0:
			tenkeyTypeStr = tenkeyTypes[0];
			flick = false;
			gesture = false;
			tap = false;
			auto_cursor = true;
			break;
		case 1:
			tenkeyTypeStr = tenkeyTypes[1];
			flick = false;
			gesture = true;
			tap = true;
			auto_cursor = true;
			break;
		case 2:
			tenkeyTypeStr = tenkeyTypes[2];
			flick = true;
			gesture = false;
			tap = true;
			auto_cursor = true;
			break;
		case 3:
			tenkeyTypeStr = tenkeyTypes[3];
			flick = false;
			gesture = false;
			tap = false;
			auto_cursor = true;
			break;
		// Any other index behaves like type 1, so setting_kbd_input needs at least four entries
		// for case 3 to work.
		default:
			tenkeyTypeStr = tenkeyTypes[1];
			flick = false;
			gesture = true;
			tap = true;
			auto_cursor = true;
			break;
		}

		setSummary(tenkeyTypeStr);
		flick_preferenceScreen.setEnabled(flick);
		gesture_preferenceScreen.setEnabled(gesture);
		multitap_toggle.setEnabled(tap);
		auto_cursor_preferenceScreen.setEnabled(auto_cursor);
	}

	private void initInputType() {
		final Resources res = super.getContext().getResources();
		String tenkeyInputTypeStr = PreferenceManager
				.getDefaultSharedPreferences(super.getContext()).getString(
						res.getString(R.string.pref_kbd_tenkey_input), "-1");
		// A null result is treated as unset and becomes "1".
		if (tenkeyInputTypeStr == null) {
			tenkeyInputTypeStr = "1";
		}
		// Example: "-1" parses as 1, while "2" stays 2.
		final int tenkeyInputType = Integer.parseInt(tenkeyInputTypeStr.equals("-1") ? "1" : tenkeyInputTypeStr);
		final String[] tenkeyTypes = res.getStringArray(R.array.setting_kbd_input);
		// An out-of-range index shows entry 1, matching applySelectedInput's default.
		if (tenkeyInputType >= 0 && tenkeyInputType < tenkeyTypes.length) {
			setSummary(tenkeyTypes[tenkeyInputType]);
		} else {
			setSummary(tenkeyTypes[1]);
		}
	}

	/**
	 * Re-reads the stored type and applies it to setValue() and to the dependent preferences.
	 */
	public void refreshInputType() {
		final Resources res = super.getContext().getResources();
		String tenkeyInputTypeStr = PreferenceManager
				.getDefaultSharedPreferences(super.getContext()).getString(
						res.getString(R.string.pref_kbd_tenkey_input), "-1");
		if (tenkeyInputTypeStr.equals("-1")) {
			tenkeyInputTypeStr = "1";
		}
		// The normalised string is written as the value before the flags are applied, so the two
		// agree.
		setValue(tenkeyInputTypeStr);
		final int tenkeyInputType = Integer.parseInt(tenkeyInputTypeStr);
		applySelectedInput(tenkeyInputType);
	}
}
