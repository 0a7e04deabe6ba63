/*
 * Preference row for the automatic cursor speed; its summary shows the stored delay for the
 * current ten-key input style in milliseconds. The summary is set at construction, on attach, when
 * a dependency changes, and when the dialog fragment saves a new value.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.taltero.mobile.core.preference.PreferenceReader;
import com.welralin.atokmobile.service.R;

/**
 * テンキーの自動カーソル移動の速さのダイアログです。
 */
public final class AutoCursorSpeedDialog extends DialogPreference {
    public AutoCursorSpeedDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateSummary();
    }

    @Override
    public void onAttached() {
        super.onAttached();
        updateSummary();
    }

    public void updateSummary() {
		// Truncated to whole milliseconds: 750.9 shows as "750 ms".
		setSummary((int) loadDelay() + " ms");
	}

	private float loadDelay() {
		final PreferenceReader reader = new PreferenceReader(getContext());
		tenkeyInputType = reader.getIntParsed(R.string.pref_kbd_tenkey_input, 1);

		// Styles 1, 2 and 3 default to 500 ms; any other style uses the repeat key with a 1000 ms
		// default. A negative stored value is shown as 0.
		switch (tenkeyInputType) {
			case 1:
				// 衛星ナビ方式
				delayLabelRes = R.string.pref_kbd_multitap_cursor_delay_satellite;
				defaultDelay = 500;
				break;
			case 2:
				// フリック方式
				delayLabelRes = R.string.pref_kbd_multitap_cursor_delay_flick;
				defaultDelay = 500;
				break;
			case 3:
				// ベル方式
				delayLabelRes = R.string.pref_kbd_multitap_cursor_delay_bell;
				defaultDelay = 500;
				break;
			default:
				// リピート方式
				delayLabelRes = R.string.pref_kbd_multitap_cursor_delay_repeat;
				defaultDelay = 1000;
				break;
		}
		final float delay = reader.getFloat(delayLabelRes, (float) defaultDelay);
		return delay < 0 ? 0 : delay;
	}

	@Override
	public void onDependencyChanged(Preference preference, boolean allowed) {
		updateSummary();
	}

	private int tenkeyInputType;

	private int delayLabelRes;

	private int defaultDelay;
}
