/*
 * Tightens the base service's licensed-user decision with an extra license check, opening an error
 * dialog and returning false when that check fails.
 */
package com.welralin.atokmobile.service;

import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dialog.AtokDialogActivity;
import com.taltero.mobile.core.dialog.LvlDialogType;
import com.taltero.mobile.core.license.LicenseChecker;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public final class AtokInputMethodService extends BaseAtokInputMethodService {

    /**
     * One checker per service instance, reused on every call.
     */
    private LicenseChecker licenseChecker = new LicenseChecker();

    @Override
    protected boolean isLicensedUser(SharedPreferences preferences, EditorInfo attribute) {
        boolean isLicensedUser = super.isLicensedUser(preferences, attribute);

        // The checker runs only after the base check passes, so a base refusal is returned
        // unchanged and shows no dialog.
        if (isLicensedUser == true) {
            if (licenseChecker.isLicensed(this) == false) {
                LogGuard.checkObjectInfo(this, "onStartInputView - license error");
                // エラー画面の表示
                AtokDialogActivity.start(getBaseContext(), LvlDialogType.LVL);

                isLicensedUser = false;
            }
        }

        return isLicensedUser;
    }

}
