/*
 * Downloads a feed over a session of its own and exposes the result as a PrimaryFeedSource.
 * doExecute builds a fresh HttpClient and FeedSessionManager from the task's config and loads the
 * user, password and session id from credentials. It then starts a FeedDownloadProcess and polls
 * its state until the state settles. On success it writes the process's result text back into the
 * credentials label. getSource returns an empty source until a run has finished.
 */
package com.taltero.mobile.core.feed.xml;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.net.HttpClient;

/**
 * フィードをダウンロードし、{@link PrimaryFeedSource} として取得するタスクです。
 */
public final class FeedFetchTask extends BaseTask {

  /**
   * localPath is stored in accountName and source in accountKey. Those inherited fields then act
   * as the download's local path and source.
   */
  public FeedFetchTask(CloudConfig config,String localPath,String source) {
    super();
    this.progress = 0;
    this.finished = false;
    this.cloudConfig = config;
    this.accountName = localPath;
    this.accountKey = source;
  }

  private PrimaryFeedSource cachedSource;

  @Override
  public int doExecute() {
    // Returns 1 without doing any work when the config is missing or setState was given null.
    if (cloudConfig == null || credentials == null) {
      return 1;
    }
    HttpClient client = new HttpClient(cloudConfig.host,
                                       cloudConfig.secure,
                                       cloudConfig.accountKey,
                                       cloudConfig.port,
                                       cloudConfig.userAgent,
                                       "",
                                       "",
                                       "",
                                       30000
                                       );
    FeedSessionManager sessionManager = new FeedSessionManager(client,cloudConfig.acceptGzip);
    sessionManager.resetSession(credentials.getTitle(), credentials.getValue());
    sessionManager.appendSessionId(credentials.getLabel());    
    FeedDownloadProcess downloadProcess = new FeedDownloadProcess(sessionManager,accountName,this.accountKey);   
    
    if(!downloadProcess.start()) return 1;
    
    // ダウンロード処理の状態が確定するまで待つ
    while (true)
    {
      // State 2 builds the source and returns 0, state 5 returns the process's exit code, and
      // state 4 returns 1. Any other state loops again. When the process state is not 3 and this
      // task's own state is 3, it joins the process first.
      int status = downloadProcess.getState();
      if(status == 2)
      {
        // A non-empty accountName becomes the source content with isPath true. Otherwise the
        // process's local path is used with isPath false.
        if(accountName.length() > 0)
        {
          cachedSource = new PrimaryFeedSource(accountName, true);          
        }
        else 
        {
          cachedSource = new PrimaryFeedSource(downloadProcess.getLocalPath(), false);
        }
        credentials.setLabel(downloadProcess.getResultText());
        finished = true;
        return 0;
      }
      else if(status == 5)
      {
        return downloadProcess.getExitCode();
      } 
      else if(status == 4)
      {
        return 1;
      }
      else if(status != 3)
      {
        if(this.getState() == 3)
        {
          downloadProcess.join();  
        }        
      }
      // Refreshed on every pass so that prepare reports the process's latest value.
      progress = downloadProcess.prepare();
    }   
  }

  @Override
  public ParseTask getSource() {
    if (!finished)
      return new PrimaryFeedSource("",false);
    return cachedSource;
  }
}
