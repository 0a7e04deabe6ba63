package com.taltero.mobile.core.feed.contents;

import java.util.List;

/**
 * ContentUpdater calls update once, then for each genre prepare, word calls, verifyGenre and
 * finish, and release once at the end.
 */
public interface Updater {

	// check status before update
	ItemList update(List<MergedContent> genres, FeedListeners listeners);
	
	// Initialize any resources relating genre
	StatusItem prepare(String key);
	
	// Record the received genre
	StatusItem verifyGenre(FeedItem item, StatusItem last);

	// Add a word
	int addWord(String key, WordInfo info);

	// Remove a word
	int removeWord(String key, WordInfo info);

	// Replace word
	int replaceWord(String key, WordInfo info);

	// finish updating genre
	StatusItem finish(String key, StatusItem last);
	
	// Clean resources
	ItemList release(ItemList last);
	
}
