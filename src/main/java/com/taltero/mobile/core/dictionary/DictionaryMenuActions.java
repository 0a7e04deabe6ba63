/*
 * Handles dialog button clicks on the dictionary utility screen. Each listener is bound to a
 * dialog id, and that id picks one of five steps: delete one entry, delete all entries, confirm a
 * file import, check for overwrite, or start the file operation. It keeps the chosen file, the
 * checkbox flag, the register flag and an error message, which DictionaryUtility reads back
 * through the package getters. On a failed check it stores the message and asks the utility to
 * show dialog 19. saveState and restoreState carry the same four values through a Bundle.
 */
package com.taltero.mobile.core.dictionary;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

import java.io.File;
import java.io.IOException;

/**
 * 辞書ユーティリティ画面のメニュー操作を制御する。
 */
public final class DictionaryMenuActions {
	/**
	 * Source of strings, dialogs, toasts, views and the UserDictionary for every action.
	 */
	private final DictionaryUtility utility;
	/**
	 * Null means no file has been chosen; confirmImport and checkOverwriteAndRegister then report
	 * err_msg_file_not_specified.
	 */
	private File targetFile;
	/**
	 * Copied from the CheckBox in the dialog when confirmImport succeeds.
	 */
	private boolean ignoreAutoWords;
	/**
	 * Set only in confirmImport: true for the positive button, false for any other non-negative
	 * button.
	 */
	private boolean isRegister;
	/**
	 * May be null; getErrorMessage turns null into "".
	 */
	private String errorMessage;


	/**
	 * @param utility {@link DictionaryUtility}
	 */
	DictionaryMenuActions(final DictionaryUtility utility) {
		this.utility = utility;
	}

	//////////////////////////////////////////////////
	// メソッド
	//////////////////////////////////////////////////
	private String getLocalizedString(final int id) {
		return this.utility.getString(id);
	}


	/**
	 * Returns "" rather than null when no file is set, so callers can show it directly.
	 */
	String getTargetPath() {
		return targetFile == null ? "" : targetFile.getPath();
	}


	boolean isIgnoreAutoWords() {
		return ignoreAutoWords;
	}


	boolean isRegister() {
		return isRegister;
	}


	void setTargetFile(final File file) {
		this.targetFile = file;
	}


	/**
	 * Each call makes a new listener; the id, not the button, chooses the action.
	 */
	DialogInterface.OnClickListener createClickListener(final int id) {
		return new ButtonClickListener(id);
	}


	private final class ButtonClickListener implements DialogInterface.OnClickListener {
		private final int actionId;


		ButtonClickListener(final int id) {
			actionId = id;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// Ids other than the five below fall through with no action, but still reach dismiss.
			if (which != DialogInterface.BUTTON_NEGATIVE) { // CANCEL は何もしない
				// ダイアログ ID ごとに処理を振り分ける
				switch (actionId) {
				case 14:
					deleteLast(dialog, which);
					break;
				case 13:
					deleteAll(dialog, which);
					break;
				case 15:
					confirmImport(dialog, which);
					break;
				case 16:
					checkOverwriteAndRegister(dialog, which);
					break;
				case 17:
					startRegistration(dialog, which);
					break;
				}
			}
			// Runs for every button, including after an action has already asked the utility to
			// show another dialog.
			dialog.dismiss();
		}
	}


	private void deleteAll(final DialogInterface dialog, final int which) {

		// Passes -1 as the index, where deleteLast passes the selected index.
		this.utility.getDictionary().deleteRegistration(-1);
		// The views are updated after the toast so the emptied list is shown.
		this.utility.showToast(R.string.user_dic_done_delete_all);

		this.utility.updateViews(true);
	}


	private void deleteLast(final DialogInterface dialog, final int which) {
		final UserDictionary dictionary = this.utility.getDictionary();
		// Deletes only when the selected index is below the count, e.g. with 3 entries an index of
		// 3 or more deletes nothing.
		if (dictionary.getRegistrationCount() > this.utility.mSelectedIndex) {
			dictionary.deleteRegistration(this.utility.mSelectedIndex);
		}


		// The refresh runs even when nothing was deleted.
		this.utility.refresh();
	}


	@SuppressWarnings("boxing")
	private void confirmImport(final DialogInterface dialog, final int which) {
		// Checks run in order: no file, then a file that does not exist, then the import itself.
		if (this.targetFile == null) {
			this.errorMessage = getLocalizedString(R.string.err_msg_file_not_specified);
			this.utility.showDialog(19);
		} else if (!this.targetFile.exists()) {
			// The path sits between the two localized parts with a space on each side, e.g. "<pre>
			// /sdcard/words.txt <post>".
			this.errorMessage = getLocalizedString(R.string.err_msg_file_not_found_pre)
			                    + " " + this.targetFile.getPath() + " "
					+ getLocalizedString(R.string.err_msg_file_not_found_post);
			this.utility.showDialog(19);
		} else {
			// Assumes the dialog is an AlertDialog whose layout contains R.id.CheckBox; otherwise
			// this throws.
			final AlertDialog d = (AlertDialog) dialog;
			final CheckBox checkBox = (CheckBox) d.findViewById(R.id.CheckBox);
			this.ignoreAutoWords = checkBox.isChecked();
			this.isRegister = which == DialogInterface.BUTTON_POSITIVE ? true : false;

			// The file was just shown to exist, so no existence check is requested.
			final boolean checkFileExistence = false;
			this.utility.startExportOrImport(checkFileExistence);
		}

	}


	/**
	 * If the file already exists, the user is asked first through dialog 17. Otherwise the
	 * operation starts at once with the existence check on.
	 */
	private void checkOverwriteAndRegister(final DialogInterface dialog, final int which) {
		if (this.targetFile == null) {
			this.errorMessage = getLocalizedString(R.string.err_msg_file_not_specified);
			this.utility.showDialog(19);
		} else if (this.targetFile.exists()) {
			this.utility.showDialog(17);
		} else {
			final boolean checkFileExistence = true;
			this.utility.startExportOrImport(checkFileExistence);
		}

	}


	/**
	 * Used for the confirmation that follows dialog 17; always passes true.
	 */
	private void startRegistration(final DialogInterface dialog, final int which) {
		this.utility.startExportOrImport(true);
	}


	String getErrorMessage() {
		return this.errorMessage == null ? "" : this.errorMessage;
	}
	//////////////////////////////////////////////////
	// パブリックメソッド
	//////////////////////////////////////////////////
	/**
	 * 状態を復元する。
	 * @param savedInstanceState 復元対象の状態。
	 */
	public void restoreState(final Bundle savedInstanceState) {
		// Missing keys read as false; targetFile keeps its old value when no path was saved.
		this.ignoreAutoWords = savedInstanceState.getBoolean("ignoreAutoWords");
		this.isRegister = savedInstanceState.getBoolean("isRegister");
		final String filePath = savedInstanceState.getString("targetFile");
		if (filePath != null) {
			this.targetFile = new File(filePath);
		}
		this.errorMessage = savedInstanceState.getString("errorMsg");

	}


	/**
	 * 状態を保存する。
	 * @param outState 保存先の状態。
	 */
	public void saveState(final Bundle outState) {
		outState.putBoolean("ignoreAutoWords", this.ignoreAutoWords);
		outState.putBoolean("isRegister", this.isRegister);
		// The path is stored only when a file is set, which matches the null check in
		// restoreState.
		if (this.targetFile != null) {
			outState.putString("targetFile", this.targetFile.getPath());
		}
		outState.putString("errorMsg", this.errorMessage);
	}
}
