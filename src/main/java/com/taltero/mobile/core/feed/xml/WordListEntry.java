package com.taltero.mobile.core.feed.xml;

/**
 * word list entry.
 * 
 * @see com.taltero.mobile.core.feed.xml.BaseFeed
 */
public final class WordListEntry extends BaseFeed {
  /** default constructor. */
  public WordListEntry() {
    // Every field comes from the BaseFeed no-argument constructor.
    super();
  }

  /**
   * Extended feed's constructor with fields.
   * 
   * @param feedTitle feed's title
   * @param id feed's identifier
   * @param feedLink feed's link
   * @param feedSummary feed's summary
   * @param feedUpdated last updated time for the feed
   * @param wordId word's unique identifier
   */
  public WordListEntry(RequestBuilder feedTitle, RequestBuilder id,
                RequestBuilder feedLink, RequestBuilder feedSummary,
                RequestBuilder feedUpdated,
                RequestBuilder wordId) {
    // Unlike the ExtendedFeed built for word feeds, this entry keeps only six fields. They are
    // passed to BaseFeed in the order received.
    super(feedTitle, id, feedLink, feedSummary, feedUpdated,
            wordId);
  }
}
