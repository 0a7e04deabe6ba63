package com.taltero.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taltero.mobile.core.AtokEngine.InputState;
import com.taltero.mobile.core.AtokEngine.KanjiMode;
import com.welralin.atokmobile.service.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** The engine opened as the service opens it (EngineInputController.initialize). */
@RunWith(RobolectricTestRunner.class)
public class AtokEngineTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtokEngine engine = AtokEngine.getInstance();

    @Before
    public void openAsTheService() throws IOException {
        // The singleton and the native state outlive the test's application: 1 = a full open.
        assertEquals("engine left open by an earlier test", 1, open());
        engine.setKanjiMode(KanjiMode.ROMAN);
        engine.setLanguage(AtokEngine.InputLanguage.JAPANESE);
        engine.appendAtohenkanCandidate(31);
    }

    @After
    public void closeToZero() throws IOException {
        assertEquals(0, engine.close2());
    }

    private int open() throws IOException {
        try (InputStream in = context.getResources().openRawResource(R.raw.atokengine)) {
            return engine.open(context, PropertiesEngineConfig.create(in), AtokEngine.getCarrierType());
        }
    }

    /** Key by key, as EngineInputController.inputChar sends them. */
    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            assertTrue(engine.inputChar(c));
        }
    }

    @Test
    public void typedReadingConvertsAndCommitsTheSecondCandidate() {
        type("kanji");
        assertEquals("かんじ", engine.getPreedit());
        assertTrue(engine.convertForward());
        assertEquals(InputState.CANDIDATES, engine.getInputState());
        CandidateList list = engine.getCandidateList();
        assertEquals("かんじ", list.getReading());
        assertEquals("カンジ", list.getCandidates()[1]);
        assertTrue(engine.selectCandidate(2)); // the service passes the view index + 1
        assertEquals(1, engine.getCurrentCandidateIndex());
        assertTrue(engine.commitAll());
        assertEquals("カンジ", engine.getCommitted());
        assertEquals("かんじ", engine.getCommittedReading());
        assertEquals(InputState.BEFORE_INPUT, engine.getInputState());

        engine.setKanjiMode(KanjiMode.KANA);
        type("かな");
        assertTrue(engine.convertForward());
        assertTrue(engine.convertForward()); // the down key cycles to the next candidate
        assertEquals("カナ", engine.getPreedit());
        assertTrue(engine.commitPartly());
        assertEquals("カナ", engine.getCommitted());
        assertEquals("かな", engine.getCommittedReading());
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
        assertEquals(0, engine.close2());
        assertEquals(1, open());
        assertEquals(1, engine.getRegistrationCount());
        assertEquals(new Word("かわ", "河", 2), engine.getRegistration(0));
        assertNull(engine.getRegistration(1));
    }

    @Test
    public void learnedWordIsPredictedByPrefixAndCommitted() {
        type("kanji");
        engine.convertForward();
        engine.convertForward();
        engine.commitAll(); // learns カンジ for かんじ

        type("ka");
        String[] predictions = engine.getPredictions(100);
        int at = Arrays.asList(predictions).indexOf("カンジ");
        assertTrue(Arrays.toString(predictions), at >= 0);
        assertTrue(engine.commitPrediction(at));
        assertEquals("カンジ", engine.getCommitted());
        assertEquals("かんじ", engine.getCommittedReading());
    }

    @Test
    public void registerRejectsWhatTheDialogReportsAndMinusOneDeletesAll() {
        assertEquals(-3, engine.registerWord(new Word("", "山", 1)));
        assertEquals(-5, engine.registerWord(new Word("やま", "", 1)));
        assertEquals(0, engine.registerWord(new Word("やま", "山", 1)));
        assertEquals(-6, engine.registerWord(new Word("やま", "山", 1)));
        assertEquals(1, engine.registerWord(new Word("かわ", "川", 1)));
        assertEquals(-6, engine.modifyRegistration(1, new Word("やま", "山", 1)));
        assertTrue(engine.deleteRegistration(-1));
        assertEquals(0, engine.getRegistrationCount());
    }

    @Test
    public void romajiDoublesAndNn() {
        type("sakka");
        assertEquals("さっか", engine.getPreedit());
        engine.deleteAll();
        type("konnnichiha");
        assertEquals("こんにちは", engine.getPreedit());
        engine.deleteAll();
        type("hon");
        assertEquals("ほn", engine.getPreedit()); // unfinished letters stay as typed
        engine.convertForward();
        assertEquals("ほん", engine.getCandidateList().getReading());
    }

    @Test
    public void cancelAndDeleteGoBackToTheReading() {
        type("kana");
        engine.convertForward();
        engine.convertForward();
        assertTrue(engine.cancelConversion());
        assertEquals(InputState.BEFORE_CONVERT, engine.getInputState());
        assertEquals("かな", engine.getPreedit());
        assertTrue(engine.deleteLeft());
        assertEquals("か", engine.getPreedit());
        assertTrue(engine.deleteLeft());
        assertEquals(InputState.BEFORE_INPUT, engine.getInputState());
        assertFalse(engine.deleteLeft());
    }
}
