/*
 * First tutorial step, index 0 in TutorialManager; it supplies the tutorial_atok_menu layout and
 * the atok_menu title to the base class and does nothing in onEnter.
 */
package com.taltero.mobile.core.tutorial;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

public final class AtokMenuStep extends TutorialStep {

	public AtokMenuStep(final BaseAtokInputMethodService service, TutorialActivity activity) {
		super(service, activity);
	}

	@Override
	protected int getTitleRes() {
		return R.string.atok_menu;
	}

	@Override
	public void onEnter() {

	}

	@Override
	public int getLayoutRes() {
		return R.layout.tutorial_atok_menu;
	}
}
