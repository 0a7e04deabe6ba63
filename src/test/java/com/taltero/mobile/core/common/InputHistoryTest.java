/*
 * Checks the symbol input histories in three ways: how the in-memory list orders and caps its
 * entries, that plain and paired histories come back intact after a save and reload through the
 * history file, and that deleting the histories stops an older history.txt from filling them
 * again. Each scenario first calls Singletons.forgetEarlierTests, so the next getInstance builds a
 * fresh InputHistory that has to load from storage. That is how the tests imitate a new process.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;

import com.taltero.mobile.core.Singletons;
import com.taltero.mobile.core.keyboard.KeyboardType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The order rules of the symbol histories and their history.dat file. */
@RunWith(RobolectricTestRunner.class)
public class InputHistoryTest {

    @Test
    public void newestFirstRepeatsMoveToTheFrontAndTheOldestDropsOut() {
        InputHistory.HistoryList list = new InputHistory.HistoryList();
        // The capacity is set to 3 directly, so the fourth distinct entry forces something out.
        list.capacity = 3;
        list.add("a");
        list.add("b");
        list.add("c");
        // Adding "a" again moves it to the front rather than adding a second copy, so the list
        // becomes a, c, b and the size stays at 3.
        list.add("a");
        assertEquals("a", list.get(0));
        assertEquals("b", list.get(2));
        // "d" goes to the front and the oldest entry, b, drops off the end, which leaves d, a, c.
        list.add("d");
        assertEquals(3, list.size());
        assertEquals("d", list.get(0));
        assertEquals("c", list.get(2));
    }

    @Test
    public void historiesSurviveTheFileWithMultiLineSentences() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Singletons.forgetEarlierTests();
        InputHistory history = InputHistory.getInstance();
        history.getHistory(KeyboardType.SYMBOL_GENERAL, app).add("\u2606");
        ((InputHistory.PairedHistory) history.getHistory(KeyboardType.SENTENCE_INPUT, app)).addPair("greeting", "Dear all,\nthanks");
        history.getHistory(KeyboardType.CODE_LIST, app).add("\u00e9");
        history.save(app);

        Singletons.forgetEarlierTests(); // as a new process starts
        InputHistory reloaded = InputHistory.getInstance();
        assertEquals("\u2606", reloaded.getHistory(KeyboardType.SYMBOL_GENERAL, app).get(0));
        InputHistory.PairedHistory sentences = (InputHistory.PairedHistory) reloaded.getHistory(KeyboardType.SENTENCE_INPUT, app);
        assertEquals("greeting", sentences.get(0));
        assertEquals("Dear all,\nthanks", sentences.getContent(0));
        assertEquals("\u00e9", reloaded.getHistory(KeyboardType.CODE_LIST, app).get(0));
    }

    @Test
    public void deletedHistoryDoesNotComeBackFromTheLegacyFile() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Singletons.forgetEarlierTests();
        try (java.io.OutputStream out = app.openFileOutput("history.txt", android.content.Context.MODE_PRIVATE)) {
            // The old text file is written before this test's first getInstance, so the fresh
            // instance sees it when it loads; the test expects é to come out as the first
            // CODE_LIST entry.
            out.write("0\n0\n0\n0\n1\n\u00e9\n0\n".getBytes("UTF-8"));
        }
        assertEquals("\u00e9", InputHistory.getInstance().getHistory(KeyboardType.CODE_LIST, app).get(0));

        // After delete, the test expects CODE_LIST to be empty, so deleting must also keep the
        // history.txt data from loading again.
        InputHistory.delete(app);
        assertEquals(0, InputHistory.getInstance().getHistory(KeyboardType.CODE_LIST, app).size());
    }
}
