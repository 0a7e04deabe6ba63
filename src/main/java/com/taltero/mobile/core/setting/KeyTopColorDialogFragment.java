/*
 * The dialog body for the key top color is a seek bar from 0 (black) to 255 (white), set to the
 * gray level of the SkinFile shared with the owning KeyTopColorDialog. The progress listener keeps
 * the center text equal to the raw progress. A positive close sets that level on the shared object
 * and saves it under "transparent". It then refreshes the preference summary and, if an input
 * method service instance exists, that service's settings.
 */
package com.taltero.mobile.core.setting;

import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.SkinFile;
import com.welralin.atokmobile.service.R;

public final class KeyTopColorDialogFragment extends
        PreferenceDialogFragmentCompat implements
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private TextView valueText;

    private SeekBar seekBar;

    /**
     * The same instance the preference holds, so the preference's summary sees a change without a
     * reload.
     */
    private SkinFile colorTheme;

    public static KeyTopColorDialogFragment newInstance(final String key) {
        final KeyTopColorDialogFragment fragment = new KeyTopColorDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // The target preference must be a KeyTopColorDialog, or this cast throws.
        colorTheme = ((KeyTopColorDialog) getPreference()).getColorTheme();
        ((TextView) view.findViewById(R.id.textLeft))
                .setText(R.string.black);
        ((TextView) view.findViewById(R.id.textRight))
                .setText(R.string.white);

        valueText = (TextView) view.findViewById(R.id.textCenter);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);

        // The red channel is used as the gray level. For example, 0xff808080 gives 128.
        int gray = colorTheme.getRed();
        seekBar.setMax(255);
        seekBar.setProgress(gray);
        seekBar.setOnSeekBarChangeListener(this);

        updateValueText();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int gray = seekBar.getProgress();

            colorTheme.setGray(gray);
            // If save returns false, the close ends with a NullPointerException, before the
            // summary or the service is refreshed.
            if (!colorTheme.save("transparent")) {
                throw new NullPointerException();
            }

            // updateSummary does not reload, so it shows the gray level just set in memory.
            refreshPreference();

            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null) {
                service.refreshSettings();
            }
        }
    }

    private void updateValueText() {
        final String valueTextStr = Integer.toString(seekBar.getProgress());
        valueText.setText(valueTextStr);
    }

    private void refreshPreference() {
        KeyTopColorDialog pref = (KeyTopColorDialog) getPreference();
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
