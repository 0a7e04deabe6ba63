/*
 * Parses feed XML from a local file or a string on a new background thread, with the one
 * MessageParseHandler held in ParserState as both SAX content and error handler. Each parse call
 * returns at once; the status, feed and entry are then read through getResult, getFeed and
 * getEntry, which all go to that same handler while the thread may still be running. A parse
 * failure stores status code 2, cancels building through markFailed and logs the exception. finish
 * and markFailed pass straight to the handler, and FeedLoader calls them after taking results and
 * on reset.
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
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

import com.taltero.mobile.core.common.LogGuard;

/**
 * Wraps the {@link MessageParseHandler} object for processing the feed XML
 * data. Parsing runs on separate threads.
 */
public final class FeedXmlParser {

    /** stores the parser and the associated handler */
    private ParserState store = new ParserState();

    /** Stores the data for initializing the handler */
    private final class ParserState {
        /** the xml handler */
        private MessageParseHandler handler;

        /**
         * One handler is created per FeedXmlParser and reused by every parse thread and getter, so
         * two parse calls on one instance share its state.
         */
        ParserState() {
            handler = new MessageParseHandler();
        }
    }

    /**
     * Get the current parse status
     *
     * @return the feed creation status
     */
    public FeedStatus getResult() {
    	// FeedLoader.load checks this code against 0 before starting a parse, so it reflects the
    	// handler's state from construction or from the last parse.
    	return store.handler.getCurrent();
    }

    /** Turns off resolving of external entities in the given reader. */
    private static void disableExternalEntities(XMLReader reader) {
        // If the reader rejects a feature, the exception is swallowed and parsing goes on with
        // that reader's default behaviour.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXNotRecognizedException | SAXNotSupportedException ignored) {
        }
    }
    
    /**
     * Parse the xml file pointed by the specified path.
     *
     * @param path the xml path to local file
     */
    public void parseFile(final String path) {
        new Thread() {
            @Override
            public void run() {
                InputStream reader = null;
                try {
                	// Storing a fresh default status first means a failure code from an earlier
                	// parse on this handler does not carry over to this one.
                	store.handler.setCurrent(new FeedStatus());
                    reader = new FileInputStream(new File(path));
                    InputSource source = new InputSource(reader);

                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader0 = parser.getXMLReader();
                    // Features must be set before parse is called to take effect for this
                    // document.
                    disableExternalEntities(reader0);
                    reader0.setContentHandler(store.handler);
                    reader0.setErrorHandler(store.handler);
                    reader0.parse(source);
                } catch (SAXException e) {
                	// Each of the three failure paths stores the same code 2 status, cancels
                	// building and logs, so callers see one outcome whatever the exception type.
                	store.handler.setCurrent(new FeedStatus(2, "date xml"));
                	markFailed();
                	LogGuard.checkObjectInfo(
                			"ATOK FEED",
                			"Date parseUrl SAXException\n" + e.getMessage());
                } catch (ParserConfigurationException e) {
                	store.handler.setCurrent(new FeedStatus(2, "date xml"));
                	markFailed();
                	LogGuard.checkObjectInfo(
                			"ATOK FEED",
                			"Date parseUrl ParserConfigurationException\n" + e.getMessage());
                } catch (IOException e) {
                	store.handler.setCurrent(new FeedStatus(2, "date xml"));
                	markFailed();
                	LogGuard.checkObjectInfo(
                			"ATOK FEED",
                			"Date parseUrl IOException\n" + e.getMessage());
                } finally {
                    // The file stream is closed whether parsing succeeded or threw, and a failing
                    // close is ignored.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Parse the normalized xml data.
     *
     * @param text the data
     */
    public void parseString(final String text) {
        new Thread() {
            @Override
            public void run() {
                try {
                	// Unlike parseFile, no stream needs closing here because the input is an
                	// in-memory StringReader.
                	store.handler.setCurrent(new FeedStatus());
                    InputSource source = new InputSource(new StringReader(text));

                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    disableExternalEntities(reader);
                    reader.setContentHandler(store.handler);
                    reader.setErrorHandler(store.handler);
                    reader.parse(source);
                } catch (SAXException e) {
                	store.handler.setCurrent(new FeedStatus(2, "date xml"));
                	markFailed();
                	LogGuard.checkObjectInfo(
                			"ATOK FEED",
                			"Date parse SAXException\n" + e.getMessage());
                } catch (ParserConfigurationException e) {
                	store.handler.setCurrent(new FeedStatus(2, "date xml"));
                	markFailed();
                	LogGuard.checkObjectInfo(
                			"ATOK FEED",
                			"Date parse ParserConfigurationException\n" + e.getMessage());
                } catch (IOException e) {
                	store.handler.setCurrent(new FeedStatus(2, "date xml"));
                	markFailed();
                	LogGuard.checkObjectInfo(
                			"ATOK FEED",
                			"Date parse IOException\n" + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Free used resources by the parser.
     */
    public void finish() {
        // FeedLoader calls this after each getFeed and getEntry call to release what the handler
        // built.
        store.handler.finishBuilding();
    }

    /**
     * Abort the parsing operation.
     */
    public void markFailed() {
    	// Also used by the parse threads on failure and by FeedLoader.reset, so both paths end
    	// building in the same way.
    	store.handler.cancelBuilding();
    }

    /**
     * Fetch the parsed feed.
     *
     * @return the feed
     */
    public Feed getFeed() {
        // Called by FeedLoader.getFeed only once per load, because the result is kept there
        // afterwards.
        return store.handler.awaitMessage();
    }

    /**
     * Fetch the feed entry parsed.
     * @return the entry data
     */
    public FeedEntry getEntry() {
		// FeedLoader.hasNext treats a null result as no entry, and getEntry replaces it with an
		// empty FeedEntry.
		return store.handler.awaitDetail();
	}
}
