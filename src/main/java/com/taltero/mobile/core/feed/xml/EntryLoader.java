package com.taltero.mobile.core.feed.xml;

/**
 * A {@link ContentItemSource} implementation that parses feed data from a string
 * or a local file and keeps the parsed feed and its entries.
 */
public final class EntryLoader implements ContentItemSource {
    /** the parser client */
    private FeedClient client;

    /** the source of data */
    private String source;

    /** stores the data of feed */
    private ContentChannel data;

    /** whether the source is the path to a file */
    private boolean isFile;

    /** a flag that indicates whether the data loaded */
    private boolean loaded;

    /**
     * Creates an EntryLoader.
     *
     * @param source xml string/path to xml file
     * @param file create from string/file
     */
    public EntryLoader(String source, boolean file) {
        // The source is used as given; load decides from isFile whether it is read as a file path
        // or as the data itself.
        this.source = source;
        isFile = file;
        loaded = false;
    }

    /**
     * Starts parsing the source.
     *
     * @return 0 successful, otherwise failed
     */
    public int load() {
        // Starts as failure, so any nonzero status from startDocument makes load return 1 without
        // parsing.
        int result = 1;
        client = new FeedClient();
        FeedStatus result0 = client.startDocument();
        if (result0.getCode() == 0) {
            if (isFile) client.parseFile(source);
            else client.parseString(source);
            // Set as soon as the parse call returns, and only on the success path; getData and
            // getEntry return empty objects while it is false.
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
            if (data == null) data = getData();
            // The data is fetched and cached on the line above, before any entry is read. An entry
            // counts as available only when the client returns a non-null one.
            if (client.getEntry() != null) return true;
        }
        return false;
    }

    /**
     * Get data loaded
     * @return the feed data, an empty object when nothing was loaded
     */
    public ContentChannel getData() {
        //return empty data
        if (!loaded) return new ContentChannel();
        //return data if obtained
        if (data != null) return data;
        //get current content stored
        ContentChannel output = client.getFeed();
        //clear temporary data
        client.endDocument();
        // Cached here, so later calls return this object and endDocument is reached through this
        // method only once per load.
        data = output;
        //return data
        return data;
    }

    /**
     * Get the entry loaded
     * @return the entry, or an empty object when none is available
     */
    @Override
    public ContentItem getEntry() {
        ContentItem output = null;
        if (!loaded) output = new ContentItem();
        else {
            // A null entry from the client is replaced below, so callers never get null.
            output = client.getEntry();
            //return empty object
            if (output == null) output = new ContentItem();
        }
        //clear temporary data
        if (client != null) client.endDocument();
        return output;
    }

    /**
     * Reset the underlying object.
     */
    @Override
    public void reset() {
        if (client != null) client.reset();
        // Once this is cleared, getData and getEntry return new empty objects until load runs
        // again.
        loaded = false;
    }
}
