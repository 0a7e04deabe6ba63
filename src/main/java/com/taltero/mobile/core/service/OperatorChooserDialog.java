/*
 * List preference for the carrier setting, stored as a numeric string. When the preference is
 * shown with no stored value, onBindView detects the carrier and sets a value. When the user picks
 * a different entry, callChangeListener shows an OK and cancel confirmation dialog whose listeners
 * receive this preference and the old or new values.
 */
package com.taltero.mobile.core.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.taltero.mobile.core.common.OperatorDetector;
import com.taltero.mobile.core.common.OperatorType;
import com.welralin.atokmobile.service.R;

public final class OperatorChooserDialog extends ListPreference implements DialogInterface.OnClickListener {
    public OperatorChooserDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // オペレーターが変更された場合は確認ダイアログを表示。
    @Override
    protected final boolean callChangeListener(Object newValue) {
        // Both the old and new values must parse as integers; a non-numeric entry makes parseInt
        // throw NumberFormatException.
        String oldValue = this.getValue();
        if (newValue.equals(oldValue) == false) {
            int oldOperator = Integer.parseInt(oldValue);
            int newOperator = Integer.parseInt((String)newValue);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setTitle(R.string.change_operator);
            builder.setMessage(R.string.dialog_message_change_operator);
            builder.setPositiveButton(R.string.ok, new ChangeOperatorListener(this, oldOperator, newOperator));
            builder.setNegativeButton(android.R.string.cancel, new KeepOperatorListener(this, oldValue));
            builder.setOnCancelListener(new CancelOperatorListener(this, oldValue));
            // show does not block, so the superclass call below runs right away with the new
            // value, and the dialog's buttons take effect afterwards.
            builder.show();
        }
        return super.callChangeListener(newValue);
    }

    // 未設定の場合はキャリアから初期値を設定。
    @Override
    protected final void onBindView(View view) {
        super.onBindView(view);

        Context context = this.getContext();
        Resources res = context.getResources();

        // 格納されている設定値を取得。
        SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(context);
        // "-1" is the fallback for a missing key, so it marks an unset value.
        String value = _sp.getString(res.getString(R.string.pref_operator), "-1");
        if (value.equals("-1") == true) {
            // 未設定の場合はキャリア判定を行う。
            OperatorType type = OperatorDetector.detect();

            // Each of the three recognised types maps to "1", "2" or "3", and any other result
            // maps to "0". setValue also persists the choice when the preference is persistent.
            switch (type) {
            case DCM:
                this.setValue("1");
                break;
            case KDDI:
                this.setValue("2");
                break;
            case SBM:
                this.setValue("3");
                break;
            default:
                this.setValue("0");
                break;
            }
        }
    }
}
