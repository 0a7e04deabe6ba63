package com.taltero.mobile.core.feed.xml;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.net.HttpClient;

/**
 * task that downloads the word feed and provides its source.
 * 
 */
public final class WordFeedTask extends BaseTask {
  /** feed result. */
  private SecondaryFeedSource result;

  /**
   * constructor.
   * 
   * @param c config instance
   * @param n account name
   * @param k account key
   */
  public WordFeedTask(final CloudConfig c,
                      final String n, final String k) {
    this.progress = 0;
    this.finished = false;
    this.cloudConfig = c;
    this.accountName = n;
    this.accountKey = k;
  }

  /**
   * sync execute the session.
   *
   * @return code
   */
  @Override
  public int doExecute() {
    // Without a config or credentials, the task fails with 1 before any client is created.
    if (cloudConfig == null || credentials == null) {
      return 1;
    }
    boolean result = false;
    final HttpClient client = new HttpClient(cloudConfig.host,
            cloudConfig.secure, cloudConfig.accountKey, cloudConfig.port, cloudConfig.userAgent,
            "",
            "", "",
            30000);
    final FeedSessionManager sm
            = new FeedSessionManager(client, cloudConfig.acceptGzip);
    sm.resetSession(credentials.getTitle(),
            credentials.getValue());

    final FeedDownloadProcess process
            = new FeedDownloadProcess(sm, accountName, accountKey);
    // If begin fails, result stays false and 1 is returned.
    if (process.start()) {
      // The loop polls without sleeping. Status 2 succeeds, status 5 returns the process's own
      // error code, and status 4 returns 1.
      while (true) {
        final int s = process.getState();
        if (s == 2) {
          result = true;
          break;
        } else if (s == 5) {
          return process.getExitCode();
        } else if (s == 4) {
          return 1;
        }
        // While the task is in state 3, the process is cancelled on each poll unless it already
        // reports status 3. The loop still runs until a final status arrives.
        if (s != 3 && getState() == 3) {
          process.join();
        }
        progress = process.prepare();
      }
    }
    if (result) {
      // A non-empty account name builds the source from that name with true. Otherwise the
      // downloaded content is used with false.
      if (accountName.length() > 0) {
        this.result = new SecondaryFeedSource(accountName, true);
      } else {
        this.result = new SecondaryFeedSource(process.getLocalPath(), false);
      }
      finished = true;
      return 0;
    }
    return 1;
  }

  /**
   * convert task to data
   * after the download task is finished successfully.
   *
   * @return ParseTask
   */
  @Override
  public ParseTask getSource() {
    // Before success, an empty source built from "" and false is returned instead of null.
    return !finished
            ? new SecondaryFeedSource("", false) : result;
  }
}
