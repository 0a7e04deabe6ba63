/*
 * Step at index 2, shown while the user chooses the input method from the system picker. It reuses
 * the atok_menu title and is skippable, so leaving and reopening the activity resumes on this
 * step.
 */
package com.taltero.mobile.core.tutorial;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

public final class ShowImStep extends TutorialStep {

	public ShowImStep(final BaseAtokInputMethodService service, final TutorialActivity activity) {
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
	public boolean canSkip() {
		return true;
	}

	@Override
	public int getLayoutRes() {
		return R.layout.tutorial_show_im;
	}
}
