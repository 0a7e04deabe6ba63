package com.taltero.mobile.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.PropertiesEngineConfig;
import com.taltero.mobile.core.cloud.AtokCloudServicePreferenceActivity;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile.service.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServers;
import stubs.server.SyncFileStore;

/**
 * The dictionary sync as the program opens it: the cloud hub, the sync settings, sign-in, manual
 * and automatic sync, the synced word list and the error messages, against the local stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionarySyncTest {

    private Application app;
    private StandInServers servers;
    private ServiceController<AtokSyncService> serviceController;
    private AtokSyncService service;
    private ActivityController<SyncSettingsActivity> settingsScreen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        forgetEarlierTests();
        servers = StandInServers.start();
        servers.pointAt(app);
        // What Android does when a screen binds the service: create it once and hand out its
        // binder; unbinding does not report a disconnection.
        serviceController = Robolectric.buildService(AtokSyncService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AtokSyncService.class), service.onBind(null));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown() {
        serviceController.destroy();
        servers.stop();
    }

    @Test
    public void enablingSignsInAndSyncBringsTheServersWordsToConversion() throws Exception {
        PreferenceFragmentCompat settings = openSyncSettings();
        final Activity signIn = openSignIn(settings);
        typeCredentials(signIn, StandInServers.PASSWORD);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return signIn.isFinishing();
            }
        });
        assertEquals(app.getString(R.string.dialog_message_sync_signed_in), ShadowToast.getTextOfLatestToast());

        settingsScreen.restart().resume(); // back on the settings screen
        assertTrue(((CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_sync_enable))).isChecked());
        settings.findPreference(app.getString(R.string.pref_sync_manual)).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.message_sync_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("単語数： 10", settings.findPreference(
                app.getString(R.string.pref_sync_shared_words)).getSummary().toString());
        assertFalse(settings.findPreference(app.getString(R.string.pref_sync_manual)).getSummary().toString()
                .endsWith(app.getString(R.string.summary_sync_not_yet)));
        assertTrue(candidates("やまだ").contains("山田"));
        assertTrue(candidates("べんきょう").contains("勉強"));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersAnswer() throws Exception {
        final Activity signIn = openSignIn(openSyncSettings());
        typeCredentials(signIn, "wrong-password");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        assertEquals(app.getString(R.string.message_sync_http_error_auth), messageOf(ShadowDialog.getLatestDialog()));
        assertFalse(signIn.isFinishing());
        assertFalse(SyncPreferences.isSyncEnabled());
    }

    @Test
    public void wordListShowsTheSyncedWordsAThousandAPage() throws Exception {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < 1001; i++) {
            lines.add("たんご" + i + "\t単語" + i + "\t名詞");
        }
        servers.syncStore().putDictionary(StandInServers.USER, lines, 2);
        signInAndSync();

        PreferenceFragmentCompat settings = openSyncSettings();
        settings.findPreference(app.getString(R.string.pref_sync_shared_words)).performClick();
        Activity words = Robolectric.buildActivity(SyncWordListActivity.class,
                shadowOf(settings.getActivity()).getNextStartedActivity()).setup().get();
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
        signInAndSync();
        String key = servers.syncStore().putDictionary(StandInServers.USER,
                Arrays.asList("にゅうどうぐも\t入道雲\t名詞"), 1);
        File content = new File(servers.syncStore().folderOf(StandInServers.USER),
                SyncFileStore.MOBILE_FOLDER + "/" + key + "/content");
        byte[] bytes = Files.readAllBytes(content.toPath());
        bytes[bytes.length - 3] ^= 1; // one bit changed in transit: the size stays, the hash doesn't
        Files.write(content.toPath(), bytes);

        PreferenceFragmentCompat settings = openSyncSettings();
        settings.findPreference(app.getString(R.string.pref_sync_manual)).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        assertEquals(app.getString(R.string.message_sync_http_error_data_corrupt),
                messageOf(ShadowDialog.getLatestDialog()));
        assertFalse(candidates("にゅうどうぐも").contains("入道雲"));
        assertTrue(candidates("やまだ").contains("山田"));
    }

    @Test
    public void autoSyncRunsAtTheChosenIntervalAndNotifiesWhenTheSessionIsGone() throws Exception {
        signIn();
        Preference interval = openSyncSettings().findPreference(app.getString(R.string.pref_sync_interval));
        interval.performClick();
        idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0); // every hour
        idle();
        assertEquals("1時間ごと", interval.getSummary().toString());
        // The input method calls this when input starts; nothing was synced yet, so it is due now.
        service.onInputStarted();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SyncPreferences.getLastSyncDate() != -1;
            }
        });
        assertEquals(10, SyncPreferences.getInnerWordCount());
        waitForTheNextRun();
        assertTrue(candidates("やまだ").contains("山田"));

        // The server forgets its sessions; the next sync comes one interval later.
        servers.stop();
        servers = StandInServers.start();
        servers.pointAt(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertTrue(servers.syncSignIn().requests().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(manager).getNotification(1) != null;
            }
        });
        Notification notice = shadowOf(manager).getNotification(1);
        assertEquals(app.getString(R.string.message_sync_http_error_session_token_expired),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(SyncSettingsActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void disablingAsksAndRemovesTheSyncedWords() throws Exception {
        signInAndSync();
        assertTrue(candidates("やまだ").contains("山田"));

        PreferenceFragmentCompat settings = openSyncSettings();
        CheckBoxPreference enable = (CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_sync_enable));
        enable.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(enable.isChecked());
        assertFalse(SyncPreferences.isSyncEnabled());
        assertFalse(candidates("やまだ").contains("山田"));
    }

    /**
     * Each test runs as a new process with new app folders, but the classes stay loaded: the
     * engine's sync dictionary handle, which keeps an earlier test's file, is let go.
     */
    private static void forgetEarlierTests() throws Exception {
        for (String name : new String[] {"dictionary", "dicPath", "tempDicPath"}) {
            Field field = AtokEngine.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The cloud hub, then its sync entry: the sync settings fragment. */
    private PreferenceFragmentCompat openSyncSettings() {
        FragmentActivity hub = Robolectric.setupActivity(AtokCloudServicePreferenceActivity.class);
        PreferenceFragmentCompat hubFragment = (PreferenceFragmentCompat) hub.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        hubFragment.getPreferenceScreen().getPreference(1).performClick();
        settingsScreen = Robolectric.buildActivity(SyncSettingsActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup();
        idle();
        return (PreferenceFragmentCompat) settingsScreen.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Ticks "enable" and opens the sign-in screen it asks for, above the settings. */
    private Activity openSignIn(PreferenceFragmentCompat settings) {
        settings.findPreference(app.getString(R.string.pref_sync_enable)).performClick();
        settingsScreen.pause().stop();
        Activity signIn = Robolectric.buildActivity(SyncSignInActivity.class,
                shadowOf(settings.getActivity()).getNextStartedActivity()).setup().get();
        idle();
        return signIn;
    }

    private static void typeCredentials(Activity signIn, String password) {
        ((EditText) signIn.findViewById(R.id.usrid)).setText(StandInServers.USER);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.signin).performClick();
    }

    /** Signs in through the service and turns sync on, as the sign-in screen does. */
    private void signIn() throws Exception {
        assertTrue(call(false).isOk());
        SyncPreferences.enableSync();
    }

    private void signInAndSync() throws Exception {
        signIn();
        assertTrue(call(true).isOk());
    }

    /** Authenticates or synchronizes through the service and waits for the result it posts. */
    private SyncError call(boolean sync) throws Exception {
        final SyncError[] result = new SyncError[1];
        SyncCallback callback = new SyncCallback() {
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            public void onSyncResult(SyncError error) {
                result[0] = error;
            }
        };
        if (sync) {
            service.synchronize2(callback);
        } else {
            service.authenticate2(callback, StandInServers.USER, StandInServers.PASSWORD);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    /** The conversion candidates of a reading, with the dictionaries the input method loads. */
    private List<String> candidates(String reading) throws Exception {
        AtokEngine engine = AtokEngine.getInstance();
        InputStream in = app.getResources().openRawResource(R.raw.atokengine);
        try {
            engine.open(app, PropertiesEngineConfig.create(in), AtokEngine.getCarrierType());
        } finally {
            in.close();
        }
        try {
            engine.loadDictionaries(app);
            engine.inputString(reading);
            engine.convertForward();
            List<String> result = Arrays.asList(engine.getCandidateList().getCandidates());
            engine.cancelAllConversion();
            engine.deleteAll();
            return result;
        } finally {
            engine.close2();
        }
    }

    /** Waits until the service, having ended a run, has queued the next automatic one. */
    private static void waitForTheNextRun() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMinutes()
                        > TimeUnit.MILLISECONDS.toMinutes(SystemClock.uptimeMillis()) + 30;
            }
        });
    }

    private static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock going with the time waited, until the condition holds (the
     * service works on its own thread and posts its results there).
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == 3000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
