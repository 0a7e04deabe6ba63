/*
 * Dialog body for FlickSensitivityDialog that edits either the flick or the gesture sensitivity
 * with a SeekBar. It chooses the key by comparing the preference's title with the
 * flick-sensitivity setting string, the same test the preference uses for its summary. The slider
 * is usable only when the stored pref_kbd_tenkey_input mode is 1 or 2; otherwise it is disabled
 * and the centre label is blank. On a positive close, the position is saved if the slider is
 * enabled, and then the preference summary and any running input method service are refreshed.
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

public final class FlickSensitivityDialogFragment extends PreferenceDialogFragmentCompat implements CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener
{
    private SeekBar seekBar;

    private TextView leftLabel;

    private TextView rightLabel;

    private TextView centerLabel;

    private int prefKey;

    /**
     * Read once when the view is bound, with 1 as the default, so a missing value leaves the
     * slider enabled.
     */
    private int inputMode;

    public static FlickSensitivityDialogFragment newInstance(final String key)
    {
        final FlickSensitivityDialogFragment fragment = new FlickSensitivityDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    protected void onBindDialogView(final View view)
    {
        super.onBindDialogView(view);

        final PreferenceReader preferenceReader = new PreferenceReader(getContext());
        this.inputMode = preferenceReader.getIntParsed(R.string.pref_kbd_tenkey_input, 1);
        this.leftLabel = (TextView) view.findViewById(R.id.textLeft);
        this.leftLabel.setText(R.string.low);
        this.rightLabel = (TextView) view.findViewById(R.id.textRight);
        this.rightLabel.setText(R.string.high);
        this.centerLabel = (TextView) view.findViewById(R.id.textCenter);
        this.seekBar = (SeekBar) view.findViewById(R.id.seekBar);

        // Only an exact match with the flick-sensitivity string selects the flick key; any other
        // title selects the gesture key.
        if (((FlickSensitivityDialog) getPreference()).getTitle().
                    equals(getContext().getResources().getString(R.string.setting_kbd_flick_sensitivity))) {
            this.prefKey = R.string.pref_kbd_flick_sensitivity;
        } else {
            this.prefKey = R.string.pref_kbd_gesture_sensitivity;
        }
        // Defaults to 50 when unset, and a negative value starts the slider at 0.
        int position = preferenceReader.getInt(this.prefKey, 50);
        if (position < 0)
        {
            position = 0;
        }
        this.seekBar.setProgress(position);
        // Attached after setProgress, so loading the stored value triggers no callback;
        // updateViews is called explicitly instead.
        this.seekBar.setOnSeekBarChangeListener(this);

        updateViews();
    }

    @Override
    public void onDialogClosed(final boolean positiveResult)
    {
        if (positiveResult)
        {
            final Resources res = super.getContext().getResources();
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());
            final int value = this.seekBar.getProgress();

            final SharedPreferences.Editor editor = sp.edit();
            // When the input mode has disabled the slider, nothing is written, yet the commit, the
            // summary refresh and the service refresh still run.
            if (this.seekBar.isEnabled())
            {
                editor.putInt(res.getString(this.prefKey), value);
            }
            editor.commit();
            refreshPreference();
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null)
            {
                service.refreshSettings();
            }
        }
    }

    private void updateViews()
    {
        if (this.inputMode == 2 || this.inputMode == 1)
        {
            this.seekBar.setEnabled(true);
            this.leftLabel.setEnabled(true);
            this.rightLabel.setEnabled(true);
            // Shows the raw progress number with no unit, matching FlickSensitivityDialog's
            // summary.
            final String value = Integer.toString(this.seekBar.getProgress());
            this.centerLabel.setText("" + value);
        } else
        {
            this.seekBar.setEnabled(false);
            this.leftLabel.setEnabled(false);
            this.rightLabel.setEnabled(false);
            this.centerLabel.setText("");
        }
    }

    private void refreshPreference()
    {
        final FlickSensitivityDialog pref = (FlickSensitivityDialog) getPreference();
        pref.updateSummary();
    }

    /**
     * call backs
     */

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        LogGuard.checkObjectWarn(this, "onProgressChanged");

        updateViews();
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar)
    {
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        LogGuard.checkObjectWarn(this, "onCheckChanged");

        updateViews();
    }
}
