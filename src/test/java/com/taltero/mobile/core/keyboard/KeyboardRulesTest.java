package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;

import com.taltero.mobile.core.service.ImeDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mode codes (0xF000_SLC0) and the keyboard-type rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardRulesTest {

    @Rule
    public final ImeDriver ime = new ImeDriver();

    @Test
    public void categoryLayoutAndShiftPickTheKeyboardType() {
        assertEquals(KeyboardType.SYMBOL_UNICODE, KeyboardType.TENKEY_HIRAGANA.forCategory(5).withLayoutMode(12));
        assertEquals(KeyboardType.TENKEY_NUMBER, KeyboardType.QWERTY_HIRAGANA.withLayoutMode(4));
        assertEquals(KeyboardType.QWERTY_HIRAGANA, KeyboardType.QWERTY_ALPHABET.withLayoutMode(3));
        assertEquals(KeyboardType.QWERTY_ALPHABET_SHIFT, KeyboardType.QWERTY_ALPHABET.withShift(2));
        assertEquals(KeyboardType.TENKEY_HIRAGANA, KeyboardType.TENKEY_HIRAGANA.withShift(2));
        assertEquals(KeyboardType.EMPTY, KeyboardType.EMPTY.withLayoutMode(1));
        assertEquals(KeyboardType.CODE_LIST, KeyboardType.QWERTY_ALPHABET.forCategory(7).forCategory(5).withLayoutMode(8));
    }

    @Test
    public void modeCodesKeepTheLayoutAcrossCategoriesButNumbersBecomeAlphabet() {
        ime.create(true).focusText();
        ime.send(0xF0002300);
        assertEquals(KeyboardType.TENKEY_HIRAGANA, ime.type());
        // Layout 0 keeps the layout in the new category (shift 1: the plain keys).
        ime.send(0xF0010100);
        assertEquals(KeyboardType.QWERTY_HIRAGANA, ime.type());
        ime.send(0xF0004300);
        assertEquals(KeyboardType.TENKEY_NUMBER, ime.type());
        ime.send(0xF0010100);
        assertEquals(KeyboardType.QWERTY_ALPHABET, ime.type());
        ime.send(0xF0006500);
        assertEquals(KeyboardType.SYMBOL_EMOTICON, ime.type());
        // Back (-79) leaves the symbol keyboard for the one it was opened from.
        ime.send(-79);
        assertEquals(KeyboardType.QWERTY_ALPHABET, ime.type());
        // The list's 12-key and QWERTY entries follow the auto kana/alphabet setting.
        ime.send(0xF0000300);
        assertEquals(KeyboardType.TENKEY_HIRAGANA, ime.type());
        ime.send(0xF0000100);
        assertEquals(KeyboardType.QWERTY_ALPHABET, ime.type());
    }
}
