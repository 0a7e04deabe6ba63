/*
 * Parses feed XML from a file or a string on a new thread, feeding SAX events to one
 * FeedParseHandler that the client keeps for its whole lifetime. parseFile and parseString return
 * at once; callers then read results through getFeed and getEntry, which delegate to the handler's
 * awaitFeed and awaitChannel. Each run first gives the handler a fresh status. A SAX,
 * configuration or I/O failure replaces it with status 2 and cancels building, and startDocument
 * reports whichever status is current. endDocument and reset forward to finishBuilding and
 * cancelBuilding.
 */
package com.taltero.mobile.core.feed.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.taltero.mobile.core.common.LogGuard;

public final class FeedClient {
    /**
     * The same handler instance is shared by every parse thread this client starts.
     */
    private XmlHandlerHolder handler;

    public FeedClient()
    {
        handler = new XmlHandlerHolder();
    }

    public FeedStatus startDocument()
    {
        FeedStatus result;
        FeedStatus current = handler.xmlHandler.getCurrent();
        result = current; 
        return result;
    }

    public void parseFile(final String filename)
    {
        Thread parser = new Thread()
        {
            @Override
            public void run()
            {
                InputStream fis = null;
                try {
                    // Set before the stream is opened, so a later failure overwrites this run's
                    // status rather than one left by an earlier run.
                    handler.xmlHandler.setCurrent(new FeedStatus());
                    fis = new FileInputStream(new File(filename));
                    InputSource is = new InputSource(fis);
                    SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    // Called after the reader is obtained and before parse runs.
                    disableExternalEntities(xr);
                    // The handler serves as both content handler and error handler, so it receives
                    // SAX warnings and errors as well as document events.
                    xr.setContentHandler(handler.xmlHandler);
                    xr.setErrorHandler(handler.xmlHandler);
                    xr.parse(is);
                } catch (SAXException e) {
                    // The failure status is recorded before building is cancelled, so a later
                    // startDocument call returns it.
                    handler.xmlHandler.setCurrent(new FeedStatus(2, "content xml"));
                    reset();
                    LogGuard.checkObjectInfo("ATOK FEED", "Content parseUrl SAXException\n" + e.getMessage());
                } catch (ParserConfigurationException e) {
                    handler.xmlHandler.setCurrent(new FeedStatus(2, "content xml"));
                    reset();
                    LogGuard.checkObjectInfo("ATOK FEED", "Content parseUrl ParserConfigurationException\n" + e.getMessage());
                } catch (IOException e) {
                    handler.xmlHandler.setCurrent(new FeedStatus(2, "content xml"));
                    reset();
                    LogGuard.checkObjectInfo("ATOK FEED", "Content parseUrl IOException\n" + e.getMessage());
                }
                finally
                {
                    // The stream is closed after success and after each failure path; a failure to
                    // close is ignored.
                    if (fis != null)
                    {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        };
        parser.start();
    }

    /**
     * Works like parseFile, but reads the given XML text through a StringReader, so there is no
     * stream to close.
     */
    public void parseString(final String xml)
    {
        Thread parser = new Thread()
        {
            @Override
            public void run()
            {
                try {
                    // Each string run also resets the shared handler's status before parsing.
                    handler.xmlHandler.setCurrent(new FeedStatus());
                    InputSource is = new InputSource(new StringReader(xml));
                    SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    disableExternalEntities(xr);
                    xr.setContentHandler(handler.xmlHandler);
                    xr.setErrorHandler(handler.xmlHandler);
                    xr.parse(is);
                } catch (SAXException e) {
                    // Same failure handling as parseFile: status 2, cancel, then log.
                    handler.xmlHandler.setCurrent(new FeedStatus(2, "content xml"));
                    reset();
                    LogGuard.checkObjectInfo("ATOK FEED", "Content parse SAXException\n" + e.getMessage());
                } catch (ParserConfigurationException e) {
                    handler.xmlHandler.setCurrent(new FeedStatus(2, "content xml"));
                    reset();
                    LogGuard.checkObjectInfo("ATOK FEED", "Content parse ParserConfigurationException\n" + e.getMessage());
                } catch (IOException e) {
                    handler.xmlHandler.setCurrent(new FeedStatus(2, "content xml"));
                    reset();
                    LogGuard.checkObjectInfo("ATOK FEED", "Content parse IOException\n" + e.getMessage());
                }

            }
        };
        parser.start();
    }

    // keeps the reader from loading external entities named in the document
    private static void disableExternalEntities(XMLReader xr)
    {
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // the reader does not offer these features
        }
    }

    public void endDocument()
    {
        handler.xmlHandler.finishBuilding();
    }

    public void reset()
    {
        handler.xmlHandler.cancelBuilding();
    }

    public ContentChannel getFeed()
    {
        ContentChannel result;
        result = handler.xmlHandler.awaitFeed();
        return result;
    }

    public ContentItem getEntry()
    {
        ContentItem result;
        result = handler.xmlHandler.awaitChannel();
        return result;
    }
    
    private final class XmlHandlerHolder
    {
        private FeedParseHandler xmlHandler;
        
        XmlHandlerHolder()
        {
            xmlHandler = new FeedParseHandler();
        }
    }
}
