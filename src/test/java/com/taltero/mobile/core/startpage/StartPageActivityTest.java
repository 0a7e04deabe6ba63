/*
 * Robolectric tests that drive the start page and the screens it opens. Each test clicks a view by
 * id and reads the next Intent recorded on the activity's shadow, then checks either its target
 * class or its VIEW action and data. A fresh start page is opened through Screens before every
 * test, so no test sees another's clicks or dialogs. Dialogs are found as the latest shown dialog
 * or as a dialog fragment by tag, and their buttons are pressed through Screens.press. The
 * ImeDriver rule supplies a keyboard service, which one test creates to show that a stored choice
 * reaches the running keyboard.
 */
package com.taltero.mobile.core.startpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.cloud.AtokCloudServicePreferenceActivity;
import com.taltero.mobile.core.dictionary.DictionaryUtility;
import com.taltero.mobile.core.dldic.DownloadDictionarySettings;
import com.taltero.mobile.core.service.ImeDriver;
import com.taltero.mobile.core.theme.NewThemeSelectionActivity;
import com.welralin.atokmobile.service.AtokControlPanel;
import com.welralin.atokmobile.service.AtokInputMethodService;
import com.welralin.atokmobile.service.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {

    /** The keyboard service, for the test that has it run. */
    @Rule
    public final ImeDriver keyboard = new ImeDriver();
    /**
     * Reassigned before every test, so each test starts from an unclicked page.
     */
    private StartPageActivity page;

    @Before
    public void openStartPage() {
        page = Screens.openStartPage();
    }

    /**
     * Idles the main looper after the click so that work posted by the handler runs before the
     * started Intent is read. getNextStartedActivity consumes the Intent, so each call returns
     * only what was started since the last read, or null if nothing was started.
     */
    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Compares class names because the Intent's component holds only a name; a null Intent fails
     * here with an exception rather than an assertion.
     */
    private static void assertOpens(Class<?> target, Intent intent) {
        assertEquals(target.getName(), intent.getComponent().getClassName());
    }

    private static void assertViews(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void buttonsOpenTheirScreensAndPages() {
        assertOpens(AtokControlPanel.class, click(page, R.id.openSettings));
        assertOpens(NewThemeSelectionActivity.class, click(page, R.id.changeTheme));
        assertOpens(DictionaryUtility.class, click(page, R.id.changeDictionary));
        assertViews("http://www.vendor.example/jp/links/atok/android/01fset.html", click(page, R.id.showManual));
        // The link is never clicked; the test reads the first URLSpan found over the whole text.
        TextView tryPc = (TextView) page.findViewById(R.id.linkTryPc);
        assertEquals("http://www.vendor.example/pc/",
                ((Spanned) tryPc.getText()).getSpans(0, tryPc.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void enableGuideButtonsOpenImeSettingsPickerCloudStoreAndManual() {
        Intent guideIntent = click(page, R.id.openEnableGuide);
        assertOpens(EnableGuideActivity.class, guideIntent);
        // The guide is built from the same Intent the page started, so it gets whatever extras the
        // page put on it.
        EnableGuideActivity guide = Robolectric.buildActivity(EnableGuideActivity.class, guideIntent).setup().get();

        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, click(guide, R.id.openLanguageKeyboard).getAction());
        // Robolectric's input method manager keeps no record of the picker: the click must only not fail.
        click(guide, R.id.showInputMethodPicker);
        assertOpens(AtokCloudServicePreferenceActivity.class, click(guide, R.id.openCloudService));
        assertViews("market://search?q=com.welralin.atokmobile.dldic", click(guide, R.id.openDldic));
        assertViews("http://www.vendor.example/jp/links/atok/android/manual.html#03hint",
                click(guide, R.id.showOnlineManual));
        // The label only has to contain the input method's name, wherever it appears.
        assertTrue(((TextView) guide.findViewById(R.id.enableGuideSelectAtok)).getText().toString()
                .contains(guide.getString(R.string.ime_name)));
    }

    @Test
    public void userRegistrationDialogOpensTheRegistrationPage() {
        // The dialog is read straight after the click, without idling the looper.
        page.findViewById(R.id.startUserReg).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView note = (TextView) dialog.findViewById(R.id.note);
        assertTrue(note.getText().toString().startsWith(page.getString(R.string.dialog_link_text_register_user)));

        // The registration page is started through the page, so the Intent is read from the page's
        // shadow and not from the dialog.
        Screens.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertViews("http://www.vendor.example/jp/links/atok/android/reg.html?p=aa11062201",
                shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void releaseNoteDialogShowsTheNoteAndItsLinks() {
        page.findViewById(R.id.showReleasenote).performClick();
        // Fragment transactions commit on the main looper, so the fragment can only be found after
        // idling.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) page.getSupportFragmentManager()
                .findFragmentByTag("ReleasenoteDialogFragment");
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        // The version line is the format string filled with "1.0".
        assertEquals(page.getString(R.string.releasenote_version, "1.0"),
                ((TextView) dialog.findViewById(R.id.version)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.Releasenote)).getText().length() > 0);

        assertOpens(NewThemeSelectionActivity.class, click(dialog, R.id.recommend_button));
        assertOpens(AtokCloudServicePreferenceActivity.class, click(dialog, R.id.use_cloud_service));
        // The expected address comes from the DownloadDictionarySettings field, so this check
        // follows that value wherever it is set.
        assertViews(DownloadDictionarySettings.storeUrl, click(dialog, R.id.search_extended_dic));
        assertViews("https://twitter.com/example_vendor", click(dialog, R.id.follow_atok_js));

        // The fragment's dialog is cast to AlertDialog so its positive button can be pressed.
        Screens.press((AlertDialog) dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(!dialog.isShowing());
    }

    /**
     * Unlike the Activity overload, this does not idle the looper, and it reads the Intent from
     * the page that hosts the dialog.
     */
    private Intent click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void inputModeChooserStoresTheModeAndRefreshesTheRunningKeyboard() {
        // The service is created before the choice is made, so the test can watch a running
        // instance pick up the change; its multitap mode starts at 1.
        AtokInputMethodService service = keyboard.create(false).service;
        assertEquals(1, service.getSettings().getMultitapMode());

        page.findViewById(R.id.changeInputMode).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Chooses list position 2 with id 2; no row view is passed.
        dialog.getListView().performItemClick(null, 2, 2);

        // The chosen position is stored as the string "2" in the default shared preferences, and
        // the running service then reports mode 2 without being restarted.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(page)
                .getString(page.getString(R.string.pref_kbd_tenkey_input), null));
        assertEquals(2, service.getSettings().getMultitapMode());
        assertTrue(!dialog.isShowing());
    }
}
