package com.taltero.mobile.core.feed.xml;

/**
 * word feed.
 * 
 * @see FeedBase
 */
public final class WordFeed extends FeedBase {
  /** wordlist's type. */
  private RequestBuilder wordlistType;
  /** content's unique identifier. */
  private RequestBuilder contentUid;

  /**
   * constructor.
   */
  public WordFeed() {
    // The no-argument form gives empty builders, so both fields are non-null after this
    // constructor.
    wordlistType = new RequestBuilder();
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
   * @param atwsWt wordlist's type
   * @param atwsUpdate last updated time for the wordlist
   */
  public WordFeed(RequestBuilder feedTitle, RequestBuilder feedLink,
              RequestBuilder feedUpdated, RequestBuilder feedAuthor,
              RequestBuilder id, RequestBuilder atwsFt,
              RequestBuilder atwsCu, RequestBuilder atwsWt,
              RequestBuilder atwsUpdate) {
    // Seven fields go to FeedBase, with atwsUpdate passed last. Content uid and wordlist type are
    // kept only here.
    super(feedTitle, feedLink, feedUpdated, feedAuthor, id, atwsFt, atwsUpdate);
    this.contentUid = atwsCu;
    this.wordlistType = atwsWt;
  }
}
