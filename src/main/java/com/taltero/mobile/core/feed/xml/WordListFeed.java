package com.taltero.mobile.core.feed.xml;

/**
 * word list feed.
 * 
 * @see FeedBase
 */
public final class WordListFeed extends FeedBase {
  /** content's unique identifier. */
  private RequestBuilder contentUid;

  /**
   * constructor.
   */
  public WordListFeed() {
    // The no-argument form leaves contentUid as an empty builder, never null.
    contentUid = new RequestBuilder();
  }

  /**
   * Feed constructor with fields.
   * 
   * @param feedTitle feed's title
   * @param feedLink feed's link
   * @param feedUpdated last updated time for the feed
   * @param feedAuthor feed's author field
   * @param id feed's identifier
   * @param atwsFt feed's type
   * @param atwsCu content's uid
   * @param atwsUpdated last updated time for the word list
   */
  public WordListFeed(RequestBuilder feedTitle, RequestBuilder feedLink,
              RequestBuilder feedUpdated, RequestBuilder feedAuthor,
              RequestBuilder id, RequestBuilder atwsFt,
              RequestBuilder atwsCu, RequestBuilder atwsUpdated) {
    // This matches WordFeed but has no wordlist type. atwsUpdated goes to FeedBase last, and only
    // the content uid stays here.
    super(feedTitle, feedLink, feedUpdated, feedAuthor, id, atwsFt,
            atwsUpdated);
    this.contentUid = atwsCu;
  }
}
