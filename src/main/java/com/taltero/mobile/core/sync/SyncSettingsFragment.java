/*
 * Drives the sync settings screen. It wires preference listeners, binds to AtokSyncService, and
 * keeps summaries and enabled states in step with SyncPreferences. One XML serves two layouts:
 * passport builds use a sign-in screen plus last-sync and clear entries, while other builds use an
 * enable checkbox plus a shared-words entry. onCreatePreferences, updateSummaries and onDestroy
 * all branch on DeviceUtils.isPassportBuild() the same way. A manual sync runs through the bound
 * service: serviceListener shows and hides progress, and syncCallback reports the outcome as a
 * toast or an error dialog.
 */
package com.taltero.mobile.core.sync;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.fragment.BasePreferenceFragmentCompat;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile.service.R;

import java.util.Locale;

public class SyncSettingsFragment extends BasePreferenceFragmentCompat {

    /**
     * Created in onCreatePreferences and handed out by syncCallback.getHandler(); set to null in
     * onDestroy.
     */
    private android.os.Handler syncHandler;
    /**
     * Passport builds only, like lastSyncPreference and clearPreference; never assigned on other
     * builds.
     */
    private PreferenceScreen enableScreen;
    /**
     * Non-passport builds only, together with sharedWordsPreference.
     */
    private CheckBoxPreference enablePreference;
    private PreferenceScreen manualPreference;
    private PreferenceScreen lastSyncPreference;
    private CheckBoxPreference autoSyncPreference;
    private PreferenceScreen clearPreference;
    private ListPreference intervalPreference;
    private PreferenceScreen sharedWordsPreference;
    /**
     * Error dialog from syncCallback. At most one is kept, because showErrorDialog dismisses the
     * previous one.
     */
    private Dialog currentDialog;
    /**
     * Progress dialog driven by the service's start and end events; also dismissed in onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Auto-sync checkbox state as of creation or the last onPause, used to detect the box being
     * switched off.
     */
    private boolean wasAutoSync;
    /**
     * Set at the start of onDestroy so that service events arriving later skip the UI work.
     */
    private boolean destroyed;
    /**
     * Null until onServiceConnected runs, and again after a disconnect or onDestroy.
     */
    private AtokSyncService syncService;

    @Override
    public void onCreatePreferences(Bundle bundle, String key) {
        addPreferencesFromResource(R.xml.sync_pref);
        Resources resources = getResources();
        syncHandler = new android.os.Handler();
        // Both layouts use the pref_sync_enable key, but it is a PreferenceScreen on passport
        // builds and a CheckBoxPreference elsewhere, so each cast must match that build's XML.
        if (DeviceUtils.isPassportBuild()) {
            enableScreen = (PreferenceScreen) findPreference(resources.getString(R.string.pref_sync_enable));
            enableScreen.setOnPreferenceClickListener(signInClickListener);
            lastSyncPreference = (PreferenceScreen) findPreference(resources.getString(R.string.pref_sync_last));
            clearPreference = (PreferenceScreen) findPreference(resources.getString(R.string.pref_sync_clear));
            clearPreference.setOnPreferenceClickListener(clearClickListener);
        } else {
            enablePreference = (CheckBoxPreference) findPreference(resources.getString(R.string.pref_sync_enable));
            enablePreference.setOnPreferenceChangeListener(enableChangeListener);
            sharedWordsPreference = (PreferenceScreen) findPreference(resources.getString(R.string.pref_sync_shared_words));
        }
        manualPreference = (PreferenceScreen) findPreference(resources.getString(R.string.pref_sync_manual));
        manualPreference.setOnPreferenceClickListener(manualSyncListener);
        autoSyncPreference = (CheckBoxPreference) findPreference(resources.getString(R.string.pref_sync_auto));
        // Captures the starting state so that onPause can spot a change from on to off.
        wasAutoSync = autoSyncPreference.isChecked();
        intervalPreference = (ListPreference) findPreference(resources.getString(R.string.pref_sync_interval));
        intervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                setSyncInterval((String) o);
                return true;
            }
        });
        // Shows the stored interval's label right away, because the change listener fires only on
        // later edits. The seconds value is turned into text to match the array entries.
        setSyncInterval(String.valueOf(SyncPreferences.getSyncIntervalSeconds()));

        // Binding is asynchronous: syncService stays null until onServiceConnected, and manual
        // sync does nothing before then. The matching unbind is in onDestroy.
        getActivity().bindService(new Intent(getActivity().getApplicationContext(), AtokSyncService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateSummaries();
    }

    @Override
    public void onPause() {
        super.onPause();
        final boolean isAutoSync = autoSyncPreference.isChecked();
        // Only a change from on to off clears a pending retry request; turning it on, or leaving
        // it unchanged, keeps that request.
        if (wasAutoSync && !isAutoSync) {
            SyncPreferences.setRetryRequested(false);
        }
        wasAutoSync = isAutoSync;
        // Reschedules on each pause while auto-sync is enabled, provided the service is bound;
        // otherwise nothing is scheduled here.
        if (SyncPreferences.isAutoSyncEnabled() && syncService != null) {
            syncService.scheduleAutoSync();
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // The listener is removed before unbinding, so the service stops calling into this
        // fragment.
        if (syncService != null) {
            syncService.removeListener(serviceListener);
            syncService = null;
        }
        getActivity().unbindService(serviceConnection);
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // After this, syncCallback and the click listeners are null. manualSyncListener is kept,
        // but syncService is already null, so it does nothing.
        syncHandler = null;
        syncCallback = null;
        // Clears only the fields that this build's layout populated.
        if (DeviceUtils.isPassportBuild()) {
            enableScreen = null;
            signInClickListener = null;
            clearPreference = null;
            clearClickListener = null;
        } else {
            enablePreference = null;
            enableChangeListener = null;
        }
        super.onDestroy();
    }

    /**
     * Receives the result of a manual sync started by manualSyncListener.
     */
    private SyncCallback syncCallback = new SyncCallback() {
        @Override
        public Handler getHandler() {
            return syncHandler;
        }

        @Override
        public void onSyncResult(SyncError error) {
            // Any open error dialog is dismissed first, so a new result never stacks on an old
            // one.
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
            // There are three outcomes. Success shows a toast. An error matching (2, 2) shows the
            // already-updated toast. Anything else shows an error dialog, and only when its first
            // message is non-empty.
            if (error.isSuccess()) {
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        com.welralin.atokmobile.service.R.string.message_sync_success,
                        Toast.LENGTH_LONG).show();
            } else if (error.matches(2, 2)) {
                //上書き不要
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.message_sync_already_updated,
                        Toast.LENGTH_LONG).show();
            } else {
                // Only message 0 is used. If it is empty, no dialog appears and only the summaries
                // refresh.
                final SyncError.MessageData data = error.getMessageData(0);
                if (data.message.length() > 0) {
                    //何らかのメッセージがあればエラーダイアログ表示
                    showErrorDialog(data);
                }
            }
            // Runs for every outcome, so the word count and last-sync date are read again from
            // SyncPreferences.
            updateSummaries();
        }
    };

    /**
     * Reads the word count, enabled flag and last-sync date from SyncPreferences and applies them
     * to the current build's preferences. It is called from onStart, after each sync result, after
     * each confirm dialog's OK, and when a sync ends.
     */
    private void updateSummaries() {
        final int wordCount = SyncPreferences.getInnerWordCount();
        final boolean isSyncEnabled = SyncPreferences.isSyncEnabled();
        final Resources resources = getResources();

        if (DeviceUtils.isPassportBuild()) {
            // On passport builds, the sign-in entry is usable only while sync is off, and the
            // other entries only while it is on.
            enableScreen.setEnabled(!isSyncEnabled);
            manualPreference.setEnabled(isSyncEnabled);
            autoSyncPreference.setEnabled(isSyncEnabled);
            lastSyncPreference.setEnabled(isSyncEnabled);
            clearPreference.setEnabled(isSyncEnabled);
        } else {
            // enableChangeListener returns false, so this line and confirmDisable are the only
            // places where the check mark changes.
            enablePreference.setChecked(isSyncEnabled);
            // With Locale.US, %,3d groups digits with commas and pads to at least three
            // characters: 1234 becomes "1,234", and 5 becomes "  5".
            sharedWordsPreference.setSummary(String.format(Locale.US, "%1$s%2$,3d",
                    resources.getString(R.string.summary_sync_shared_words),
                    wordCount));
            // The shared-words entry opens only when there are words and sync is on.
            sharedWordsPreference.setEnabled(wordCount > 0 && isSyncEnabled);
            manualPreference.setEnabled(isSyncEnabled);
        }

        final long lastDate = SyncPreferences.getLastSyncDate();
        // A stored date of -1 is shown with the not-yet string instead of a timestamp.
        if (lastDate != -1) {
            // lastDate is passed to DateUtils as milliseconds and formatted with date, time and
            // year in 24-hour form. Passport builds show it on lastSyncPreference, other builds on
            // manualPreference.
            final String dateStr = DateUtils.formatDateTime(getActivity(), lastDate,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_24HOUR);
            if (DeviceUtils.isPassportBuild()) {
                lastSyncPreference.setSummary(
                        resources.getString(R.string.summary_sync_last_update) + dateStr);
            } else {
                manualPreference.setSummary(
                        resources.getString(R.string.summary_sync_last_update) + dateStr);
            }
        } else {
            if (DeviceUtils.isPassportBuild()) {
                lastSyncPreference.setSummary(
                        resources.getString(R.string.summary_sync_last_update) +
                                resources.getString(R.string.summary_sync_not_yet));
            } else {
                manualPreference.setSummary(
                        resources.getString(R.string.summary_sync_last_update) +
                                resources.getString(R.string.summary_sync_not_yet));
            }
        }
    }

    /**
     * Returning false keeps the checkbox from toggling itself. Checking it opens sign-in, and
     * unchecking it asks for confirmation first.
     */
    private Preference.OnPreferenceChangeListener enableChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            if ((Boolean) o) {
                final Intent intent = new Intent(getActivity(), SyncSignInActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                confirmDisable();
            }
            return false;
        }
    };

    /**
     * Passport builds sign in from this entry; updateSummaries disables it while sync is on.
     */
    private Preference.OnPreferenceClickListener signInClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final Intent intent = new Intent(getActivity(), SyncSignInActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return false;
        }
    };

    /**
     * Passport builds only: asks before clearing.
     */
    private Preference.OnPreferenceClickListener clearClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            confirmClear();
            return false;
        }
    };

    /**
     * Does nothing until the service is bound. Progress display comes from serviceListener, and
     * the result from syncCallback.
     */
    private Preference.OnPreferenceClickListener manualSyncListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (syncService != null) {
                syncService.synchronize(syncCallback);
            }
            return false;
        }
    };

    /**
     * Finds position, a seconds value as text, in the seconds array and shows the label at the
     * same index in the interval array, so the two arrays must line up. If nothing matches, the
     * label at index 2 is used. If several entries match, the last one wins.
     */
    private void setSyncInterval(String position) {
        final Resources resources = getResources();
        int index = 2;
        String[] seconds = resources.getStringArray(R.array.setting_sync_interval_second);
        for (int i = 0, j = seconds.length; i < j; i++) {
            if (seconds[i].equals(position)) {
                index = i;
            }
        }
        String[] interval = resources.getStringArray(R.array.setting_sync_interval);
        intervalPreference.setSummary(interval[index]);
    }

    /**
     * Replaces any open progress dialog with a new non-cancelable one, so repeated start events
     * never stack dialogs.
     */
    private void showProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(), "",
                getString(R.string.dialog_message_synchronizing), false, false);
    }

    /**
     * Keeps at most one error dialog; this is the same currentDialog that syncCallback and
     * onDestroy dismiss.
     */
    private void showErrorDialog(SyncError.MessageData data) {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        currentDialog = SyncDialogs.createErrorDialog(getActivity(), data);
        currentDialog.show();
    }

    /**
     * On OK, unchecks the box, calls afterSync with true (confirmClear passes false) and refreshes
     * the summaries. Cancel leaves everything as it was.
     */
    private void confirmDisable() {
        AlertDialogs.create(getActivity())
                .setTitle(R.string.setting_sync)
                .setMessage(R.string.dialog_message_sync_disable)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        enablePreference.setChecked(false);
                        syncService.afterSync(true);
                        updateSummaries();
                    }
                }
        )
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Passport builds only. On OK, calls afterSync(false) and then refreshes the summaries.
     */
    private void confirmClear() {
        AlertDialogs.create(getActivity())
                .setTitle(R.string.setting_sync)
                .setMessage(R.string.dialog_message_sync_clear)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        syncService.afterSync(false);
                        updateSummaries();
                    }
                }
        )
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Receives the service's sync start and end events. It is added on connect and removed in
     * onDestroy or on disconnect.
     */
    private AtokSyncService.SyncListener serviceListener = new AtokSyncService.SyncListener() {
        @Override
        public void onSyncStarted() {
            // Skipped once destroyed, so no dialog is opened for a finished fragment.
            if (!destroyed) {
                showProgress();
            }
        }

        @Override
        public void onSyncEnded() {
            // The dialog is dismissed whether or not the fragment is destroyed; only the summary
            // refresh is skipped.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (!destroyed) {
                updateSummaries();
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to LocalBinder works only for a binder that AtokSyncService returns in this
            // same process.
            syncService = ((AtokSyncService.LocalBinder) service).getService();
            syncService.addListener(serviceListener);
            // A sync already running when the screen opens gets a progress dialog at once, because
            // its start event came before this listener was added.
            if (syncService.isSyncing()) {
                showProgress();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the service; manualSyncListener and onPause then do nothing until the next
            // connect.
            syncService.removeListener(serviceListener);
            serviceListener = null;
            syncService = null;
        }
    };

}
