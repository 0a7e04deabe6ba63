/*
 * Reads one feed through a WordListLoader. open() starts parsing from a file, or from the location
 * string when remote is set; the getters then take the channel once and entries one at a time. The
 * channel is cached after its first retrieval, so hasNext() and getFeedChannel() share it.
 * getFeedChannel() and getEntry() call finish() on the loader after fetching.
 */
package com.taltero.mobile.core.feed.xml;

/**
 * Reads a feed through a WordListLoader. Before open() or after reset(), the getters return
 * empty objects instead of null.
 */
public final class FeedReader implements EntrySource {
	private WordListLoader feedFile;  
	private String location;
	private boolean remote;
	private boolean opened;
	private WordListFeed cachedChannel;

	public FeedReader(String location, boolean remote)
	{
		this.location = location;
		this.remote = remote;
		opened = false;
	}
	
    public int open()
    {
        // Returns 1 without parsing when the new loader reports a nonzero code, and 0 once parsing
        // has started.
        int result = 1;
        feedFile = new WordListLoader();
        if (feedFile.getResult().getCode() == 0)
        {
            if (remote)
            {
                feedFile.parseString(location);
            }
            else
            {
                feedFile.parseFile(location);
            }
            opened = true;
            result = 0;
        }
        return result;
    }

	@Override
	public boolean hasNext() {
        boolean available = false;
		if (opened)
		{
            // The channel is taken before any entry, so the header is read first.
            if (cachedChannel == null)
            {
                cachedChannel = getFeedChannel();
            }
			WordListEntry entry = feedFile.getEntry();
			available = (entry != null);
		}
	    return available;
	}

    public WordListFeed getFeedChannel() {
        WordListFeed feedChannel;
        if (!opened)
        {
            feedChannel = new WordListFeed();
        }
        else if (cachedChannel != null)
        {
            feedChannel = cachedChannel;
        }
        else
        {
            feedChannel = feedFile.getFeed();
            feedFile.finish();
            cachedChannel = feedChannel;
        }
        return feedChannel;
    }

	@Override
	public WordListEntry getEntry() {
	    WordListEntry entry;
	    if (!opened)
	    {
	        entry = new WordListEntry();
	    }
	    else
	    {
	        entry = feedFile.getEntry();
	        if (entry == null)
	        {
	            entry = new WordListEntry();
	        }
	    }
	    // finish() runs whenever a loader exists from an earlier open(), even after reset() has
	    // cleared opened.
	    if (feedFile != null)
	    {
	        feedFile.finish();
	    }
	    return entry;
	}

	@Override
	public void reset() {
		if (feedFile != null)
		{
			feedFile.reset();
		}
		opened = false;
	}

}
