/*
 * Wraps a FeedLoadTask whose result source is a FeedSource, and turns that source's entries into
 * FeedEntry objects. Until the task holds a result, getCursor returns null and readAll returns an
 * empty list.
 */
package com.taltero.mobile.core.feed.contents;

import com.taltero.mobile.core.feed.xml.FeedDownloadTask;
import com.taltero.mobile.core.feed.xml.FeedSource;

import java.util.ArrayList;
import java.util.List;

final class FeedCursor extends FeedLoadTask {

	FeedCursor(FeedDownloadTask fetcher) {
		super(fetcher);
	}

	FeedSource getCursor() {
		return result == null ? null : (FeedSource) result.getSource();
	}

	List<FeedEntry> readAll() {
		ArrayList<FeedEntry> buf = new ArrayList<FeedEntry>();
		if (result != null) {
			FeedSource cursor = getCursor();
            if (cursor != null) {
				// The cursor is reset in finally, so it can be read again even if converting an
				// entry throws partway through.
				try {
					while (cursor.hasNext()) {
						buf.add(FeedEntry.fromNode(cursor.getEntry()));
					}
				} finally {
					cursor.reset();
				}
			}
		}
		return buf;
	}

}
