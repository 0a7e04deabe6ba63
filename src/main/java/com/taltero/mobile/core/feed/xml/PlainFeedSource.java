/*
 * Wraps an EntryLoader built from a URL and a wait flag in a private holder. getSource and
 * getPlainSource return that loader, and each call to getStatus runs its load again and returns
 * the result.
 */
package com.taltero.mobile.core.feed.xml;

public final class PlainFeedSource implements ParseTask {

	private PlainSourceHolder holder;

	@Override
	public DownloadWorker getSource() {
		return getPlainSource();
	}

	public PlainFeedSource(String url, boolean waitForFile) {
		this.holder = new PlainSourceHolder(url, waitForFile);
	}

	@Override
	public int getStatus() {
		return holder.source.load();
	}

	public ContentItemSource getPlainSource() {
		return holder.source;
	}

	private final class PlainSourceHolder {
		private EntryLoader source;

		private PlainSourceHolder(String url, boolean waitForFile) {
			this.source = new EntryLoader(url, waitForFile);
		}
	}
}
