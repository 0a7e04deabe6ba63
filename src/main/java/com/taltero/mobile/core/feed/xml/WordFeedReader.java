package com.taltero.mobile.core.feed.xml;

/**
 * reads a word feed from an xml file or string.
 * 
 */
public final class WordFeedReader implements WordFeedSource {
  /** feed parser. */
  private WordFeedLoader parser;
  /** feed. */
  private WordFeed feed;
  /** xml source. */
  private String source;
  /** indicates source type. */
  private boolean fromFile;
  /** reading process finished flag. */
  private boolean loaded;

  /**
   * constructor.
   *
   * @param src String
   * @param isFile boolean
   */
  public WordFeedReader(final String src, final boolean isFile) {
    this.source = src;
    this.fromFile = isFile;
    loaded = false;
  }

  /**
   * initialize reading process.
   *
   * @return 0 on success, 1 otherwise
   */
  public int load() {
    boolean result = false;
    parser = new WordFeedLoader();
    // Every call makes a new loader. Only a loader status code of 0 starts a parse, and the method
    // then returns 0; any other code returns 1.
    if (parser.getResult().getCode() == 0) {
      if (fromFile) {
        parser.parseFile(source);
      } else {
        parser.parseString(source);
      }
      // loaded turns true as soon as the parse thread starts, not when parsing ends.
      loaded = true;
      result = true;
    }
    return !result ? 1 : 0;
  }

  /**
   * check if an entry is available.
   *
   * @return result
   */
  @Override
  public boolean hasNext() {
    boolean result = false;
    if (loaded) {
      if (feed == null) {
        // The feed is fetched once and then cached for later calls.
        feed = getFeed();
      }
      // An entry counts as available only when the loader returns a non-null one.
      ExtendedFeed entry = parser.getEntry();
      if (entry != null) {
        result = true;
      }
    }
    return result;
  }

  /**
   * get result's feed section.
   *
   * @return WordFeed.
   */
  public WordFeed getFeed() {
    WordFeed result;
    if (!loaded) {
      result = new WordFeed();
    } else if (feed != null) {
      result = feed;
    } else {
      result = parser.getFeed();
      // The loader's finish() is called right after the feed is taken, and the feed is cached.
      parser.finish();
      feed = result;
    }
    return result;
  }

  /**
   * get result's entry section.
   *
   * @return entry.
   */
  @Override
  public ExtendedFeed getEntry() {
    ExtendedFeed result;
    if (!loaded) {
      result = new ExtendedFeed();
    } else {
      ExtendedFeed entry = parser.getEntry();
      result = entry != null ? entry : new ExtendedFeed();
    }
    if (parser != null) {
      parser.finish();
    }
    return result;
  }

  /**
   * reset the reader.
   */
  @Override
  public void reset() {
    // Cancels the loader and clears loaded. A later load() creates a new loader.
    if (parser != null) {
      parser.reset();
    }
    loaded = false;
  }
}
