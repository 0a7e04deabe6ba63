/*
 * Runs a feed download through a session built from the task's cloud configuration and
 * credentials, and turns a successful download into a PlainFeedSource. doExecute polls the
 * download state and updates progress until it sees a state that ends the run. getSource then
 * returns the built source, or an empty one if the task did not finish.
 */
package com.taltero.mobile.core.feed.xml;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.net.HttpClient;

public final class PlainFeedFetchTask extends BaseTask {
    private PlainFeedSource result;
    
    /**
     * Fields set here are inherited from BaseTask; credentials is not set by this constructor.
     */
    public PlainFeedFetchTask(CloudConfig config, String accountName, String accountKey)
    {
        progress = 0;
        finished = false;
        this.cloudConfig = config;
        this.accountName = accountName;
        this.accountKey = accountKey;
    }

    @Override
    public int doExecute() {
        int result = 1;
        // Returns 1 without any request when the configuration or the credentials are missing.
        if (cloudConfig != null && credentials != null) {
            HttpClient httpClient =
                    new HttpClient(cloudConfig.host, cloudConfig.secure, cloudConfig.accountKey,
                            cloudConfig.port, cloudConfig.userAgent, "", "", "",
                            30000);
            FeedSessionManager sessionManager = new FeedSessionManager(httpClient, cloudConfig.acceptGzip);
            sessionManager.resetSession(credentials.getTitle(), credentials.getValue());
            FeedDownloadProcess downloader = new FeedDownloadProcess(sessionManager, accountName, accountKey);
            if (downloader.start()) {
                // poll the download until it reaches a final state
                while (true) {
                    int status = downloader.getState();
                    // State 2 builds the source: a non-empty account name is used with flag true,
                    // otherwise the downloader's local path with flag false. this.result names the
                    // field, since the local int result shadows it.
                    if (status == 2) {
                        if (accountName.length() > 0) {
                            this.result = new PlainFeedSource(accountName, true);
                        } else {
                            this.result = new PlainFeedSource(downloader.getLocalPath(), false);
                        }
                        finished = true;
                        return 0;
                    } else if (status == 5) {
                        return downloader.getExitCode();
                    } else if (status == 4) {
                        return 1;
                    } else if (status != 3 && getState() == 3) {
                        downloader.join();
                    }
                    // Progress is refreshed from prepare() on every pass.
                    progress = downloader.prepare();
                }
            }
        }
        return result;
    }

    @Override
    public ParseTask getSource() {
        ParseTask result = !finished ? new PlainFeedSource("" ,false) : this.result;
        return result;
    }
}
