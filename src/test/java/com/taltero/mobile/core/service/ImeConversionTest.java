/*
 * Drives the service's QWERTY kana keyboard through ImeDriver and checks conversion, predictions
 * and the editing keys. Each test types romaji with real taps after the -97 key, then sends key
 * codes or taps candidates. It reads the editor's committed text, its composing span and the words
 * the candidate view shows. Candidate lists come from the engine, e.g. "kana" converts to かな, カナ,
 * ｶﾅ, kana in that order. Key codes are passed to handleKeyCode with a 250 ms pause after each, so
 * posted work finishes before the next check.
 */
package com.taltero.mobile.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Conversion, predictions and the keys that act after conversion, on the QWERTY kana keyboard. */
@RunWith(RobolectricTestRunner.class)
public class ImeConversionTest {

    @Rule
    public final ImeDriver ime = new ImeDriver();

    /** The keyboard in kana mode with the romaji typed. */
    private ImeDriver typed(String romaji) {
        // Taps the -97 key so the keys typed afterwards compose kana from romaji.
        ime.create(true).focusText().tapCode(-97);
        for (char c : romaji.toCharArray()) {
            ime.tap(String.valueOf(c));
        }
        return ime;
    }

    @Test
    public void spaceConvertsTheCandidatesArePickedAndEnterCommits() {
        typed("kana").tapCode(32);
        assertEquals(Arrays.asList("かな", "カナ", "ｶﾅ", "kana"), ime.candidates());
        assertEquals("かな", ime.composing());
        ime.send(-16);
        assertEquals("カナ", ime.composing());
        ime.send(-15);
        assertEquals("かな", ime.composing());
        // From かな, two more spaces step to the third candidate, ｶﾅ, and enter (10) commits it and
        // clears the composition.
        ime.tapCode(32, 32, 10);
        assertEquals("ｶﾅ", ime.text());
        assertEquals("", ime.composing());

        // Touching a candidate commits it after the text already in the editor.
        ime.tap("k", "a", "n", "a").tapCode(32).touchCandidate("カナ", 0);
        assertEquals("ｶﾅカナ", ime.text());
        assertEquals("", ime.composing());
    }

    @Test
    public void predictionTapCommitsAndLongPressOpensTheSuggestionPopup() {
        typed("kana");
        assertEquals(Arrays.asList("かな", "カナ"), ime.candidates());
        ime.touchCandidate("カナ", 0);
        assertEquals("カナ", ime.text());

        // カナ is now learned, and predicted for か; a learned prediction can be removed.
        ime.tap("k", "a");
        assertEquals(Arrays.asList("か", "カ", "カナ"), ime.candidates());
        // An 800 ms hold passes the 500 ms long press and opens a SuggestionPopup for カナ, whose
        // remove button is enabled because カナ was learned by the commit above.
        ime.touchCandidate("カナ", 800);
        SuggestionPopup popup = (SuggestionPopup) ime.popup();
        assertEquals("カナ", popup.textView.getText().toString());
        assertTrue(popup.removeButton.isEnabled());
        popup.removeButton.performClick();
        // Removal takes effect on the looper; afterwards the learned カナ is gone from the
        // predictions and the popup has closed.
        ime.pause(250);
        assertEquals(Arrays.asList("か", "カ"), ime.candidates());
        assertFalse(popup.isShowing());

        ime.touchCandidate("カ", 800);
        ((SuggestionPopup) ime.popup()).decideButton.performClick();
        ime.pause(250);
        assertEquals("カナカ", ime.text());
        assertEquals("", ime.composing());
    }

    @Test
    public void afterConversionKeysRewriteTheReadingAndCancelDropsTheInput() {
        typed("kana").tapCode(32);
        ime.send(-55);
        assertEquals("カナ", ime.composing());
        // Each code rewrites the whole reading: -55 gives katakana, -57 hiragana, -56 half-width
        // katakana and -54 full-width letters.
        ime.send(-57);
        assertEquals("かな", ime.composing());
        ime.send(-56);
        assertEquals("ｶﾅ", ime.composing());
        ime.send(-54);
        assertEquals("ｋａｎａ", ime.composing());
        // -14 drops the input: no composing text, nothing committed and no candidates.
        ime.send(-14);
        assertEquals("", ime.composing());
        assertEquals("", ime.text());
        assertEquals(Arrays.asList(), ime.candidates());
    }

    @Test
    public void boundaryKeysConvertAndCommitTheFirstClause() {
        typed("kanaka").tapCode(32);
        assertEquals(Arrays.asList("かなか", "カナカ", "ｶﾅｶ", "kanaka"), ime.candidates());
        // Left shortens the clause to かな.
        ime.send(-17).tapCode(32).send(-16);
        assertEquals("カナか", ime.composing());
        // -20 commits only the first clause and leaves the unconverted か composing.
        ime.send(-20);
        assertEquals("カナか", ime.text());
        assertEquals("か", ime.composing());
    }

    @Test
    public void clauseKeysMoveTheFocusAndEachClauseKeepsItsPick() {
        // Left splits かな|か; the clause key moves the focus to か and hides the list.
        typed("kanaka").tapCode(32).send(-17, -23);
        assertEquals(Arrays.asList(), ime.candidates());
        ime.tapCode(32);
        assertEquals(Arrays.asList("か", "カ", "ｶ", "ka"), ime.candidates());
        assertEquals("かなカ", ime.composing());
        // -22 moves the focus back to かな and space turns it into カナ, while the か clause keeps カ;
        // -60 then commits both clauses.
        ime.send(-22).tapCode(32);
        assertEquals("カナカ", ime.composing());
        ime.send(-60);
        assertEquals("カナカ", ime.text());
        assertEquals("", ime.composing());
    }

    @Test
    public void undoBringsBackTheLastCommitAndDeleteKeysEditAroundTheCursor() {
        // Enter commits かな, and -19 brings the last commit back as composing text.
        typed("kana").tapCode(10);
        ime.send(-19);
        assertEquals("かな", ime.text());
        assertEquals("かな", ime.composing());

        // Traced: かないう with two -17 presses leaves the cursor after かな; -5 deletes な, giving かいう,
        // and -11 then deletes い after the cursor, giving かう.
        ime.tap("i", "u").send(-17, -17, -5);
        assertEquals("かいう", ime.composing());
        ime.send(-11);
        assertEquals("かう", ime.composing());
        ime.tapCode(10);
        // After enter commits かう, the cursor sits between the two characters, so the two service
        // calls delete う and then か.
        ime.editor.setSelection(1);
        ime.service.deleteAfterCursor();
        assertEquals("か", ime.text());
        ime.service.deleteBeforeCursor();
        assertEquals("", ime.text());
    }

    @Test
    public void pageDownInTheExpandedListWithFewerCandidatesThanRowsKeepsThePick() {
        typed("kana").tapCode(32);
        // Ctrl+Page Up expands the list, so its rows outnumber the four candidates.
        ime.service.onKeyDown(KeyEvent.KEYCODE_CTRL_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
        ime.service.onKeyDown(KeyEvent.KEYCODE_PAGE_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP));
        ime.service.onKeyUp(KeyEvent.KEYCODE_PAGE_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_UP));
        ime.service.onKeyUp(KeyEvent.KEYCODE_CTRL_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT));
        ime.pause(250);
        assertTrue(ime.candidateView().isExpanded());
        // With fewer candidates than the expanded rows, Page Down keeps かな as the pick.
        ime.service.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        assertEquals("かな", ime.composing());
    }
}
