/*
 * Builds small Atom feed documents with an atws:feedtype element, writes them to temp files in the
 * app cache, and reads them back through the feed sources to check what each entry becomes. Index
 * feeds go through PlainFeedSource and FeedItem.fromDocument, while word feeds go through
 * PrimaryFeedSource and ResultRecord.fromRequest. Each source has status 0 asserted before its
 * entry iterator is walked, and the iterator is reset once it is drained. The version test shows
 * that a file whose feedtype version is not 1.0 still opens with status 0 but yields no entries.
 */
package com.taltero.mobile.core.feed.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.feed.xml.ContentItemSource;
import com.taltero.mobile.core.feed.xml.PlainFeedSource;
import com.taltero.mobile.core.feed.xml.PrimaryFeedSource;
import com.taltero.mobile.core.feed.xml.SecureFeedSource;
import com.taltero.mobile.core.feed.xml.WordFeedSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The feed documents read as the receive reads them (the sources the download tasks hand on):
 * the genre index, a genre feed and a word feed, in the atws: vocabulary. The receive itself, which
 * follows the genre feeds and word lists to the word feeds, is tried in KeywordFeedTest.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    /**
     * Wraps the given entries in one feed document whose feedtype element carries the version and
     * type under test. The compact updated stamp is in the same form that the timestamp assertion
     * below converts.
     */
    private static String feed(String version, String type, String entries) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:atws=\"urn:x\">"
                + "<title>t</title><updated>2025061009</updated><id>i</id>"
                + "<atws:feedtype version=\"" + version + "\">" + type + "</atws:feedtype>"
                + entries + "</feed>";
    }

    /**
     * One index entry that carries every atws field a genre reads. The first test asserts that
     * content_title becomes the key, content_version the summary, the link href the feed href,
     * content_url the details link, and js_account ON the star.
     */
    private static final String GENRE = "<entry><title>季節</title><link href=\"season/feed.xml\"/>"
            + "<updated>2025061009</updated><atws:content_uid>season</atws:content_uid>"
            + "<atws:content_title>季節のことば</atws:content_title>"
            + "<atws:content_type>forward_dictionary</atws:content_type>"
            + "<atws:content_guidance>移ろい</atws:content_guidance><atws:filename>season</atws:filename>"
            + "<atws:content_version>3</atws:content_version>"
            + "<atws:content_url>season/about.html</atws:content_url>"
            + "<atws:js_account>ON</atws:js_account></entry>";

    /**
     * A bare entry with only a title, link and stamp, used as the one entry of a genre feed in the
     * version test.
     */
    private static final String ALL =
            "<entry><title>all</title><link href=\"list-all.xml\"/><updated>2025060100</updated></entry>";

    /**
     * The sources take a path rather than a string, so the XML is first written to a fresh temp
     * file.
     */
    private static String file(String xml) throws Exception {
        File file = File.createTempFile("feed", ".xml", RuntimeEnvironment.getApplication().getCacheDir());
        Screens.write(file, xml);
        return file.getPath();
    }

    /**
     * Converts every entry of an index feed with one CloudConfig of host feed.example, path /feed/
     * and agent UA. The expected details link in the first test is built from those three values.
     */
    private static List<FeedItem> genres(String xml) throws Exception {
        PlainFeedSource source = new PlainFeedSource(file(xml), true);
        List<FeedItem> items = new ArrayList<FeedItem>();
        assertEquals(0, source.getStatus());
        ContentItemSource entries = source.getPlainSource();
        while (entries.hasNext()) {
            items.add(FeedItem.fromDocument(entries.getEntry(),
                    new CloudConfig("feed.example", "/feed/", "UA", -1, true, true, "")));
        }
        entries.reset();
        return items;
    }

    @Test
    public void indexEntryBecomesAGenreWithItsFeedAndDetailsLinks() throws Exception {
        List<FeedItem> items = genres(feed("1.0", "index", GENRE));
        assertEquals(1, items.size());
        FeedItem genre = items.get(0);
        assertEquals("season", genre.getContentUid());
        assertEquals("季節のことば", genre.getKey());
        assertEquals("3", genre.getSummary());
        assertEquals("season/feed.xml", genre.getHref());
        // The relative content_url is resolved as https against the CloudConfig host and path, and
        // the agent is appended as the ua query parameter.
        assertEquals("https://feed.example/feed/season/about.html?ua=UA", genre.getLink());
        assertTrue(genre.isStarred());
        // The expected value comes from a GregorianCalendar in the default time zone, so the feed
        // stamp is read as local time.
        assertEquals(new GregorianCalendar(2025, Calendar.JUNE, 10, 9, 0).getTimeInMillis(), genre.getTimestamp());
    }

    @Test
    public void feedsOfAnotherVersionGiveNoEntries() throws Exception {
        // Both the plain and the secure source accept a version 2.0 file with status 0, and
        // neither exposes an entry.
        assertTrue(genres(feed("2.0", "index", GENRE)).isEmpty());
        SecureFeedSource genreFeed = new SecureFeedSource(file(feed("2.0", "genre", ALL)), true);
        assertEquals(0, genreFeed.getStatus());
        assertFalse(genreFeed.getSecureSource().hasNext());
    }

    @Test
    public void wordFeedEntriesCarryTheirActionAndWord() throws Exception {
        // The six placeholders are filled in order with word, reading, style, comment, action and
        // announce.
        String word = "<entry><title>x</title><atws:word>%s</atws:word><atws:reading>%s</atws:reading>"
                + "<atws:style>%s</atws:style><atws:comment>%s</atws:comment><atws:action>%s</atws:action>"
                + "<atws:announce>%s</atws:announce><updated>2025060100</updated></entry>";
        // Three entries: an append with announce ON and a comment, a delete, and an update whose
        // style is a verb class rather than 名詞.
        PrimaryFeedSource source = new PrimaryFeedSource(file(feed("1.0", "word",
                String.format(word, "入道雲", "にゅうどうぐも", "名詞", "夏の雲", "append", "ON")
                + String.format(word, "木枯らし", "こがらし", "名詞", "", "delete", "OFF")
                + String.format(word, "歩く", "あるく", "カ行五段", "", "update", "OFF"))), true);
        assertEquals(0, source.getStatus());
        WordFeedSource entries = source.getDocument();
        List<ResultRecord> records = new ArrayList<ResultRecord>();
        while (entries.hasNext()) {
            records.add(ResultRecord.fromRequest(entries.getEntry(), RuntimeEnvironment.getApplication()));
        }
        entries.reset();
        assertEquals(3, records.size());
        WordInfo added = records.get(0).data;
        // The code assertions map append to 1, delete to 2 and update to 3.
        assertEquals(1, records.get(0).code);
        assertEquals("入道雲", added.text);
        assertEquals("にゅうどうぐも", added.reading);
        assertEquals("夏の雲", added.note);
        assertEquals(1, added.score); // 名詞
        assertTrue(added.hasAccent); // shown as an example of the genre
        assertEquals(2, records.get(1).code);
        assertFalse(records.get(1).data.hasAccent);
        assertEquals(3, records.get(2).code);
        // The verb style of the update entry does not give the score of 1 that 名詞 gave.
        assertNotEquals(1, records.get(2).data.score);
    }
}
