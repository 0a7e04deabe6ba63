/*
 * Dialog content for editing the automatic cursor delay with a seek bar in 10 ms steps.
 * onBindDialogView reads the delay for the current ten-key input style and sets the bar and
 * labels; the center label then follows the bar. On a positive close the value is saved under that
 * style's key, the preference summary is refreshed, and any running input method reloads its
 * settings. loadDelay must run before onDialogClosed because it sets the key used for saving.
 */
package com.taltero.mobile.core.setting;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

/**
 * テンキーの自動カーソル移動の速さのダイアログです。
 */
public final class AutoCursorSpeedDialogFragment extends PreferenceDialogFragmentCompat implements
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    public static AutoCursorSpeedDialogFragment newInstance(String key) {
        final AutoCursorSpeedDialogFragment fragment = new AutoCursorSpeedDialogFragment();
        final Bundle args = new Bundle(1);
        // "key" is the argument name PreferenceDialogFragmentCompat reads to find its preference.
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final float delay = loadDelay();

        leftLabel = (TextView) view.findViewById(R.id.textLeft);
        leftLabel.setText(R.string.fast);

        rightLabel = (TextView) view.findViewById(R.id.textRight);
        rightLabel.setText(R.string.late);

        centerLabel = (TextView) view.findViewById(R.id.textCenter);

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		// Converts the delay to 10 ms steps, truncating: 505 ms gives progress 50, which is saved
		// back as 500.
		seekBar.setProgress((int)(delay / 10.0f));
		seekBar.setOnSeekBarChangeListener(this);

		updateLabels();
	}

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final Resources res = super.getContext().getResources();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(super.getContext());
            final int progress = seekBar.getProgress();
            final SharedPreferences.Editor editor = prefs.edit();
            if (seekBar.isEnabled()) {
                editor.putFloat(res.getString(delayLabelRes), (float) (progress * 10));
            }
            // commit() is synchronous, so the summary refresh and the service, which both read
            // from storage, see the new value.
            editor.commit();
            refreshPreferenceSummary();
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null) {
                service.refreshSettings();
            }
        }
    }

	/**
	 * Touch start and stop need no action; the labels follow onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        LogGuard.checkObjectWarn(this, "onProgressChanged");
        updateLabels();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        LogGuard.checkObjectWarn(this, "onCheckChanged");
        updateLabels();
    }

    private void updateLabels() {
        int progress = seekBar.getProgress();
        if (progress > 0 && progress < 1) {
            seekBar.setProgress(0);
            progress = 0;
        }
        // All three views are enabled on every update, so the center label always shows the
        // progress times ten: progress 25 shows "250 ms".
        leftLabel.setEnabled(true);
        rightLabel.setEnabled(true);
        seekBar.setEnabled(true);
        final String text = seekBar.isEnabled() ? progress * 10 + " ms" : "";
		centerLabel.setText(text);
	}

	private void refreshPreferenceSummary() {
		final Preference preference = getPreference();
		// The cast requires this fragment to be opened for an AutoCursorSpeedDialog.
		final AutoCursorSpeedDialog dialog = (AutoCursorSpeedDialog) preference;
		dialog.updateSummary();
	}

	/**
	 * Same style-to-key mapping and defaults as AutoCursorSpeedDialog.loadDelay; it also sets
	 * delayLabelRes, which onDialogClosed uses as the save key.
	 */
	private float loadDelay() {
		final PreferenceReader reader = new PreferenceReader(getContext());
		tenkeyInputType = reader.getIntParsed(R.string.pref_kbd_tenkey_input, 1);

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

	private SeekBar seekBar;

	private TextView leftLabel;

	private TextView rightLabel;

	private TextView centerLabel;

    private int tenkeyInputType;

    private int delayLabelRes;

    private int defaultDelay;

}
