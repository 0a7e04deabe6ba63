/*
 * Adds to DownloadWorker a getter that returns a WordListEntry.
 */
package com.taltero.mobile.core.feed.xml;

public interface EntrySource extends DownloadWorker {
	WordListEntry getEntry();
}
