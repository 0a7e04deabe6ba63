/*
 * Base class for cloud background tasks. doWork runs the subclass's doExecute, and prepare reports
 * the progress field that subclasses update. credentials starts as an empty FeedItem until
 * setState replaces it with a shared one.
 */
package com.taltero.mobile.core.feed.xml;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.net.BackgroundTask;

/**
 * クラウドにアクセスするタスクの抽象クラスです。
 */
public abstract class BaseTask extends BackgroundTask{

  protected boolean finished;
  protected String accountName;
  protected String accountKey;
  protected int progress;
  protected FeedItem credentials;
  protected CloudConfig cloudConfig;
  
  public BaseTask()
  {
    super();
    progress = 0;
    credentials = new FeedItem();
  }
  
  @Override
  public int doWork() {
    return doExecute();
  }

  @Override
  public int prepare() {
    return progress;
  }

  public void setState(FeedItem status)
  {
    this.credentials = status;
  }
  
  public abstract ParseTask getSource();
  public abstract int doExecute();
}
