/*
 * A checkbox preference that asks for confirmation before it can be turned on. Clicking it while
 * unchecked opens an alert whose positive button, handled by this object, sets the box checked.
 * Cancel has no listener, so the box stays unchecked.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

public class JBCursorPreference extends CheckBoxPreference implements
		DialogInterface.OnClickListener {
	/**
	 * Kept to build the alert dialog in showComposingWarning.
	 */
	private final Context context;

	public JBCursorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public JBCursorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onClick() {
		// The inherited behaviour runs only while isChecked() holds. Otherwise the warning is shown
		// instead.
		if (isChecked()) {
			super.onClick();
		} else {
			showComposingWarning();
		}
	}

	private void showComposingWarning() {
		AlertDialogs.create(context).setTitle(R.string.setting_not_update_composing)
				.setMessage(R.string.dialog_message_not_update_composing)
				.setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, null).create().show();
	}

	// because Implemented DialogInterface.OnClickListener
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Only the positive button acts. The negative button was given a null listener, so it
		// never calls this method.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Checks the box directly, without going back through the inherited onClick path.
			setChecked(true);
			break;
		}
	}
}
