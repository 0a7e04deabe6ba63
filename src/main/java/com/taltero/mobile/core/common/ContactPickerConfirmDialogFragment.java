/*
 * Asks the user to agree before the contact picker opens and passes the answer to the hosting
 * activity when it implements ConfirmListener. Agreeing with the checkbox ticked writes false to
 * the preference that shouldShowConfirm reads, which is true until then, so the dialog stops
 * appearing. Cancelling the dialog counts the same as declining.
 */
package com.taltero.mobile.core.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.taltero.mobile.core.preference.PreferenceWriter;
import com.welralin.atokmobile.service.R;

public class ContactPickerConfirmDialogFragment extends DialogFragment {

	// 連絡先選択への同意結果を受け取るためのインターフェース
	interface ConfirmListener {
		void onContactPickerConfirmed();
		void onDeclined();
	}

	static boolean shouldShowConfirm(Context appContext) {
		PreferenceReader reader = new PreferenceReader(appContext);
		// An unset preference reads as true, so the dialog is shown until the user opts out.
		return reader.getBoolean(R.string.pref_contact_picker_confirm_show, true);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		final FragmentActivity activity = getActivity();
		
		final AlertDialog.Builder builder = AlertDialogs.create(activity);
		builder.setTitle(R.string.contackpicker_title);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		final View view = inflater.inflate(R.layout.contact_picker_confirm, null);
		builder.setView(view);
		
		builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The checkbox is read at click time, so the box state when agreeing is what gets
				// saved.
				CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
				onAgreeChoice(cb.isChecked());
			}
		});
		builder.setNegativeButton(R.string.notagree, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDisagree();
			}
		});
		return builder.create();
	}

	private void onAgreeChoice(boolean isChecked) {
		if (isChecked) {
			// 次回から表示しないにチェックが入っていたので、次回からは表示しない
			LogGuard.checkTag("isChecked");
			PreferenceWriter writer = new PreferenceWriter(getContext());
			writer.putBoolean(R.string.pref_contact_picker_confirm_show, false);
			writer.commitChanges();
		}
		FragmentActivity activity = getActivity();
		// When the host does not implement ConfirmListener, the answer reaches no one.
		if (activity instanceof ConfirmListener) {			
			((ConfirmListener)activity).onContactPickerConfirmed();
		}
	}

	private void onDisagree() {
		FragmentActivity activity = getActivity();
		if (activity instanceof ConfirmListener) {			
			((ConfirmListener)activity).onDeclined();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Back or a touch outside reports a decline, so the host still gets an answer.
		onDisagree();
	}
}
