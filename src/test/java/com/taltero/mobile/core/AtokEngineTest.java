package com.taltero.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taltero.mobile.core.AtokEngine.KanjiMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;

/**
 * The engine opened as the service opens it (EngineInputController.initialize): the user words it
 * keeps across an open. Typing and conversion are tried through the keyboard service
 * (ImeConversionTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AtokEngineTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtokEngine engine = AtokEngine.getInstance();

    @Before
    public void openAsTheService() throws IOException {
        // The singleton and the native state outlive the test's application: 1 = a full open.
        assertEquals("engine left open by an earlier test", 1, Engines.open(context));
        engine.setKanjiMode(KanjiMode.ROMAN);
        engine.setLanguage(AtokEngine.InputLanguage.JAPANESE);
        engine.appendAtohenkanCandidate(31);
    }

    @After
    public void closeToZero() throws IOException {
        assertEquals(0, engine.close());
    }

    /** Key by key, as EngineInputController.inputChar sends them. */
    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            assertTrue(engine.inputChar(c));
        }
    }

    @Test
    public void userWordIsListedModifiedDeletedAndOfferedAsCandidate() throws IOException {
        assertEquals(0, engine.registerWord(new Word("やま", "山", 1)));
        assertEquals(1, engine.registerWord(new Word("かわ", "川", 1)));
        assertEquals(1, engine.modifyRegistration(1, new Word("かわ", "河", 2)));
        assertEquals(new Word("かわ", "河", 2), engine.getRegistration(1));
        assertTrue(engine.deleteRegistration(0));
        assertEquals(1, engine.getRegistrationCount());

        type("kawa");
        assertTrue(engine.convertForward());
        assertTrue(Arrays.asList(engine.getCandidateList().getCandidates()).contains("河"));
        engine.deleteAll();

        // The dictionary screen saves after each change; the word is read back on the next open.
        engine.saveUserwordData();
        assertEquals(0, engine.close());
        assertEquals(1, Engines.open(context));
        assertEquals(1, engine.getRegistrationCount());
        assertEquals(new Word("かわ", "河", 2), engine.getRegistration(0));
        assertNull(engine.getRegistration(1));
    }

    @Test
    public void languageSwitchedWhileTypingIsTheLanguageReported() {
        type("kawa");
        assertTrue(engine.setLanguage(AtokEngine.InputLanguage.ENGLISH));
        assertEquals(AtokEngine.InputLanguage.ENGLISH, engine.getLanguage());
        engine.deleteAll();
        engine.setLanguage(AtokEngine.InputLanguage.JAPANESE);
    }
}
