/*
 * Logs selected system broadcasts: package changes, external application availability and media
 * scan completion. On shutdown it also resets the engine state of the running input method
 * service; any other action is only logged.
 */
package com.taltero.mobile.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltero.mobile.core.common.LogGuard;

/**
 *システムイベント受信
 */
class SystemEventReceiver extends BroadcastReceiver {

    /**
     * コンストラクタ
     * @param service 本体
     */
    SystemEventReceiver(final BaseAtokInputMethodService service) {
        /* no operation */
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String action = intent.getAction();
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)
            || action.equals(Intent.ACTION_PACKAGE_REMOVED)
            || action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
            || action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)) {
            // The package name is the scheme-specific part of the intent data URI, or empty when
            // there is no data.
            String packageName = (intent.getData() != null)
                ? intent.getData().getSchemeSpecificPart() : "";
            LogGuard.checkObjectDebug(context, "onReceive:" + action + packageName);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            LogGuard.checkObjectDebug(context, "onReceive:MediaScannerFinished");
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            LogGuard.checkObjectDebug(context, "onReceive:ACTION_SHUTDOWN");
            // The service comes from the static instance, not from the constructor argument.
            BaseAtokInputMethodService.getInstance().resetEngineState();
        } else {
            LogGuard.checkObjectDebug(context, action);
        }

    }
}
