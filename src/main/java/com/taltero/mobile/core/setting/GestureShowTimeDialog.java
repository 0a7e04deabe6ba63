/*
 * Preference whose summary shows the float stored under pref_kbd_flick_delay_ms as whole
 * milliseconds; it is refreshed on construction and by GestureShowTimeDialogFragment after a save.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;

import com.welralin.atokmobile.service.R;

public final class GestureShowTimeDialog extends DialogPreference
{

    public GestureShowTimeDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        updateSummary();
    }

    /**
     * Refreshes the displayed show time from the stored value
     */
    public void updateSummary()
    {
        Resources res = super.getContext().getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());
        float flickShowTime = sp.getFloat(res.getString(R.string.pref_kbd_flick_delay_ms), 0f);
        if (flickShowTime < 0) { flickShowTime = 0;}

        // A missing value defaults to 0 and a negative one is clamped. The cast truncates, so
        // 125.7 shows as 125 ms.
        final String t = (int)flickShowTime + " ms";
        setSummary(t);
    }
}
