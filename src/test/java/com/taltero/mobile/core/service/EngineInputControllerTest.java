/*
 * Checks the rules EngineInputController keeps on the shared engine singleton, with no keyboard or
 * view involved. Each test initializes the controller with the service's config, feeds characters
 * one at a time and then reads readiness, predictions, committed words or the preedit. Readiness
 * follows setLearningOptions and ends at resetSession. Input modes choose the committed kana form
 * and the space appended after a commit. The controller is released after every test, because the
 * engine instance is shared across tests.
 */
package com.taltero.mobile.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.Engines;
import com.taltero.mobile.core.Word;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** The session, mode and commit rules the service keeps on the engine. */
@RunWith(RobolectricTestRunner.class)
public class EngineInputControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtokEngine engine = AtokEngine.getInstance();
    private final EngineInputController controller = new EngineInputController(engine);

    @Before
    public void openAsTheServiceDoes() throws IOException {
        // initialize is expected to return 1 with the service's engine config.
        assertEquals(1, controller.initialize(context, Engines.config(context)));
    }

    @After
    public void close() {
        // Released after every test, because getInstance hands the same engine to the next test.
        controller.release();
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            controller.inputChar(c);
        }
    }

    private void assertCommitted(String text, String reading, Word word) {
        assertEquals(text, word.getText());
        assertEquals(reading, word.getReading());
    }

    @Test
    public void sessionIsReadyBetweenActivationAndResetAndPredictsOnlyWhenActive() {
        assertFalse(controller.isReady());
        // The session becomes ready at this call; with false as its first argument, composing
        // still works but getPredictions returns null.
        controller.setLearningOptions(false, false);
        assertTrue(controller.isReady());
        controller.applyInputMode(2, false, false);
        type("kana");
        assertTrue(controller.isComposing());
        assertNull(controller.getPredictions(null));
        controller.setLearningOptions(true, false);
        // Once the first argument is true, predictions for the same composition appear: hiragana
        // and then katakana.
        assertArrayEquals(new String[] {"かな", "カナ"}, controller.getPredictions(null));
        controller.resetSession();
        assertFalse(controller.isReady());
    }

    @Test
    public void inputModesSetTheDisplayedKanaAndTheSpaceAfterACommit() {
        controller.setLearningOptions(true, false);
        controller.applyInputMode(2, false, false);
        type("kana");
        // Mode 2 with false appends U+3000; mode 3 with true appends an ASCII space and commits
        // katakana; mode 1 commits the letters with the letters as the reading.
        assertCommitted("かな\u3000", "かな", controller.commitWithSpace(null, false));
        controller.applyInputMode(3, false, false);
        type("kana");
        assertCommitted("カナ ", "かな", controller.commitWithSpace(null, true));
        controller.applyInputMode(1, false, false);
        type("kana");
        assertCommitted("kana ", "kana", controller.commitWithSpace(null, false));
        controller.applyInputMode(2, true, false);
        // With true as its second argument, applyInputMode leaves nothing composing, so the commit
        // yields only " " and an empty reading.
        assertCommitted(" ", "", controller.commitWithSpace(null, false));
        assertFalse(controller.isComposing());
    }

    @Test
    public void tailKeysVoiceAndShrinkTheKanaBeforeTheCursor() {
        // KANA mode takes kana characters as typed, so type() can feed か and the others directly.
        controller.setRomajiMode(AtokEngine.KanjiMode.KANA);
        controller.applyInputMode(2, false, false);
        type("か");
        assertTrue(controller.convertTailDakuten(false));
        type("は");
        assertTrue(controller.convertTailHandakuten(false));
        type("つ");
        assertTrue(controller.convertTailSmall(false));
        type("う");
        assertTrue(controller.convertTailCycle(false));
        type("あ");
        assertFalse(controller.convertTailHandakuten(false));
        // Traced: か voiced to が, は to ぱ, つ shrunk to っ, う cycled to ヴ; あ has no handakuten form,
        // so it returns false and stays unchanged.
        assertEquals("がぱっヴあ", engine.getPreedit());
    }
}
