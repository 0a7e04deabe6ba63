/*
 * Turns XML parse callbacks for a word feed into one WordFeed header and a series of ExtendedFeed
 * entries, handing each to a consumer on another thread. startElement, characters and endElement
 * fill the elements map with one RequestBuilder per tag name, holding body text plus attributes as
 * headers. The first entry start freezes the collected header fields into feed, and each entry end
 * freezes the entry fields into entry. After each build the parsing thread clears the map and
 * polls until release() or finish() is called, so a consumer reads with takeFeed or takeEntry and
 * then calls release.
 */
package com.taltero.mobile.core.feed.xml;

import java.util.HashMap;
import java.util.Map;

import com.taltero.mobile.core.net.Tuple;

/**
 * WordFeed parser.
 */
public final class WordFeedHandler {
  /** word feed. */
  private WordFeed feed;
  /** entry instance. */
  private ExtendedFeed entry;

  /** flag indicates if in feed. */
  private boolean inFeed = false;
  /** flag indicates if in entry. */
  private boolean inEntry = false;
  /** flag indicates if in author segment. */
  private boolean inAuthor = false;
  /** flag indicates if in author segment and waiting for more elements. */
  private boolean authorPending = false;
  /** flag indicates if finished parsing condition satisfied. */
  private volatile boolean finished = false;
  /** flag indicates if waiting condition released. */
  private volatile boolean released = true;
  /** flag indicates if externally aborted. */
  private volatile boolean aborted = false;

  /**
   * current tag's name.
   */
  private String currentTag = "";
  /**
   * current tag's attributes.
   */
  private HashMap<String, String> currentAttrs = new HashMap<String, String>();
  /**
   * parsed elements.
   */
  private HashMap<String, RequestBuilder> elements
          = new HashMap<String, RequestBuilder>();

  /**
   * start parsing process.
   * @return status
   */
  public FeedStatus startDocument() {
    // No state is reset here: flags, feed and the map keep whatever values an earlier document
    // left.
    return new FeedStatus();
  }

  /**
   * terminate parsing process.
   * @return FeedStatus
   */
  public FeedStatus endDocument() {
    // A feed is still unbuilt here only if no entry ever started, because the first entry start
    // builds feed and clears inFeed; missing tags become empty builders, as in startElement.
    if (inFeed && feed == null) {
      RequestBuilder feedTitle = elements.get("title");
      if (feedTitle == null) {
        feedTitle = new RequestBuilder();
      }
      RequestBuilder feedLink = elements.get("link");
      if (feedLink == null) {
        feedLink = new RequestBuilder();
      }
      RequestBuilder feedUpdated = elements.get("updated");
      if (feedUpdated == null) {
        feedUpdated = new RequestBuilder();
      }
      RequestBuilder feedAuthor = elements.get("author");
      if (feedAuthor == null) {
        feedAuthor = new RequestBuilder();
      }
      RequestBuilder id = elements.get("id");
      if (id == null) {
        id = new RequestBuilder();
      }
      RequestBuilder atwsFt = elements.get("atws:feedtype");
      if (atwsFt == null) {
        atwsFt = new RequestBuilder();
      }
      RequestBuilder atwsCu = elements.get("atws:content_uid");
      if (atwsCu == null) {
        atwsCu = new RequestBuilder();
      }
      RequestBuilder atwsWt = elements.get("atws:wordlist_type");
      if (atwsWt == null) {
        atwsWt = new RequestBuilder();
      }
      RequestBuilder atwsUpdate = elements.get("atws:updated");
      if (atwsUpdate == null) {
        atwsUpdate = new RequestBuilder();
      }
      feed = new WordFeed(feedTitle, feedLink, feedUpdated,
              feedAuthor, id, atwsFt, atwsCu, atwsWt, atwsUpdate);
      // The version attribute of the feedtype element arrives as a header on its builder; an
      // absent or empty value passes, while anything other than exactly 1.0, for example 2.0,
      // yields status 7 with that version in the message.
      String v = (String) atwsFt.getHeaders().get("version");
      if (v != null && v.length() > 0
              && !v.equals("1.0")) {
        String msg = "unsupported xml version : " + v;
        // finished is set on both paths, so any poll loop stops and takeFeed reports true.
        finished = true;
        return new FeedStatus(7, msg);
      }
    }
    finished = true;
    return new FeedStatus();
  }

  /**
   * start element parsing process.
   * 
   * @param qName tag name
   * @param attributes additional attributes
   * @return status
   */
  public FeedStatus startElement(final String qName, final HashMap<String, String> attributes) {
    if ("feed".equals(qName)) {
      inFeed = true;
    } else if ("entry".equals(qName)) {
      // Only the first entry builds the header, since feed is non-null afterwards; later entries
      // skip straight to the flag switch below.
      if (feed == null) {
        RequestBuilder feedTitle = elements.get("title");
        if (feedTitle == null) {
          feedTitle = new RequestBuilder();
        }
        RequestBuilder feedLink = elements.get("link");
        if (feedLink == null) {
          feedLink = new RequestBuilder();
        }
        RequestBuilder feedUpdated = elements.get("updated");
        if (feedUpdated == null) {
          feedUpdated = new RequestBuilder();
        }
        RequestBuilder feedAuthor = elements.get("author");
        if (feedAuthor == null) {
          feedAuthor = new RequestBuilder();
        }
        RequestBuilder id = elements.get("id");
        if (id == null) {
          id = new RequestBuilder();
        }
        RequestBuilder atwsFt = elements.get("atws:feedtype");
        if (atwsFt == null) {
          atwsFt = new RequestBuilder();
        }
        RequestBuilder atwsCu = elements.get("atws:content_uid");
        if (atwsCu == null) {
          atwsCu = new RequestBuilder();
        }
        RequestBuilder atwsWt = elements.get("atws:wordlist_type");
        if (atwsWt == null) {
          atwsWt = new RequestBuilder();
        }
        RequestBuilder atwsUpdate = elements.get("atws:updated");
        if (atwsUpdate == null) {
          atwsUpdate = new RequestBuilder();
        }
        feed = new WordFeed(feedTitle, feedLink, feedUpdated,
                feedAuthor, id, atwsFt, atwsCu, atwsWt, atwsUpdate);
        // Same version check as endDocument, but here finished is not set, and the status returns
        // before the map is cleared or the thread waits.
        String v = (String) atwsFt.getHeaders().get("version");
        if (v != null && v.length() > 0
                && !v.equals("1.0")) {
          String msg = "unsupported xml version : " + v;
          return new FeedStatus(7, msg);
        }
        // Clearing before the wait stops header values such as title or updated from being taken
        // for the entry's fields of the same name.
        currentTag = "";
        currentAttrs.clear();
        elements.clear();
        // released false marks a built result as ready: takeFeed reports true until the consumer
        // calls release().
        released = false;
        // wait until the feed is taken or parsing ends
        while (!released && !finished && !aborted) {
          try {
            // Polls every half millisecond (0 ms plus 500000 ns); an interrupt ends the wait with
            // released still false.
            Thread.sleep(0L, 500000);
          } catch (InterruptedException e) {
            break;
          }
        }
      }
      inFeed = false;
      inEntry = true;
    } else if (inFeed) {
      if ("title".equals(qName)
              || "link".equals(qName)
              || "updated".equals(qName)
              || "author".equals(qName)
              || "id".equals(qName)
              || "atws:feedtype".equals(qName)
              || "atws:content_uid".equals(qName)
              || "atws:wordlist_type".equals(qName)
              || "atws:updated".equals(qName)) {
        if ("author".equals(qName)) {
          inAuthor = true;
        }
        currentTag = qName;
        currentAttrs = attributes;
        // Removing any earlier value makes a repeated tag keep only its last occurrence, and makes
        // the first characters call for it start a fresh builder instead of appending.
        elements.remove(currentTag);
      } else if (inAuthor) {
        authorPending = true;
      } else {
        currentTag = "";
      }
    } else if (inEntry) {
      // The entry tag set differs from the header's: summary and the word fields are accepted,
      // while author and feedtype are not.
      if ("title".equals(qName)
              || "id".equals(qName)
              || "link".equals(qName)
              || "summary".equals(qName)
              || "updated".equals(qName)
              || "atws:word_id".equals(qName)
              || "atws:word".equals(qName)
              || "atws:reading".equals(qName)
              || "atws:style".equals(qName)
              || "atws:comment".equals(qName)
              || "atws:wordtype".equals(qName)
              || "atws:action".equals(qName)
              || "atws:announce".equals(qName)
              || "atws:updated".equals(qName)) {
        currentTag = qName;
        currentAttrs = attributes;
        elements.remove(currentTag);
      } else {
        currentTag = "";
      }
    }
    return new FeedStatus();
  }

  /**
   * end element parsing process.
   * @param qName tag name
   * @return FeedStatus
   */
  public FeedStatus endElement(final String qName) {
    if ("entry".equals(qName)) {
      // Each entry field absent from the document becomes an empty builder, so the ExtendedFeed
      // built here gets no null fields.
      RequestBuilder entryTitle = elements.get("title");
      if (entryTitle == null) {
        entryTitle = new RequestBuilder();
      }
      RequestBuilder entryId = elements.get("id");
      if (entryId == null) {
        entryId = new RequestBuilder();
      }
      RequestBuilder entryLink = elements.get("link");
      if (entryLink == null) {
        entryLink = new RequestBuilder();
      }
      RequestBuilder entrySummary = elements.get("summary");
      if (entrySummary == null) {
        entrySummary = new RequestBuilder();
      }
      RequestBuilder entryUpdated = elements.get("updated");
      if (entryUpdated == null) {
        entryUpdated = new RequestBuilder();
      }
      RequestBuilder wordId = elements.get("atws:word_id");
      if (wordId == null) {
        wordId = new RequestBuilder();
      }
      RequestBuilder word = elements.get("atws:word");
      if (word == null) {
        word = new RequestBuilder();
      }
      RequestBuilder reading = elements.get("atws:reading");
      if (reading == null) {
        reading = new RequestBuilder();
      }
      RequestBuilder style = elements.get("atws:style");
      if (style == null) {
        style = new RequestBuilder();
      }
      RequestBuilder comment = elements.get("atws:comment");
      if (comment == null) {
        comment = new RequestBuilder();
      }
      RequestBuilder wordtype = elements.get("atws:wordtype");
      if (wordtype == null) {
        wordtype = new RequestBuilder();
      }
      RequestBuilder action = elements.get("atws:action");
      if (action == null) {
        action = new RequestBuilder();
      }
      RequestBuilder announce = elements.get("atws:announce");
      if (announce == null) {
        announce = new RequestBuilder();
      }
      RequestBuilder wsUpdated = elements.get("atws:updated");
      if (wsUpdated == null) {
        wsUpdated = new RequestBuilder();
      }
      entry = new ExtendedFeed(entryTitle, entryId, entryLink, entrySummary,
                               entryUpdated, wordId, word, reading,
                               style, comment, wordtype, action, announce,
                               wsUpdated);
      currentTag = "";
      currentAttrs.clear();
      elements.clear();
      inEntry = false;
      // Same hand-off as for the header: the parse thread stays in the poll loop until release,
      // finish, abort or an interrupt.
      released = false;
      // wait until the entry is taken or parsing ends
      while (!released && !finished && !aborted) {
        try {
          Thread.sleep(0L, 500000);
        } catch (InterruptedException e) {
          break;
        }
      }
    } else if (currentTag.equals(qName)) {
      if (currentAttrs.size() > 0) {
        RequestBuilder builder = elements.get(currentTag);
        if (builder == null) {
          builder = new RequestBuilder();
        }
        for (Map.Entry<String, String> entry: currentAttrs.entrySet()) {
          builder.putHeader(entry.getKey(), entry.getValue());
        }
        elements.put(currentTag, builder);
        currentAttrs.clear();
      }
      currentTag = "";
    }
    return new FeedStatus();
  }

  /**
   * characters parsing.
   * 
   * @param text xml element content
   * @return FeedStatus
   */
  public FeedStatus characters(final String text) {
    // SAX may split one element's text over several calls; the first call after startElement finds
    // no builder, because the tag was removed, and creates one, and later calls append to it.
    RequestBuilder builder = elements.get(currentTag);
    if (currentTag.length() > 0 && builder != null) {
      builder.appendBody(text);
    } else {
      builder = new RequestBuilder(text);
    }
    if (currentAttrs.size() > 0) {
      for (Map.Entry<String, String> entry: currentAttrs.entrySet()) {
        builder.putHeader(entry.getKey(), entry.getValue());
      }
    }
    // Inside author, text is kept only after a child element has started: whitespace right after
    // the author start is dropped, the child's first text is stored as author, and the author
    // flags and currentTag are then reset.
    if (inAuthor) {
      if (authorPending) {
        elements.put("author", builder);
        inAuthor = false;
        authorPending = false;
        currentTag = "";
      }
    } else if (text.length() > 0 && currentTag.length() > 0) {
      elements.put(currentTag, builder);
    }
    // Attributes are applied only once; clearing them here is what makes endElement skip elements
    // that had text.
    currentAttrs.clear();
    return new FeedStatus();
  }

  /**
   * take feed from xml.
   * @return if parsing finished and current feed.
   */
  public Tuple<Boolean, WordFeed> takeFeed() {
    // true while the parse thread is blocked holding a built result, or after parsing has ended;
    // feed stays null until the first entry start or the document end.
    boolean result = !released || finished;
    return new Tuple<Boolean, WordFeed>(result, feed);
  }

  /**
   * take entry from xml.
   * @return if parsing finished and obtained one feed
   */
  public Tuple<Boolean, ExtendedFeed> takeEntry() {
    boolean result = !released || finished;
    // Once finished, the entry is withheld as null, even if an entry object is still held from
    // before.
    return finished
            ? new Tuple<Boolean, ExtendedFeed>(result, null)
            : new Tuple<Boolean, ExtendedFeed>(result, entry);
  }

  /**
   * cancels building, stop waiting to manually end parsing process.
   */
  public void finish() {
    // Also ends any poll loop in progress, so the parse thread runs on to the end without further
    // hand-offs.
    finished = true;
  }

  /**
   * release waiting condition.
   */
  public void release() {
    // Must follow each take, or the parse thread stays past the current feed or entry
    // indefinitely.
    released = true;
  }

}
