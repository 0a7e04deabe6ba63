/*
 * Reacts to a package-replaced broadcast for this app's own package. It may post a notification
 * that opens TutorialActivity with only_activate set. The notification is posted only when three
 * conditions hold: the input method is not enabled, the system is KitKat but not yet Lollipop, and
 * the pref_revert_show_notify setting is true or unset.
 */
package com.taltero.mobile.core.startpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.welralin.atokmobile.service.R;

public class RevertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String dataString = intent.getDataString();
        // Broadcasts without an action or data URI are dropped, which also keeps the equals calls
        // below from running on null.
        if ( action == null || dataString == null) {
            return;
        }
        // The data string must equal the full "package:" form of the package name, so updates to
        // other packages are ignored.
        if (action.equals(Intent.ACTION_PACKAGE_REPLACED) && intent
                .getDataString().equals("package:com.welralin.atokmobile.service")) {
            showRevertNotificationIfNeeded(context);
        }
    }
    private void showRevertNotificationIfNeeded(Context context) {
        // Passes only on KitKat releases before Lollipop, and only while the input method is not
        // enabled.
        if(TutorialActivity.isImeEnabled(context) || !DeviceUtils.isKitKatOrLater() ||
                DeviceUtils.isLollipopOrLater()) {
            return;
        }
        Resources resources = context.getResources();
        String key = resources.getString(R.string.pref_revert_show_notify);
        SharedPreferences recordPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if(recordPref.getBoolean(key, true)) {
            postRevertNotification(context);
        }
    }

    private void postRevertNotification(Context context) {
        Intent intent = new Intent(context, TutorialActivity.class);
        // This extra starts TutorialActivity in its only_activate mode.
        intent.putExtra("only_activate", true);
        NotificationHelper.showIntentNotification(12, context.getString(R.string.revert_notify_title),
                context.getString(R.string.revert_notify_desc), context, intent);
    }

}
