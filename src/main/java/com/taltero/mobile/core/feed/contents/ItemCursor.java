package com.taltero.mobile.core.feed.contents;

import com.taltero.mobile.core.feed.xml.ItemDownloadTask;
import com.taltero.mobile.core.feed.xml.ItemSource;

final class ItemCursor extends FeedLoadTask {

	ItemCursor(ItemDownloadTask fetcher) {
		super(fetcher);
	}

	/**
	 * Returns null until the task holds a result. The cast assumes the result is an ItemSource.
	 */
	ItemSource getItem() {
		return result == null ? null : (ItemSource) result.getResult();
	}

}
