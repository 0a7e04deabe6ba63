package com.taltero.mobile.core.feed.contents;

import com.taltero.mobile.core.feed.xml.FeedFetchTask;
import com.taltero.mobile.core.feed.xml.WordFeedSource;

final class EntryCursor extends FeedLoadTask {

    EntryCursor(FeedFetchTask task) {
        super(task);
    }

    /**
     * Returns the source of the loaded result, or {@code null} if no result was loaded.
     * @return the source of the loaded result
     */
    WordFeedSource getEntry() {
        // The cast throws ClassCastException if the task's parsed source is not a WordFeedSource.
        return result == null ? null : (WordFeedSource) result.getSource();
    }

}
