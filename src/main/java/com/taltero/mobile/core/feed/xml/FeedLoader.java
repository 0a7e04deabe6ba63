package com.taltero.mobile.core.feed.xml;

/**
 * A {@link FeedSource} implementation that parses feed data from a string
 * or a local file and keeps the parsed feed and its entries.
 */
public final class FeedLoader implements FeedSource {
    /** the parser client */
    private FeedXmlParser parser;

    /** the source of data */
    private String source;

    /** stores the data of feed */
    private Feed feed;

    /** whether the source is the path to a file */
    private boolean isFile;

    /** a flag that indicates whether the data loaded */
    private boolean loaded;

    /**
     * Creates a FeedLoader.
     *
     * @param source xml string/path to xml file
     * @param file create from string/file
     */
    public FeedLoader(String source, boolean file) {
        this.source = source;
        isFile = file;
        loaded = false;
    }

    /**
     * Starts parsing the source on a background thread.
     *
     * @return 0 successful, otherwise failed
     */
    public int load() {
        int result = 1;
        //initialize the parser
        parser = new FeedXmlParser();
        // A fresh parser's status must be code 0 before parsing starts; otherwise load returns 1.
        FeedStatus result0 = parser.getResult();
        if (result0.getCode() == 0) {
            // Both calls return at once and parse on a separate thread. Here, loaded means parsing
            // was started, not that it finished.
            if (isFile) parser.parseFile(source);
            else parser.parseString(source);
            loaded = true;
            result = 0;
        }
        return result;
    }

    /**
     * Checks whether an entry is available.
     * @return false not yet or onerror, otherwise true
     */
    @Override
    public boolean hasNext() {
        //check loaded
        if (loaded) {
            //initialize object
            if (feed == null) feed = getFeed();
            // The feed is taken on the line above before any entry is requested. Only a non-null
            // entry from the parser counts as available.
            if (parser.getEntry() != null) return true;
        }
        return false;
    }

    /**
     * Get data loaded
     * @return the feed, an empty object when nothing was loaded
     */
    public Feed getFeed() {
        Feed output = null;
        //return empty data
        if (!loaded) return new Feed();
        //return data if obtained
        if (feed != null) return feed;
        //get current content stored
        output = parser.getFeed();
        //clear temporary data
        parser.finish();
        // Cached, so parser.finish runs through this method only once per loaded feed.
        feed = output;
        //return data
        return feed;
    }

    /**
     * Get the entry loaded
     * @return the entry, or an empty object when none is available
     */
    @Override
    public FeedEntry getEntry() {
        FeedEntry output = null;
        if (!loaded) output = new FeedEntry();
        else {
            // A null entry is replaced with an empty one below, so callers never get null.
            output = parser.getEntry();
            //return empty object
            if (output == null) output = new FeedEntry();
        }
        //clear temporary data
        if (parser != null) parser.finish();
        return output;
    }

    /**
     * Reset the underlying object.
     */
    @Override
    public void reset() {
        // Cancels building on the parser. Afterwards getFeed and getEntry return new empty objects
        // until load runs again.
        if (parser != null) parser.markFailed();
        loaded = false;
    }
}
