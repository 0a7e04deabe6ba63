/*
 * The dialog body for the transparency preference is a seek bar whose progress is the stored value
 * minus 20, so the range 0..60 stands for 20..80. onBindDialogView reads the stored value, fills
 * the labels and registers this object as the seek bar listener, which keeps the center text
 * current. A positive close writes the progress plus 20, refreshes the owning preference's summary
 * and, if an input method service instance exists, asks it to reload its settings.
 * onBindDialogView must run first, because the other callbacks use seekBar and valueText.
 */
package com.taltero.mobile.core.setting;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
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

public final class KbdTransparencyDialogFragment extends
		PreferenceDialogFragmentCompat implements
		CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener {

	private TextView valueText;

	private SeekBar seekBar;

	/**
	 * Resource id of the preference key, set while binding and read again when saving.
	 */
	private int prefKeyId;

	/**
	 * The key is stored under "key", the argument PreferenceDialogFragmentCompat reads to find its
	 * preference.
	 */
	public static KbdTransparencyDialogFragment newInstance(final String key) {
		final KbdTransparencyDialogFragment fragment = new KbdTransparencyDialogFragment();
		final Bundle b = new Bundle(1);
		b.putString("key", key);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		final PreferenceReader pref = new PreferenceReader(getContext());
		((TextView) view.findViewById(R.id.textLeft))
				.setText(R.string.transparent);
		((TextView) view.findViewById(R.id.textRight)).setText(R.string.opacity);

		valueText = (TextView) view.findViewById(R.id.textCenter);
		seekBar = (SeekBar) view
				.findViewById(R.id.seekBar);
		prefKeyId = R.string.pref_sip_transparency;
		int transparency = pref.getInt(prefKeyId, 50);

		// Example: a stored 50 gives progress 30, and a stored 10 gives -10, which is clamped to 0
		// and shown as 20.
		transparency -= 20;
		if (transparency < 0) {
			transparency = 0;
		}

		// A maximum of 60 caps saved values at 80. A stored value above 80 ends up at the seek
		// bar's maximum.
		seekBar.setMax(60);
		seekBar.setProgress(transparency);
		seekBar.setOnSeekBarChangeListener(this);

		updateValueText();
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			final Resources res = super.getContext().getResources();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(super.getContext());

			// Reverses the offset applied when binding, so progress 30 saves 50.
			final int transparency = seekBar.getProgress() + 20;

			SharedPreferences.Editor editor = preferences.edit();
			// The value is written only while the seek bar is enabled, but commit runs either way.
			if (seekBar.isEnabled()) {
				editor.putInt(res.getString(prefKeyId), transparency);
			}
			editor.commit();

			// Runs after the synchronous commit, so updateSummary reads the new value.
			refreshPreference();

			BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
			if (service != null) {
				service.refreshSettings();
			}
		}
	}

	private void updateValueText() {
		// Shows the value that would be saved, not the raw progress.
		final String valueTextStr = Integer.toString(seekBar.getProgress() + 20);
		valueText.setText(valueTextStr);
	}

	private void refreshPreference() {
		KbdTransparencyDialog pref = (KbdTransparencyDialog) getPreference();
		pref.updateSummary();
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress,
			final boolean fromUser) {
		LogGuard.checkObjectWarn(this, "onProgressChanged");
		updateValueText();
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
		// do nothing.
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// do nothing.
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView,
			final boolean isChecked) {
		LogGuard.checkObjectWarn(this, "onCheckChanged");
		updateValueText();
	}
}
