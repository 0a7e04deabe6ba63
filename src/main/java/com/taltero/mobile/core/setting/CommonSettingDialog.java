/*
 * One ListPreference class serves eight integer-valued list settings. The android:title resource
 * it is declared with selects, in configureForTitle, the entry array, the preference key, a
 * fallback summary and the default value. The constructor then resolves those resources and shows
 * the stored choice as the summary, and callChangeListener updates the summary when the user picks
 * another entry. Stored values are numeric strings that map to entry indexes directly, one-based
 * or reversed, depending on the setting.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;

import com.welralin.atokmobile.service.R;

public final class CommonSettingDialog extends ListPreference implements DialogInterface.OnClickListener {
    /*
     * common setting dialog
     */

    private String prefKey;

    /**
     * configureForTitle stores a pref_ string resource here, which the constructor resolves into
     * prefKey.
     */
    int titleResId;

    int arrayResId;

    String defaultValue;

    private String[] entries;

    int summaryResId;

    private String fallbackSummary;

    /**
     * Set only for the two candidate-lines settings, so a stored "1" means entry 0.
     */
    boolean valueIsOneBased = false;

    /**
     * Set only for the candidate font size, so the index counts down from the end of the array.
     */
    boolean valueIsReversed = false;

    public CommonSettingDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        int value = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "title", 0
        );

        // configureForTitle must run before the resource lookups. A title outside its eight cases
        // leaves the ids at 0, and getString throws Resources.NotFoundException for id 0.
        this.configureForTitle(value);

        Resources res = super.getContext().getResources();
        prefKey = res.getString(titleResId);
        entries = res.getStringArray(arrayResId);
        fallbackSummary = res.getString(summaryResId);
        applyStoredValue();
    }

    @Override
    public void onAttached()
    {
        super.onAttached();
    }

    @Override
    public boolean callChangeListener(Object newValue)
    {
        // The summary is rebuilt only when newValue is not equal to getValue()'s result; the superclass
        // call runs either way.
        if (!newValue.equals(getValue())) {
            updateSummaryFromValue((String)newValue);
        }
        return super.callChangeListener(newValue);
    }

    private void applyStoredValue() {
        updateSummaryFromValue(
            PreferenceManager.getDefaultSharedPreferences(super.getContext()).getString(prefKey, defaultValue)
        );
    }

    private void updateSummaryFromValue(String value) {
        // The value must parse as an int; otherwise NumberFormatException propagates.
        int index = Integer.parseInt(value);
        // At most one adjustment applies because of the else-if. With a three-entry array,
        // reversed "3" maps to 0 and "1" to 2, while reversed "0" gives 3; one-based "0" gives -1.
        // Out-of-range indexes show the fallback summary instead.
        if (valueIsOneBased) {
            index--;
        } else if (valueIsReversed) {
            index = entries.length - index;
        }
        if (index < 0 || index >= entries.length) {
            setSummary((CharSequence) fallbackSummary);
        } else {
            setSummary((CharSequence) entries[index]);
        }
    }

    private void configureForTitle(int value) {
        switch (value) {
            case R.string.setting_kbd_available_tenkey:
                this.arrayResId = R.array.setting_kbd_available_tenkey;
                this.titleResId = R.string.pref_kbd_available_tenkey;
                this.summaryResId = R.string.summary_kbd_available_tenkey;
                this.defaultValue = "0";
                break;
            case R.string.setting_kbd_menu_type:
                this.arrayResId = R.array.setting_kbd_menu_type;
                this.titleResId = R.string.pref_kbd_menu_type;
                this.summaryResId = R.string.summary_kbd_menu_type;
                this.defaultValue = "0";
                break;
            case R.string.setting_kbd_symbol_default_tab:
                this.arrayResId = R.array.setting_kbd_symbol_default_tab;
                this.titleResId = R.string.pref_kbd_symbol_default_tab;
                this.summaryResId = R.string.summary_kbd_symbol_default_tab;
                this.defaultValue = "0";
                break;
            case R.string.setting_kbd_char_delete:
                this.arrayResId = R.array.setting_kbd_char_delete;
                this.titleResId = R.string.pref_kbd_char_delete;
                this.summaryResId = R.string.summary_kbd_char_delete;
                this.defaultValue = "0";
                break;
            case R.string.setting_prediction_delay:
                this.arrayResId = R.array.setting_prediction_delay;
                this.titleResId = R.string.pref_prediction_delay;
                this.summaryResId = R.string.summary_prediction_delay;
                this.defaultValue = "0";
                break;
            case R.string.setting_cand_font_size:
                this.arrayResId = R.array.setting_size123;
                this.titleResId = R.string.pref_candidates_font_size;
                this.summaryResId = R.string.summary_cand_font_size;
                this.defaultValue = "2";
                this.valueIsReversed = true;
                break;
            case R.string.setting_cand_lines_land:
                this.arrayResId = R.array.setting_candidate_lines_land;
                this.titleResId = R.string.pref_candidates_land;
                this.summaryResId = R.string.summary_cand_lines;
                this.defaultValue = "1";
                this.valueIsOneBased = true;
                break;
            case R.string.setting_cand_lines_port:
                this.arrayResId = R.array.setting_candidate_lines_port;
                this.titleResId = R.string.pref_candidates_port;
                this.summaryResId = R.string.summary_cand_lines;
                this.defaultValue = "2";
                this.valueIsOneBased = true;
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

    }
}
