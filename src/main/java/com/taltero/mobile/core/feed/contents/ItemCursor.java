package com.taltero.mobile.core.feed.contents;

import com.taltero.mobile.core.feed.xml.EntrySource2;
import com.taltero.mobile.core.feed.xml.FeedFetchTask2;

final class ItemCursor extends FeedLoadTask {

	ItemCursor(FeedFetchTask2 fetcher) {
		super(fetcher);
	}

	/**
	 * Returns null until the task holds a result. The cast assumes the result is an EntrySource2.
	 */
	EntrySource2 getItem() {
		return result == null ? null : (EntrySource2) result.getSource();
	}

}
