/*
 * Turns callback events for a feed document into one WordListFeed channel and a series of
 * WordListEntry items, passing each to a consumer thread one at a time. Start, characters and end
 * callbacks gather text and attributes of recognised elements into fieldValues. The channel, which
 * also keeps atws:content_uid, is built at the first entry start, or at document end if no entry
 * came. Each entry keeps title, id, link, summary, updated and atws:updated. After each build the
 * calling thread waits for release() or finish(), while getFeedResult() and getEntryResult() are
 * read from the other side.
 */
package com.taltero.mobile.core.feed.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.taltero.mobile.core.net.Tuple;

public final class FeedXmlHandler {
    /**
     * True from the feed tag until the first entry starts; selects the header element list.
     */
    private boolean inFeed = false;
    private boolean inItem = false;
    /**
     * Author mode: authorFinished is set once any unlisted element opens inside author, and the
     * next text is then stored under author.
     */
    private boolean inAuthor = false;
    private boolean authorFinished = false;
    /**
     * Element currently collected, or empty when the current element is ignored.
     */
    private String tagName = "";
    /**
     * After onStartElement this refers to the caller's attribute map, which the clear() calls
     * below then empty.
     */
    private HashMap<String, String> attrValues = new HashMap<String, String>();
    private HashMap<String, RequestBuilder> fieldValues = new HashMap<String, RequestBuilder>(); 
    /**
     * Read by the consumer through getFeedResult and getEntryResult.
     */
    private volatile WordListFeed feedChannel;
    private volatile WordListEntry feedItem;
    /**
     * False while a built channel or entry awaits release().
     */
    private volatile boolean canTakeProduct = true;
    private volatile boolean quitNow = false;
    /**
     * Set by document end or finish(); ends all waits and makes getEntryResult hand out no entry.
     */
    private volatile boolean quitAll = false;
    
    public FeedStatus onStartDocument()
    {
        FeedStatus result = new FeedStatus();
        return result;
    }
    
    public FeedStatus onEndDocument()
    {
        FeedStatus result;
        
        // Reached with no channel only when no entry ever started; for example, a feed of header
        // elements alone gets its channel here. quitAll is set on every path out.
        if (inFeed && feedChannel == null)
        {
            RequestBuilder title = fieldValues.get("title");
            RequestBuilder link = fieldValues.get("link");
            RequestBuilder updated = fieldValues.get("updated");
            RequestBuilder author = fieldValues.get("author");
            RequestBuilder id = fieldValues.get("id");
            RequestBuilder feedtype = fieldValues.get("atws:feedtype");
            RequestBuilder contentUid = fieldValues.get("atws:content_uid");
            RequestBuilder extUpdated = fieldValues.get("atws:updated");
            
            // Missing header elements are replaced with empty builders, so the channel has no null
            // fields.
            if (title == null) title = new RequestBuilder();
            if (link == null) link = new RequestBuilder();
            if (updated == null) updated = new RequestBuilder();
            if (author == null) author = new RequestBuilder();
            if (id == null) id = new RequestBuilder();
            if (feedtype == null) feedtype = new RequestBuilder();
            if (contentUid == null) contentUid = new RequestBuilder();
            if (extUpdated == null) extUpdated = new RequestBuilder();
            
            feedChannel = new WordListFeed(title, link, updated, author, id, feedtype, contentUid, extUpdated);
            
            // Reads the version attribute that was stored as a header of atws:feedtype; any
            // non-empty value other than 1.0 yields status 7.
            String xmlVersion = feedtype.getHeaders().get("version");
            if (xmlVersion != null && xmlVersion.length() > 0)
            {
                if (!xmlVersion.equals("1.0"))
                {
                    String errorMessage = "unsupported xml version : " + xmlVersion;
                    result = new FeedStatus(7, errorMessage);
                    quitAll = true;
                    return result;
                }
            }
        }
        
        result = new FeedStatus();
        quitAll = true;
        return result;
    }
        
    public FeedStatus onStartElement(String localName, HashMap<String, String> attrs)
    {
        FeedStatus result;
        
        if ("feed".equals(localName))
        {
            inFeed = true;
        }
        else if ("entry".equals(localName))
        {
            // Header values gathered so far form the channel; header elements after the first
            // entry are no longer collected.
            if (feedChannel == null)
            {
                RequestBuilder title = fieldValues.get("title");
                RequestBuilder link = fieldValues.get("link");
                RequestBuilder updated = fieldValues.get("updated");
                RequestBuilder author = fieldValues.get("author");
                RequestBuilder id = fieldValues.get("id");
                RequestBuilder feedtype = fieldValues.get("atws:feedtype");
                RequestBuilder contentUid = fieldValues.get("atws:content_uid");
                RequestBuilder extUpdated = fieldValues.get("atws:updated");
                
                if (title == null) title = new RequestBuilder();
                if (link == null) link = new RequestBuilder();
                if (updated == null) updated = new RequestBuilder();
                if (author == null) author = new RequestBuilder();
                if (id == null) id = new RequestBuilder();
                if (feedtype == null) feedtype = new RequestBuilder();
                if (contentUid == null) contentUid = new RequestBuilder();
                if (extUpdated == null) extUpdated = new RequestBuilder();
                
                feedChannel = new WordListFeed(title, link, updated, author, id, feedtype, contentUid, extUpdated);
                String xmlVersion = feedtype.getHeaders().get("version");
                if (xmlVersion != null && xmlVersion.length() > 0)
                {
                    if (!xmlVersion.equals("1.0"))
                    {
                        String errorMessage = "unsupported xml version : " + xmlVersion;
                        result = new FeedStatus(7, errorMessage);
                        // This error return leaves the fields uncleared, does not wait and does
                        // not enter item mode.
                        return result;
                    }
                }
                
                // Cleared because items use the same keys, such as title, id and atws:updated.
                tagName = "";
                attrValues.clear();
                fieldValues.clear();
                
                // Hands the channel over: sleeps in 0.5 ms steps until release(), finish() or an
                // interrupt.
                canTakeProduct = false;
                while (!canTakeProduct && !quitAll && !quitNow)
                {
                    try {
                        Thread.sleep(0, 500000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }            
            }

            // Runs for every entry start, including the first one after the channel wait.
            inFeed = false;
            inItem = true;
        }
        else if (inFeed)
        {
            // Header element list; author also switches on author mode.
            if ("title".equals(localName) || "link".equals(localName) || "updated".equals(localName) || "author".equals(localName) ||
                    "id".equals(localName) || "atws:feedtype".equals(localName) || 
                    "atws:content_uid".equals(localName) || "atws:updated".equals(localName))
            {
                if ("author".equals(localName))
                {
                    inAuthor = true;
                }
                tagName = localName;
                attrValues = attrs;
                // A repeated element replaces the earlier value, because only the start tag
                // removes it.
                fieldValues.remove(tagName);
            }
            else if (inAuthor)
            {
                authorFinished = true;                
            }
            else
            {
                tagName = "";
            }
        }
        else if (inItem)
        {
            // Only these six item elements are kept; others clear tagName and are ignored.
            if ("title".equals(localName) || "id".equals(localName) || "link".equals(localName) || "summary".equals(localName) ||
                    "updated".equals(localName) || "atws:updated".equals(localName))
            {
                tagName = localName;
                attrValues = attrs;
                fieldValues.remove(tagName);
            }
            else
            {
                tagName = "";
            }            
        }

        
        result = new FeedStatus();
        return result;
    }
    
    public FeedStatus onEndElement(String localName)
    {
        FeedStatus result;
        
        // Builds the entry from the collected item values, using empty builders for absent ones.
        if ("entry".equals(localName))
        {
            RequestBuilder title = fieldValues.get("title");
            RequestBuilder id = fieldValues.get("id");
            RequestBuilder link = fieldValues.get("link");
            RequestBuilder summary = fieldValues.get("summary");
            RequestBuilder updated = fieldValues.get("updated");
            RequestBuilder extUpdated = fieldValues.get("atws:updated");
            
            if (title == null) title = new RequestBuilder();
            if (id == null) id = new RequestBuilder();
            if (link == null) link = new RequestBuilder();
            if (summary == null) summary = new RequestBuilder();
            if (updated == null) updated = new RequestBuilder();
            if (extUpdated == null) extUpdated = new RequestBuilder();
            
            feedItem = new WordListEntry(title, id, link, summary, updated, extUpdated);
     
            tagName = "";
            attrValues.clear();
            fieldValues.clear();

            inItem = false;
            
            // Same hand-over as for the channel, before any further element is processed.
            canTakeProduct = false;
            while (!canTakeProduct && !quitAll && !quitNow)
            {
                try {
                    Thread.sleep(0, 500000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            result = new FeedStatus();
            return result;            
        }
        else if (tagName.equals(localName) == true)
        {
            if (attrValues.size() > 0)
            {
                RequestBuilder field = fieldValues.get(tagName);
                if (field == null)
                {
                    field = new RequestBuilder();
                }
            
                Set<Map.Entry<String, String>> entries = attrValues.entrySet();
                for (Map.Entry<String, String> entry : entries)
                {
                    field.putHeader(entry.getKey(), entry.getValue());
                }
            
                fieldValues.put(tagName, field);
                attrValues.clear();
            }
            // Keeps whitespace after the end tag out of the field.
            tagName = "";
        }
        
        result = new FeedStatus();
        return result; 
    }

    public FeedStatus onCharacters(String value)
    {
    	FeedStatus result;
    	RequestBuilder field = fieldValues.get(tagName);
    	
        // Appends to the field already stored for this element; otherwise a new builder starts
        // from this text. A title arriving in two callbacks is stored by the first and extended by
        // the second.
        if (tagName.length() > 0 && field != null)
        {
            field.appendBody(value);
        }
        else
        {
            field = new RequestBuilder(value);
        }
        
        // Attributes are copied on the first text and then cleared, so they are copied only once.
        if (attrValues.size() > 0)
        {
            Set<Map.Entry<String, String>> entries = attrValues.entrySet();
    	    for (Map.Entry<String, String> entry : entries)
    	    {
    		    field.putHeader(entry.getKey(), entry.getValue());
    	    }
        }
    	
    	// Text inside author is dropped until authorFinished; the first text of the child element
    	// is stored under author and ends author mode.
    	if (inAuthor)
    	{
            if (authorFinished)
            {
                fieldValues.put("author", field);
                inAuthor = false;
                authorFinished = false;
                tagName = "";
            }
        }
        else if (value.length() > 0 && tagName.length() > 0)
        {
            fieldValues.put(tagName, field);
        }
        attrValues.clear();
        result = new FeedStatus();
        return result;
    }

    /**
     * The first value is true while an object awaits release() or after parsing ended; the channel
     * is null before it is built.
     */
    public Tuple<Boolean, WordListFeed> getFeedResult()
    {
        Boolean eof = !canTakeProduct || quitAll; 
        Tuple<Boolean, WordListFeed> result = new Tuple<Boolean, WordListFeed>(eof, feedChannel);
        return result;
    }

    public Tuple<Boolean, WordListEntry> getEntryResult()
    {
        Boolean eof = !canTakeProduct || quitAll;
        Tuple<Boolean, WordListEntry> result;
        
        // parsing has ended, so no entry is handed out
        if (quitAll)
        {
            result = new Tuple<Boolean, WordListEntry>(eof, null);
        }
        // the entry built last by the parser
        else
        {
            result = new Tuple<Boolean, WordListEntry>(eof, feedItem);
        }
        return result;
    }
    
    /**
     * Because every wait loop tests quitAll, this ends the current wait and stops any later one.
     */
    public void finish()
    {
    	quitAll = true;
    }
    
    // called when an item has been consumed
    public void release()
    {
        // The next built entry sets the flag to false again.
        canTakeProduct = true;
    }

}
