package com.taltero.mobile.core.feed.contents;

import com.taltero.mobile.core.feed.xml.ContentItemSource;
import com.taltero.mobile.core.feed.xml.PlainFeedFetchTask;

final class ItemCursor extends FeedLoadTask {

	ItemCursor(PlainFeedFetchTask fetcher) {
		super(fetcher);
	}

	/**
	 * Returns null until the task holds a result. The cast assumes the result is a ContentItemSource.
	 */
	ContentItemSource getItem() {
		return result == null ? null : (ContentItemSource) result.getSource();
	}

}
