package com.taltero.mobile.core.feed.xml;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.net.HttpClient;

/**
 * This class is used to download the appropriate remote feed data and parse it
 * into a {@link Feed} and {@link FeedEntry} object.
 */
public final class FeedDownloadTask extends BaseTask {
    /** the parser task */
    private SecureFeedSource secureSource;

    /**
     * Creates a task that downloads the remote feed data.
     *
     * @param config the URL/web proxy configuration
     * @param accountName the local path of the data, or an empty string to download it
     * @param accountKey passed to the download process
     */
    public FeedDownloadTask(CloudConfig config, String accountName, String accountKey) {
        progress = 0;
        finished = false;
        cloudConfig = config;
        this.accountName = accountName;
        this.accountKey = accountKey;
    }

    /**
     * Executes the task, returns 0 when the task executed successfully.
     *
     * @return the result code
     */
    @Override
    public int doExecute() {
        // Without a configuration or session state, this returns failure before any connection is
        // made.
        if (cloudConfig == null || credentials == null) return 1;
        HttpClient client = new HttpClient(
                cloudConfig.host, cloudConfig.secure,
                cloudConfig.accountKey, cloudConfig.port, cloudConfig.userAgent,
                "", "", "", 30000);
        FeedSessionManager manager = new FeedSessionManager(client, cloudConfig.acceptGzip);
        // The session id and token from credentials are applied before the download process is created.
        manager.resetSession(credentials.getTitle(), credentials.getValue());
        FeedDownloadProcess task = new FeedDownloadProcess(manager, accountName, accountKey);
        if (task.start()) {
            // Polls the process: state 2 ends with success, 5 returns the process exit code, and 4
            // returns 1. Any other state keeps looping and updates progress.
            while (true) {
                int state0 = task.getState();
                if (state0 == 2) {
                    // A nonempty accountName is used as the source directly. Otherwise the path
                    // where the process stored the data is used.
                    if (accountName.length() > 0)
                        secureSource = new SecureFeedSource(accountName, true);
                    else secureSource = new SecureFeedSource(task.getLocalPath(), false);
                    // Set only on this path, so getSource hands out the real source only after a
                    // successful download.
                    finished = true;
                    return 0;
                }
                if (state0 == 5) return task.getExitCode();
                if (state0 == 4) return 1;
                if (state0 != 3 && getState() == 3) task.join();
                //assign progress
                progress = task.prepare();
            }
        }
        return 1;
    }

    @Override
    public ParseTask getSource() {
        // Before success this returns an empty placeholder source rather than null.
        if (!finished) return new SecureFeedSource("", false);
        return secureSource;
    }
}
