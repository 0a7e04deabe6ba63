/*
 * Opens AtokControlPanel fresh before each test and drives its preference screens through the
 * support preference API: tapping rows, picking list entries, moving sliders in dialogs and going
 * back. Results are checked in the default SharedPreferences, in row summaries and enabled states,
 * in toasts, files and started intents. The helpers look up the fragment in content_frame anew on
 * every call, since opening a nested screen changes the preference screen it shows. One test also
 * runs the keyboard service through the ImeDriver rule to see when the panel's changes reach it.
 */
package com.welralin.atokmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.TwoStatePreference;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.service.ImeDriver;
import com.taltero.mobile.core.theme.SkinFile;
import com.taltero.mobile.core.theme.SkinLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AtokControlPanelTest {

    /**
     * The support preference fragment adds its preference dialogs under this tag, so shownDialog
     * can find them.
     */
    private static final String DIALOG_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";

    /** The keyboard service, for the test that has it run. */
    @Rule
    public final ImeDriver keyboard = new ImeDriver();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Rebuilt by openPanel for every test, so no screen or dialog carries over.
     */
    private ActivityController<AtokControlPanel> controller;
    private AtokControlPanel panel;

    @Before
    public void openPanel() {
        // The start page's settings button opens this intent (StartPageActivityTest).
        controller = Robolectric.buildActivity(AtokControlPanel.class, new Intent(app, AtokControlPanel.class)).setup();
        panel = controller.get();
    }

    private PreferenceFragmentCompat screen() {
        // Whatever screen is open lives in the fragment in content_frame.
        return (PreferenceFragmentCompat) panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Preference pref(int keyRes) {
        return screen().findPreference(app.getString(keyRes));
    }

    private void tap(Preference preference) {
        preference.performClick();
        // Idling runs the fragment changes and dialog shows the click posted.
        ShadowLooper.idleMainLooper();
    }

    private void open(int screenKeyRes) {
        tap(pref(screenKeyRes));
        // Proves the nested screen replaced the shown one before a test relies on its rows.
        assertEquals(app.getString(screenKeyRes), screen().getPreferenceScreen().getKey());
    }

    private void back() {
        panel.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog shownDialog() {
        Fragment fragment = panel.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        // Preference dialogs come from the tagged fragment; any other dialog, such as a reset
        // confirmation, falls back to the latest shown one.
        AlertDialog dialog = (AlertDialog) (fragment != null ? ((DialogFragment) fragment).getDialog()
                : ShadowDialog.getLatestDialog());
        // A dialog already closed fails here instead of being pressed by mistake.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Opens a list preference's dialog and picks the entry at index. */
    private void pick(int keyRes, int index) {
        tap(pref(keyRes));
        // An item click in a list preference's dialog selects that entry and closes the dialog.
        shownDialog().getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** Opens a slider preference's dialog, moves the slider and presses OK. */
    private void slide(int keyRes, int progress) {
        tap(pref(keyRes));
        AlertDialog dialog = shownDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(progress);
        // The slider value is stored only when OK is pressed.
        Screens.press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private String summary(int keyRes) {
        return pref(keyRes).getSummary().toString();
    }

    private String key(int res) {
        return app.getString(res);
    }

    @Test
    public void everyNestedScreenOpensAndTheVersionRowShowsTheVersion() {
        assertEquals(app.getString(R.string.ime_copyright_header) + "1.0" + app.getString(R.string.ime_copyright),
                summary(R.string.setting_key_atok_version));
        List<String> opened = new ArrayList<>();
        openAll(opened);
        assertTrue(opened.containsAll(Arrays.asList(key(R.string.setting_key_input), key(R.string.setting_key_candidate),
                key(R.string.setting_key_kbd_common), key(R.string.setting_key_tenkey), key(R.string.setting_key_qwerty),
                key(R.string.setting_key_design), key(R.string.setting_floating_kbd),
                key(R.string.pref_kbd_gesture_input_settings), key(R.string.pref_kbd_auto_cursor_settings))));

        // The porting row leaves the panel for PortSettingsActivity instead of opening a nested
        // screen.
        tap(pref(R.string.setting_key_porting));
        assertEquals("com.taltero.mobile.core.setting.PortSettingsActivity",
                shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens every enabled nested screen of the shown screen, depth first, and comes back. */
    private void openAll(List<String> opened) {
        PreferenceScreen shown = screen().getPreferenceScreen();
        List<String> keys = new ArrayList<>();
        // Keys are collected before any navigation, since tapping replaces the shown screen.
        collectScreens(shown, keys);
        for (String key : keys) {
            tap(screen().findPreference(key));
            assertEquals(key, screen().getPreferenceScreen().getKey());
            // The panel's title follows the open screen's title.
            assertEquals(screen().getPreferenceScreen().getTitle(), panel.getTitle());
            opened.add(key);
            openAll(opened);
            back();
            // Coming back must return to the screen the loop started from, or the next key would
            // be looked up on the wrong screen.
            assertEquals(shown.getKey(), screen().getPreferenceScreen().getKey());
        }
    }

    private static void collectScreens(PreferenceGroup group, List<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            // Only enabled, non-empty nested screens without an intent are opened; rows with an
            // intent start other activities.
            if (child instanceof PreferenceScreen && child.getIntent() == null
                    && ((PreferenceScreen) child).getPreferenceCount() > 0 && child.isEnabled()) {
                keys.add(child.getKey());
            } else if (child instanceof PreferenceGroup && !(child instanceof PreferenceScreen)) {
                // Categories are searched into, as their screens are children of the category, not
                // of the screen.
                collectScreens((PreferenceGroup) child, keys);
            }
        }
    }

    @Test
    public void everyListSettingStoresThePickedEntryAndShowsIt() {
        // Stored values are plain, one-based (candidate lines) or reversed (font size) indexes.
        int[][] screens = {
                {R.string.setting_key_input, R.string.pref_prediction_delay},
                {R.string.setting_key_candidate, R.string.pref_candidates_font_size, R.string.pref_candidates_port,
                        R.string.pref_candidates_land},
                {R.string.setting_key_kbd_common, R.string.pref_kbd_char_delete, R.string.pref_kbd_menu_type,
                        R.string.pref_kbd_symbol_default_tab, R.string.pref_kbd_available_tenkey}};
        for (int[] lists : screens) {
            open(lists[0]);
            for (int i = 1; i < lists.length; i++) {
                ListPreference list = (ListPreference) pref(lists[i]);
                // Picks the second entry when the first is stored and the first otherwise, so the
                // pick always differs from the stored value and a missed store would show.
                int pick = list.getEntryValues()[0].equals(list.getValue()) ? 1 : 0;
                pick(lists[i], pick);
                // The stored string is the entry value, while the summary shows the entry's label.
                assertEquals(list.getEntryValues()[pick], prefs.getString(key(lists[i]), null));
                assertEquals(list.getEntries()[pick], summary(lists[i]));
            }
            back();
        }
    }

    @Test
    public void operatorChangeIsStoredOnceConfirmed() {
        open(R.string.setting_key_input);
        String[] operators = app.getResources().getStringArray(R.array.setting_operator);
        // This pick opens a confirmation; the entry at index 1 is stored as "2" only after the
        // positive button.
        pick(R.string.pref_operator, 1);
        Screens.press(Screens.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("2", prefs.getString(key(R.string.pref_operator), null));
        assertEquals(operators[1], summary(R.string.pref_operator));

        // A negative answer keeps the earlier "2".
        pick(R.string.pref_operator, 2);
        Screens.press(Screens.latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("2", prefs.getString(key(R.string.pref_operator), null));
    }

    @Test
    public void tenkeyInputChooserEnablesTheSettingsOfTheChosenInput() {
        open(R.string.setting_key_tenkey);
        assertTrue(pref(R.string.pref_kbd_gesture_input_settings).isEnabled());
        assertFalse(pref(R.string.pref_kbd_flick_input_settings).isEnabled());

        // Input "2" swaps which settings screen is enabled: flick becomes available and gesture is
        // disabled.
        pick(R.string.pref_kbd_tenkey_input, 2);
        assertEquals("2", prefs.getString(key(R.string.pref_kbd_tenkey_input), null));
        assertEquals(app.getResources().getStringArray(R.array.setting_kbd_input)[2], summary(R.string.pref_kbd_tenkey_input));
        assertFalse(pref(R.string.pref_kbd_gesture_input_settings).isEnabled());
        assertTrue(pref(R.string.pref_kbd_flick_input_settings).isEnabled());

        // The auto cursor switch is kept per input; off, it disables the speed slider.
        open(R.string.pref_kbd_auto_cursor_settings);
        // With input "2" chosen, the switch writes the flick key and leaves the satellite key at
        // its default.
        tap(pref(R.string.setting_key_auto_cursor));
        assertFalse(prefs.getBoolean(key(R.string.pref_kbd_multitap_cursor_flick), true));
        assertTrue(prefs.getBoolean(key(R.string.pref_kbd_multitap_cursor_satellite), true));
        assertFalse(pref(R.string.pref_kbd_auto_cursor_speed).isEnabled());
    }

    @Test
    public void sliderDialogsStoreTheirValues() {
        open(R.string.setting_key_kbd_common);
        tap(pref(R.string.pref_kbd_vibration));
        slide(R.string.pref_kbd_vibration_time, 70);
        assertEquals(70, prefs.getInt(key(R.string.pref_kbd_vibration_time), 0));
        slide(R.string.pref_kbd_bs_flick_delay, 30);
        assertEquals(30, prefs.getInt(key(R.string.pref_kbd_bs_flick_delay), 0));
        back();

        open(R.string.setting_key_tenkey);
        open(R.string.pref_kbd_gesture_input_settings);
        slide(R.string.pref_kbd_gesture_sensitivity, 20);
        assertEquals(20, prefs.getInt(key(R.string.pref_kbd_gesture_sensitivity), 0));
        assertEquals("20", summary(R.string.pref_kbd_gesture_sensitivity));
        back();
        // The flick settings stay disabled until input "2" is picked.
        pick(R.string.pref_kbd_tenkey_input, 2);
        open(R.string.pref_kbd_flick_input_settings);
        slide(R.string.pref_kbd_flick_sensitivity, 80);
        assertEquals(80, prefs.getInt(key(R.string.pref_kbd_flick_sensitivity), 0));
        slide(R.string.pref_kbd_flick_delay_ms, 25);
        // The slider's 25 is stored as the float 250, ten times the position.
        assertEquals(250f, prefs.getFloat(key(R.string.pref_kbd_flick_delay_ms), 0f), 0f);
        back();
        open(R.string.pref_kbd_auto_cursor_settings);
        slide(R.string.pref_kbd_auto_cursor_speed, 37);
        // The speed slider writes the flick cursor delay key, not its own; 37 is stored as 370 and
        // shown as "370 ms".
        assertEquals(370f, prefs.getFloat(key(R.string.pref_kbd_multitap_cursor_delay_flick), 0f), 0f);
        assertEquals("370 ms", summary(R.string.pref_kbd_auto_cursor_speed));
    }

    @Test
    public void floatingKeyboardTransparencyAndKeyTopColourAreStored() {
        open(R.string.setting_key_design);
        open(R.string.setting_floating_kbd);
        // Transparency stays disabled until the portrait floating keyboard is switched on.
        assertFalse(pref(R.string.pref_sip_transparent_kbd).isEnabled());
        tap(pref(R.string.pref_sip_floating_kbd_port));
        assertTrue(pref(R.string.pref_sip_transparent_kbd).isEnabled());
        tap(pref(R.string.pref_sip_transparent_kbd));

        slide(R.string.pref_sip_transparency, 40);
        // The stored value is not the slider position: 40 on the slider is kept as 60.
        assertEquals(60, prefs.getInt(key(R.string.pref_sip_transparency), 0));

        // The key-top colour applies when the whole keyboard is not transparent.
        assertFalse(pref(R.string.setting_key_key_top_color).isEnabled());
        tap(pref(R.string.pref_sip_transparent_entire));
        assertTrue(pref(R.string.setting_key_key_top_color).isEnabled());
        slide(R.string.setting_key_key_top_color, 200);
        // The key-top colour is saved into the skin named transparent, not into the preferences.
        SkinFile saved = new SkinFile(SkinLoader.getSkinDir(app), 0);
        saved.load("transparent");
        assertEquals(200, saved.getRed());
        assertEquals("200", summary(R.string.setting_key_key_top_color));
    }

    @Test
    public void composingWarningGuardsTheJellyBeanCursorOption() {
        open(R.string.setting_key_kbd_common);
        // On the default SDK the option is disabled.
        assertFalse(pref(R.string.pref_not_update_composing).isEnabled());
        back();

        // Opened on JELLY_BEAN_MR1 the option can be tapped; the tap only shows a warning and
        // leaves it unchecked.
        Screens.onSdk(Build.VERSION_CODES.JELLY_BEAN_MR1, () -> open(R.string.setting_key_kbd_common));
        TwoStatePreference option = (TwoStatePreference) pref(R.string.pref_not_update_composing);
        tap(option);
        assertFalse(option.isChecked());
        // The positive answer is what stores the option as on.
        Screens.press(Screens.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(key(R.string.pref_not_update_composing), false));
    }

    @Test
    public void resetSettingsClearsStoredSettingsAndReopensThePanel() {
        prefs.edit().putString(key(R.string.pref_kbd_tenkey_input), "3").commit();
        tap(pref(R.string.setting_key_reset_settings));
        Screens.press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        // The reset clears stored settings, shows the done toast, finishes the panel and starts it
        // again.
        assertFalse(prefs.contains(key(R.string.pref_kbd_tenkey_input)));
        assertEquals(app.getString(R.string.message_done_reset_settings), ShadowToast.getTextOfLatestToast());
        assertTrue(panel.isFinishing());
        assertEquals(AtokControlPanel.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetLearningClearsLearnedWordsAndInputHistory() throws Exception {
        File learned = new File(app.getFilesDir(), "learning.dat");
        try (FileOutputStream out = new FileOutputStream(learned)) {
            // A one-word list in learning.dat, so the reset can be seen removing the learned word.
            out.write("#atok-stub-words 1\nよみ\t読み\t1\n".getBytes("UTF-8"));
        }
        // An empty history file whose deletion the test checks.
        app.openFileOutput("history.dat", Context.MODE_PRIVATE).close();
        // A changed setting that must survive the learning reset.
        prefs.edit().putBoolean(key(R.string.pref_learning), false).commit();

        tap(pref(R.string.setting_key_reset_learn));
        Screens.press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.message_done_reset_learn), ShadowToast.getTextOfLatestToast());
        // The reset may either delete the file or rewrite it without the word.
        assertTrue(!learned.exists() || !new String(java.nio.file.Files.readAllBytes(learned.toPath()), "UTF-8").contains("読み"));
        assertFalse(new File(app.getFilesDir(), "history.dat").exists());
        // Settings stay as they were.
        assertFalse(prefs.getBoolean(key(R.string.pref_learning), true));
        assertFalse(panel.isFinishing());
    }

    @Test
    public void licenceTextsShowInTheirDialogs() {
        tap(pref(R.string.setting_key_eula));
        // The dialog text is gathered from every text view, so the licence only needs to be
        // contained in it, after trimming.
        assertTrue(dialogText().contains(StringUtils.loadRawText(app, R.raw.atok_lic).trim()));
        tap(pref(R.string.setting_key_privacy));
        assertTrue(dialogText().contains(StringUtils.loadRawText(app, R.raw.app_privacy_policy).trim()));

        tap(pref(R.string.setting_key_oss));
        DialogFragment list = (DialogFragment) panel.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        for (String[] entry : new String[][] {{"support_v4", "license_support_v4"}, {"okhttp", "license_apache_okhttp"},
                {"apache_v2", "license_apache"}, {"mit", "license_mit"}, {"cropper", "license_android_image_cropper"}}) {
            // Rows and raw texts are looked up by name; each row opens a dialog whose message must
            // equal its licence text exactly.
            int id = app.getResources().getIdentifier(entry[0], "id", app.getPackageName());
            list.getDialog().findViewById(id).performClick();
            ShadowLooper.idleMainLooper();
            int raw = app.getResources().getIdentifier(entry[1], "raw", app.getPackageName());
            assertEquals(StringUtils.loadRawText(app, raw),
                    Screens.message(ShadowDialog.getLatestDialog()));
        }
    }

    private String dialogText() {
        StringBuilder text = new StringBuilder();
        // Starts from the latest dialog's decor view.
        collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(android.view.View view, StringBuilder text) {
        if (view instanceof TextView) {
            // Each text view adds its text and a newline, in depth-first order.
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    @Test
    public void leavingThePanelRefreshesTheRunningKeyboard() {
        // The service starts with learning enabled.
        AtokInputMethodService service = keyboard.create(false).service;
        assertTrue(service.getSettings().getLearningEnabled());
        open(R.string.setting_key_input);
        tap(pref(R.string.pref_learning));
        assertFalse(prefs.getBoolean(key(R.string.pref_learning), true));
        // The change is stored but the running service still has the old value while the panel is
        // shown.
        assertTrue(service.getSettings().getLearningEnabled());

        // Pausing the panel is what makes the running keyboard reread the setting.
        controller.pause();
        assertFalse(service.getSettings().getLearningEnabled());
    }
}
