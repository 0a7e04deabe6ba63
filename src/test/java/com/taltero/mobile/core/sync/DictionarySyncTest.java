package com.taltero.mobile.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.Engines;
import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.cloud.CloudHarness;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile.service.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServers;
import stubs.server.SyncFileStore;

/**
 * The dictionary sync as the program opens it: the cloud hub, the sync settings, sign-in, manual
 * and automatic sync, the synced word list and the error messages, against the local stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionarySyncTest {

    /**
     * Each test gets a new harness with its own servers and service.
     */
    @Rule
    public final CloudHarness<AtokSyncService> cloud = new CloudHarness<AtokSyncService>(AtokSyncService.class);
    /**
     * Field initializers run in order, so this must come after the cloud field it reads.
     */
    private final Application app = cloud.app;

    @Test
    public void enablingSignsInAndSyncBringsTheServersWordsToConversion() throws Exception {
        PreferenceFragmentCompat settings = openSyncSettings();
        final Activity signIn = openSignIn(settings);
        CloudHarness.typeCredentials(signIn, StandInServers.PASSWORD);
        Screens.waitFor(() -> signIn.isFinishing());
        assertEquals(app.getString(R.string.dialog_message_sync_signed_in), ShadowToast.getTextOfLatestToast());

        cloud.backToSettings(); // back on the settings screen
        // A successful sign-in leaves the enable checkbox checked.
        assertTrue(((CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_sync_enable))).isChecked());
        settings.findPreference(app.getString(R.string.pref_sync_manual)).performClick();
        Screens.waitFor(() -> app.getString(R.string.message_sync_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("単語数： 10", settings.findPreference(
                app.getString(R.string.pref_sync_shared_words)).getSummary().toString());
        // After a sync, the manual-sync summary no longer ends with the not-yet-synced text.
        assertFalse(settings.findPreference(app.getString(R.string.pref_sync_manual)).getSummary().toString()
                .endsWith(app.getString(R.string.summary_sync_not_yet)));
        // The synced words must be offered as conversion candidates, not only counted.
        assertTrue(Engines.candidates(app, "やまだ").contains("山田"));
        assertTrue(Engines.candidates(app, "べんきょう").contains("勉強"));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersAnswer() throws Exception {
        final Activity signIn = openSignIn(openSyncSettings());
        CloudHarness.typeCredentials(signIn, "wrong-password");
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(app.getString(R.string.message_sync_http_error_auth), Screens.message(ShadowDialog.getLatestDialog()));
        // A refused sign-in keeps the sign-in screen open and leaves sync off.
        assertFalse(signIn.isFinishing());
        assertFalse(SyncPreferences.isSyncEnabled());
    }

    @Test
    public void wordListShowsTheSyncedWordsAThousandAPage() throws Exception {
        List<String> lines = new ArrayList<String>();
        // 1001 words give one full page of 1000 and a second page holding one word.
        for (int i = 0; i < 1001; i++) {
            lines.add("たんご" + i + "\t単語" + i + "\t名詞");
        }
        cloud.servers().syncStore().putDictionary(StandInServers.USER, lines, 2);
        signInAndSync();

        PreferenceFragmentCompat settings = openSyncSettings();
        settings.findPreference(app.getString(R.string.pref_sync_shared_words)).performClick();
        // Screens.next builds the activity that the click started.
        Activity words = Screens.next(settings.getActivity(), SyncWordListActivity.class).get();
        ListView list = (ListView) words.findViewById(R.id.List);
        assertEquals(1000, list.getAdapter().getCount());
        assertEquals("1/2 ページ", ((TextView) words.findViewById(R.id.PageInfo)).getText().toString());
        assertEquals("1,001 語登録されています",
                ((TextView) words.findViewById(R.id.UserWordsCount)).getText().toString());

        shadowOf(words).clickMenuItem(2); // next page
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2/2 ページ", ((TextView) words.findViewById(R.id.PageInfo)).getText().toString());
    }

    @Test
    public void damagedDownloadIsReportedAndNotReflected() throws Exception {
        // Syncing first puts the default words in the engine; the new dictionary stored afterwards
        // is the one whose download gets damaged.
        signInAndSync();
        String key = cloud.servers().syncStore().putDictionary(StandInServers.USER,
                Arrays.asList("にゅうどうぐも\t入道雲\t名詞"), 1);
        File content = new File(cloud.servers().syncStore().folderOf(StandInServers.USER),
                SyncFileStore.MOBILE_FOLDER + "/" + key + "/content");
        byte[] bytes = Files.readAllBytes(content.toPath());
        bytes[bytes.length - 3] ^= 1; // one bit changed in transit: the size stays, the hash doesn't
        Files.write(content.toPath(), bytes);

        PreferenceFragmentCompat settings = openSyncSettings();
        settings.findPreference(app.getString(R.string.pref_sync_manual)).performClick();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(app.getString(R.string.message_sync_http_error_data_corrupt),
                Screens.message(ShadowDialog.getLatestDialog()));
        // The damaged dictionary is not applied, and the words from the earlier sync stay
        // available.
        assertFalse(Engines.candidates(app, "にゅうどうぐも").contains("入道雲"));
        assertTrue(Engines.candidates(app, "やまだ").contains("山田"));
    }

    @Test
    public void autoSyncRunsAtTheChosenIntervalAndNotifiesWhenTheSessionIsGone() throws Exception {
        // Signs in without syncing, so the last sync date stays -1 until the automatic sync runs.
        signIn();
        Preference interval = openSyncSettings().findPreference(app.getString(R.string.pref_sync_interval));
        interval.performClick();
        ShadowLooper.idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0); // every hour
        ShadowLooper.idleMainLooper();
        assertEquals("1時間ごと", interval.getSummary().toString());
        // The input method calls this when input starts; nothing was synced yet, so it is due now.
        cloud.service.onInputStarted();
        Screens.waitFor(() -> SyncPreferences.getLastSyncDate() != -1);
        assertEquals(10, SyncPreferences.getInnerWordCount());
        CloudHarness.waitForTheNextRun();
        assertTrue(Engines.candidates(app, "やまだ").contains("山田"));

        // The server forgets its sessions; the next sync comes one interval later.
        cloud.serve(StandInServers.start());
        // After 59 minutes no sign-in request has reached the new servers, so no sync ran early;
        // one more minute completes the hour and starts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertTrue(cloud.servers().syncSignIn().requests().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The expired session is reported in notification 1, whose Intent opens the sync settings
        // screen.
        Notification notice = cloud.waitForNotification(1);
        assertEquals(app.getString(R.string.message_sync_http_error_session_token_expired),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(SyncSettingsActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void disablingAsksAndRemovesTheSyncedWords() throws Exception {
        signInAndSync();
        assertTrue(Engines.candidates(app, "やまだ").contains("山田"));

        PreferenceFragmentCompat settings = openSyncSettings();
        CheckBoxPreference enable = (CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_sync_enable));
        enable.performClick();
        // Turning sync off asks first; the positive button confirms it.
        Screens.press(Screens.latestDialog(), Dialog.BUTTON_POSITIVE);
        assertFalse(enable.isChecked());
        assertFalse(SyncPreferences.isSyncEnabled());
        // Confirming unchecks the box, turns sync off and takes the synced words out of
        // conversion.
        assertFalse(Engines.candidates(app, "やまだ").contains("山田"));
    }

    /** The cloud hub, then its sync entry: the sync settings fragment. */
    private PreferenceFragmentCompat openSyncSettings() {
        return cloud.openSettings(1, SyncSettingsActivity.class);
    }

    private Activity openSignIn(PreferenceFragmentCompat settings) {
        return cloud.openSignIn(settings, R.string.pref_sync_enable, SyncSignInActivity.class);
    }

    /** Signs in through the service and turns sync on, as the sign-in screen does. */
    private void signIn() throws Exception {
        // Authentication alone; sync is then switched on in the preferences, as the sign-in screen
        // does.
        assertTrue(call(false).isOk());
        SyncPreferences.enableSync();
    }

    private void signInAndSync() throws Exception {
        signIn();
        assertTrue(call(true).isOk());
    }

    /** Authenticates or synchronizes through the service and waits for the result it posts. */
    private SyncError call(boolean sync) throws Exception {
        // A one-element array, because the anonymous callback cannot assign to a local variable.
        final SyncError[] result = new SyncError[1];
        SyncCallback callback = new SyncCallback() {
            // Results are posted to the main looper, so they arrive only as the main looper runs.
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            public void onSyncResult(SyncError error) {
                result[0] = error;
            }
        };
        if (sync) {
            cloud.service.synchronize(callback);
        } else {
            cloud.service.authenticate(callback, StandInServers.USER, StandInServers.PASSWORD);
        }
        // Any result, OK included, is non-null, so the wait ends on success as well as on error.
        Screens.waitFor(() -> result[0] != null);
        return result[0];
    }
}
