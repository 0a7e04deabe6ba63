package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;

import com.welralin.atokmobile.service.R;

public final class FlickSensitivityDialog extends DialogPreference
{

    public FlickSensitivityDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        updateSummary();
    }

    /**
     * Refreshes the displayed sensitivity from the stored value
     */
    public void updateSummary()
    {
        Resources res = super.getContext().getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());
        // One class serves two settings. When getTitle() returns the flick-sensitivity setting string,
        // the flick key is read; any other value reads the gesture key. Default 50; negatives
        // become 0; the summary is the raw number.
        int type = sp.getInt(res.getString(getTitle().equals(getContext().getResources().
                    getString(R.string.setting_kbd_flick_sensitivity)) ?
                    R.string.pref_kbd_flick_sensitivity :
                    R.string.pref_kbd_gesture_sensitivity), 50);
        if (type < 0) type = 0;

        final String t = Integer.toString(type);
        setSummary(t);
    }
}
