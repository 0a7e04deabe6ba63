/*
 * Loads the porting preference screen and wires its export and import entries to the hosting
 * PortSettingsActivity's file chooser, passing false for export and true for import. Each click
 * listener returns false, so the click is not reported as handled.
 */
package com.taltero.mobile.core.setting;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.taltero.mobile.core.fragment.BasePreferenceFragmentCompat;
import com.welralin.atokmobile.service.R;

public final class PortSettingsFragment extends BasePreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.port_settings_pref);
        // Both keys must resolve to PreferenceScreen entries in port_settings_pref, or the casts
        // or the listener calls fail.
        final PreferenceScreen exportSettings = (PreferenceScreen) findPreference(getResources()
                .getString(R.string.setting_key_export_settings));
        final PreferenceScreen importSettings = (PreferenceScreen) findPreference(getResources()
                .getString(R.string.setting_key_import_settings));

        exportSettings
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startPorting(false);
                        return false;
                    }
                });

        importSettings
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startPorting(true);
                        return false;
                    }
                });
    }

    /**
     * getActivity() must return a PortSettingsActivity, or the cast throws.
     */
    private void startPorting(boolean action) {
        ((PortSettingsActivity) getActivity())
                .launchFileChooser(action);
    }
}
