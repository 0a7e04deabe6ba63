/*
 * Builds each screen of the settings tree from one preference resource, picking the subtree by the
 * root key the hosting activity passes in, and then adjusts that screen. Device-version checks
 * enable or disable items, the root screen gets a version summary, and on the floating-keyboard
 * screen two switches decide whether the transparent-keyboard item is enabled and change keyboard
 * margins. Custom dialog preferences open their own dialog fragments under one shared tag, so only
 * one shows at a time. On resume stored values are pushed back into checkboxes and summaries; on
 * pause the input method service rereads settings.
 */
package com.taltero.mobile.core.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

import com.taltero.mobile.core.hardkey.KeyboardModels;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.common.OssLicenseListFragment;
import com.taltero.mobile.core.dldic.DownloadDictionaryDialogFragment;
import com.taltero.mobile.core.fragment.BasePreferenceFragmentCompat;
import com.taltero.mobile.core.setting.AutoCursorSpeedDialog;
import com.taltero.mobile.core.setting.AutoCursorSpeedDialogFragment;
import com.taltero.mobile.core.setting.BsFlickDialog;
import com.taltero.mobile.core.setting.BsFlickDialogFragment;
import com.taltero.mobile.core.setting.ClearSettingDialog;
import com.taltero.mobile.core.setting.ClearSettingDialogFragment;
import com.taltero.mobile.core.setting.FlickSensitivityDialog;
import com.taltero.mobile.core.setting.FlickSensitivityDialogFragment;
import com.taltero.mobile.core.setting.GestureShowTimeDialog;
import com.taltero.mobile.core.setting.GestureShowTimeDialogFragment;
import com.taltero.mobile.core.setting.JBCursorPreference;
import com.taltero.mobile.core.setting.KbdTransparencyDialog;
import com.taltero.mobile.core.setting.KbdTransparencyDialogFragment;
import com.taltero.mobile.core.setting.KeyTopColorDialog;
import com.taltero.mobile.core.setting.KeyTopColorDialogFragment;
import com.taltero.mobile.core.setting.OssLicenseListPreference;
import com.taltero.mobile.core.setting.TenkeyInputChooserDialog;
import com.taltero.mobile.core.setting.VibrationTimeDialog;
import com.taltero.mobile.core.setting.VibrationTimeDialogFragment;
import com.welralin.atokmobile.service.R;

/**
 * 設定画面のフラグメント
 * プリファレンス定義ファイル: res/xml/atok_pref.xml
 */
public class BaseAtokControlPanelFragment extends BasePreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    /**
     * These three are set only while the floating-keyboard screen is built and stay null on every
     * other screen; onPreferenceChange and setTransparentKbdEnabled check for that.
     */
    private Preference floatingPortPreference;

    private Preference landPreference;

    private Preference transparentPreference;

    /**
     * プリファレンスのルート要素。
     */
    private String preferenceRoot;

    /**
     * A null key matches only the top-level screen, whose root is null; any other key must equal
     * the root string.
     */
    protected boolean isPreferenceRoot(final String key) {
        return (preferenceRoot == null && key == null)
                || (preferenceRoot != null && preferenceRoot.equals(key));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstance, String rootKey) {
        KeyboardModels.initHardKeyPref(getActivity());

        preferenceRoot = rootKey;
        // Inflates only the subtree whose key equals preferenceRoot, or the whole tree when it is
        // null.
        setPreferencesFromResource(R.xml.atok_pref, preferenceRoot);
        final Resources resources = getResources();

        if (isPreferenceRoot(null)) {
            // ルート項目のカスタマイズ

            Preference preference = findPreference(
                    resources.getString(R.string.setting_key_reset_settings));
            // The activity is cast to BaseAtokControlPanel, so this screen must be hosted by that
            // class or a subclass.
            if (preference instanceof ClearSettingDialog) {
                ((ClearSettingDialog) preference).setControlPanel((BaseAtokControlPanel) getActivity());
            }

            updateVersionSummary();
        } else if (isPreferenceRoot(resources.getString(R.string.setting_key_design))) {
            // デザイン画面のカスタマイズ

            Preference preference = findPreference(
                    resources.getString(R.string.setting_floating_kbd));
            // Before Honeycomb the floating-keyboard entry stays listed but cannot be opened.
            if (preference instanceof PreferenceScreen && DeviceUtils.isBeforeHoneycomb()) {
                preference.setEnabled(false);
            }
        } else if (isPreferenceRoot(resources.getString(R.string.setting_key_kbd_common))) {
            // キーボード共通設定画面のカスタマイズ

            Preference preference = findPreference(resources.getString(
                    R.string.pref_not_update_composing));
            // Enabled only on Jelly Bean devices; elsewhere it keeps the enabled state from the
            // resource.
            if (preference instanceof JBCursorPreference && DeviceUtils.isJellyBeanSeries()) {
                preference.setEnabled(true);
            }

            preference = findPreference(resources.getString(
                    R.string.pref_use_emoji_always));
            // Disabled on KitKat and later.
            if (preference instanceof CheckBoxPreference && DeviceUtils.isKitKatOrLater()) {
                preference.setEnabled(false);
            }
        } else if (isPreferenceRoot(resources.getString(R.string.setting_floating_kbd))) {
            // Both switches report changes to this fragment. The transparent item starts enabled
            // when either stored switch is true, each defaulting to false; e.g. portrait false and
            // landscape true gives enabled.
            floatingPortPreference = findPreference(resources.getString(R.string.pref_sip_floating_kbd_port));
            floatingPortPreference.setOnPreferenceChangeListener(this);
            landPreference = findPreference(resources.getString(R.string.pref_sip_floating_kbd_land));
            landPreference.setOnPreferenceChangeListener(this);
            transparentPreference = findPreference(resources.getString(R.string.pref_sip_transparent_kbd));

            String key = landPreference.getKey();
            Boolean l = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getBoolean(key, false);
            key = floatingPortPreference.getKey();
            setTransparentKbdEnabled(PreferenceManager.getDefaultSharedPreferences(
                    getActivity().getApplicationContext()).getBoolean(key, false) || l);
        }

        // 辞書ダウンロード設定
        PreferenceScreen preference = (PreferenceScreen) findPreference(
                resources.getString(R.string.setting_key_dldic_settings));
        // The download item exists only on some screens. A tap shows the confirmation dialog under
        // the tag that onPause later dismisses, or opens the download settings directly, as
        // shouldShowConfirm decides.
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    if (DownloadDictionaryDialogFragment.shouldShowConfirm(getContext())) {
                        DownloadDictionaryDialogFragment.newInstance().show(
                                getActivity().getSupportFragmentManager(), "DownloadDictionaryDialogFragment");
                } else {
                    DownloadDictionaryDialogFragment.showSettings(getActivity());
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The activity title follows the current screen's title, so nested screens show their own
        // name.
        CharSequence title = getPreferenceScreen().getTitle();
        getActivity().setTitle(title);
        super.onActivityCreated(savedInstanceState);
        // Runs after super, when the fragment manager's state is in place, and dismisses any
        // dialog still registered under the shared preference dialog tag.
        Fragment fragment = getFragmentManager().findFragmentByTag(
                "android.support.v7.preference.PreferenceFragment.DIALOG");
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    @Override
    public void onResume() {
        // Each switch is reloaded from storage with its own default; the adjuster defaults to on
        // only before Ice Cream Sandwich. For the two floating switches this also runs
        // onPreferenceChange, so the transparent item and keyboard margins are reapplied on every
        // resume.
        setCheckBoxFromPref(R.string.pref_sip_adjuster,
                DeviceUtils.isBeforeIceCreamSandwich());

        setCheckBoxFromPref(R.string.pref_sip_auto_fullscreen_land, false);
        setCheckBoxFromPref(R.string.pref_kbd_qwerty_direct_alpha, false);
        setCheckBoxFromPref(R.string.pref_learning, true);
        setCheckBoxFromPref(R.string.pref_sip_floating_kbd_port, false);
        setCheckBoxFromPref(R.string.pref_sip_floating_kbd_land, false);
        setCheckBoxFromPref(R.string.pref_auto_space, false);

        // 透過率の表示を更新
        updateTransparencyPref();

        // キートップ色の表示を更新
        updateKeyTopColorPref();

        // テンキー入力の表示を更新
        updateTenkeyInputPref();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same as the activity's onPause, so the service rereads settings when a single screen is
        // left.
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        if (service != null) {
            LogGuard.checkObjectWarn(this, "save");
            service.refreshSettings();
        }

        // 辞書ダウンロードダイアログ
        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(
                "DownloadDictionaryDialogFragment");
        // Closes the dictionary download confirmation, found by the tag it was shown with.
        if (f instanceof DownloadDictionaryDialogFragment) {
            ((DownloadDictionaryDialogFragment) f).dismiss();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Off the floating screen nothing is tracked. Returning true in every case lets the
        // library store the new value.
        if (floatingPortPreference == null || landPreference == null) {
            return true;
        }

        // The other switch is read from storage, but the changed one comes from newValue, since
        // the library stores it only after this returns true. Example: portrait turned off while
        // landscape is stored true keeps the transparent item enabled and resets margins with
        // true, the portrait argument.
        if (floatingPortPreference == preference) {
            String key = landPreference.getKey();
            Boolean l = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getBoolean(key, false);
            // 縦向きの設定が変更された場合
            setTransparentKbdEnabled((Boolean) newValue || l);

            if ((Boolean) newValue) {
                KeyboardSettings.forceMargins(getActivity(), true);
            } else {
                KeyboardSettings.resetMargins(getActivity(), true);
            }

        } else if (landPreference == preference) {
            // Mirror of the portrait case, with false passed to the margin calls.
            String key = floatingPortPreference.getKey();
            Boolean l = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getBoolean(key, false);
            // 横向きの設定が変更された場合
            setTransparentKbdEnabled((Boolean) newValue || l);

            if ((Boolean) newValue) {
                KeyboardSettings.forceMargins(getActivity(), false);
            } else {
                KeyboardSettings.resetMargins(getActivity(), false);
            }
        }

        return true;
    }

    /**
     * Only a CheckBoxPreference on the current screen is touched; missing keys are ignored. The
     * box is set only when callChangeListener accepts the stored value.
     */
    private void setCheckBoxFromPref(int keyId, boolean defaultValue) {
        String key = getResources().getString(keyId);
        Preference preference = findPreference(key);
        if (preference instanceof CheckBoxPreference) {
            boolean isChecked = PreferenceManager.getDefaultSharedPreferences(
                    getActivity().getApplicationContext()).getBoolean(key, defaultValue);
            if (preference.callChangeListener(Boolean.valueOf(isChecked))) {
                ((CheckBoxPreference) preference).setChecked(isChecked);
            }
        }
    }

    /**
     * This helper and the two after it act only when their item is on the current screen with the
     * expected custom type.
     */
    private void updateTransparencyPref() {
        Preference preference = findPreference(
                getResources().getString(R.string.pref_sip_transparency));
        if (preference instanceof KbdTransparencyDialog) {
            KbdTransparencyDialog checkBoxPreference = (KbdTransparencyDialog) preference;
            checkBoxPreference.updateSummary();
        }
    }

    private void updateKeyTopColorPref() {
        Preference preference = findPreference(
                getResources().getString(R.string.setting_key_key_top_color));
        if (preference instanceof KeyTopColorDialog) {
            KeyTopColorDialog keyTopPreference = (KeyTopColorDialog) preference;
            keyTopPreference.applyColor(true);
        }
    }

    /**
     * テンキー入力設定の表示を更新する。
     */
    protected void updateTenkeyInputPref() {
        Preference preference = findPreference(
                getResources().getString(R.string.pref_kbd_tenkey_input));
        if (preference instanceof TenkeyInputChooserDialog) {
            TenkeyInputChooserDialog pref = (TenkeyInputChooserDialog) preference;
            pref.refreshInputType();
        }
    }

    /**
     * Does nothing off the floating screen, and calls setEnabled only when the state really
     * changes.
     */
    private void setTransparentKbdEnabled(boolean enabled) {
        if (transparentPreference == null) {
            return;
        }
        if (enabled != transparentPreference.isEnabled()) {
            transparentPreference.setEnabled(enabled);
        }
    }

    /**
     * バージョン表示の文言を設定する。
     */
    private void updateVersionSummary() {
        Preference pref = findPreference(getResources().getString(
                R.string.setting_key_atok_version));

        String versionText = getString(R.string.ime_copyright_header);
        try {
            PackageInfo packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(),
                            PackageManager.GET_META_DATA);
            versionText += packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // バージョン名が取得できない場合はヘッダーのみ
            versionText = "" + versionText;
        }
        versionText += getString(R.string.ime_copyright);

        pref.setSummary(versionText);
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat fragment,
            Preference preference) {
        // False for EditTextPreference and ListPreference lets the library's
        // onDisplayPreferenceDialog build its standard dialog; true for other types makes it show
        // nothing.
        return !(preference instanceof EditTextPreference)
                && !(preference instanceof ListPreference);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        boolean handled = false;
        // Only one dialog at a time: while a fragment is registered under the shared tag, the
        // request is dropped.
        if (getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") == null) {
            // Each custom dialog fragment gets the preference key and this fragment as its target;
            // the license list needs neither. All use the shared tag that the check above and
            // onActivityCreated look for.
            if (preference instanceof FlickSensitivityDialog) {
                DialogFragment d = FlickSensitivityDialogFragment.newInstance(preference
                        .getKey());
                d.setTargetFragment(this, 0);
                d.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                handled = true;
            } else if (preference instanceof GestureShowTimeDialog) {
                DialogFragment d = GestureShowTimeDialogFragment.newInstance(preference
                        .getKey());
                d.setTargetFragment(this, 0);
                d.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                handled = true;
            } else if (preference instanceof AutoCursorSpeedDialog) {
                DialogFragment d = AutoCursorSpeedDialogFragment.newInstance(preference
                        .getKey());
                d.setTargetFragment(this, 0);
                d.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                handled = true;
            } else if (preference instanceof VibrationTimeDialog) {
                DialogFragment d = VibrationTimeDialogFragment.newInstance(preference
                        .getKey());
                d.setTargetFragment(this, 0);
                d.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                handled = true;
            } else if (preference instanceof BsFlickDialog) {
                DialogFragment d = BsFlickDialogFragment.newInstance(preference.getKey());
                d.setTargetFragment(this, 0);
                d.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                handled = true;
            } else if (preference instanceof ClearSettingDialog) {
                DialogFragment d = ClearSettingDialogFragment.newInstance(preference.getKey());
                d.setTargetFragment(this, 0);
                d.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                handled = true;
            } else if (preference instanceof KbdTransparencyDialog) {
                DialogFragment d = KbdTransparencyDialogFragment.newInstance(preference
                        .getKey());
                d.setTargetFragment(this, 0);
                d.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                handled = true;
            } else if (preference instanceof KeyTopColorDialog) {
                DialogFragment d = KeyTopColorDialogFragment.newInstance(preference
                        .getKey());
                d.setTargetFragment(this, 0);
                d.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                handled = true;
            } else if (preference instanceof OssLicenseListPreference) {
                OssLicenseListFragment d = new OssLicenseListFragment();
                d.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                handled = true;
            }

            // Other types go to the library, which consults onPreferenceDisplayDialog above.
            if (!handled) {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

}
