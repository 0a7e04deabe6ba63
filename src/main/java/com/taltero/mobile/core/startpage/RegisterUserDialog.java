/*
 * Builds, but does not show, a dialog asking the user to register. A custom view holds a fixed
 * message and a note whose link text becomes a clickable URL span. The positive button dismisses
 * the dialog and opens a registration web page through an ACTION_VIEW intent.
 */
package com.taltero.mobile.core.startpage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

/**
 * ユーザ登録通知ダイアログ。
 */
public final class RegisterUserDialog {
	
	public static AlertDialog create(final Activity activity) {
		final AlertDialog.Builder builder = AlertDialogs.create(activity);
		builder.setTitle(R.string.dialog_title_register_user);
		
		// カスタムビュー
		final View customView = activity.getLayoutInflater().inflate(R.layout.dlg_register_user, null);
		TextView messageView = (TextView) customView.findViewById(R.id.message);
		TextView noteView = (TextView) customView.findViewById(R.id.note);
		messageView.setText(R.string.dialog_message_register_user);
		
		// リンク
		final String format = activity.getString(R.string.dialog_note_register_user);
		// The span start comes from the raw format string, so the first format specifier must be
		// the one the link text replaces. Text before it is copied unchanged, which makes its
		// index equal to where the link text starts in the formatted note.
		final int urlIndex = format.indexOf('%');
		final String urlText = activity.getString(R.string.dialog_link_text_register_user);
		final String appId = String.valueOf(11062201);
		
		// リンク文字列を取得
		final SpannableString note = new SpannableString(String.format(format, urlText, appId));
		final String url = "https://www.vendor.example/isd-svp/gencgi/mod/Input?prgid=email_reg";
		note.setSpan(new URLSpan(url), urlIndex, urlIndex + urlText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		noteView.setText(note);
		// Without LinkMovementMethod the URLSpan is drawn but tapping it does nothing.
		noteView.setMovementMethod(LinkMovementMethod.getInstance());
		
		builder.setView(customView);
		builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String url = "http://www.vendor.example/jp/links/atok/android/reg.html?p=aa11062201";
				Intent viewIntent = new Intent(
						Intent.ACTION_VIEW, Uri.parse(url));
				viewIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(viewIntent);
			}
		}).setNegativeButton(android.R.string.cancel, null);
		// The caller must show the returned dialog. The cancel button has no listener, so it only
		// closes the dialog.
		return builder.create();
	}
}
