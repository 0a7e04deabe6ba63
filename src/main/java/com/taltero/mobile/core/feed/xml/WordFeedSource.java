package com.taltero.mobile.core.feed.xml;

/**
 * word feed source.
 * 
 */
public interface WordFeedSource extends DownloadWorker {
  /**
   * get feed entry.
   * @return ExtendedFeed
   */
  ExtendedFeed getEntry();
}
