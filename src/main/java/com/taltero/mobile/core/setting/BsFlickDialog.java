/*
 * Preference whose summary shows the slider position stored under pref_kbd_bs_flick_delay as
 * milliseconds; it is refreshed on construction and again by BsFlickDialogFragment after a save.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;

import com.welralin.atokmobile.service.R;

public final class BsFlickDialog extends DialogPreference
{

    public BsFlickDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        updateSummary();
    }

    /**
     * Refreshes the displayed delay text from the stored value
     */
    public void updateSummary()
    {
        Resources res = super.getContext().getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());
        int iBsFlickDelayMs = sp.getInt(res.getString(R.string.pref_kbd_bs_flick_delay), 50);
        if (iBsFlickDelayMs < 0) { iBsFlickDelayMs = 0;}

        // The position is scaled by 6, multiplying before dividing to keep integer precision: 50
        // gives 50*600/100 = 300 ms, and 7 gives 42 ms.
        final String t = iBsFlickDelayMs * 600 / 100 + " ms";
        setSummary(t);
    }
}
