package com.taltero.mobile.core.feed.xml;

import com.taltero.mobile.core.net.BackgroundTask;
import com.taltero.mobile.core.net.HttpClient;

public abstract class FeedDownloadTask extends BackgroundTask {

	protected final FeedSessionManager sessionManager;
	protected final String path;

	protected long bytesSent;
	protected long bytesReceived;

	protected HttpClient httpClient;

	public FeedDownloadTask(FeedSessionManager sessionManager, String path, int bytesSent, int bytesReceived) {
		this.sessionManager = sessionManager;
		this.path = path;
		this.bytesSent = bytesSent;
		this.bytesReceived = bytesReceived;

		httpClient = sessionManager.getHttpClient();
	}

	@Override
	public final int prepare() {
		return percentOf(getDownloadedSize(), getTotalSize());
	}

	@Override
	public final boolean joinTimeout(int timeout) {
		boolean abort = false;
		if (null != httpClient && httpClient.cancel()) {
			abort = awaitThread(timeout);

		}

		return abort;
	}

	public abstract long getDownloadedSize();

	public abstract long getTotalSize();

	public final String getPath() {
		return path;
	}

	// 負の値なら0、合計が0なら100
	private static int percentOf(long store, long sum) {
		int percent = 0;

		if (0 <= sum && 0 <= store) {
			if (0 != sum && store < sum) {
				percent = (int) ((100.0 * store) / sum);
			} else {
				percent = 100;
			}
		}

		return percent;
	}
}
