/*
 * Types through the ImeDriver rule and reads back the composing text and the committed editor text
 * after each group of taps. The tests cover the 12-key kana keyboard, reached by first storing the
 * tenkey input setting and then sending the mode code, and the default QWERTY keyboard. Settings
 * must be stored before create, and create before focus.
 */
package com.taltero.mobile.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taltero.mobile.core.keyboard.QwertyKeyboard;
import com.taltero.mobile.core.keyboard.TenKeyKeyboard;
import com.welralin.atokmobile.service.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Kana and letters typed on the 12-key and QWERTY keyboards, read from the editor. */
@RunWith(RobolectricTestRunner.class)
public class ImeTypingTest {

    /** The mode code of the 12-key kana keyboard: category 3 (12 keys), layout 2 (kana). */
    static final int TENKEY_KANA = 0xF0002300;

    @Rule
    public final ImeDriver ime = new ImeDriver();

    @Test
    public void startBindsTheLocalServicesAndShowsTheQwertyKeyboard() {
        ime.create(true).focusText();
        // The locals list holds, in order, the objects for the three fields named here. assertSame
        // checks that the service holds exactly those objects.
        for (int i = 0; i < ime.locals.size(); i++) {
            String field = new String[] {"syncService", "dictionaryService", "keywordService"}[i];
            assertSame(field, ime.locals.get(i).get(), ReflectionHelpers.getField(ime.service, field));
        }
        assertTrue(ime.service.isInputViewShown());
        assertTrue(ime.keyboardView().isShown());
        assertTrue(ime.keyboardView().getKeyboard() instanceof QwertyKeyboard);
    }

    @Test
    public void twelveKeyToggleStepsThroughTheKanaOfAKey() {
        // Storing the tenkey input setting as 0 before create and then sending the mode code
        // brings up the 12-key kana keyboard.
        ime.setting(R.string.pref_kbd_tenkey_input, 0).create(true).focusText().send(TENKEY_KANA);
        assertTrue(ime.keyboardView().getKeyboard() instanceof TenKeyKeyboard);
        ime.tap("あ");
        assertEquals("あ", ime.composing());
        // Three quick taps on the same key step あ → い → う in place, so the composing text holds
        // one character.
        ime.tap("あ", "あ");
        assertEquals("う", ime.composing());
        // The same key after the cursor delay starts a new character.
        ime.tap("か").pause(1000).tap("か", "か");
        assertEquals("うかき", ime.composing());
    }

    @Test
    public void voicingKeyStepsTheHaRowThroughBothMarks() {
        ime.setting(R.string.pref_kbd_tenkey_input, 0).create(true).focusText().send(TENKEY_KANA);
        // Each press of the mark key steps は → ば → ぱ; a third press wraps back to plain は.
        ime.tap("は", "゛゜小", "゛゜小");
        assertEquals("ぱ", ime.composing());
        ime.tap("゛゜小");
        assertEquals("は", ime.composing());
    }

    @Test
    public void qwertyTypesLettersWithShiftAndRomajiAsKana() {
        ime.create(true).focusText();
        // Shift (-1) applies only to the next letter, so C is upper case and d is lower case
        // again.
        ime.tap("a", "b").tapCode(-1).tap("C", "d");
        assertEquals("abCd", ime.composing());
        // Space (32) commits the composing letters together with the space and empties the
        // composing text.
        ime.tapCode(32);
        assertEquals("abCd ", ime.text());
        assertEquals("", ime.composing());
        // The mode key turns to kana: romaji become kana.
        ime.tapCode(-97).tap("k", "a", "n", "n", "j", "i");
        assertEquals("かんじ", ime.composing());
        // The editor text includes the composing region, so the uncommitted かんじ already appears
        // after "abCd ".
        assertEquals("abCd かんじ", ime.text());
    }
}
