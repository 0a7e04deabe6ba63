/*
 * Turns a SyncError.MessageData into something the user sees: an alert dialog returned for the
 * caller to show, or a posted notification. Both paths look at data.url. When it is set, the user
 * is sent to that address, through ConfirmActivity on app-pass editions or through a plain
 * ACTION_VIEW intent otherwise. Without a URL, the notification opens SyncSettingsActivity
 * instead.
 */
package com.taltero.mobile.core.sync;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.dialog.ConfirmActivity;
import com.taltero.mobile.core.dialog.ConfirmDialogFragment;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.welralin.atokmobile.service.R;

final class SyncDialogs {
    static Dialog createErrorDialog(final Context context, final SyncError.MessageData data) {
        assert (context != null && data != null);
        final android.support.v7.app.AlertDialog.Builder builder = AlertDialogs.create(context);
        builder.setTitle(R.string.dialog_title_sync);
        // The Open button appears only when both url and linkMessage are non-empty. A URL with no
        // link text gets the plain OK dialog. Both fields must be non-null, or length() throws.
        if (data.url.length() != 0 && data.linkMessage.length() != 0) {
            final String message = data.message + "\n\n" + data.linkMessage;
            builder.setMessage(message);
            builder.setPositiveButton(R.string.open,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ConfirmActivity receives the address through the confirm_type and
                            // confirm_url extras rather than a data Uri.
                            if (DeviceUtils.isAppPassEdition()) {
                                final Intent intent = new Intent(context, ConfirmActivity.class);
                                intent.putExtra("confirm_type",
                                        ConfirmDialogFragment.ConfirmType.WEB);
                                intent.putExtra("confirm_url", data.url);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                final Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(data.url));
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                            }
                        }
                    }
            );
            builder.setNegativeButton(context.getString(android.R.string.cancel), null);
        } else {
            builder.setMessage(data.message);
            builder.setNegativeButton(R.string.ok, null);
        }
        return builder.create();
    }

    /**
     * Posts notification id 1 with the sync title and data.message; tapping it fires the intent
     * chosen below. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so a newer error's
     * target replaces the old one.
     */
    static void showSyncNotification(final Context context, final SyncError.MessageData data) {
        assert (context != null && data != null);

        final Intent intent;
        // Any non-empty url counts here, unlike the dialog, which also requires linkMessage.
        if (data.url.length() > 0) {
            if (DeviceUtils.isAppPassEdition()) {
                intent = new Intent(context, ConfirmActivity.class);
                intent.putExtra("confirm_type",
                        ConfirmDialogFragment.ConfirmType.WEB);
                intent.putExtra("confirm_url", data.url);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.url));
            }
        } else {
            // Without a URL, the notification leads back to the sync settings screen.
            intent = new Intent(context, SyncSettingsActivity.class);
        }
        // NEW_TASK is needed because the PendingIntent starts the activity from outside any task.
        // CLEAR_TOP removes activities stacked above an existing instance of the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationHelper.postExpandableNotification(1, null,
                context.getString(R.string.dialog_title_sync),
                data.message,
                context,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT,
                false
                );
    }

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private SyncDialogs() {
    }
}
