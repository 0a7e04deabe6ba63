package com.taltero.mobile.core.feed.xml;

import com.taltero.mobile.core.net.Tuple;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Collects the feed and entry elements reported by the XML parser. After a
 * feed or entry is built the parsing thread waits until it has been taken.
 */
public final class FeedHandler {

    /** the parsed feed */
    private Feed feed;

    /** the parsed feed entry */
    private FeedEntry entry;

    /** whether document node is reached */
    private boolean inFeed = false;

    /** whether entry node is reached */
    private boolean inEntry = false;

    /** whether author node is reached */
    private boolean inAuthor = false;

    /** whether author node output */
    private boolean authorDone = false;

    /** whether parsing has finished */
    private volatile boolean finished = false;

    /** whether the last built feed or entry has been taken */
    private volatile boolean ready = true;

    /** whether process aborted */
    private volatile boolean aborted = false;

    /** name of the tag being collected */
    private String currentTag = "";

    /** store for node's attribute */
    private HashMap<String, String> attributes = new HashMap<String, String>();

    /** store for document's elements */
    private HashMap<String, RequestBuilder> elements = new HashMap<String, RequestBuilder>();

    /**
     * Creates an instance of this class.
     */
    public FeedHandler() {
    }

    /**
     * Get a new {@link FeedStatus} for the parser to check for next action
     * @return the code and message
     */
    public FeedStatus newResult() {
        return new FeedStatus();
    }

    /**
     * Terminates the internal feed building
     * @return the feed creation status
     */
    public FeedStatus finishFeed() {
        // This covers a feed with no entries. If an entry was seen, startElement already built the
        // feed, and inFeed was cleared at that point.
        if (inFeed && feed == null) {
            RequestBuilder title = elements.get("title");
            // Every missing element becomes an empty builder, so no Feed field is ever null.
            if (title == null) title = new RequestBuilder();
            RequestBuilder link = elements.get("link");
            if (link == null) link = new RequestBuilder();
            RequestBuilder updated = elements.get("updated");
            if (updated == null) updated = new RequestBuilder();
            RequestBuilder author = elements.get("author");
            if (author == null) author = new RequestBuilder();
            RequestBuilder id = elements.get("id");
            if (id == null) id = new RequestBuilder();
            RequestBuilder feedtype = elements.get("atws:feedtype");
            if (feedtype == null) feedtype = new RequestBuilder();
            RequestBuilder contentUid = elements.get("atws:content_uid");
            if (contentUid == null) contentUid = new RequestBuilder();
            RequestBuilder atwsUpdated = elements.get("atws:updated");
            if (atwsUpdated == null) atwsUpdated = new RequestBuilder();
            feed = new Feed(title, link, updated, author, id,
                            feedtype, contentUid, atwsUpdated);

            //only version 1.0 of the feed type is supported
            HashMap<String, String> headers = feedtype.getHeaders();
            // The version comes from the version attribute of the feedtype element. A missing or
            // empty version is accepted. For example, version="2.0" gives code 7 with the message
            // "unsupported xml version : 2.0".
            String version = headers.get("version");
            if (version != null && version.length() > 0
                    && !version.equals("1.0")) {
                String message = "unsupported xml version : " + version;
                // The document is marked finished on the error path too, so getEntryResult reports
                // done with a null entry.
                finished = true;
                return new FeedStatus(7, message);
            }
        }
        finished = true;
        return new FeedStatus();
    }

    /**
     * Start parsing for an element
     * @param name the tag name
     * @param attr the attributes
     * @return empty object when successfully started, otherwise error state
     */
    public FeedStatus startElement(String name, HashMap<String, String> attr) {
        // This only switches on header mode; header fields are collected until the first entry
        // starts.
        if ("feed".equals(name)) inFeed = true;
        else if ("entry".equals(name)) {
            // The first entry closes the header and builds the feed. Later entries skip this.
            if (feed == null) {
                //build the feed from the elements collected so far
                RequestBuilder title = elements.get("title");
                if (title == null) title = new RequestBuilder();
                RequestBuilder link = elements.get("link");
                if (link == null) link = new RequestBuilder();
                RequestBuilder updated = elements.get("updated");
                if (updated == null) updated = new RequestBuilder();
                RequestBuilder author = elements.get("author");
                if (author == null) author = new RequestBuilder();
                RequestBuilder id = elements.get("id");
                if (id == null) id = new RequestBuilder();
                RequestBuilder feedtype = elements.get("atws:feedtype");
                if (feedtype == null) feedtype = new RequestBuilder();
                RequestBuilder contentUid = elements.get("atws:content_uid");
                if (contentUid == null) contentUid = new RequestBuilder();
                RequestBuilder atwsUpdated = elements.get("atws:updated");
                if (atwsUpdated == null) atwsUpdated = new RequestBuilder();
                feed = new Feed(title, link, updated, author, id,
                                feedtype, contentUid, atwsUpdated);

                //only version 1.0 of the feed type is supported
                HashMap<String, String> headers = feedtype.getHeaders();
                String version = headers.get("version");
                if (version != null && version.length() > 0
                        && !version.equals("1.0")) {
                    String message = "unsupported xml version : " + version;
                    return new FeedStatus(7, message);
                }

                //clear the collected elements
                currentTag = "";
                // Entries use the same keys (title, id, link, updated), so header values must not
                // carry over into the first entry.
                attributes.clear();
                elements.clear();
                //wait until the feed has been taken
                ready = false;
                while (!ready && !finished && !aborted) {
                    try {
                        // Sleeps for 0.5 ms between checks.
                        Thread.sleep(0, 500000);
                    } catch (InterruptedException ex) {
                        // An interrupt ends the wait, and parsing goes on into the entry.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            //parse feed entry
            inFeed = false;
            // From here on, tags are collected as entry fields. Tags after an entry's end are
            // ignored until the next entry.
            inEntry = true;
        } else if (inFeed) {
            // Only these header tags are kept. Any other tag clears currentTag so its text is
            // dropped, unless it is nested in author.
            if ("title".equals(name) || "link".equals(name)
                    || "updated".equals(name) || "author".equals(name)
                    || "id".equals(name) || "atws:feedtype".equals(name)
                    || "atws:content_uid".equals(name)
                    || "atws:updated".equals(name)) {
                // Child elements of author are not stored separately. The first nested start tag
                // sets authorDone, and characters then stores text under "author".
                if ("author".equals(name)) inAuthor = true;
                currentTag = name;
                // The map passed in is kept, not copied. Its entries are copied into headers later
                // and the map is then cleared. Because of the remove below, a repeated tag keeps
                // only its last occurrence.
                attributes = attr;
                //remove any duplicated elements
                elements.remove(name);
            } else if (inAuthor) {
                authorDone = true;
            } else currentTag = "";
        } else if (inEntry) {
            // Entries keep only these tags; author, feedtype and content_uid are ignored inside an
            // entry.
            if ("title".equals(name) || "id".equals(name)
                    || "link".equals(name) || "summary".equals(name)
                    || "updated".equals(name) || "atws:updated".equals(name)) {
                currentTag = name;
                attributes = attr;
                //remove any duplicated elements
                elements.remove(name);
            } else currentTag = "";
        }
        return new FeedStatus();
    }

    /**
     * End parsing for the tag
     * @param name the tag name
     * @return empty object when successfully started, otherwise error state
     */
    public FeedStatus endElement(String name) {
        if ("entry".equals(name)) {
            //build the entry from the collected elements
            RequestBuilder title = elements.get("title");
            if (title == null) title = new RequestBuilder();
            RequestBuilder id = elements.get("id");
            if (id == null) id = new RequestBuilder();
            RequestBuilder link = elements.get("link");
            if (link == null) link = new RequestBuilder();
            RequestBuilder summary = elements.get("summary");
            if (summary == null) summary = new RequestBuilder();
            RequestBuilder updated = elements.get("updated");
            if (updated == null) updated = new RequestBuilder();
            RequestBuilder atwsUpdated = elements.get("atws:updated");
            if (atwsUpdated == null) atwsUpdated = new RequestBuilder();
            // An entry's updated becomes datePublished and atws:updated becomes dateUpdated.
            entry = new FeedEntry(title, id, link, summary, updated, atwsUpdated);

            //clear the collected elements
            currentTag = "";
            // Cleared so the next entry starts with no fields.
            attributes.clear();
            elements.clear();
            inEntry = false;
            //wait until the entry has been taken
            ready = false;
            // Same handoff as for the feed: the parsing thread waits for setReady, setFinished or
            // an abort before reading on.
            while (!ready && !finished && !aborted) {
                try {
                    Thread.sleep(0, 500000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } else if (currentTag.equals(name)) {
            // Handles elements that have attributes but no text, such as <link href="a"/>.
            // Characters never runs for these, so the attributes become headers on the "link"
            // builder here.
            if (attributes.size() > 0) {
                RequestBuilder current = elements.get(currentTag);
                if (current == null) current = new RequestBuilder();
                //set the attributes
                Set<Map.Entry<String, String>> entries0 = attributes.entrySet();
                for (Map.Entry<String, String> entry0 : entries0) {
                    current.putHeader(entry0.getKey(), entry0.getValue());
                }
                elements.put(currentTag, current);
                //clear current cache
                attributes.clear();
            }
            // Cleared so text after the end tag is not appended to this element.
            currentTag = "";
        }
        return new FeedStatus();
    }

    /**
     * Parse the characters
     * @param content the string
     * @return empty object when successfully started, otherwise error state
     */
    public FeedStatus characters(String content) {
        // Text can arrive in several chunks. Later chunks are appended to the builder already
        // stored under currentTag, and the first chunk creates a new one.
        RequestBuilder current = elements.get(currentTag);
        if (currentTag.length() > 0 && current != null) {
            current.appendBody(content);
        } else current = new RequestBuilder(content);

        //set the attributes
        if (attributes.size() > 0) {
            Set<Map.Entry<String, String>> entries0 = attributes.entrySet();
            for (Map.Entry<String, String> entry0 : entries0) {
                current.putHeader(entry0.getKey(), entry0.getValue());
            }
        }
        // Within author, text is stored only after a nested start tag. For <author>
        // <name>abc</name></author>, the whitespace before <name> is dropped and "abc" is stored
        // as the author.
        if (inAuthor) {
            if (authorDone) {
                elements.put("author", current);
                inAuthor = false;
                authorDone = false;
                currentTag = "";
            }
        } else if (content.length() > 0 && currentTag.length() > 0) {
            elements.put(currentTag, current);
        }

        //reset current attributes
        attributes.clear();
        return new FeedStatus();
    }

    /**
    * Returns the parsed feed.
    *
    * @return  done/not done and the feed/null
    */
   public Tuple<Boolean, Feed> getFeedResult() {
       // True while a published feed or entry has not been taken, or once parsing has ended. The
       // feed can still be null if no feed tag was seen.
       boolean available = !ready || finished;
       return new Tuple<Boolean, Feed>(available, feed);
   }

   /**
    * Returns the parsed entry.
    *
    * @return  done/not done and the entry/null
    */
   public Tuple<Boolean, FeedEntry> getEntryResult() {
       boolean done = !ready || finished;
       // After the document ends, the entry is always null, even when the last one was not taken.
       // Callers read null as "no more entries".
       if (finished) return new Tuple<Boolean, FeedEntry>(done, null);
       return new Tuple<Boolean, FeedEntry>(done, entry);
   }

   /**
     * Sets the document state to finished
     */
   public void setFinished() {
        // Also releases a parsing thread waiting in startElement or endElement.
        finished = true;
   }

   /**
    * Sets the document to ready
    */
   public void setReady() {
       // The consumer must call this after taking a feed or entry. Otherwise the parsing thread
       // keeps waiting.
       ready = true;
   }
}
