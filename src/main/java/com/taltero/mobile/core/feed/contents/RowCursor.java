/*
 * Wraps a WordFeedTask and reads its loaded result as a sequence of word list entries.
 */
package com.taltero.mobile.core.feed.contents;

import com.taltero.mobile.core.feed.xml.EntrySource;
import com.taltero.mobile.core.feed.xml.WordFeedTask;
import com.taltero.mobile.core.feed.xml.WordListEntry;

import java.util.ArrayList;
import java.util.List;

final class RowCursor extends FeedLoadTask {
    public RowCursor(WordFeedTask task) {
        super(task);
    }
    EntrySource getRowCursor() {
        return result == null ? null : (EntrySource) result.getSource();
    }

    /**
     * Drains the entry source into a new list and resets it even if reading throws. It returns an
     * empty list when loadResult has not set a result or when the source is null.
     */
    List<WordListEntry> readAll() {
        List<WordListEntry> words = new ArrayList<WordListEntry>();
        if (result != null) {
            EntrySource cursor = getRowCursor();
            if (cursor != null) {
                try {
                    while (cursor.hasNext()) {
                        words.add(cursor.getEntry());
                    }
                } finally {
                    cursor.reset();
                }
            }
        }
        return words;
    }
}
