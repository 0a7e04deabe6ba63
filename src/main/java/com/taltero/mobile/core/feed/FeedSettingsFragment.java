/*
 * Runs the feed settings preference screen and shows progress while the feed service receives. The
 * fragment binds to KeywordExpressService from onStart to onStop and registers syncListener, whose
 * callbacks update a non-cancellable progress dialog, toasts and error dialogs. The flags resumed,
 * stopped and refreshPending decide when UI may be shown: a loading request made while not resumed
 * is deferred until onResume. Checkbox states are re-read from FeedPreferences at creation, on
 * resume, after each result and after disabling. Checking the enable box opens FeedSignInActivity
 * instead of storing the value.
 */
package com.taltero.mobile.core.feed;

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
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.feed.contents.FeedListener;
import com.taltero.mobile.core.feed.contents.FeedPreferences;
import com.taltero.mobile.core.feed.contents.FeedStatus;
import com.taltero.mobile.core.feed.contents.Keyed;
import com.taltero.mobile.core.fragment.BasePreferenceFragmentCompat;
import com.welralin.atokmobile.service.R;

public class FeedSettingsFragment extends BasePreferenceFragmentCompat {

    /**
     * True from onStop until the next onStart; every syncListener callback does nothing while it
     * is set.
     */
    private boolean stopped;
    /**
     * Decides whether showLoading may open the dialog now or must defer it.
     */
    private boolean resumed;
    /**
     * Set when loading was requested while not resumed; onResume then shows the dialog, and
     * hideLoading clears it.
     */
    private boolean refreshPending;
    /**
     * Created on the thread that builds the preferences and handed to the service through
     * syncListener.getHandler.
     */
    private Handler handler;
    /**
     * Non-null only between onServiceConnected and onStop or a disconnect; every use checks it
     * first, except the disable confirmation.
     */
    private KeywordExpressService service;
    private ProgressDialog progressDialog;
    private Dialog dialog;
    private CheckBoxPreference enablePref;
    private CheckBoxPreference notifyResultPref;
    private CheckBoxPreference autoUpdatePref;
    /**
     * Auto-update checkbox state at creation or at the last pause, used to spot an on-to-off
     * change.
     */
    private boolean wasAutoUpdate;
    private Preference manualUpdatePref;
    private Preference intervalPref;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Registering the listener and checking isReceiving right away means a receive that is
            // already running gets its progress dialog when the screen returns.
            service = ((KeywordExpressService.LocalBinder) binder).getService();
            service.addListener(syncListener);
            if (service.isReceiving()) {
                showLoading();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service.removeListener(syncListener);
            service = null;
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        stopped = false;
        // Starts as resumed, so a service connection that arrives before onResume can show the
        // loading dialog at once.
        resumed = true;
        handler = new Handler();

        addPreferencesFromResource(R.xml.feed_pref);
        final Resources resources = getResources();
        enablePref = (CheckBoxPreference)findPreference(resources.getString(R.string.pref_feed_enable));
        enablePref.setOnPreferenceChangeListener(enableChangeListener);
        notifyResultPref = (CheckBoxPreference)findPreference(resources.getString(R.string.pref_feed_notify_receive_result));
        autoUpdatePref = (CheckBoxPreference)findPreference(resources.getString(R.string.pref_feed_auto));
        // Snapshot taken before refreshPreferences; onPause compares against it.
        wasAutoUpdate = autoUpdatePref.isChecked();
        manualUpdatePref = findPreference(resources.getString(R.string.pref_feed_manual));
        manualUpdatePref.setOnPreferenceClickListener(manualClickListener);
        intervalPref = findPreference(resources.getString(R.string.pref_feed_auto_interval));
        intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setIntervalSummary((String)newValue);
                // Returning true lets the preference store the new value once the summary is
                // updated.
                return true;
            }
        });
        // Seconds are turned into a string so they can match the string values that
        // setIntervalSummary searches.
        setIntervalSummary(String.valueOf(FeedPreferences.create(getActivity()).getAutoIntervalSeconds()));

        refreshPreferences();
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
        // Bound on every start and unbound on every stop, so the connection and the listener last
        // only while the screen is visible.
        getActivity().bindService(new Intent(getActivity(), KeywordExpressService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        resumed = false;
        stopped = true;
        super.onStop();

        if (service != null) {
            service.removeListener(syncListener);
        }
        getActivity().unbindService(serviceConnection);
        hideLoading();
        // Dialogs are closed here so none stays attached to a stopped activity.
        dismissDialog();

        // Cleared after unbinding so that clicks until the next connection see no service.
        service = null;
    }

    @Override
    public void onPause() {
        resumed = false;
        // Persist auto update being turned off.
        final boolean autoUpdate = autoUpdatePref.isChecked();
        // Only the on-to-off change is written here. For example, true at the last pause and false
        // now writes false; false to true writes nothing here.
        if (wasAutoUpdate && !autoUpdate) {
            FeedPreferences.create(getActivity()).edit().setAuto(false).commit();
        }
        wasAutoUpdate = autoUpdate;
        if (service != null) {
            // The service reschedules on every pause so it sees the current settings.
            service.scheduleAutoReceive();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        refreshPreferences();

        // Shows a loading dialog that was requested while the screen was paused.
        if (refreshPending) {
            showLoading();
        }
    }

    private void refreshPreferences() {
        FeedPreferences prefs = FeedPreferences.create(getActivity());
        enablePref.setChecked(prefs.isEnabled());
        notifyResultPref.setChecked(prefs.isNotifyOnResult());
        autoUpdatePref.setChecked(prefs.isAutoEnabled());
        final long lastReceived = prefs.getLastReceivedSucceed();
        // A stored time of zero or less counts as never received and gives the "not yet" text;
        // otherwise it shows date, year and 24-hour time.
        final String lastReceivedText = lastReceived > 0 ? DateUtils.formatDateTime(getActivity(), lastReceived,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_24HOUR) : getString(R.string.feed_settings_not_yet);
        manualUpdatePref.setSummary(getString(R.string.feed_settings_last_received) + lastReceivedText);
    }

    /**
     * Searches the value array for valueText and shows the entry at the same index; the last match
     * wins. Without a match it falls back to index 2, so an unknown value such as an empty string
     * shows entries[2]. Both arrays must be parallel and hold at least three items.
     */
    private void setIntervalSummary(String valueText) {
        final Resources resources = getResources();
        final String[] values = resources.getStringArray(R.array.setting_feed_interval_second);
        int index = 2;
        for (int i = 0, n = values.length; i < n; ++i) {
            if (values[i].equals(valueText)) {
                index = i;
            }
        }
        final String[] entries = resources.getStringArray(R.array.setting_feed_interval);
        intervalPref.setSummary(entries[index]);
    }

    private Preference.OnPreferenceChangeListener enableChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ((Boolean)newValue) {
                Intent intent = new Intent(getActivity(), FeedSignInActivity.class);
                // CLEAR_TOP reuses a sign-in activity that is already in the task instead of
                // stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else {
                confirmDisable();
            }
            // Always returns false, so a tap never changes the checkbox directly;
            // refreshPreferences later shows the stored state after sign-in or after disabling.
            return false;
        }
    };

    private Preference.OnPreferenceClickListener manualClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returns false, leaving the click unhandled, while no service is bound; a failed
            // license check shows an error, and otherwise a receive is submitted.
            boolean handled = true;
            if (service == null) {
                handled = false;
            }
            else if (!service.checkEnabled(true)) {
                showErrorDialog(getString(R.string.feed_message_error_invalid_license));
            }
            else {
                service.submitReceive();
            }
            return handled;
        }
    };

    private void showLoading() {
        // Any open progress dialog is dismissed first, so at most one is shown.
        hideLoading();
        if (resumed) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.feed_message_now_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    private void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Also drops a deferred request, so a result that arrives while paused cancels the dialog
        // that onResume would have shown.
        refreshPending = false;
    }

    private void showErrorDialog(String message) {
        // Null or empty messages are ignored; a new error dialog replaces the previous one.
        if (message != null && message.length() != 0) {
            dismissDialog();
            dialog = AlertDialogs.create(getActivity())
                .setTitle(R.string.feed_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
            dialog.show();
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void confirmDisable() {
        AlertDialogs.create(getActivity())
            .setTitle(R.string.feed_title)
            .setMessage(R.string.feed_message_disable)
            .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        service.disable(true);
                        // Re-reads the stored values so the enable checkbox shows the state after
                        // disabling.
                        refreshPreferences();
                    }
                }
            )
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private FeedListener syncListener = new FeedListener() {
        @Override
        public Handler getHandler() {
            return handler;
        }
        @Override
        public void onEditingChanged(boolean isEditing) {
            // Any change, true or false, triggers showLoading; the argument is not read.
            if (!stopped) {
                showLoading();
            }
        }
        @Override
        public void onStatus(int status) {
            if (!stopped && progressDialog != null) {
                // Changes only the text of an open dialog: codes 1 to 4 each choose a message, and
                // any other code leaves it unchanged.
                switch (status) {
                case 1:
                    progressDialog.setMessage(getString(R.string.feed_message_now_updating_auth));
                    break;
                case 2:
                    progressDialog.setMessage(getString(R.string.feed_message_now_loading));
                    break;
                case 3:
                    progressDialog.setMessage(getString(R.string.feed_message_now_updating));
                    break;
                case 4:
                    progressDialog.setMessage(getString(R.string.feed_message_now_recreating));
                    break;
                }
            }
        }
        @Override
        public void onItemChanged(int status, Keyed item) {
            if (!stopped && progressDialog != null) {
                // Only status 3 is handled, and it names the item's key in the updating message.
                if (status == 3) {
                    progressDialog.setMessage(getString(R.string.feed_message_now_updating_genre_of, item.getKey()));
                }
            }
        }
        @Override
        public void onResult(FeedStatus result) {
            if (!stopped) {
                refreshPreferences();
                hideLoading();

                // A modified result shows nothing more. Otherwise kind 0, 1 or 2 gives a toast,
                // and any other kind shows an error dialog with the text from FeedMessages.
                if (!result.modified) {
                    final FragmentActivity activity = getActivity();
                    String toastMessage = null;
                    switch (result.kind) {
                    case 2:
                        toastMessage = getString(R.string.feed_toast_message_cancelled);
                        break;
                    case 1:
                        toastMessage = getString(R.string.feed_toast_message_already_updated);
                        break;
                    case 0:
                        toastMessage = getString(R.string.feed_toast_message_received);
                        break;
                    }
                    if (toastMessage != null) {
                        Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    else {
                        showErrorDialog(FeedMessages.errorMessage(result, activity));
                    }
                }
            }
        }
    };
}
