/*
 * Hosts the settings import and export screens and drives the porting flow. launchFileChooser
 * starts FileChooser with request code 0 for import or 1 for export. onActivityResult checks the
 * chosen file and picks a dialog id, which onCreateDialog builds through the base class with a
 * DialogClickListener. The ids used are 1 to confirm an overwrite, 2 for an error, 3 for export
 * success and 4 for the restart after import, with 0 meaning no dialog. The inherited fields
 * settings, exportFile and errorMessage are set before any dialog that reads them. Nested
 * preference screens open as new fragments on the back stack, and the title follows them.
 */
package com.taltero.mobile.core.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;

import com.taltero.mobile.core.CoreFactory;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.io.FileChooser;
import com.taltero.mobile.core.io.FileUtils;
import com.welralin.atokmobile.service.R;

import java.io.File;

public final class PortSettingsActivity extends AbsPortSettingsActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Recreated for each export. The client's callbacks use this field to scan the written file
     * and then disconnect.
     */
    private MediaScannerConnection scanner;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.port_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) {
            Fragment prefFragment = getSupportFragmentManager().findFragmentByTag(
                    "PortSettingsFragment");
            if (prefFragment == null) {
                prefFragment = new PortSettingsFragment();
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, prefFragment,
                    "PortSettingsFragment");
            ft.commit();
        }
    }

    /**
     * Passing true imports and false exports. The title, the suggested file name and the request
     * code all follow from it.
     */
    public void launchFileChooser(final boolean action) {
        final Intent intent = new Intent(getApplicationContext(),
                FileChooser.class);
        intent.putExtra("action", action);
        intent.putExtra("filter", getApplicationContext().getResources()
                .getStringArray(R.array.porting_setting_filter));
        intent.putExtra("title",
                action ? R.string.open_file
                        : R.string.user_dic_select_export);
        intent.putExtra("file_name",
                action ? null : "atok_settings.atcf");
        if (DeviceUtils.isExternalStorageMounted()) {
            // settings must be non-null here, because its directory is where the chooser starts.
            intent.setData(Uri.fromFile(new File(settings.getDirectoryPath())));
            startActivityForResult(intent, action ? 0 : 1);
        } else {
            // Without mounted external storage no chooser is started, and error dialog 2 shows
            // this message instead.
            errorMessage = getResources().getString(
                    R.string.dialog_message_error_porting_cannot_use_external_storage);
            // error dialog
            showDialog(2);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LogGuard.checkObjectDebug(this, "onAcitivityResult");
        int nextDialogId = 0;
        // A new helper replaces settings on every result, before any import or export below uses
        // it.
        settings = new PortSettingsHelper(getApplicationContext());
        switch (requestCode) {
            case 0:
                // Result of choosing a file to import.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    exportFile = FileUtils.fileFromUri(data.getData());
                    // A null file and a file that does not exist both lead to the missing-file
                    // error.
                    if (exportFile == null || !exportFile.exists()) {
                        errorMessage = getResources().getString(
                                R.string.dialog_message_error_import_settings_file_missing);
                        nextDialogId = 2;
                    } else {
                        // The import status is used directly as the next dialog id, where 0 shows
                        // nothing.
                        nextDialogId = getImportStatus();
                    }
                }
                break;
            case 1:
                // Result of choosing a file to export to.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    File file = FileUtils.fileFromUri(data.getData());
                    if (file != null) {
                        // ".atcf" is appended when the extension is absent or differs, checked
                        // case-sensitively. For example, "backup.txt" becomes "backup.txt.atcf"
                        // and "a.ATCF" becomes "a.ATCF.atcf".
                        String extension = FileUtils.extensionOf(file);
                        if (extension == null || !extension.equals("atcf")) {
                            file = new File(file.getPath() + ".atcf");
                        }
                        exportFile = file;
                        // An existing target first asks for confirmation in dialog 1, and its
                        // positive button runs exportSettings.
                        if (exportFile.exists()) {
                            // ask before overwriting
                            nextDialogId = 1;
                        } else {
                            nextDialogId = exportSettings();
                        }
                    } else {
                        // This path sets no errorMessage, so dialog 2 shows whatever message was
                        // last stored.
                        nextDialogId = 2;
                    }
                }
                break;
            default:
                // Request codes other than 0 and 1 go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

        if (nextDialogId != 0) {
            showDialog(nextDialogId);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Each dialog gets a listener bound to its own id, so a click knows which dialog it came
        // from.
        return super.createDialog(id, new DialogClickListener(id), null);
    }

    private int exportSettings() {
        // Once connected, the client scans exportFile with the "application/x-atcf" type and
        // disconnects after the scan completes.
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                scanner.disconnect();
            }

            @Override
            public void onMediaScannerConnected() {
                scanner.scanFile(exportFile.getPath(), "application/x-atcf");
            }
        };
        scanner = new MediaScannerConnection(getApplicationContext(), client);
        int ret = settings.exportTo(exportFile, this);
        int nextDialogId;
        // Only a return of 0 connects the scanner and shows success dialog 3. The codes -1 and 11
        // set their own messages, and any other nonzero code shows dialog 2 with the message that
        // errorMessage already held.
        if (ret == 0) {
            scanner.connect();
            // success dialog
            nextDialogId = 3;
        } else {
            nextDialogId = 2;
            switch (ret) {
                case -1:
                    errorMessage = getResources().getString(
                            R.string.dialog_message_error_porting_unknown);
                    break;
                case 11:
                    errorMessage = getResources().getString(
                            R.string.dialog_message_error_export_settings_failed_output);
                    break;
                default:
                    break;
            }
        }

        return nextDialogId;
    }

    /**
     * Opens a nested screen as a new PortSettingsFragment rooted at that screen's key. It adds the
     * fragment to the back stack under the same key and sets the title. Returning true tells the
     * caller the screen change was handled.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
                               PreferenceScreen preferenceScreen) {
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        PortSettingsFragment preferenceFragment = new PortSettingsFragment();
        Bundle args = new Bundle();
        // This string is the argument name the support library reads as the preference root, which
        // reaches onCreatePreferences as rootKey.
        args.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT",
                preferenceScreen.getKey());
        preferenceFragment.setArguments(args);

        fragmentTransaction.replace(R.id.content_frame, preferenceFragment,
                preferenceScreen.getKey());
        fragmentTransaction.addToBackStack(preferenceScreen.getKey());
        fragmentTransaction.commit();
        setTitleText(preferenceScreen.getTitle());
        return true;
    }

    @Override
    public void onBackPressed() {
        // The title is synced after the back press, so it can follow the fragment left in the
        // content frame.
        super.onBackPressed();
        syncTitleWithFragment();
    }

    private void setTitleText(CharSequence newTitle) {
        setTitle(newTitle);
    }

    /**
     * The content frame must hold a PortSettingsFragment or nothing, or the cast throws. A
     * fragment that is not added leaves the title unchanged.
     */
    private void syncTitleWithFragment() {
        PortSettingsFragment sf =
                (PortSettingsFragment)
                        getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (sf != null && sf.isAdded()) {
            setTitle(sf.getPreferenceScreen().getTitle());
        }
    }

    /**
     * Handles the button clicks of the porting dialogs.
     */
    private final class DialogClickListener implements DialogInterface.OnClickListener {
        /**
         * The id of the dialog this listener was created for.
         */
        private final int dialogId;

        DialogClickListener(final int dialogId) {
            this.dialogId = dialogId;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            int nextDialogId = 0;
            // The negative button only dismisses. Any other button acts according to the dialog
            // id.
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                switch (dialogId) {
                    // Overwrite confirmed, so the export runs now and returns 3 on success or 2 on
                    // failure.
                    case 1:
                        // overwrite confirmed
                        nextDialogId = exportSettings();
                        break;
                    case 4:
                        // restart after import
                        nextDialogId = 4;
                        break;
                    default:
                        break;
                }
            }
            // Dismissed before any next dialog is shown.
            dialog.dismiss();

            if (nextDialogId != 0) {
                showDialog(nextDialogId);
            }
            // After an import the control panel is started in a new task with the top cleared and
            // an "atcf" extra set to "reboot", and this activity finishes.
            if (nextDialogId == 4) {
                final Intent intent = new Intent(getApplicationContext(),
                        CoreFactory.controlPanelClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("atcf", "reboot");
                startActivity(intent);
                finish();
            }
        }
    }
}
