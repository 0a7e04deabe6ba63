/*
 * Pairs an action code with word data, both read from the same ExtendedFeed record.
 */
package com.taltero.mobile.core.feed.contents;

import android.content.Context;

import com.taltero.mobile.core.feed.xml.ExtendedFeed;

final class ResultRecord {

	final int code;
	final WordInfo data;

	ResultRecord(int code, WordInfo data) {
		this.code = code;
		this.data = data;
	}

	/**
	 * @param context Context context to provide resource access
	 */
	static ResultRecord fromRequest(ExtendedFeed doc, Context context) {
		// The enclosure node's value becomes the code through FeedUtils.toActionType, and the same
		// record supplies the WordInfo.
		String code = doc.getEnclosureNode().getValue();
		return new ResultRecord(FeedUtils.toActionType(code)
								, WordInfo.fromRecord(doc, context));
	}

}
