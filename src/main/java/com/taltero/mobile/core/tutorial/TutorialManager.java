/*
 * Drives the tutorial steps for TutorialActivity through one shared instance: obtain creates it on
 * first use, and reset, called from the activity's onStop, clears it. Steps are built on first
 * request by index and cached; showStep records the index, passes it to the activity and shows the
 * step's view and title. A next tap starts a different action for each step, and advance moves on,
 * skipping steps the device already satisfies and finishing after step 2.
 */
package com.taltero.mobile.core.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.View;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

public final class TutorialManager implements TutorialActivity.StepListener {

	/**
	 * obtain ignores its arguments while an instance exists; reset clears it so that the next
	 * obtain binds the current activity.
	 */
	private static TutorialManager instance;

	private final SparseArray<TutorialStep> steps = new SparseArray<TutorialStep>(3);

	private BaseAtokInputMethodService service;

	private TutorialActivity activity;

	private int currentStep;

	private static boolean active = false;

	private TutorialManager(BaseAtokInputMethodService service, TutorialActivity activity) {
		this.service = service;
		this.activity = activity;
	}

	public static TutorialManager obtain(BaseAtokInputMethodService service, TutorialActivity activity) {
		if (instance == null) {
			instance = new TutorialManager(service, activity);
		}
		return instance;
	}

	/**
	 * このページがスキップ可能かを返す
	 */
	public boolean isStepSkippable(final int step) {
		TutorialStep serviceStep = steps.get(step);
		return serviceStep == null ? false : serviceStep.canSkip();
	}

	@Override
	public void onAction(int actionId, View contentView, TutorialActivity activity) {
		if (actionId == 1) {
			goPrevious();
		} else if (actionId == 2) {
			onNextPressed();
		}
	}

	/**
	 * Step 0 has no previous page; there the call only switches logging off.
	 */
	private void goPrevious() {
		if (currentStep == 0) {
			LogGuard.setLogging(false);
		} else {
			showStep(currentStep - 1);
		}
	}

	/**
	 * Steps 0 to 2 start an action that finishes outside this method (licence check, settings,
	 * picker), and the activity calls advance afterwards; steps above 2 record completion and show
	 * the finish dialog.
	 */
	private void onNextPressed() {
		if (currentStep == 0) {
			//ライセンス認証
			this.activity.showLicenseDialog();
		} else if (currentStep == 1) {
			//入力方法を開く
			DeviceUtils.openInputMethodSettings(activity, true);
			activity.startEnableService();
			activity.showToast(R.string.tutorial_open_language_toast);
		} else if (currentStep == 2) {
			//言語を変更
			activity.showImePicker();
			//Toast
			activity.showToast(R.string.tutorial_open_language_toast);
		} else if (currentStep >= 2) {
			finishTutorial();
			activity.showFinishDialog();
		} else {
			advance();
		}
	}

	/**
	 * 次のステップを表示する
	 */
	public void advance() {
		// There are three steps, indices 0 to 2, so a result of 3 or more means the tutorial is
		// done.
		int nextStep = computeNextStep();
		if (nextStep >= 3) {
			finishTutorial();
			activity.showFinishDialog();
		} else {
			showStep(nextStep);
		}
	}

	/**
	 * 次のステップを計算する。
	 * - 各種端末情報にしたがい、スキップ判定を行う
	 */
	private int computeNextStep() {
		// Example: from step 0 with the input method enabled and already the default, 1 becomes 2
		// and then 3, so advance finishes; if it is enabled but not the default, the result is 2,
		// the picker step.
		int nextStep = currentStep + 1;
		if (nextStep == 1) {
			if (TutorialActivity.isImeEnabled(activity)) {
				nextStep++;
			}
		}
		if (nextStep == 2) {
			if (DeviceUtils.isDefaultInputMethod(activity)) {
				refreshService();
				nextStep++;
			}
		}
		return nextStep;
	}

	/**
	 * 最後のページが表示されたら完了
	 */
	public void finishTutorial() {
		// Calls onEnter on each cached step, then commits true under pref_tutorial_finish in the
		// prefname_eternal preferences; it needs the activity, so it cannot run after reset.
		for (int count = 0; count < 3; count++) {
			final TutorialStep step = steps.get(count);
			if (step != null) {
				step.onEnter();
			}
		}
		//完了をプリファレンスに反映する。
		SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
		String keyName = activity.getString(R.string.pref_tutorial_finish);
		prefs.edit().putBoolean(keyName, true).commit();
	}

	/**
	 * Any index outside 0 to 2 gets an AtokMenuStep.
	 */
	private TutorialStep createStep(final int stepId) {
		TutorialStep step;
		switch (stepId) {
		case 0:
			step = new AtokMenuStep(service, activity);
			break;
		case 1:
			step = new OpenLanguageStep(service, activity);
			break;
		case 2:
			step = new ShowImStep(service, activity);
			break;
		default:
			step = new AtokMenuStep(service, activity);
		}
		return step;
	}

	/**
	 * A new step inflates its layout on creation and stays cached under its index until reset.
	 */
	private TutorialStep getStep(int index) {
		TutorialStep step = steps.get(index);
		if (step == null) {
			step = createStep(index);
			steps.append(index, step);
		}
		return step;
	}

	public void showStep(int index) {
		LogGuard.checkObjectDebug("Tutorial", "showWindow :" + index);
		// The index is stored first, so later next taps and computeNextStep start from the step
		// now shown.
		this.currentStep = index;
		TutorialStep step = getStep(index);
		activity.setStep(index);
		activity.setView(step.getView());
		step.applyTitle();
		active = true;
	}

	//-------------------------------
	// 終了時処理
	//-------------------------------
	void reset() {
		// After this the manager holds no activity, so showStep and finishTutorial must not be
		// called on it; the next onStart obtains a new instance.
		steps.clear();
		activity = null;
		instance = null;
		active = false;
	}

	//-----------
	// 有効化時に呼び出すことでサービスを更新する
	//-----------
	void refreshService() {
		this.service = BaseAtokInputMethodService.getInstance();
	}
}
