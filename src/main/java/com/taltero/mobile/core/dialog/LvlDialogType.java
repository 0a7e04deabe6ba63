/*
 * A single-constant enum that pairs the title and message string resources of the
 * verification-failure dialog shown by AtokDialogActivity. Because it is an enum, it is
 * serializable and can travel as an intent extra.
 */
package com.taltero.mobile.core.dialog;

import com.welralin.atokmobile.service.R;

public enum LvlDialogType {

    LVL(R.string.dialog_title_fail_verification, R.string.dialog_message_fail_verification),;

    private int titleRes;

    private int messageRes;

    LvlDialogType(int titleRes, int messageRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    int getTitleRes() {
        return this.titleRes;
    }

    int getMessageRes() {
        return this.messageRes;
    }
}
