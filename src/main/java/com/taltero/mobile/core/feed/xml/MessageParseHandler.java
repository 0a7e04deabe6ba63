/*
 * Normalizes SAX names and passes each event to one FeedHandler: startDocument maps to newResult
 * and endDocument to finishFeed. The status each call returns is kept in current. awaitMessage and
 * awaitDetail poll that builder's feed and entry results for a bounded time and fall back to empty
 * objects. finishBuilding calls setReady and cancelBuilding calls setFinished. Parse problems are
 * logged without throwing.
 */
package com.taltero.mobile.core.feed.xml;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.net.Tuple;

/**
 * XML解析ハンドラ
 */
public final class MessageParseHandler extends DefaultHandler {

  private FeedHandler builder;
  /**
   * Non-null from construction, so getCurrent has a value before any event.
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
      // The fallback to the local name applies only when the qualified name is empty and a value
      // is present. Repeated keys leave the last value in the map.
      if (key.length() == 0 && val.length() != 0) {
        key = attributes.getLocalName(i);
      }
      properties.put(key, val);
    }

    this.current = builder.startElement(feedName, properties);
  }

  @Override
  public void endElement(final String localName, final String name, final String tag) {
    // Uses the same rule as startElement so that the two events name an element the same way.
    String feedName = tag;
    if (feedName.length() == 0 && name.length() != 0) {
      if ("http://feed.taltero.com/ns".equals(localName)) {
        feedName = "atws:" + name;
      } else {
        feedName = name;
      }
    }
    current = builder.endElement(feedName);
  }

  @Override
  public void startDocument() {
    current = builder.newResult();
  }

  @Override
  public void endDocument() {
    current = builder.finishFeed();
  }

  @Override
  public void characters(final char[] chars, final int start, final int length) {
    // Text can come in several chunks for one node, and every chunk is passed through separately.
    final String buf = new String(chars, start, length);
    current = builder.characters(buf);
  }

  /**
   * Warnings log at error level, and errors and fatal errors at info level. None of them throws.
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

  public MessageParseHandler() {
    super();
    builder = new FeedHandler();
  }
  
  public void finishBuilding()
  {
    if(builder != null)
    {
      builder.setReady();
    }
  }
  
  public void cancelBuilding()
  {
    if(builder != null)
    {
      builder.setFinished();
    }   
  }
  
  /**
   * Loops on getFeedResult until it reports true, sleeping 0 ms plus 500,000 ns after each miss.
   * Every miss raises cnt by one, and the loop quits once cnt exceeds 300, so there are at most
   * 301 checks. A timeout leaves the new empty Feed as the result.
   */
  public Feed awaitMessage()
  {
    Feed feed = new Feed();
    int cnt = 0;
    if(builder != null)
    {
      Tuple result;
      do{
        result = builder.getFeedResult();
        if((Boolean) result.first)
        {
          feed = (Feed)result.second;
          break;
        }
        else
        {
          try
          {
            Thread.sleep(0,500 * 1000);
          }catch(InterruptedException e)
          {
            // 300 plus the increment in finally gives 301 and ends the loop. The interrupt flag
            // is set again for the caller.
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
   * Uses the same bounded loop, reading getEntryResult and casting to FeedEntry, with an empty
   * FeedEntry on timeout.
   */
  public FeedEntry awaitDetail()
  {
    FeedEntry entry = new FeedEntry();
    int cnt = 0;
    if(builder != null)
    {
      Tuple result;
      do{
        result = builder.getEntryResult();
        if((Boolean) result.first)
        {
          entry = (FeedEntry)(result.second);
          break;
        }
        else
        {
          try
          {
            Thread.sleep(0,500 * 1000);
          }catch(InterruptedException e)
          {
            // As in awaitMessage, the interrupt is restored and the counter jumps to the limit.
            Thread.currentThread().interrupt();
            cnt = 300;
          }finally
          {
            ++cnt;
          }
        }
      }while(cnt <= 300);
    }
    return entry;
  }

}
