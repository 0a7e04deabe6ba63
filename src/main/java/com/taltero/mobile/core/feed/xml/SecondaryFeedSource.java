/*
 * Wraps a FeedReader built from content. Unlike PrimaryFeedSource, it negates the flag before
 * passing it on, so isPath true reaches the reader as false. getStatus calls the reader's open
 * each time, and both getters return the same reader.
 */
package com.taltero.mobile.core.feed.xml;

/**
 * {@SecondarySourceHolder} を介して {@FeedReader} にアクセスするためのラッパークラスです。
 */
public final class SecondaryFeedSource implements ParseTask{
  private SecondarySourceHolder holder;
  
  private final class SecondarySourceHolder
  {
    private FeedReader parser;
    
    private SecondarySourceHolder(String content,boolean isPath)
    {
      this.parser = new FeedReader(content, !isPath);
    }
  }
  
  @Override
  public DownloadWorker getSource() {
    return getDocument();
  }
  
  public SecondaryFeedSource(String content,boolean isPath)
  {
    this.holder = new SecondarySourceHolder(content, isPath);
  }
  
  @Override
  public int getStatus() {
    return holder.parser.open();
  }

  public EntrySource getDocument() {
    return holder.parser;
  } 
}
