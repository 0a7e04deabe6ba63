/*
 * Returns AlertDialog builders: on API 24 and later they use the app's dialog theme, and on older
 * versions the context's own theme. createWithTheme accepts any theme resource.
 */
package com.taltero.mobile.core.dialog;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.welralin.atokmobile.service.R;

public final class AlertDialogs {

    public static AlertDialog.Builder create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createWithTheme(context, R.style.Theme_AlertDialog);
        } else {
            return new AlertDialog.Builder(context);
        }
    }

    public static AlertDialog.Builder createWithTheme(Context context, int theme) {
        return new AlertDialog.Builder(context, theme);
    }
}
