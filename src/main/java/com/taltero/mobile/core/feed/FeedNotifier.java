/*
 * Posts three kinds of feed notification: newly offered genres, received genres, and errors. Each
 * is titled with the feed title string and opens a settings or status screen when tapped. Error
 * codes use the same numbering as FeedMessages.errorMessage, but only the codes listed in
 * notifyError produce a notification, and all of them go through postNotification.
 */
package com.taltero.mobile.core.feed;

import android.content.Context;
import android.content.Intent;

import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.startpage.EnableGuideActivity;
import com.welralin.atokmobile.service.R;

// Posts feed related notifications
//
final class FeedNotifier {
	
	// show new genres notification
	//
	static void notifyNewGenres(final Context context) {
		final Intent intent = new Intent(context, GenresSettingsActivity.class);
		// NEW_TASK lets the activity start from a non-activity Context, and CLEAR_TOP clears any
		// activities above an existing settings screen instead of stacking a new one.
		intent.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("filter", 1);
		
		final String title = context.getString(R.string.feed_title);
		final String message = context.getString(R.string.feed_notify_message_new_genres);
		NotificationHelper.showIntentNotification(
				2,
				title, message, context, intent);
	}
	
	// show received genre notification
	//
	static void notifyGenresReceived(final Context context) {
		final String title = context.getString(R.string.feed_title);
		final String message = context.getString(R.string.feed_notify_message_received);
		NotificationHelper.showActivityNotification(
				3,
				title, message, context, UpdatedGenresActivity.class);
	}

	// show error notification
	//
	static void notifyError(final int error, final Context context) {
		// Any code not listed, including most network and parser errors, posts nothing. 104 and
		// 113 share the authentication message here, although FeedMessages gives 113 its own
		// invalid-serial text.
		switch (error) {
		case 304: // dic overflow
			postNotification(context.getString(
					R.string.feed_message_error_dic_overflow), context,
					GenresSettingsActivity.class);
			break;
		case 401: // no enabled contents
			postNotification(context.getString(
					R.string.feed_message_error_update_no_enabled_contents), context,
					GenresSettingsActivity.class);
			break;
		case 500: // feed end
			postNotification(context.getString(
					R.string.feed_message_error_feed_end), context,
					FeedSettingsActivity.class);
			break;
		// Network specific errors
		case 104:
		case 113:
			postNotification(context.getString(
					R.string.feed_message_error_network_auth), context,
					FeedSettingsActivity.class);
			break;
		case 105:
			postNotification(context.getString(
					R.string.feed_message_error_network_token_expired), context,
					FeedSettingsActivity.class);
			break;
		case 5: // invalid license
			postNotification(context.getString(
					R.string.feed_message_error_invalid_license), context,
					EnableGuideActivity.class);
			break;
		}
	}
	
	// post notification
	//
	private static void postNotification(final String message, final Context context,
			final Class<?> activityClass) {
		// Every error notification shares id 4 and the feed title, so only the message and the
		// target activity vary.
		final String title = context.getString(R.string.feed_title);
		NotificationHelper.showActivityNotification(
				4,
				title, message, context, activityClass);
	}

}
