/*
 * Lets the user pick contacts through a ContactPicker and then tick names in a multi-choice
 * dialog, returning the ticked names joined by newlines in the "replace_key" extra. On Marshmallow
 * and later it first needs READ_CONTACTS, showing an explanation when the platform asks for one,
 * and starts picking only after the grant is confirmed. The pick activity starts 500 ms later on
 * the main thread through a timer and handler. Dialog dismissals end the activity, and onRestart
 * with onResume end it when the user comes back without a pick result.
 */
package com.taltero.mobile.core.common;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 連絡先を選択するための画面Activity
 */
public class ContactPickerActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
    /**
     * Created in startPicker; onActivityResult relies on it to read the returned contacts.
     */
    private ContactPicker picker;
    /**
     * Parallel arrays of the same length, filled by showContactChoices and read by selectedNames.
     */
    private String[] itemNames;
    private boolean[] checkedItems;

    /**
     * Set once the pick activity returns RESULT_OK. onResume uses it to finish when the user
     * comes back without a result.
     */
    private boolean pickerResultReceived = false;
    /**
     * Set only in onRestart and cleared at the end of each onResume.
     */
    private boolean restarted = false;
	private final Handler handler = new Handler();
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_picker);
		
		// Android M以降では連絡先の読み取り権限を確認する
		if (!DeviceUtils.isMarshmallowOrLater() || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			startPicker();
		} else {			
			requestContactPermission();
		}
	}

	private void startPicker() {
		picker = new ContactPickerImpl();
		// The daemon timer posts back to handler so the activity start happens on the main thread;
		// if no activity handles the pick intent, an error dialog ends the screen when closed.
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {
							Intent intent = picker.createPickIntent();
							// Request code 0 is the one onActivityResult handles.
							startActivityForResult(intent, 0);
						} catch (ActivityNotFoundException ex) {
							showErrorDialog(R.string.contackpicker_err_not_found);
						}
					}
				});
			}
		}, 500);
	}
	
	private void showErrorDialog(int messageId) {		
		AlertDialog.Builder builder = AlertDialogs.create(this)
				.setTitle(R.string.application_name)
				.setMessage(messageId)
				.setPositiveButton(R.string.ok, null);
		// Finishing on dismiss covers both the OK button and the back key.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode != RESULT_OK) {
				finish();
			} else {
				// Set before the choice dialog appears; onActivityResult runs before onResume, so
				// the flag is already true when onResume checks it.
				pickerResultReceived = true;
				List<String> names = picker.extractContacts(this, data);
				showContactChoices(names);
			}
		}
	}
	
	private void showContactChoices(List<String> names) {
		int size = names.size();
		
		itemNames = new String[size];
		checkedItems = new boolean[size];
		
		for (int idx = 0; idx < size; ++idx) {
			itemNames[idx] = names.get(idx);
			// Every name starts unticked, and the click listener keeps checkedItems in step with
			// the dialog.
			checkedItems[idx] = false;
		}
		
        AlertDialogs.create(this)
        .setTitle(R.string.contackpicker_title)
        .setMultiChoiceItems(itemNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checkedItems[which] = isChecked;
			}
		})
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				returnSelected();
			}
		})
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelPick();
			}
		})
        .show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
	}
	
	private void returnSelected() {
		Intent resultfIntent = new Intent();
		resultfIntent.putExtra("replace_key", selectedNames());
		setResult(RESULT_OK, resultfIntent);
		finish();
	}

	private void cancelPick() {
		finish();
	}
	
	/**
	 * Names follow list order and the trailing newline is removed; with A, B, C and only B and C
	 * ticked the result is "B\nC", and with none ticked it is the empty string.
	 */
	private String selectedNames() {
		StringBuilder sb = new StringBuilder();
		
		int size = itemNames.length;
		for (int idx = 0; idx < size; ++idx) {
			if (checkedItems[idx]) {
				sb.append(itemNames[idx]).append("\n");
			}
		}
		String result = sb.toString();

		// 末尾の不要な改行を排除
		if (result.endsWith("\n")) {
			result = result.substring(0, result.length() - 1);
		}
		
		return result;		
	}

	/**
	 * 連絡先選択の結果を受け取る前に戻ってきた場合は終了する。
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		restarted = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning after being stopped without an OK pick result ends the screen; the first
		// resume after creation never finishes because restarted is still false.
		if (restarted && !pickerResultReceived) {
			finish();
		}
		restarted = false;
	}
	
	//Android M リソースのパーミッション処理
	private void requestContactPermission() {
		// Should we show an explanation?
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
			// 説明を表示し、了解されたら権限を要求する
			AlertDialogs.create(ContactPickerActivity.this)
					.setTitle(R.string.application_name)
					.setMessage(R.string.contackpicker_permission_confirm)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									requestPermission(ContactPickerActivity.this);
								}
							}).setCancelable(false).show();
		} else {
			// 説明なしで権限を要求する
			requestPermission(this);
		}
	}

	private void requestPermission(Activity targetActivity) {
		// Request code 1 is the one onRequestPermissionsResult handles.
		ActivityCompat.requestPermissions(targetActivity,
				new String[] { Manifest.permission.READ_CONTACTS }, 1);
	}

	private void openAppSettings() {
		final String SCHEME = "package";
		// このアプリの設定画面を開く
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// A package URI with this app's own name opens its detail settings page.
		Uri uri = Uri.fromParts(SCHEME, getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode == 1) {
			// A grant shows a notice, and picking starts only after its OK button.
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted, yay! Do the
				// contacts-related task you need to do.
				AlertDialogs.create(ContactPickerActivity.this)
						.setTitle(R.string.application_name)
						.setMessage(R.string.contackpicker_permission_allow)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										startPicker();
									};
								}).setCancelable(false).show();
			} else {
				// permission denied, boo! Disable the
				// functionality that depends on this permission.

				// 次にもう一度確認しない設定に入っていない場合
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.READ_CONTACTS)) {
					AlertDialogs.create(ContactPickerActivity.this)
							.setTitle(R.string.application_name)
							.setMessage(R.string.contackpicker_permission_disallow)
							.setPositiveButton(android.R.string.ok, null)
							.setCancelable(false).setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							}).show();
				} else {
					// 次にもう一度確認しない設定に入っている場合
					AlertDialogs.create(ContactPickerActivity.this)
							.setTitle(R.string.application_name)
							.setMessage(R.string.contackpicker_permission_neverask)
							.setPositiveButton(R.string.contackpicker_permission_change,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 設定を変更する
											openAppSettings();
										};
									}).setNegativeButton(R.string.close, null)
							.setCancelable(false).setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							}).show();
				}
			}
		}
	}
}
