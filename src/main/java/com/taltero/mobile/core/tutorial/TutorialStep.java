/*
 * Base for tutorial pages, where each subclass supplies a layout id, a title id, whether it may be
 * skipped, and an onEnter action. The constructor inflates the layout once, so a step keeps one
 * view for its whole life, which TutorialManager caches and shows.
 */
package com.taltero.mobile.core.tutorial;

import android.view.LayoutInflater;
import android.view.View;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public abstract class TutorialStep {

	private final TutorialActivity activity;

	private final View view;

	public TutorialStep(final BaseAtokInputMethodService service, final TutorialActivity activity) {

		this.activity = activity;

		//ViewのInflate
		final int layoutRes = getLayoutRes();
		if (layoutRes != -1) {
			this.view = LayoutInflater.from(activity).inflate(layoutRes, null);
		} else {
			this.view = null;
		}
	}

	public View getView() {
		return view;
	}

	/**
	 * スキップを許可する場合ここでtrue
	 */
	public boolean canSkip() {
		return false;
	}

	protected TutorialActivity getActivity() {
		return activity;
	}

	/**
	 * タイトル設定
	 */
	public void applyTitle() {
		getActivity().setTitle(getTitleRes());
	}

	/**
	 * サブクラスはタイトルを返すこと。
	 */
	protected abstract int getTitleRes();

	public abstract void onEnter();

	/**
	 * サブクラスはLayoutResourceを返すこと
	 */
	public abstract int getLayoutRes();
}
