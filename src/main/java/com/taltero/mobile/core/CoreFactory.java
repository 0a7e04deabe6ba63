/*
 * Static factory linking core code to concrete classes in the service and theme packages. It
 * exposes the provider name and service classes and reads the ten-key input mode. It also builds
 * the CandidateStyle, UserDictionary, sync settings fragment and theme editor intent. init, setUp
 * and release have empty bodies, and shouldUseLegacy returns false for every context.
 */
package com.taltero.mobile.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import com.taltero.mobile.core.common.CandidateStyle;
import com.taltero.mobile.core.dictionary.UserDictionary;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.taltero.mobile.core.sync.SyncSettingsFragment;
import com.taltero.mobile.core.theme.CustomThemeEditorActivity;
import com.taltero.mobile.core.theme.ThemeBase;
import com.welralin.atokmobile.fixedform.SentenceProvider;
import com.welralin.atokmobile.service.AtokControlPanel;
import com.welralin.atokmobile.service.AtokInputMethodService;
import com.welralin.atokmobile.service.R;

public class CoreFactory {

    public static final String sentenceProviderName = SentenceProvider.class.getName();
    public static final Class<AtokControlPanel> controlPanelClass =
        AtokControlPanel.class;
    public static final Class<AtokInputMethodService> inputMethodServiceClass =
        AtokInputMethodService.class;

    /**
     * Reads the preference with a default of 1 and maps a stored -1 to 1 as well. A stored 2
     * returns 2; a stored -1 returns 1.
     */
    public static int getTenkeyInputMode(PreferenceReader reader) {
        int ret = reader.getIntParsed(R.string.pref_kbd_tenkey_input, 1);
        if (ret == -1) {
            ret = 1;
        }
        return ret;
    }

    /**
     * Empty body, so calling it has no effect on any state.
     */
    public static void init(Context context) {
    }

    public static void setUp() {
    }

    public static void release(Context context) {
    }

    /**
     * Passes all four arguments straight to the CandidateStyle constructor.
     */
    public static CandidateStyle createKeyboardView(Resources res, int pos, int color, ThemeBase theme) {
        return new CandidateStyle(res, pos, color, theme);
    }

    public static UserDictionary createDictionary() {
        return new UserDictionary();
    }

    public static Fragment createSyncFragment() {
        return new SyncSettingsFragment();
    }

    public static boolean shouldUseLegacy(Context context) {
        return false;
    }

    /**
     * Adds the "themeName" extra only for a non-null name, so with null the started activity finds
     * no extra.
     */
    public static Intent createThemeEditorIntent(Context context, String themeName) {
        Intent i = new Intent(context, CustomThemeEditorActivity.class);
        if (themeName != null) {
            i.putExtra("themeName", themeName);
        }
        return i;
    }
}
