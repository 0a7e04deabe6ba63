/*
 * Runs one feed download as a background task by passing itself to the session manager and turning
 * the manager's integer result into the task's return code. doWork calls downloadFeed, checks the
 * task state for cancellation after each call, retries on results 2 and 4, and keeps the manager's
 * session id as result text. Progress comes from prepare, which turns the received and sent byte
 * counts into a percentage. Those counts are read from the HTTP client when one is attached.
 * joinTimeout stops the transfer through the same client.
 */
package com.taltero.mobile.core.feed.xml;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.net.BackgroundTask;
import com.taltero.mobile.core.net.HttpClient;

public final class FeedDownloadProcess extends BackgroundTask
{
	protected final FeedSessionManager sessionManager;
	protected final String path;

	/**
	 * These start at -1 and 0, so with no client attached prepare reports 0 percent, because a
	 * negative total gives 0.
	 */
	protected long bytesSent;
	protected long bytesReceived;

	/**
	 * Taken from the session manager once, in the constructor. A null client makes the size
	 * getters fall back to the fields above.
	 */
	protected HttpClient httpClient;

	private String url;
	private String localPath;
	private String resultText;
	/**
	 * doWork sets this to true while a result-2 retry is running and to false once a result-4
	 * retry starts.
	 */
	public boolean waiting;

	public FeedDownloadProcess(FeedSessionManager manager, String path, String url)
	{
		this.sessionManager = manager;
		this.path = path;
		this.bytesSent = -1;
		this.bytesReceived = 0;

		httpClient = sessionManager.getHttpClient();
		this.url = url;
		waiting = false;
	}

	@Override
	public final int doWork()
	{
    	// First attempt. A result of 1 skips the retry path and returns 0 with the session id
    	// stored.
    	int i = sessionManager.downloadFeed(this);
		int j = 0;
		int state = getState();
    	if(state == 3 || state == 4) {
    		LogGuard.checkObjectWarn("ATOK FEED", "FeedDownloadProcess.worker : cancel");
    		return 1;
    	}
        if(i != 1) {
        	if(i == 2)
                   resultText = sessionManager.getSessionId();
			j = 0;
			int retry = 0;
			// Result 4 is retried once after a one second wait, result 2 up to three times
			while(j == 0 && i == 4 || i == 2 && retry < 3) {
	    		if(i == 4) {
	                try
	                {
	                	Thread.sleep(1000L);
	                }
	                catch(InterruptedException interruptedexception) { }
					waiting = false;
					j = 1;
	    		} else {
	    			waiting = true;
	    			j = 0;
	    		}
	        	i = sessionManager.downloadFeed(this);
	        	if(getState() == 3 || getState() == 4) {
	        		LogGuard.checkObjectWarn("ATOK FEED", "FeedDownloadProcess.worker : cancel");
	    			return 1;
	        	}
				// After a retry, a result of 1 ends the task with 0 at once. Results 2 and 4 go
				// round the loop again, and any other result leaves the loop for the code mapping
				// below.
				if(i == 1) return 0;
				if(i == 2 || i == 4) {
					// j is 1 only after a result-4 pass, so a second 4 stops the retries and maps
					// to 3.
					if(j != 0 && i == 4) break;
					// The session id is kept only when it is non-empty, so an earlier id is not
					// replaced by an empty one.
					if(i == 2 && sessionManager.getSessionId().length() > 0)
		                   resultText = sessionManager.getSessionId();
				} else {
					break;
				}
				retry++;
			}
            // Maps the last result to the task's return code. Results with no case of their own
            // give 16, and that includes 2 once the retries run out.
            switch(i) {
            case 8:
                j = 9;
                break;
            case 19:
                j = 14;
                break;
            case 18:
                j = 15;
                break;
            case 12:
                j = 8;
                break;
            case 11:
                j = 6;
                break;
            case 9:
                j = 17;
                break;
            case 5:
                j = 4;
                break;
            case 6:
                j = 5;
                break;
            case 7:
                j = 7;
                break;
            case 4:
                j = 3;
                break;
            case 10:
                j = 10;
                break;
            case 13:
            case 14:
            case 15:
            default:
                j = 16;
                break;
            case 3:
                j = 100;
                break;
            case 16:
                j = 13;
                break;
            }
        	LogGuard.checkObjectWarn("ATOK FEED", "FeedDownloadProcess.worker : result error " + i);
        }
	else
        resultText = sessionManager.getSessionId();
        // j is still 0 here when the first call returned 1.
        return j;
	}

	@Override
	public final int prepare() {
		// Example: 250 received of 1000 gives 25. With no client, bytesSent is -1, so the result
		// is 0.
		return percentOf(getDownloadedSize(), getTotalSize());
	}

	@Override
	public final boolean joinTimeout(int timeout) {
		boolean abort = false;
		// Waits for the worker thread only when the client accepts the cancel. Otherwise it
		// returns false without waiting.
		if (null != httpClient && httpClient.cancel()) {
			abort = awaitThread(timeout);

		}

		return abort;
	}

        public final long getDownloadedSize() {
			// When no client is attached, the values come from the task's own fields.
			if(httpClient != null)
	            return httpClient.getBytesReceived();
			return bytesReceived;
        }

        public final long getTotalSize() {
			if(httpClient != null)
		          return httpClient.getBytesSent();
			return bytesSent;
        }

	public final String getPath() {
		return path;
	}

	// 負の値なら0、合計が0なら100
	private static int percentOf(long store, long sum) {
		int percent = 0;

		// Example: store 300 and sum 1000 give 30. Store 1200 and sum 1000 fail store < sum and
		// give 100.
		if (0 <= sum && 0 <= store) {
			if (0 != sum && store < sum) {
				percent = (int) ((100.0 * store) / sum);
			} else {
				percent = 100;
			}
		}

		return percent;
	}

	public final String getUrl()
	{
		return url;
	}
	
	public final void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getLocalPath()
	{
		return localPath;
	}
	
	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	public String getResultText() {
		return this.resultText;
	}
}
