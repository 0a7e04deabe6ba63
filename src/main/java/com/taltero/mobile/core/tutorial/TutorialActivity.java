/*
 * Hosts a three-step setup tutorial: a licence check, enabling the input method in system
 * settings, and choosing it as the current input method. Each onStart obtains the shared
 * TutorialManager and asks it to show a step; the manager sends the step view back through setStep
 * and setView, and taps on that view's next button go back to the manager as action 2. Returning
 * from the settings screen or the picker is noticed in onResume and onWindowFocusChanged, which
 * make the manager advance once the input method is enabled or selected. onStop resets the
 * manager, so the next onStart works with a freshly built one.
 */
package com.taltero.mobile.core.tutorial;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.dialog.AtokDialogActivity;
import com.taltero.mobile.core.dialog.LvlDialogType;
import com.taltero.mobile.core.license.LicenseChecker;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

public final class TutorialActivity extends ThemedActivity implements View.OnClickListener {

	/**
	 * Replaced in every onStart by the manager from obtain; onStop resets it, and onResume and
	 * onStop use it without a null check, relying on onStart having run.
	 */
	private TutorialManager controller;

	/**
	 * The same object as controller, held only as the receiver of next-button taps.
	 */
	private StepListener listener;

	private Intent serviceIntent;

	private Button nextButton;

	/**
	 * Index of the step on screen, updated by the manager through setStep; it decides where a
	 * first onStart begins and whether onResume checks for an enabled input method.
	 */
	private int currentStep;

	private ProgressDialog progressDialog;

	private ScrollView scrollView;

	private TutorialProgress progressView;

	/**
	 * False until the first onStart; after that, onStart goes back to step 0 unless onStop cleared
	 * it because the step on screen was skippable.
	 */
	private boolean started;

	/**
	 * Read from the only_activate extra; when true the tutorial starts at step 1 with the progress
	 * header hidden.
	 */
	private boolean onlyActivate = false;

	/**
	 * Set when the input method picker is shown and consumed on the next window focus gain, which
	 * is how the picker's closing is noticed.
	 */
	private boolean awaitingImeSelection = false;

	private final Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			
		}
	};

	/**
	 * Receiver of step actions; TutorialManager treats 1 as back and 2 as next, and this activity
	 * only ever sends 2.
	 */
	public interface StepListener {

		void onAction(int actionId, View contentView, TutorialActivity activity);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_frame);
		onlyActivate = getIntent().getBooleanExtra("only_activate", false);

		scrollView = (ScrollView)findViewById(R.id.viewHolerScroll);
		progressView = (TutorialProgress)findViewById(R.id.progressHeader);

		serviceIntent = new Intent(getApplicationContext(), EnableService.class);
		// currentStep is set here, before the first onStart, so that onStart opens step 1
		// directly.
		if (onlyActivate) {
			progressView.setVisibility(View.GONE);
			currentStep = 1;
			final AlertDialog.Builder builder = AlertDialogs.create(this);
			builder.setTitle(R.string.revert_guide_title);
			LayoutInflater inflater = LayoutInflater.from(this);
			final View dialogView = inflater.inflate(R.layout.dlg_revert_tutorial, null);
			builder.setView(dialogView);
			// Ticking the dialog's checkbox stores false under pref_revert_show_notify in the
			// default preferences; leaving it unticked writes nothing.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CheckBox hide = (CheckBox)dialogView.findViewById(R.id.checkbox);
					if (hide.isChecked()) {
						String keyName = getResources().getString(R.string.pref_revert_show_notify);
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
							.edit()
							.putBoolean(keyName, false)
							.commit();
					}
				}
			});
			builder.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		//登録
		controller = TutorialManager.obtain(BaseAtokInputMethodService.getInstance(), this);
		this.listener = controller;

		if (started) {
			//2周目以降はトップを表示
			controller.showStep(0);
		} else {
			controller.showStep(currentStep);
		}
		started = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Screen size in dp: for example 1080 x 1920 px at density 3.0 gives 360 x 640 dp, the
		// short side 360 is below 500, so the screen is locked to portrait; if the short side is
		// 500 dp or more, the orientation is not changed here.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int heightDp = (int) (metrics.heightPixels / metrics.density);
		int widthDp = (int) (metrics.widthPixels / metrics.density);
		int shortLength = Math.min(heightDp, widthDp);
		if (shortLength < 500) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// On returning from system settings at step 1, an enabled input method moves the tutorial
		// on, and computeNextStep may skip step 2 as well.
		if (currentStep == 1 && TutorialActivity.isImeEnabled(this)) {
			controller.advance();
		}
	}

	/**
	 * Called by the manager when next is tapped on step 0; the spinner is dismissed and cleared as
	 * soon as the check returns, and a pass moves on through advance.
	 */
	public void showLicenseDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("ライセンス認証中です...");
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				progressDialog = null;
			}
		});
		progressDialog.show();
		// The check runs as the keyboard service runs it: a refusal shows the licence failure
		// dialog and the tutorial stays on this step.
		boolean licensed = new LicenseChecker().isLicensed(this);
		progressDialog.dismiss();
		progressDialog = null;
		if (licensed) {
			controller.advance();
		} else {
			AtokDialogActivity.start(this, LvlDialogType.LVL);
		}
	}

	/**
	 * Looks only at input methods the system reports as enabled and matches them by the package of
	 * their service; with no match it returns false. EnableService polls it from a background
	 * thread, and onResume and TutorialManager call it too.
	 */
	public static boolean isImeEnabled(Context context) {
		String packageName = context.getPackageName();
		InputMethodManager imeManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> infoList = imeManager.getEnabledInputMethodList();
		for (InputMethodInfo imeInfo : infoList) {
			ServiceInfo info = imeInfo.getServiceInfo();
			if (info.packageName.equals(packageName)) {
				//パッケージ名が一致した最初のサービスの有効状態を返す
				return info.enabled;
			}
		}
		return false;
	}

	/**
	 * Starts EnableService, which watches for the input method being enabled while the user is in
	 * settings and reopens this activity when it is.
	 */
	public void startEnableService() {
		startService(serviceIntent);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only the first focus gain after the picker counts; the flag is cleared whether or not
		// the input method was chosen, so later focus changes do not advance.
		if (hasFocus && awaitingImeSelection) {
			// If the first check fails, one more check is posted 100 ms later and there is no
			// further retry.
			if (!refreshIfEnabled()) {
				//すぐに有効化されていない可能性がある
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshIfEnabled();
					}
				}, 100);
			}
			awaitingImeSelection = false;
		}
	}

	/**
	 * Requires this app to be the default input method, not just enabled; when it is, the manager
	 * refreshes its service instance and advances, and without a manager only the result is
	 * returned.
	 */
	private boolean refreshIfEnabled() {
		boolean enabled = DeviceUtils.isDefaultInputMethod(getApplicationContext());
		if (enabled && controller != null) {
			controller.refreshService();
			controller.advance();
		}
		return enabled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A skippable step (1 or 2) clears started so the next onStart resumes on that step, while
		// at step 0 the next onStart shows step 0 again. The check must come before reset, which
		// clears the cached steps it reads.
		if (controller.isStepSkippable(currentStep)) {
			started = false;
		}
		controller.reset();
	}

	/**
	 * Each step layout must contain a Button with id next, because its click listener is set here
	 * without a null check.
	 */
	public void setView(View view) {
		// Redraws the header with the index that the manager passed to setStep just before this
		// call.
		progressView.invalidate();
		if (scrollView.getVisibility() != View.VISIBLE) {
			scrollView.setVisibility(View.VISIBLE);
		}
		scrollView.removeAllViews();
		scrollView.addView(view);
		// Posted so the scroll runs after the new child has been laid out.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		});
		nextButton = (Button) view.findViewById(R.id.next);
		nextButton.setOnClickListener(this);
	}

	/**
	 * Called by the manager in each showStep, before setView, so the header and currentStep match
	 * the step shown.
	 */
	void setStep(int currentStep) {
		this.currentStep = currentStep;
		progressView.setCurrent(currentStep);
	}

	/**
	 * The flag is set only when the picker was actually requested, so focus handling waits for it
	 * only then.
	 */
	void showImePicker() {
		InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			manager.showInputMethodPicker();
			awaitingImeSelection = true;
		}
	}

	/**
	 * The manager records completion in preferences before the activity closes.
	 */
	private void finishTutorial() {
		controller.finishTutorial();
		finish();
	}

	/**
	 * Dialog 1 is the completion message; its OK button and cancelling it both close the activity.
	 */
	public void showFinishDialog() {
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 1: {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			};
			dialog = AlertDialogs.create(this)
					.setMessage(R.string.tutorial_done)
					.setCancelable(true)
					.setPositiveButton(R.string.ok, listener)
					.setOnCancelListener(cancelListener)
					.create();
			break;
		}

		// Dialog 2, opened by the back key, asks for confirmation: finishing or cancelling the
		// dialog records completion and closes, while the cancel button only dismisses it; other
		// ids go to the base class.
		case 2: {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishTutorial();
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finishTutorial();
				}
			};
			dialog = AlertDialogs.create(this)
					.setMessage(R.string.tutorial_confirm)
					.setCancelable(true)
					.setPositiveButton(R.string.finish, listener)
					.setNegativeButton(R.string.cancel, null)
					.setOnCancelListener(cancelListener)
					.create();
		}
		break;

		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// Back never leaves the tutorial directly; it opens confirmation dialog 2.
		case KeyEvent.KEYCODE_BACK:
			showDialog(2);
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}

	@Override
	public void onClick(View v) {
		// Only the current step's next button is handled, sent to the manager as action 2.
		if (v == nextButton && listener != null) {
			listener.onAction(2, v, this);
		}
	}

	public void showToast(int resource) {
		Toast.makeText(this, resource, Toast.LENGTH_SHORT).show();
	}
}
