/*
 * Dialog body for BsFlickDialog. onBindDialogView loads the stored slider position into a SeekBar
 * and labels it, each progress change rewrites the centre label in milliseconds, and
 * onDialogClosed saves the position on confirm. After saving, it refreshes the owning preference's
 * summary and asks the running input method service, if there is one, to reload its settings. The
 * view fields are only assigned in onBindDialogView, so the callbacks and onDialogClosed depend on
 * it having run first.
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
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

public final class BsFlickDialogFragment extends PreferenceDialogFragmentCompat implements CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener
{
    private SeekBar seekBar;

    private TextView leftLabel;

    private TextView rightLabel;

    private TextView centerLabel;

    private int prefKey;

    /**
     * The "key" argument is what PreferenceDialogFragmentCompat uses to find its preference, which
     * refreshPreference then casts to BsFlickDialog.
     */
    public static BsFlickDialogFragment newInstance(final String key)
    {
        final BsFlickDialogFragment fragment = new BsFlickDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    protected void onBindDialogView(final View view)
    {
        super.onBindDialogView(view);

        final Resources res = super.getContext().getResources();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());
        this.leftLabel = (TextView) view.findViewById(R.id.textLeft);
        this.leftLabel.setText(R.string.fast);
        this.rightLabel = (TextView) view.findViewById(R.id.textRight);
        this.rightLabel.setText(R.string.late);
        this.centerLabel = (TextView) view.findViewById(R.id.textCenter);
        this.seekBar = (SeekBar) view.findViewById(R.id.seekBar);

        this.prefKey = R.string.pref_kbd_bs_flick_delay;
        // A missing value defaults to 50, and a negative one is clamped so the slider starts at 0
        // or above.
        int position = sp.getInt(res.getString(this.prefKey), 50);
        if (position < 0)
        {
            position = 0;
        }
        this.seekBar.setProgress(position);
        // The listener is attached after setProgress, so loading the stored value triggers no
        // callback; updateViews is called directly instead.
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
            // updateViews enables the SeekBar, so a confirmed dialog writes the position. commit
            // finishes the write before the summary and the service re-read it.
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
        this.seekBar.setEnabled(true);
        this.leftLabel.setEnabled(true);
        this.rightLabel.setEnabled(true);
        // Uses the same scale as BsFlickDialog's summary, so progress 50 shows 300 ms.
        final String bs_flick_ms = this.seekBar.getProgress() * 600 / 100 + " ms";
        this.centerLabel.setText("" + bs_flick_ms);
    }

    private void refreshPreference()
    {
        final BsFlickDialog pref = (BsFlickDialog) getPreference();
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
