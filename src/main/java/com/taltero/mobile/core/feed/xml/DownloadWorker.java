package com.taltero.mobile.core.feed.xml;

/**
 * Callers read entries while hasNext() is true and then call reset().
 */
public interface DownloadWorker {
	void reset();

	boolean hasNext();
}
