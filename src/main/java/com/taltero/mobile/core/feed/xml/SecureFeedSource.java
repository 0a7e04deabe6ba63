/*
 * Wraps a FeedLoader built from a URL and a wait flag in a private holder. getSource and
 * getSecureSource return that loader, and each call to getStatus runs its load again and returns
 * the result.
 */
package com.taltero.mobile.core.feed.xml;

public final class SecureFeedSource implements ParseTask {

	private SecureSourceHolder holder;

	@Override
	public DownloadWorker getSource() {
		return getSecureSource();
	}

	public SecureFeedSource(String url, boolean waitForFile) {
		this.holder = new SecureSourceHolder(url, waitForFile);
	}

	@Override
	public int getStatus() {
		return holder.source.load();
	}

	public FeedSource getSecureSource() {
		return holder.source;
	}

	private final class SecureSourceHolder {
		private FeedLoader source;

		private SecureSourceHolder(String url, boolean waitForFile) {
			this.source = new FeedLoader(url, waitForFile);
		}
	}
}
