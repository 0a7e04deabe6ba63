/*
 * Feeds SAX callbacks into a ContentXmlHandler after normalizing element and attribute names, and
 * stores each status the builder returns in current. The builder is created in the constructor and
 * kept for the handler's life, so the instance that receives parse events is the one that
 * awaitFeed and awaitChannel poll. Both await methods fall back to empty objects when the wait
 * runs out. Parse problems are logged, never thrown.
 */
package com.taltero.mobile.core.feed.xml;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.net.Tuple;

/**
 * 
 * XML を解析する
 * 
 */
public final class FeedParseHandler extends DefaultHandler {

  private ContentXmlHandler builder;
  /**
   * Starts as a fresh FeedStatus, so getCurrent returns non-null before the first event.
   */
  private FeedStatus current = new FeedStatus();

  @Override
  public void startElement(final String localName, final String name, final String tag, final Attributes attributes) {
    String feedName = tag;
    if (feedName.length() == 0 && name.length() != 0) {
      if ("http://feed.taltero.com/ns".equals(localName)) {
        feedName = "atws:" + name;
      } else {
        feedName = name;
      }
    }
    final int count = attributes.getLength();
    final HashMap<String, String> properties = new HashMap<String, String>();
    for (int i = 0; i < count; ++i) {
      String key = attributes.getQName(i);
      final String val = attributes.getValue(i);
      // A key falls back to the local name only when the qualified name is empty and the value is
      // not. A repeated key overwrites the earlier entry in the map.
      if (key.length() == 0 && val.length() != 0) {
        key = attributes.getLocalName(i);
      }
      properties.put(key, val);
    }

    this.current = builder.onStartElement(feedName, properties);
  }

  @Override
  public void endElement(final String localName, final String name, final String tag) {
    String feedName = tag;
    if (feedName.length() == 0 && name.length() != 0) {
      if ("http://feed.taltero.com/ns".equals(localName)) {
        feedName = "atws:" + name;
      } else {
        feedName = name;
      }
    }
    // Applies the same naming rule as startElement, so a start tag and its end tag reach the
    // builder under one name.
    this.current = builder.onEndElement(feedName);
  }

  @Override
  public void startDocument() {
    this.current = builder.onStartDocument();
  }

  @Override
  public void endDocument() {
    this.current = builder.onEndDocument();
  }

  @Override
  public void characters(final char[] chars, final int start, final int length) {
    // A parser may split one text run across several calls, and each chunk is forwarded
    // separately.
    final String buf = new String(chars, start, length);
    this.current = builder.onCharacters(buf);
  }

  /**
   * Warnings are logged at error level, while error and fatalError log at info level. None of the
   * three throws.
   */
  @Override
  public void warning(final SAXParseException e) {
    LogGuard.checkObjectError("ATOK FEED TEST","警告: " + e.getLineNumber() + "行目");
    LogGuard.checkObjectError("ATOK FEED TEST",e.getMessage());
  }

  @Override
  public void error(final SAXParseException e) {
    LogGuard.checkObjectInfo("ATOK FEED TEST","エラー: " + e.getLineNumber() + "行目");
    LogGuard.checkObjectInfo("ATOK FEED TEST",e.getMessage());
  }

  @Override
  public void fatalError(final SAXParseException e) {
    LogGuard.checkObjectInfo("ATOK FEED TEST","深刻なエラー: " + e.getLineNumber() + "行目");
    LogGuard.checkObjectInfo("ATOK FEED TEST",e.getMessage());
  }

  public FeedStatus getCurrent() {
    return current;
  }

  public void setCurrent(FeedStatus current) {
    this.current = current;
  }

  public FeedParseHandler() {
    super();
    builder = new ContentXmlHandler();
  }
  
  public void finishBuilding()
  {
    if(builder != null)
    {
      builder.release();
    }
  }
  
  public void cancelBuilding()
  {
    if(builder != null)
    {
      builder.finish();
    }
  }
  
  /**
   * Polls getFeedResult until its first element is true, sleeping between tries with a request of
   * 0 ms plus 500,000 ns. Each failed try adds one to cnt, and the loop ends once cnt passes 300,
   * so there are at most 301 polls. A timeout or a missing builder yields a new empty
   * ContentChannel.
   */
  public ContentChannel awaitFeed()
  {
    ContentChannel feed = new ContentChannel();
    int cnt = 0;
    if(builder != null)
    {
      Tuple result;
      do{
        result = builder.getFeedResult();
        if((Boolean) result.first)
        {
          feed = (ContentChannel)result.second;
          break;
        }
        else
        {
          try
          {
            Thread.sleep(0,500 * 1000);
          }catch(InterruptedException e)
          {
            // Setting 300 lets the finally block raise it to 301, which ends the loop. The
            // thread's interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
            cnt = 300;
          }finally
          {
            ++cnt;
          }
        }
      }while(cnt <= 300);
    }
    return feed;
  }
  
  /**
   * Uses the same bounded polling, against getEntryResult, and falls back to an empty ContentItem.
   */
  public ContentItem awaitChannel()
  {
    ContentItem item = new ContentItem();
    int cnt = 0;
    if(builder != null)
    {
      Tuple result;
      do{
        result = builder.getEntryResult();
        if((Boolean) result.first)
        {
          item = (ContentItem)result.second;
          break;
        }
        else
        {
          try
          {
            Thread.sleep(0,500 * 1000);
          }catch(InterruptedException e)
          {
            // Restores the flag and moves the counter to the limit, as in awaitFeed.
            Thread.currentThread().interrupt();
            cnt = 300;
          }finally
          {
            ++cnt;
          }
        }
      }while(cnt <= 300);
    }
    return item;
  }

}
