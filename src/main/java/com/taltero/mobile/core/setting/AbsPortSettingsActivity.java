/*
 * Base activity for the settings import and export screens. It creates the settings helper in
 * onCreate and builds the four message dialogs from exportFile and errorMessage. onPrepareDialog
 * refreshes those dialogs, and getImportStatus turns the helper's import status into a dialog id.
 * Subclasses set exportFile before asking for a dialog and pass their own click and cancel
 * listeners to createDialog. On failure getImportStatus also sets the message that the error
 * dialog then shows.
 */
package com.taltero.mobile.core.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

import java.io.File;

public abstract class AbsPortSettingsActivity extends AppCompatActivity {

	/**
	 * Dialog ids shared by createDialog, onPrepareDialog and getImportStatus.
	 */
	protected static final int MSG_EXPORT_OVERWRITE = 1;

	protected static final int MSG_PROCESSING_ERROR = 2;

	protected static final int MSG_PROCESS_EXPORT_DONE = 3;

	protected static final int MSG_PROCESS_IMPORT_DONE = 4;

	/** ユーザーの設定ファイルにアクセスするためのヘルパーです。 */
	protected PortSettingsHelper settings;

	/** インポート・エクスポートに使用するファイルです。 */
	protected File exportFile;

	/** インポート・エクスポート時のエラーメッセージです。 */
	protected String errorMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new PortSettingsHelper(getApplicationContext());
	}

	protected Dialog createDialog(int id, DialogInterface.OnClickListener dialogOnClick,
								  DialogInterface.OnCancelListener dialogOnCancel) {
        // Returns the framework default for unknown ids and, while exportFile is null, for any id
        // except the error dialog, since the other messages include the file path. The error
        // dialog falls back to a generic message when none was set. Only the error and import-done
        // dialogs get the cancel listener.
        LogGuard.checkObjectDebug(this, "onCreateDialog : " + id);

        // exportFile が null の場合、エラー以外の Dialog は生成しません。
        if (exportFile == null && id != MSG_PROCESSING_ERROR) {
            return super.onCreateDialog(id);
        }

		switch (id) {
		case MSG_EXPORT_OVERWRITE:
			return AlertDialogs.create(this).setTitle(R.string.setting_export_settings)
					.setMessage(exportFile.getPath() + " " + getString(R.string.confirm_overwrite_post))
					.setPositiveButton(R.string.yes, dialogOnClick).setNegativeButton(R.string.no, dialogOnClick).create();
		case MSG_PROCESSING_ERROR:
			if (errorMessage == null) {
				errorMessage = getResources().getString(R.string.dialog_message_error_porting_unknown);
			}
			return AlertDialogs.create(this).setTitle(R.string.setting_porting_settings).setOnCancelListener(dialogOnCancel)
					.setMessage(errorMessage).setPositiveButton(R.string.ok, dialogOnClick).create();
		case MSG_PROCESS_EXPORT_DONE:
			return AlertDialogs.create(this).setTitle(R.string.setting_export_settings)
					.setMessage(getResources().getString(R.string.dialog_message_done_export_settings) + "\n"
							+ exportFile.getPath()).setPositiveButton(R.string.ok, dialogOnClick).create();
		case MSG_PROCESS_IMPORT_DONE:
			return AlertDialogs.create(this).setTitle(R.string.setting_import_settings).setOnCancelListener(dialogOnCancel)
					.setMessage(getResources().getString(R.string.dialog_message_done_import_settings) + "\n"
							+ exportFile.getPath()).setPositiveButton(R.string.ok, dialogOnClick).create();
		default:
			return super.onCreateDialog(id);
		}

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        // Rewrites the message of a dialog built earlier, because the path or the error may have
        // changed since it was created; the null-file rule of createDialog applies here too.
        LogGuard.checkObjectDebug(this, "onPrepareDialog : " + id);
		super.onPrepareDialog(id, dialog);

		// exportFile が null の場合、エラー以外の Dialog は更新しません。
        if (exportFile == null && id != MSG_PROCESSING_ERROR) {
            return;
        }
		switch (id) {
		case MSG_EXPORT_OVERWRITE:
			((AlertDialog) dialog)
					.setMessage(exportFile.getPath() + " " + getString(R.string.confirm_overwrite_post));
			break;
		case MSG_PROCESSING_ERROR:
			if (errorMessage == null) {
				errorMessage = getResources().getString(R.string.dialog_message_error_porting_unknown);
			}
			((AlertDialog) dialog).setMessage(errorMessage);
			break;
		case MSG_PROCESS_EXPORT_DONE:
			((AlertDialog) dialog).setMessage(
					getResources().getString(R.string.dialog_message_done_export_settings) + "\n"
							+ exportFile.getPath());
			break;
		case MSG_PROCESS_IMPORT_DONE:
			((AlertDialog) dialog).setMessage(
					getResources().getString(R.string.dialog_message_done_import_settings) + "\n"
							+ exportFile.getPath());
			break;
		}
	}

	/**
	 * Runs the import on the calling thread with exportFile and maps the status: 0 is success,
	 * while 1, 2, 3 and -1 each set their own message. Any other code returns the error id without
	 * changing errorMessage, so an older message or the generic fallback is shown.
	 */
	int getImportStatus() {
		int importStatus = settings.importSettings(exportFile);
		switch (importStatus) {
		case 0:
			return MSG_PROCESS_IMPORT_DONE;
		case 1:
			errorMessage = getResources()
					.getString(R.string.dialog_message_error_import_settings_file_missing);
			return MSG_PROCESSING_ERROR;
		case 2:
			errorMessage = getResources()
					.getString(R.string.dialog_message_error_import_settings_file_incorrect);
			return MSG_PROCESSING_ERROR;
		case 3:
            errorMessage = getResources()
                    .getString(R.string.dialog_message_error_import_settings_file_unsupported);
			return MSG_PROCESSING_ERROR;
		case -1:
			errorMessage = getResources().getString(R.string.dialog_message_error_porting_unknown);
			return MSG_PROCESSING_ERROR;
        default:
             return MSG_PROCESSING_ERROR;
		}
	}

}
