/*
 * Preference category that enables or disables its child preferences by the stored tenkey input
 * mode each time it is bound. Children are matched by their title text against resource strings.
 * The flick delay entry is enabled only for mode 1, and the guide, sensitivity, sonant and
 * right-flick entries only for mode 2. Any other child is left as it is.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.taltero.mobile.core.common.Settings;
import com.welralin.atokmobile.service.R;

// テンキー設定カテゴリー。
// 入力方式で使用しない設定は無効にする。

public final class TenkeyPreferenceCategory extends PreferenceCategory {
    public TenkeyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 入力モードに応じて各設定の有効無効を切り替え。
    @Override
    protected final void onBindView(View view) {
        super.onBindView(view);

        Context context = this.getContext();
        Resources res = context.getResources();

        // 入力モードを取得。
        int inputMode = Settings.getIntPref(PreferenceManager.getDefaultSharedPreferences(context), res,
                R.string.pref_kbd_tenkey_input, 1);

        // 入力モードごとに使用する設定をチェック。
        String flickDelay = res.getString(R.string.setting_kbd_flick_delay);
        String flickGuide = res.getString(R.string.setting_kbd_show_flick_guide);
        String flickSensitivity = res.getString(R.string.setting_kbd_flick_sensitivity);
        String sonantFlick = res.getString(R.string.setting_kbd_flick_sonant_flick);
        String rightflick = res.getString(R.string.setting_kbd_flick_rightflick);

        int count = this.getPreferenceCount();
        for (int i = 0; i < count; ++i) {
            Preference _pref = this.getPreference(i);

            // Preference のタイトルを取得。
            String title = (String)_pref.getTitle();

            // モード設定値をチェック。
            if (title.equals(flickDelay) == true) {
                // With mode 2, the delay entry is disabled and the four flick entries are enabled;
                // with mode 3, all five are disabled.
                _pref.setEnabled((inputMode == 1) ? true : false);
            } else if (title.equals(flickGuide) == true ||
                       title.equals(flickSensitivity) == true ||
                       title.equals(sonantFlick) == true ||
                       title.equals(rightflick) == true) {
                _pref.setEnabled((inputMode == 2) ? true : false);
            }
        }
    }
}
