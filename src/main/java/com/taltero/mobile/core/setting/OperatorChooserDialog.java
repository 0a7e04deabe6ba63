/*
 * A list preference for the carrier, stored as a string index in which "-1" means unset. When it
 * is unset, the detected carrier is mapped to "1", "2", "3" or "0": initOperator turns that into
 * the summary at construction, and onAttached writes it as the value. A user change goes through
 * callChangeListener, which opens a confirmation dialog but still accepts the new value at once.
 * OK re-initialises the engine for the new carrier and reverts both value and summary if that
 * throws IOException. Cancel or dismissal restores only the value.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Toast;

import com.taltero.mobile.core.common.DeviceProfile;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

import java.io.IOException;

public final class OperatorChooserDialog extends ListPreference implements
		DialogInterface.OnClickListener {

	public OperatorChooserDialog(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initOperator();
	}

	/**
	 * Same mapping as initOperator, but the result goes to setValue() instead of selectOperator.
	 */
	@Override
	public void onAttached () {
		super.onAttached();
		final Resources res = super.getContext().getResources();
		String operatorStr = PreferenceManager
				.getDefaultSharedPreferences(super.getContext()).getString(
						res.getString(R.string.pref_operator), "-1");
		// Only the unset case writes a value. A stored choice is left as it is.
		if (operatorStr.equals("-1")) {
			final KeyboardSettings.Operator operator = DeviceProfile.detectCarrier();
			switch (operator) {
			case DCM:
				setValue("1");
				break;
			case KDDI:
				setValue("2");
				break;
			case SBM:
				setValue("3");
				break;
			default:
				setValue("0");
				break;
			}
		}
	}

	@Override
    public boolean callChangeListener(Object newValue) {
		LogGuard.checkObjectWarn(this, "onClick");

		// Kept so that both Cancel and dismissing the dialog can pass it back to setValue().
		final String oldValue = getValue();

		// An unchanged selection opens no dialog.
		if (!newValue.equals(oldValue)) {
			// Both values are parsed as ints, so a non-numeric old or new value throws
			// NumberFormatException here.
			final int operator = Integer.parseInt(oldValue);
			final int operatorChanged = Integer.parseInt((String) newValue);
			AlertDialogs.create(getContext())
					.setTitle(R.string.change_operator)
					.setMessage(R.string.dialog_message_change_operator)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							final Context context = getContext();
							// The summary changes before the engine call, so the catch below can
							// put the old one back.
							selectOperator(operatorChanged);
							// Completion is reported only once the engine is ready; on failure the
							// previous carrier is restored.
							try {
								DeviceProfile
										.initEngine(context, operator, operatorChanged);
								Toast.makeText(
										context,
										R.string.message_done_changer_operator,
										Toast.LENGTH_SHORT).show();
							} catch (final IOException e) {
								LogGuard.checkObjectThrowableDebug(this,
										"callChangeListener", e);
								// The new value was already accepted when callChangeListener
								// returned, so both value and summary are reverted.
								setValue(oldValue);
								selectOperator(operator);
							}
						}
					})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setValue(oldValue);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							setValue(oldValue);
						}
					}).show();
		}
		// Runs at once, before the user answers the dialog. Cancel and dismissal later hand
		// oldValue to setValue().
		return super.callChangeListener(newValue);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// do nothing.
	}

	private void initOperator() {
		final Resources res = super.getContext().getResources();
		String operatorStr = PreferenceManager
				.getDefaultSharedPreferences(super.getContext()).getString(
						res.getString(R.string.pref_operator), "-1");
		if (operatorStr.equals("-1")) {
			final KeyboardSettings.Operator operator = DeviceProfile.detectCarrier();
			switch (operator) {
			case DCM:
				operatorStr = "1";
				break;
			case KDDI:
				operatorStr = "2";
				break;
			case SBM:
				operatorStr = "3";
				break;
			default:
				operatorStr = "0";
				break;
			}
		}
		// Only the summary is set here. The stored value is not changed during construction.
		final int operator = Integer.parseInt(operatorStr);
		selectOperator(operator);
	}

	private void selectOperator(final int operator) {
		final Resources res = super.getContext().getResources();
		String[] operators = res.getStringArray(R.array.setting_operator);
		// Indexes from 1 to length-1 show entry index-1, and 0, negative numbers and larger
		// numbers all show the last entry. With four entries, 2 shows entry 1 and 0 shows entry 3.
		if (operator > 0 && operator < operators.length) {
			setSummary(operators[operator - 1]);
		} else {
			setSummary(operators[operators.length - 1]);
		}
	}
}
