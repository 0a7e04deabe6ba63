/*
 * Shows a seek bar for the keyboard vibration length in milliseconds inside a preference dialog.
 * It starts from the saved value and labels the current position as the bar moves. Releasing the
 * thumb plays a vibration of the chosen length as a preview. Only a positive close writes the
 * value to the default shared preferences, then refreshes the owning preference's summary and, if
 * one is running, the input method service. onBindDialogView must run before onDialogClosed or any
 * seek bar callback, because it assigns every view field they use.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

public final class VibrationTimeDialogFragment extends PreferenceDialogFragmentCompat implements
        SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView leftLabel;
    private TextView rightLabel;
    private TextView centerLabel;
    private Vibrator vibrator;

    /**
     * Stores the key under "key", the argument name PreferenceDialogFragmentCompat reads to find
     * its preference through getPreference().
     */
    public static VibrationTimeDialogFragment newInstance(final String key) {
        final VibrationTimeDialogFragment fragment = new VibrationTimeDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);

        final PreferenceReader reader = new PreferenceReader(getContext());
        leftLabel = (TextView) view.findViewById(R.id.textLeft);
        leftLabel.setText(R.string.short_str);
        rightLabel = (TextView) view.findViewById(R.id.textRight);
        rightLabel.setText(R.string.long_str);
        centerLabel = (TextView) view.findViewById(R.id.textCenter);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        // Used when nothing is stored yet, so a fresh install opens at position 40 with the label
        // "40 ms".
        final int defaultVal = 40;
        int vibrationMillis = reader.getInt(R.string.pref_kbd_vibration_time, defaultVal);

        // Negative stored values are clamped before reaching the seek bar, so -5 shows as position
        // 0 and "0 ms".
        if (vibrationMillis < 0) {
            vibrationMillis = 0;
        }
        seekBar.setProgress(vibrationMillis);
        seekBar.setOnSeekBarChangeListener(this);

        // May be null on devices without a vibrator service; onStopTrackingTouch checks for that.
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Needed here because setProgress ran before the listener was attached, so no
        // onProgressChanged call filled in the first label.
        updateValueLabel();
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        // Only OK saves. commit is synchronous, so the value is on disk before refreshSettings
        // makes the running IME read it.
        if (positiveResult) {
            final Resources resources = super.getContext().getResources();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());
            // The seek bar position is saved directly as milliseconds, with no scaling.
            final int progress = seekBar.getProgress();
            final SharedPreferences.Editor editor = sp.edit();
            editor.putInt(
                    resources.getString(R.string.pref_kbd_vibration_time), progress);
            editor.commit();

            // update preference view
            final VibrationTimeDialog pref = (VibrationTimeDialog) getPreference();
            pref.updateSummary();

            // update running IME
            final BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
            if (ime != null) {
                ime.refreshSettings();
            }
        }
    }

    private void updateValueLabel() {
        // Label is the raw progress plus a " ms" suffix, so progress 120 gives "120 ms".
        final String str = Integer.toString(seekBar.getProgress()) + " ms";
        centerLabel.setText(str);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        LogGuard.checkObjectWarn(this, "onProgressChanged");
        updateValueLabel();
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Previews only on release rather than on each progress step, so dragging does not start a
        // stream of vibrations.
        if (vibrator != null) {
            vibrator.vibrate(seekBar.getProgress());
        }
    }
}
