/*
 * Builds one settings screen from atok_cloud_pref. With a null root key it builds the whole
 * hierarchy; otherwise it builds only the PreferenceScreen whose key the hosting activity put in
 * the arguments. Hard-key preferences are initialised before each inflation.
 */
package com.taltero.mobile.core.cloud;

import android.os.Bundle;

import com.taltero.mobile.core.hardkey.KeyboardModels;
import com.taltero.mobile.core.fragment.BasePreferenceFragmentCompat;
import com.welralin.atokmobile.service.R;

public class AtokCloudServicePreferenceFragment extends BasePreferenceFragmentCompat {

    /**
     * Fragmentが生成される基点となるonCreatePreferencesメソッド
     * @param bundle 保存状態
     * @param s PreferenceScreen名
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        KeyboardModels.initHardKeyPref(getActivity());
        setPreferencesFromResource(R.xml.atok_cloud_pref, s);
    }
}
