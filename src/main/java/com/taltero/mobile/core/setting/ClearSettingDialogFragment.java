/*
 * Dialog fragment for ClearSettingDialog that passes the close result straight to its
 * performReset, which acts only on a positive result.
 */
package com.taltero.mobile.core.setting;

import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

public final class ClearSettingDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * The "key" argument lets PreferenceDialogFragmentCompat locate the preference that
     * getPreference returns.
     */
    public static ClearSettingDialogFragment newInstance(final String key) {
        final ClearSettingDialogFragment fragment = new ClearSettingDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        final ClearSettingDialog pref = (ClearSettingDialog) getPreference();

        pref.performReset(positiveResult);
    }
}
