package com.taltero.mobile.core.feed.xml;

/**
 * Callers run a worker with execute() and then query hasNext().
 */
public interface DownloadWorker {
	void execute();

	boolean hasNext();
}
