/*
 * Exercises settings export and import end to end: the settings screen starts a file chooser for a
 * result, the chosen file's path comes back, and PortSettingsHelper writes or reads the default
 * shared preferences. Before each test, emulated storage is mounted and the helper's import
 * directory is created. Writing test files there puts them exactly where listing and first-run
 * import look. The helper's integer codes are checked for success, a missing file, a malformed
 * file, a newer format and exporting onto a directory. Dialogs are read as the latest shown
 * dialog. Where an activity finishes, it is asserted after the dialog's positive button is
 * pressed.
 */
package com.taltero.mobile.core.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.io.FileChooser;
import com.welralin.atokmobile.service.AtokControlPanel;
import com.welralin.atokmobile.service.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PortSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences are written by import and read by export, so tests set and
     * check values through this handle.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private File importDir;

    @Before
    public void mountStorage() {
        Screens.mountStorage();
        // The directory comes from the helper itself, so files written here are the ones it lists
        // and imports.
        importDir = new File(new PortSettingsHelper(app).getImportDirectory());
        importDir.mkdirs();
    }

    private File write(String name, String text) throws Exception {
        File file = new File(importDir, name);
        Screens.write(file, text);
        return file;
    }

    /**
     * Reads the 12-key input setting, which is stored as a string; returns null when absent.
     */
    private String tenkeyInput() {
        return prefs.getString(app.getString(R.string.pref_kbd_tenkey_input), null);
    }

    /** Taps a row of the settings list; the file chooser it starts is returned. */
    private ShadowActivity.IntentForResult tapRow(PortSettingsActivity activity, int keyRes) {
        // The settings list is the preference fragment held in content_frame.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        fragment.findPreference(app.getString(keyRes)).performClick();
        // Each row is expected to start FileChooser for a result; the request is taken so it can
        // be run and answered.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileChooser.class.getName(), chooser.intent.getComponent().getClassName());
        return chooser;
    }

    /** Runs the file chooser, picks the named file when given, presses its button and hands the result back. */
    private void choose(PortSettingsActivity activity, ShadowActivity.IntentForResult request, String pick) {
        ActivityController<FileChooser> chooser = Robolectric.buildActivity(FileChooser.class, request.intent).setup();
        if (pick != null) {
            // With no pick, the chooser keeps its default, which for export is the default file
            // name.
            Screens.pickFile(chooser.get(), pick);
        }
        chooser.get().findViewById(R.id.PositiveButton).performClick();
        // Hands the chooser's result back to the settings screen, as if the chooser had finished.
        Screens.returnResult(activity, chooser);
    }

    @Test
    public void exportThenImportRestoresTheSettingsAndRestartsThePanel() {
        // "3" is exported and then overwritten with "0" before import, so reading back "3" proves
        // the file was applied.
        prefs.edit().putString(app.getString(R.string.pref_kbd_tenkey_input), "3").commit();
        PortSettingsActivity activity = Robolectric.setupActivity(PortSettingsActivity.class);

        // With no ATOK folder yet, the default export lands where the first-run import looks.
        importDir.delete();
        choose(activity, tapRow(activity, R.string.setting_key_export_settings), null);
        File exported = new File(importDir, "atok_settings.atcf");
        // The default export is named atok_settings.atcf, and it is the only file listed.
        assertArrayEquals(new String[] {"atok_settings.atcf"}, new PortSettingsHelper(app).listImportFiles());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.message(done).endsWith(exported.getPath()));
        Screens.press(done, AlertDialog.BUTTON_POSITIVE);

        prefs.edit().putString(app.getString(R.string.pref_kbd_tenkey_input), "0").commit();
        choose(activity, tapRow(activity, R.string.setting_key_import_settings), "atok_settings.atcf");
        assertEquals("3", tenkeyInput());
        AlertDialog imported = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.message(imported).startsWith(app.getString(R.string.dialog_message_done_import_settings)));
        Screens.press(imported, AlertDialog.BUTTON_POSITIVE);
        // Confirming the import restarts the control panel with atcf=reboot and finishes the
        // settings screen.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(AtokControlPanel.class.getName(), restart.getComponent().getClassName());
        assertEquals("reboot", restart.getStringExtra("atcf"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importOfAMissingOrMalformedFileShowsItsError() throws Exception {
        // The boolean value "maybe" cannot be parsed, so a file with a valid format line is still
        // rejected.
        File bad = write("bad.atcf", "pref_learning=b:maybe\natcf.format=1\n");
        for (Object[] c : new Object[][] {
                {new File(importDir, "none.atcf"), R.string.dialog_message_error_import_settings_file_missing},
                {bad, R.string.dialog_message_error_import_settings_file_incorrect}}) {
            // A new screen each time: Robolectric prepares a managed dialog only once.
            PortSettingsActivity activity = Robolectric.setupActivity(PortSettingsActivity.class);
            // The chooser is skipped: a file URI is returned straight to the screen, and none.atcf
            // is never created.
            shadowOf(activity).receiveResult(tapRow(activity, R.string.setting_key_import_settings).intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile((File) c[0])));
            // The error dialog is posted to the main looper, so the looper is idled before the
            // dialog is read.
            ShadowLooper.idleMainLooper();
            assertEquals(app.getString((Integer) c[1]), Screens.message((AlertDialog) ShadowDialog.getLatestDialog()));
        }
    }

    @Test
    public void helperCodesTellEachKindOfFile() throws Exception {
        PortSettingsHelper helper = new PortSettingsHelper(app);
        // One value of each stored type. The string holds '=', ':' and a newline to check that the
        // line format round-trips them.
        prefs.edit().putBoolean("b", true).putInt("i", -7).putLong("l", 1L << 40).putFloat("f", 2.5f)
                .putString("s", "a=b:c\nd").commit();
        File file = new File(importDir, "all.atcf");
        assertEquals(0, helper.exportTo(file, Robolectric.setupActivity(Activity.class)));
        // Clearing and adding "left" shows that import replaces all preferences rather than
        // merging.
        prefs.edit().clear().putString("left", "over").commit();
        assertEquals(0, helper.importSettings(file));
        assertEquals(true, prefs.getBoolean("b", false));
        assertEquals(-7, prefs.getInt("i", 0));
        assertEquals(1L << 40, prefs.getLong("l", 0));
        assertEquals(2.5f, prefs.getFloat("f", 0), 0f);
        assertEquals("a=b:c\nd", prefs.getString("s", null));
        assertFalse(prefs.contains("left"));

        // Code 1 means the file is missing.
        assertEquals(1, helper.importSettings(new File(importDir, "none.atcf")));
        // Code 2 covers a missing format line, an unparsable value and an unknown type letter.
        assertEquals(2, helper.importSettings(write("noformat.atcf", "s=s:x\n")));
        assertEquals(2, helper.importSettings(write("badint.atcf", "atcf.format=1\ni=i:seven\n")));
        assertEquals(2, helper.importSettings(write("badtype.atcf", "atcf.format=1\nx=q:1\n")));
        // Code 3 means atcf.format is newer than 1.
        assertEquals(3, helper.importSettings(write("future.atcf", "atcf.format=2\n")));
        // A bad file changes nothing.
        assertEquals("a=b:c\nd", prefs.getString("s", null));
        // Exporting onto a directory rather than a file returns 11.
        assertEquals(11, helper.exportTo(importDir, Robolectric.setupActivity(Activity.class)));
    }

    @Test
    public void firstRunOffersTheFoundSettingsFileAndImportsIt() throws Exception {
        // A format-1 file that sets the 12-key setting to "2", written where the first-run screen
        // lists from.
        write("saved.atcf", "atcf.format=1\n" + app.getString(R.string.pref_kbd_tenkey_input) + "=s:2\n");
        // The intent the keyboard service's first run builds from the files it finds.
        Intent intent = new Intent(app, AutoImportSettingsActivity.class)
                .putExtra("atcf", new PortSettingsHelper(app).listImportFiles());
        AutoImportSettingsActivity activity = Robolectric.buildActivity(AutoImportSettingsActivity.class, intent).setup().get();
        // The screen shows the import directory with a trailing slash.
        assertEquals(importDir.getPath() + "/", ((TextView) activity.findViewById(R.id.ImportFileDir)).getText().toString());

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The list has one row per found file; clicking the single row imports it at once, with no
        // chooser involved.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("2", tenkeyInput());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.press(done, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
