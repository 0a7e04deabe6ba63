/*
 * Before each test, installs two provider apps, Stars and Birds, in Robolectric's package manager.
 * It then exercises download dictionaries from three sides. The control panel screens choose,
 * order, show and delete providers, which are kept in numbered preference slots.
 * DownloadDictionaryService fetches each chosen provider's dictionary into the dictionary folder
 * and records it in index.xml. The engine then offers the stored words. The screen helpers always
 * re-read the fragment the panel currently shows, and awaitUpdate keeps step with the service
 * through a flag in the eternal preferences.
 */
package com.taltero.mobile.core.dldic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.Engines;
import com.taltero.mobile.core.Screens;
import com.welralin.atokmobile.service.AtokControlPanel;
import com.welralin.atokmobile.service.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.dldic.StandInDicProvider;

/** Download dictionaries: the control panel's screens, the service and the engine, with stand-in provider apps. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDictionaryTest {

    /**
     * The provider class names are the values written into the slots and also the base of each
     * stored dictionary file name, as in STARS + ".aad".
     */
    private static final String STARS = StandInDicProvider.Stars.class.getName();
    private static final String BIRDS = StandInDicProvider.Birds.class.getName();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences hold the numbered slots and the confirm-dialog setting the tests
     * read and pre-fill.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private AtokControlPanel panel;

    @Before
    public void installProviders() {
        // Because this runs before each test, every test starts with both providers known to the
        // package manager and ready to bind.
        install(StandInDicProvider.Stars.PACKAGE, STARS, StandInDicProvider.Stars.LABEL,
                StandInDicProvider.Stars.VERSION, new StandInDicProvider.Stars());
        install(StandInDicProvider.Birds.PACKAGE, BIRDS, StandInDicProvider.Birds.LABEL,
                StandInDicProvider.Birds.VERSION, new StandInDicProvider.Birds());
    }

    /** The provider app as the package manager knows it once installed; its service binds to the stand-in. */
    private void install(String packageName, String className, String label, int version, StandInDicProvider service) {
        ServiceInfo info = new ServiceInfo();
        info.packageName = packageName;
        info.name = className;
        info.nonLocalizedLabel = label;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.versionCode = version;
        pkg.applicationInfo = info.applicationInfo;
        // The package gets its versionCode here, and the service later records it in the index
        // (the Stars.VERSION check below).
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        ComponentName component = new ComponentName(packageName, className);
        // The intent filter for StandInDicProvider.ACTION lets a query for that action find this
        // service.
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(StandInDicProvider.ACTION));
        // A bindService call for this component then receives the binder from
        // service.onBind(null). One test relies on a later registration for the same component
        // taking over, so that it can swap in a different binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
                component, service.onBind(null));
    }

    private String slot(int key) {
        // An unset slot reads as "", which is how the tests recognise an emptied slot.
        return prefs.getString(app.getString(key), "");
    }

    // ---------------------------------------------------------------- screens

    private void openPanel() {
        // Each call taps the key again and replaces panel with the control panel returned, so
        // helpers work on the newest screen.
        panel = Screens.tapInControlPanel(R.string.setting_key_dldic_settings);
    }

    private Fragment shown() {
        // The fragment in content_frame changes as the test navigates, so callers fetch it again
        // after each step.
        return panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ListView list() {
        // getRootView searches the whole window, not only the fragment's own view, for the list.
        return shown().getView().getRootView().findViewById(android.R.id.list);
    }

    private void tapRow(int position) {
        // The position is also passed as the row id. Idling afterwards lets the fragment change
        // that the tap causes take place.
        list().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row and picks the menu entry with that label. */
    private void rowMenu(int position, int label) {
        ListView list = list();
        // The long-click listener is called directly. After idling, the menu it opens is looked up
        // as the DialogFragment with this tag.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ((DialogFragment) panel.getSupportFragmentManager()
                .findFragmentByTag("DownloadDictionaryMenuDialogFragment")).getDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Menu items are compared as strings with the label text. If no item matches, the
            // method throws an AssertionError, so a missing entry fails the test.
            if (app.getString(label).equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu entry " + app.getString(label));
    }

    private List<String> rows() {
        ListView list = list();
        // Rows are read back as Strings, meaning the provider labels the list adapter holds.
        String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (String) list.getItemAtPosition(i);
        }
        return Arrays.asList(rows);
    }

    @Test
    public void theControlPanelKeyConfirmsThenAddsAProviderFromTheList() {
        openPanel();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) panel.getSupportFragmentManager()
                .findFragmentByTag("DownloadDictionaryDialogFragment")).getDialog();
        ((CheckBox) confirm.findViewById(R.id.checkbox)).setChecked(true); // don't show again
        Screens.press(confirm, DialogInterface.BUTTON_POSITIVE);

        assertTrue(shown() instanceof DownloadDictionarySettings);
        TextView message = shown().getView().findViewById(R.id.text);
        // The settings message is formatted with 10, the same slot total that later appears in the
        // title as (1/10).
        assertEquals(app.getString(R.string.dldic_settings_message, 10), message.getText().toString());
        shown().getView().findViewById(R.id.add).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(shown() instanceof DownloadDictionaryList);
        // (0/2) means none of the two installed providers is chosen yet. Birds is listed before
        // Stars although Stars was installed first.
        assertEquals(app.getString(R.string.dldic_list_label) + " (0/2)", panel.getTitle().toString());
        assertEquals(Arrays.asList(StandInDicProvider.Birds.LABEL, StandInDicProvider.Stars.LABEL), rows());
        // Row 1 is Stars. Tapping it writes its class name into the first slot and returns to the
        // settings, which then list only it.
        tapRow(1);

        assertEquals(STARS, slot(R.string.pref_dic_download_1));
        assertTrue(shown() instanceof DownloadDictionarySettings);
        assertEquals(Arrays.asList(StandInDicProvider.Stars.LABEL), rows());
        assertEquals(app.getString(R.string.dldic_settings_label) + " (1/10)", panel.getTitle().toString());

        // The box was ticked: the key now goes straight to the settings.
        openPanel();
        assertNull(panel.getSupportFragmentManager().findFragmentByTag("DownloadDictionaryDialogFragment"));
        assertTrue(shown() instanceof DownloadDictionarySettings);
    }

    @Test
    public void theSettingsMenuMovesShowsDetailsAndDeletes() throws Exception {
        // Pre-filling turns the confirm dialog off, so the panel opens straight on the settings.
        // commit writes synchronously before the panel reads the slots.
        prefs.edit().putBoolean(app.getString(R.string.pref_dic_download_show_confirm), false)
                .putString(app.getString(R.string.pref_dic_download_1), STARS)
                .putString(app.getString(R.string.pref_dic_download_2), BIRDS).commit();
        openPanel();
        assertEquals(Arrays.asList(StandInDicProvider.Stars.LABEL, StandInDicProvider.Birds.LABEL), rows());

        // "Up" on row 1 swaps the two slot values: [STARS, BIRDS] becomes [BIRDS, STARS].
        rowMenu(1, R.string.dldic_settings_menu_up);
        assertEquals(Arrays.asList(BIRDS, STARS), Arrays.asList(slot(R.string.pref_dic_download_1), slot(R.string.pref_dic_download_2)));
        assertEquals(Arrays.asList(StandInDicProvider.Birds.LABEL, StandInDicProvider.Stars.LABEL), rows());

        // The details page: the provider's zip unpacked, its index.html in the web view.
        rowMenu(1, R.string.dldic_settings_menu_details);
        assertTrue(shown() instanceof DownloadDictionaryDetails);
        WebView web = shown().getView().findViewById(R.id.webview);
        File index = new File(app.getFilesDir(), ".dldic_details/index.html");
        // The web view loads only after the provider's zip is unpacked, so the test waits for a
        // loaded URL. The css file under .dldic_details shows that the whole zip was unpacked, not
        // only index.html.
        Screens.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        assertEquals(StandInDicProvider.detailsPage(StandInDicProvider.Stars.LABEL),
                new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(app.getFilesDir(), ".dldic_details/css/page.css").exists());
        // Going back returns to the settings list, so rowMenu can find the list again.
        panel.onBackPressed();
        ShadowLooper.idleMainLooper();

        // Deleting row 0 (Birds) moves Stars up and empties the second slot: [BIRDS, STARS]
        // becomes [STARS, ""].
        rowMenu(0, R.string.dldic_settings_menu_delete);
        assertEquals(Arrays.asList(STARS, ""), Arrays.asList(slot(R.string.pref_dic_download_1), slot(R.string.pref_dic_download_2)));
        assertEquals(Arrays.asList(StandInDicProvider.Stars.LABEL), rows());
    }

    // ---------------------------------------------------------------- service and engine

    /** The dictionary service as the keyboard service binds it. */
    private DownloadDictionaryService bindService() {
        // The service is only created, then bound with an explicit intent. Casting the binder to
        // LocalBinder gives the service object itself.
        ServiceController<DownloadDictionaryService> controller = Robolectric.buildService(DownloadDictionaryService.class).create();
        DownloadDictionaryService service = ((DownloadDictionaryService.LocalBinder) controller.get().onBind(
                new Intent(app, DownloadDictionaryService.class))).getService();
        return service;
    }

    private SharedPreferences eternal() {
        return app.getSharedPreferences(app.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
    }

    /** Lets the service's check thread run (its provider bindings connect on the main looper). */
    private void awaitUpdate() throws Exception {
        String key = app.getString(R.string.pref_dic_download_updated);
        // The service sets this flag after a check. Resetting it to false makes the next
        // awaitUpdate wait for a new run instead of seeing the old flag.
        Screens.waitFor(() -> eternal().getBoolean(key, false));
        eternal().edit().putBoolean(key, false).commit();
    }

    private File dicDir() {
        return new File(DicIndex.getDicDir(app));
    }

    @Test
    public void theServiceStoresTheChosenProvidersDictionaryAndTheEngineOffersItsWords() throws Exception {
        prefs.edit().putString(app.getString(R.string.pref_dic_download_1), STARS).commit();
        // Binding with the first slot set to Stars starts a check that fetches that provider's
        // dictionary.
        bindService();
        awaitUpdate();
        // The file is named after the provider class plus ".aad", and its bytes are exactly the
        // provider's WORDS.
        assertEquals(StandInDicProvider.Stars.WORDS,
                new String(Files.readAllBytes(new File(dicDir(), STARS + ".aad").toPath()), StandardCharsets.UTF_8));
        List<DicEntry> index = DicIndex.readIndex(app);
        assertEquals(1, index.size());
        assertEquals(STARS + ".aad", index.get(0).fileName);
        assertEquals(StandInDicProvider.Stars.VERSION, index.get(0).versionCode);

        // The keyboard service opens the engine and loads the aux dictionaries when input starts.
        eternal().edit().putBoolean(app.getString(R.string.pref_dic_download_updated), true).commit();
        assertTrue(Engines.candidates(app, "おりおん").contains("オリオン座"));
        assertFalse(eternal().getBoolean(app.getString(R.string.pref_dic_download_updated), true));
    }

    @Test
    public void aProviderThatHandsOverNoDictionaryDoesNotStopTheOthers() throws Exception {
        ComponentName stars = new ComponentName(StandInDicProvider.Stars.PACKAGE, STARS);
        // This replaces the Stars binder with one whose getDictionary puts nothing into the
        // bundle.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(stars), stars,
                new IDicProvider.Stub() {
                    public android.os.IBinder asBinder() {
                        return this;
                    }

                    public void getDictionary(android.os.Bundle data) {
                    }
                });
        prefs.edit().putString(app.getString(R.string.pref_dic_download_1), STARS)
                .putString(app.getString(R.string.pref_dic_download_2), BIRDS).commit();
        bindService();
        awaitUpdate();
        // Birds is still stored even though Stars, in the earlier slot, handed over nothing.
        assertTrue(new File(dicDir(), BIRDS + ".aad").exists());
        assertFalse(new File(dicDir(), STARS + ".aad").exists());
    }

    @Test
    public void anInstalledProviderIsAddedAndAnUninstalledOneRemoved() throws Exception {
        bindService();
        // Runs what the new service posted to the main looper before the broadcast is sent.
        ShadowLooper.idleMainLooper();
        // The package URI names Birds. The service puts the newly installed provider into the
        // first empty slot and fetches its dictionary.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + StandInDicProvider.Birds.PACKAGE)));
        awaitUpdate();
        assertEquals(BIRDS, slot(R.string.pref_dic_download_1));
        assertTrue(new File(dicDir(), BIRDS + ".aad").exists());

        // The provider is removed from the package manager before the broadcast, so the service's
        // lookup no longer finds it. Its file and index entry then go.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(StandInDicProvider.Birds.PACKAGE, BIRDS));
        shadowOf(app.getPackageManager()).removePackage(StandInDicProvider.Birds.PACKAGE);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + StandInDicProvider.Birds.PACKAGE)));
        awaitUpdate();
        assertFalse(new File(dicDir(), BIRDS + ".aad").exists());
        assertTrue(DicIndex.readIndex(app).isEmpty());
    }

    @Test
    public void theIndexKeepsEntriesWithANameAndANumericVersionInOrder() throws Exception {
        // Before any index file exists, readIndex returns an empty list.
        assertTrue(DicIndex.readIndex(app).isEmpty()); // no index yet
        // mkdirs returning true also asserts that the folder did not exist yet.
        assertTrue(dicDir().mkdirs());
        try (FileWriter out = new FileWriter(new File(dicDir(), "index.xml"))) {
            // There are four entries: b.aad valid, one with a non-numeric version, one with an
            // empty file name, and a.aad valid.
            out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><dictionaries>"
                    + "<dictionary fileName=\"b.aad\" versionCode=\"7\" />"
                    + "<dictionary fileName=\"x.aad\" versionCode=\"new\" />"
                    + "<dictionary fileName=\"\" versionCode=\"2\" />"
                    + "<dictionary fileName=\"a.aad\" versionCode=\"1\" />"
                    + "</dictionaries>");
        }
        List<DicEntry> index = DicIndex.readIndex(app);
        // The entries with a non-numeric version or an empty name are dropped. The remaining two
        // keep file order, with b before a, and are not sorted by name.
        assertEquals(2, index.size());
        assertEquals("b.aad", index.get(0).fileName);
        assertEquals(7, index.get(0).versionCode);
        assertEquals("a.aad", index.get(1).fileName);
        assertEquals(1, index.get(1).versionCode);
    }
}
