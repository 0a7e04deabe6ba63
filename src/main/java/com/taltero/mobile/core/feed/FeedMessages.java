/*
 * Turns a result's numeric kind into a localized, user-facing error string, and formats timestamps
 * for display. Both methods are static and read only from the passed Context's resources, so they
 * keep no state and can be called in any order. Codes fall into the ranges marked in the switch: 3
 * to 5 and 500 are general, the 100s network, the 200s parser, the 300s dictionary and the 400s
 * update.
 */
package com.taltero.mobile.core.feed;

import android.content.Context;
import android.text.format.DateUtils;

import com.taltero.mobile.core.feed.contents.ResultBase;
import com.welralin.atokmobile.service.R;

/**
 * 
 * Provide internal use strings, and
 * interface user visible strings.
 *
 */
public final class FeedMessages {
	
	/**
	 * Callers always get a string, never null. Kind 305 and any kind not listed give an empty
	 * string, so an empty result means there is nothing to show; for example, a kind of 999 falls
	 * to the default branch. Several kinds share one string, such as 100 and 101, which both give
	 * the generic network message.
	 */
	public static String errorMessage(final ResultBase error,
			final Context context) {
		String message;
		switch (error.kind) {
		// General Errors
		case 3:
			message = context.getString(R.string.feed_message_error_unknown);
			break;
		case 4:
			message = context.getString(
					R.string.feed_message_error_storage_shortage);
			break;
		case 5:
			message = context.getString(R.string.feed_message_error_invalid_license);
			break;
		case 500:
			message = context.getString(R.string.feed_message_error_feed_end);
			break;
		// Network Errors
		case 100:
		case 101:
			message = context.getString(R.string.feed_message_error_network_unknown);
			break;
		case 102:
			message = context.getString(R.string.feed_message_error_network_network);
			break;
		case 103:
			message = context.getString(R.string.feed_message_error_network_ssl);
			break;
		case 104:
			message = context.getString(R.string.feed_message_error_network_auth);
			break;
		case 105:
			message = context.getString(R.string.feed_message_error_network_token_expired);
			break;
		case 106:
			message = context.getString(R.string.feed_message_error_network_proxy_auth);
			break;
		case 107:
			message = context.getString(R.string.feed_message_error_network_timeout);
			break;
		case 108:
		// 114 reuses the server-internal message of 108.
		case 114:
			message = context.getString(R.string.feed_message_error_network_server_internal);
			break;
		case 109:
			message = context.getString(R.string.feed_message_error_network_client_internal);
			break;
		case 110:
			message = context.getString(R.string.feed_message_error_network_data_corrupt);
			break;
		case 111:
			message = context.getString(R.string.feed_message_error_network_node_absent);
			break;
		case 112:
			message = context.getString(R.string.feed_message_error_network_maintenance);
			break;
		case 113:
			message = context.getString(
					R.string.feed_message_error_network_invalid_serial);
			break;
		// Parser Errors
		case 200:
			message = context.getString(R.string.feed_message_error_parser_unknown);
			break;
		case 201:
		case 202:
		case 203:
			message = context.getString(R.string.feed_message_error_parser_default);
			break;
		case 204:
		case 206:
			message = context.getString(R.string.feed_message_error_parser_invalid_xml);
			break;
		case 205:
			message = context.getString(
					R.string.feed_message_error_parser_unsupported_version);
			break;
		// Dic Errors
		case 300:
			message = context.getString(R.string.feed_message_error_dic_unknown);
			break;
		case 301:
			message = context.getString(R.string.feed_message_error_dic_busy);
			break;
		case 302:
			message = context.getString(R.string.feed_message_error_dic_read);
			break;
		case 303:
			message = context.getString(R.string.feed_message_error_dic_write);
			break;
		case 304:
			message = context.getString(R.string.feed_message_error_dic_overflow);
			break;
		case 305:
			// Kind 305 is the dictionary status that ContentUpdater.processEntryList lets pass
			// without stopping, and here it gets no text, like the default branch.
			message = "";
			break;
		// Update Errors
		case 400:
			message = context.getString(R.string.feed_message_error_update_unknown);
			break;
		case 401:
			message = context.getString(R.string.feed_message_error_update_no_enabled_contents);
			break;
		case 402:
			message = context.getString(R.string.feed_message_error_update_no_contents);
			break;
		default:
			message = "";
			break;
		}
		return message;
	}

	// Convert time into user readable
	//
	public static String formatDate(long timestamp, Context context) {
		// The flags ask for date, time and year, with the hour on a 24-hour clock, in the
		// Context's locale. The timestamp is in milliseconds since the epoch, as DateUtils
		// expects.
		final String formatted = DateUtils.formatDateTime(
				context, timestamp,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
				| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_24HOUR);
		return formatted;
	}

}
