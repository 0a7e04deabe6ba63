/*
 * Posts status-bar notifications that open an activity or intent when tapped. Every public method
 * builds a PendingIntent for the intent, fills a shared builder with the app icon, title, text and
 * current time, and posts the result under the given id, so a later post with the same id replaces
 * the earlier one.
 */
package com.taltero.mobile.core.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.welralin.atokmobile.service.R;

public final class NotificationHelper {
	public static void showActivityNotification(final int id, final String title, final String text, final Context context, final Class<?> activityClass) {
		final Intent intent = new Intent(context, activityClass);
		// NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP brings an
		// existing instance forward and clears activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		showIntentNotification(id, title, text, context, intent);
	}

	public static void showIntentNotification(final int id, final String title, final String text, final Context context, final Intent intent) {
		postNotification(id, null, title, text, context, intent, PendingIntent.FLAG_CANCEL_CURRENT, false);
	}

	public static void postNotification(final int id, final String subtext, final String title, final String text, final Context context, final Intent intent,
			final int contentFlags, final boolean silence) {
		// Request code 0 is shared by every notification here, so with FLAG_CANCEL_CURRENT a new
		// post cancels the pending intent of an earlier one built from an equal intent.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, contentFlags);
		postToManager(context, id, buildNotification(context, subtext, title, text, contentIntent, silence).build());
	}

	public static void postExpandableNotification(final int id, final String subtext, final String title, final String text, final Context context,
			final Intent intent, final int contentFlags, final boolean silence) {
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, contentFlags);

		final NotificationCompat.Builder notification = buildNotification(context, subtext, title, text, contentIntent, silence);
		// BigTextStyle shows the full text when the notification is expanded, while the collapsed
		// view keeps the single-line content text.
		final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(notification);
		style.bigText(text);

		postToManager(context, id, style.build());
	}

	private static void postToManager(final Context context, final int id, final Notification notification) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notification);
	}

	private static NotificationCompat.Builder buildNotification(final Context context, final String subtext, final String title, final String text, final PendingIntent contentIntent,
			final boolean silence) {

		// Auto-cancel removes the notification once the user taps it.
		final NotificationCompat.Builder notification = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_atok_status).setAutoCancel(true).setContentTitle(title).setContentText(text).setContentIntent(contentIntent).setWhen(System.currentTimeMillis());

		if (subtext != null) {
			notification.setSubText(subtext);
		}

		// When silence is set, only the default vibration is requested; otherwise no defaults are
		// set.
		if (silence) {
			notification.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		return notification;
	}
}
