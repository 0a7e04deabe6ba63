/*
 * Dialog body for GestureShowTimeDialog that edits the stored millisecond float with a SeekBar
 * whose steps are 10 ms. onBindDialogView divides the stored milliseconds by 10 to get the slider
 * position, progress changes show the position times 10 in the centre label, and a positive close
 * stores the position times 10 back as a float. After saving, it refreshes the preference summary
 * and asks any running input method service to reload its settings.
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

public final class GestureShowTimeDialogFragment extends PreferenceDialogFragmentCompat implements CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener
{
    private TextView leftLabel;

    private TextView rightLabel;

    private TextView centerLabel;

    private SeekBar seekBar;

    private int prefKey;

    /**
     * Fallback used when nothing is stored; onBindDialogView sets it to 0 before the read.
     */
    private int defaultValue;

    public static GestureShowTimeDialogFragment newInstance(final String key)
    {
        final GestureShowTimeDialogFragment fragment = new GestureShowTimeDialogFragment();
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
        this.prefKey = R.string.pref_kbd_flick_delay_ms;
        this.defaultValue = 0;
        float position = preferenceReader.getFloat(this.prefKey, (float) this.defaultValue);
        if (position < 0f)
        {
            position = 0f;
        }
        this.leftLabel = (TextView) view.findViewById(R.id.textLeft);
        this.leftLabel.setText(R.string.fast);
        this.rightLabel = (TextView) view.findViewById(R.id.textRight);
        this.rightLabel.setText(R.string.late);
        this.centerLabel = (TextView) view.findViewById(R.id.textCenter);
        this.seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        // The cast applies before the division, so both steps truncate: 125.7 becomes 125 and then
        // position 12, which saves back as 120 and drops anything under a 10 ms step.
        this.seekBar.setProgress((int)position/10);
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
            if (this.seekBar.isEnabled())
            {
                // The int product widens to float, so position 12 stores 120.0. updateViews
                // enables the SeekBar, so a confirmed dialog writes the value.
                editor.putFloat(res.getString(this.prefKey), value*10);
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
        int progress = this.seekBar.getProgress();
        if (progress > 0 && progress < 1)
        {
            this.seekBar.setProgress(0);
            progress = 0;
        }

        this.leftLabel.setEnabled(true);
        this.rightLabel.setEnabled(true);
        this.seekBar.setEnabled(true);
        // The label uses the same 10 ms step as the saved value, so position 12 reads 120 ms.
        final String value = this.seekBar.isEnabled() ? progress*10 + " ms" : "";
        this.centerLabel.setText("" + value);
    }

    private void refreshPreference()
    {
        final GestureShowTimeDialog pref = (GestureShowTimeDialog) getPreference();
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
