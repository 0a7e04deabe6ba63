/*
 * Runs a SAX parse of word feed XML, from a file path or a string, on a new thread for each call.
 * The ListParseHandler in holder receives both the parse events and the errors. Each run first
 * resets the handler's status, and on failure sets status 2 and cancels building. Callers read
 * results through getResult, getFeed and getEntry, which all go to that same handler, and end or
 * cancel building with finish and reset.
 */
package com.taltero.mobile.core.feed.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.taltero.mobile.core.common.LogGuard;

/**
 * word feed loader.
 * 
 */
public final class WordFeedLoader {
  /** handlers holder. */
  private Handlers holder = new Handlers();

  /**
   * get result.
   * 
   * @return FeedStatus instance
   */
  public FeedStatus getResult() {
    // Reads whatever status the handler holds; just after parseFile or parseString returns, the
    // new thread may not yet have reset it.
    return holder.handler.getCurrent();
  }

  /**
   * parse a local xml file on a new thread.
   * 
   * @param fileUrl xml file path
   */
  public void parseFile(final String fileUrl) {
    // The call returns at once, and all work, including opening the file, happens on this thread;
    // every parse on this loader shares one handler.
    new Thread() {
          @Override
          public void run() {
            InputStream in = null;
            try {
              // Each run starts with a fresh status, so a failure from an earlier parse does not
              // stay visible.
              holder.handler.setCurrent(new FeedStatus());
              in = new FileInputStream(new File(fileUrl));
              InputSource inSrc = new InputSource(in);
              XMLReader xmlReader =
                      SAXParserFactory.newInstance().newSAXParser().getXMLReader();
              // Set before the handlers are attached and parse starts, so the settings cover the
              // whole document.
              disableExternalEntities(xmlReader);
              xmlReader.setContentHandler(holder.handler); 
              xmlReader.setErrorHandler(holder.handler);
              xmlReader.parse(inSrc);  
            } catch (SAXException e) {
              // Each of the three caught failure types records code 2 and cancels building, which
              // tells a consumer waiting on the handler to stop; other exception types are not
              // caught here.
              holder.handler.setCurrent(new FeedStatus(2,
                                            "word xml"));
              reset();
              LogGuard.checkObjectInfo("ATOK FEED",
                                       "Word parseUrl SAXException\n" + e.getMessage());
            } catch (ParserConfigurationException e) {
              holder.handler.setCurrent(new FeedStatus(2,
                                            "word xml"));
              reset();
              LogGuard.checkObjectInfo(
                      "ATOK FEED",
                      "Word parseUrl ParserConfigurationException\n" + e.getMessage());
            } catch (IOException e) {
              holder.handler.setCurrent(new FeedStatus(2,
                                            "word xml"));
              reset();
              LogGuard.checkObjectInfo("ATOK FEED",
                                       "Word parseUrl IOException\n" + e.getMessage());
            } finally {
              // Closed on every path; an error while closing is ignored, since the status is
              // already set.
              if (in != null) {
                try {
                  in.close();
                } catch (IOException e) {}
              }
            }
          }
        }.start();
  }

  /**
   * parse an xml string on a new thread.
   * 
   * @param text xml string
   */
  public void parseString(final String text) {
    new Thread() {
          @Override
          public void run() {
            try {
              holder.handler.setCurrent(new FeedStatus());
              // A string source has no stream to close, so this method has no finally block.
              InputSource inSrc = new InputSource(new StringReader(text));
              XMLReader xmlReader =
                      SAXParserFactory.newInstance().newSAXParser().getXMLReader();
              disableExternalEntities(xmlReader);
              xmlReader.setContentHandler(holder.handler);
              xmlReader.setErrorHandler(holder.handler);
              xmlReader.parse(inSrc);
            } catch (SAXException e) {
              holder.handler.setCurrent(new FeedStatus(2,
                                            "word xml"));
              reset();
              LogGuard.checkObjectInfo("ATOK FEED",
                                       "Word parse SAXException\n" + e.getMessage());
            } catch (ParserConfigurationException e) {
              holder.handler.setCurrent(new FeedStatus(2,
                                            "word xml"));
              reset();
              LogGuard.checkObjectInfo(
                      "ATOK FEED",
                      "Word parse ParserConfigurationException\n" + e.getMessage());
            } catch (IOException e) {
              holder.handler.setCurrent(new FeedStatus(2,
                      "word xml"));
              reset();
              LogGuard.checkObjectInfo("ATOK FEED",
                                       "Word parse IOException\n" + e.getMessage());
            }
          }
        }.start();
  }

  /**
   * turns off external entity resolution where the parser supports it.
   *
   * @param xmlReader reader to configure
   */
  private static void disableExternalEntities(final XMLReader xmlReader) {
    try {
      // Each feature has its own try, so a parser that rejects the first still gets the second
      // set.
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    } catch (SAXException e) {
      // feature not supported by this parser
    }
    try {
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      // feature not supported by this parser
    }
  }

  /**
   * tells the handler to finish building.
   */
  public void finish() {
    holder.handler.finishBuilding();
  }

  /**
   * cancels building on the handler.
   */
  public void reset() {
    holder.handler.cancelBuilding();
  }

  /**
   * wait {@link WordFeed} to be ready.
   * @return WordFeed
   */
  public WordFeed getFeed() {
    // Returns whatever the handler's await call yields; this class adds no timeout of its own.
    return holder.handler.awaitSummary();
  }

  /**
   * wait ExtendedFeed to be ready.
   * @return ExtendedFeed
   */
  public ExtendedFeed getEntry() {
    return holder.handler.awaitExtendedFeed();
  }

  /**
   * holder of the parse handler.
   */
  private final class Handlers {
    /** handler. */
    private ListParseHandler handler = new ListParseHandler();

    /**
     * default constructor.
     */
    Handlers() {
    }
  }

}
