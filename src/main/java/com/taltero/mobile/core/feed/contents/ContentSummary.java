package com.taltero.mobile.core.feed.contents;

/**
 * A genre changed by the latest update, with the number of words that update brought.
 */
public final class ContentSummary {
  public final String genreId;
  public final String title;
  public final int wordCount;

  public ContentSummary(String genreId, String title, int wordCount) {
    this.genreId = genreId;
    this.title = title;
    this.wordCount = wordCount;
  }
}
