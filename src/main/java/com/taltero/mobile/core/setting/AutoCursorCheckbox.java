/*
 * Checkbox for automatic cursor movement on the ten-key keyboard, stored under a separate key for
 * each ten-key input style. When attached, or when a dependency changes, it rereads the current
 * style, shows that style's value and enables or disables the speed preference to match. A user
 * change is written straight to the style's key, and the speed preference is updated before the
 * normal change listener runs.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;

import com.taltero.mobile.core.preference.PreferenceReader;
import com.welralin.atokmobile.service.R;

/**
 * テンキーの自動カーソル移動のチェックボックスです。
 */
public final class AutoCursorCheckbox extends CheckBoxPreference {

	public AutoCursorCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onAttached() {
		super.onAttached();
		final boolean enabled = readCursorEnabled();
        setChecked(enabled);
        updateSpeedPreference(enabled);
	}

	@Override
	public boolean callChangeListener(Object newValue) {
		final boolean checked = (Boolean) newValue;
		saveCursorEnabled(checked);
		updateSpeedPreference(checked);
		return super.callChangeListener(newValue);
	}

	private void saveCursorEnabled(boolean checked) {
		// 保存先のキー cursorLabelRes を更新します。
		this.readCursorEnabled();

		// The key was just refreshed by readCursorEnabled, whose return value is not needed;
		// commit() writes synchronously, so the value is stored before the listener chain goes on.
		final Resources resources = super.getContext().getResources();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(super.getContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(resources.getString(cursorLabelRes), checked);
		editor.commit();
	}

	private boolean readCursorEnabled() {
		final PreferenceReader reader = new PreferenceReader(getContext());
		// A missing or unparsable style counts as 1, and any value other than 1, 2 or 3 uses the
		// repeat key. A missing cursor value counts as enabled.
		tenkeyInputType = reader.getIntParsed(R.string.pref_kbd_tenkey_input, 1);

		switch (tenkeyInputType) {
		case 1:
			// 衛星ナビ方式
			cursorLabelRes = R.string.pref_kbd_multitap_cursor_satellite;
			break;
		case 2:
			// フリック方式
			cursorLabelRes = R.string.pref_kbd_multitap_cursor_flick;
			break;
		case 3:
			// ベル方式
			cursorLabelRes = R.string.pref_kbd_multitap_cursor_bell;
			break;
		default:
			// リピート方式
			cursorLabelRes = R.string.pref_kbd_multitap_cursor_repeat;
			break;
		}
		boolean enabled = reader.getBoolean(cursorLabelRes, true);
		return enabled;
	}

	private void updateSpeedPreference(boolean enabled) {
		final Resources r = super.getContext().getResources();
		// The speed preference must be in the same preference hierarchy, since the lookup result
		// is used without a null check.
		final DialogPreference dialog = ((DialogPreference) getPreferenceManager().findPreference((CharSequence)
				r.getString(R.string.pref_kbd_auto_cursor_speed)));
		dialog.setEnabled(enabled);
	}

	@Override
	public void onDependencyChanged(Preference preference, boolean allowed) {

        // Ignores the allowed flag and always reloads the value for the current style from
        // storage.
        boolean enabled = readCursorEnabled();
        setChecked(enabled);
        updateSpeedPreference(enabled);
	}

	private int tenkeyInputType;

	private int cursorLabelRes;
}
