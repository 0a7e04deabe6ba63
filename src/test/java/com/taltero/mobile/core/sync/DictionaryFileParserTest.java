package com.taltero.mobile.core.sync;

import static org.junit.Assert.assertEquals;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The dictionary text the sync reflects into the engine, read line by line. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryFileParserTest {

    /** Keeps "reading/word/part of speech" of each word and the errors; stops after limit words. */
    private static final class Collector implements DictionaryFileParser.Listener {
        final List<String> words = new ArrayList<String>();
        final List<Integer> errors = new ArrayList<Integer>();
        int limit = Integer.MAX_VALUE;

        @Override
        public void onError(int errorCode) {
            errors.add(errorCode);
        }

        @Override
        public boolean onWord(Word word) {
            words.add(word.getReading() + "/" + word.getText() + "/" + word.getHinshi());
            return words.size() < limit;
        }
    }

    private static Collector read(String text, int limit) throws Exception {
        File file = File.createTempFile("dic", ".txt", RuntimeEnvironment.getApplication().getCacheDir());
        Screens.write(file, text);
        Collector collector = new Collector();
        collector.limit = limit;
        DictionaryFileParser.readFile(file, collector);
        return collector;
    }

    @Test
    public void wordLinesAfterAKnownHeaderBecomeWords() throws Exception {
        Collector c = read("!!ATOK SYNC FOR MOBILE    FORMAT: 1                  \r\n"
                + "!!format:1\r\n"
                + "やまだ\t山田\t姓\r\n"
                + "\r\n"
                + "　べんきょう\t勉強\tサ変名詞　\r\n" // spaces around a line are dropped
                + "かんじ\t幹事\t*名詞$\r\n" // so are marks around the part of speech
                + "なにか\t何か\t知らない品詞\r\n" // an unknown part of speech is left out
                + "ふたつだけ\t二つ\r\n" // so is a line without one
                + "よっつ\t四\t名詞\t余分\r\n", Integer.MAX_VALUE); // a 4th column joins the 3rd
        assertEquals(0, c.errors.size());
        assertEquals(3, c.words.size());
        assertEquals("やまだ/山田/6", c.words.get(0));
        assertEquals("べんきょう/勉強/2", c.words.get(1));
        assertEquals("かんじ/幹事/1", c.words.get(2));
    }

    @Test
    public void theListenerCanStopTheReading() throws Exception {
        Collector c = read("!!dicut\nあ\t亜\t名詞\nい\t伊\t名詞\nう\t宇\t名詞\n", 2);
        assertEquals(2, c.words.size());
    }

    @Test
    public void unknownHeaderOrMissingFileIsAnError() throws Exception {
        Collector c = read("just words\nあ\t亜\t名詞\n", Integer.MAX_VALUE);
        assertEquals(0, c.words.size());
        assertEquals(DictionaryFileParser.Listener.ERROR_CODE_INVALID_FORMAT, (int) c.errors.get(0));

        Collector missing = new Collector();
        DictionaryFileParser.readFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none"), missing);
        assertEquals(DictionaryFileParser.Listener.ERROR_CODE_FILE_NOT_FOUND, (int) missing.errors.get(0));
    }
}
