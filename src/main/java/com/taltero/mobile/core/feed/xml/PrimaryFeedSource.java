/*
 * Wraps a WordFeedReader built from content and isPath, which are passed through unchanged.
 * getStatus calls the reader's load each time it is called, and getSource and getDocument both
 * return that same reader.
 */
package com.taltero.mobile.core.feed.xml;

/**
 * {@PrimarySourceHolder} を介して {@WordFeedReader} にアクセスするためのラッパークラスです。
 */
public final class PrimaryFeedSource implements ParseTask{
  private PrimarySourceHolder holder;
  
  private final class PrimarySourceHolder
  {
    private WordFeedReader parser;
    
    private PrimarySourceHolder(String content,boolean isPath)
    {
      this.parser = new WordFeedReader(content, isPath);
    }
  }
  
  @Override
  public DownloadWorker getSource() {
    return getDocument();
  }
  
  public PrimaryFeedSource(String content,boolean isPath)
  {
    this.holder = new PrimarySourceHolder(content, isPath);
  }
  
  @Override
  public int getStatus() {
    return holder.parser.load();
  }

  public WordFeedSource getDocument() {
    return holder.parser;
  } 
}
