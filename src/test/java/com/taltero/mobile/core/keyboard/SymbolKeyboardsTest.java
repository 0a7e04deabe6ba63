/*
 * Exercises the symbol-family keyboards by driving the real service through ImeDriver. Each test
 * creates the service on a focused text editor and opens a keyboard from the next-keyboard list
 * popup. It then scrolls and taps the tab strip and the slider cells, and checks what the editor
 * receives, what the keyboard type becomes and what is stored on disk. The helpers treat the
 * current keyboard as a BaseSliderKeyboard and walk its sliderKey rows, counting only cells that
 * carry a label. Before every test the process singletons are reset, so the history and Mycolle
 * lists start empty, and the keyboard-menu setting is written.
 */
package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taltero.mobile.core.Singletons;
import com.taltero.mobile.core.mycolle.MycolleStore;
import com.taltero.mobile.core.service.ImeDriver;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.welralin.atokmobile.service.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Symbol, emoticon, pictograph and Unicode keyboards, the code list and the template keyboard. */
@RunWith(RobolectricTestRunner.class)
public class SymbolKeyboardsTest {

    @Rule
    public final ImeDriver ime = new ImeDriver();

    @Before
    public void freshLists() {
        // The history and Mycolle stores are process singletons; each test starts as a fresh process.
        Singletons.forgetEarlierTests();
        // Written before any test calls create(), so the setting is already stored when the
        // service starts.
        ime.setting(R.string.pref_kbd_menu_type, "1");
    }

    /** Opens a keyboard from the next-keyboard list, as the user does. */
    private void open(int modeCode) {
        // Taps the key that sends -78, then the popup key that sends the mode code; pressPopupKey
        // fails with an AssertionError if the shown popup has no such key.
        ime.tapCode(-78).pressPopupKey(modeCode);
    }

    private BaseSliderKeyboard slider() {
        // Throws ClassCastException unless the current keyboard is a slider keyboard, so use it
        // only after opening a symbol-family keyboard.
        return (BaseSliderKeyboard) ime.keyboard();
    }

    /** Label of the n-th cell the slider shows. */
    private String cell(int n) {
        for (KeyRowGroup row : slider().sliderKey.rows) {
            for (FlickKey key : row.keys) {
                // n is decremented only for labelled cells, because && skips n-- when the label is
                // null; cell(0) is therefore the first labelled cell, even if blank keys come
                // before it.
                if (key.label != null && n-- == 0) {
                    return key.label.toString();
                }
            }
        }
        // Reached when fewer than n+1 cells carry a label.
        return null;
    }

    private FlickKey findCell(String label) {
        for (KeyRowGroup row : slider().sliderKey.rows) {
            for (FlickKey key : row.keys) {
                if (key.label != null && label.equals(key.label.toString())) {
                    return key;
                }
            }
        }
        // A missing label gives null here; tapCell turns that into an assertion failure that names
        // the label.
        return null;
    }

    private void tapCell(String label) {
        FlickKey key = findCell(label);
        assertNotNull(label + " not shown", key);
        ime.tap(key);
    }

    /** Scrolls the tab strip to the segment, as a swipe does, and taps it. */
    private void tapTab(int segment) {
        EmojiCategoryKey tab = slider().tabKey;
        // segments is private, so it is read by reflection; the offset is the sum of the widths
        // before the target, e.g. segment 2 scrolls by width[0] + width[1].
        FlickKey[] segments = ReflectionHelpers.getField(tab, "segments");
        int offset = 0;
        for (int i = 0; i < segment; i++) {
            offset += segments[i].width;
        }
        tab.scrollTo(offset);
        // After the scroll the target segment sits at the tab's left edge, so a short touch one
        // pixel inside it selects that segment.
        ImeDriver.touch(ime.keyboardView(), tab.x + 1, tab.y + tab.height / 2, 0, 0, 50);
        assertEquals(segment, tab.getSelectedIndex());
    }

    @Test
    public void pickedSymbolIsCommittedAndHeadsTheHistoryTab() throws Exception {
        ime.create(true).focusText();
        open(-268413696);
        assertEquals(KeyboardType.SYMBOL_GENERAL, ime.type());
        // The symbol is picked on tab 2, and tab 0 must then show it first, as the history tab.
        tapTab(2);
        tapCell("\uff3e");
        assertEquals("\uff3e", ime.text());
        tapTab(0);
        assertEquals("\uff3e", cell(0));
        // The service is hidden before history.dat is read, and the entry is expected as its own
        // newline-ended line.
        ime.hide();
        String stored = new String(Files.readAllBytes(new File(ime.app.getFilesDir(), "history.dat").toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("\uff3e\n"));
    }

    @Test
    public void mycolleTabShowsTheUsersOwnList() {
        ime.create(true).focusText();
        // The item goes into the store before the keyboard opens, so the Mycolle tab has it to
        // show when it first loads.
        MycolleStore.getInstance().getList(KeyboardType.SYMBOL_EMOTICON, ime.app).addItem("(=^.^=)");
        open(-268409600);
        assertEquals(KeyboardType.SYMBOL_EMOTICON, ime.type());
        tapTab(1);
        assertEquals("(=^.^=)", cell(0));
        tapCell("(=^.^=)");
        assertEquals("(=^.^=)", ime.text());
    }

    @Test
    public void unicodeEmojiOffersItsSkinTonesAndCachesTheGlyphTable() {
        ime.create(true).focusText();
        open(-268385024);
        assertEquals(KeyboardType.SYMBOL_UNICODE, ime.type());
        assertTrue(new File(ime.app.getCacheDir(), "EmojiCacheVersion.tmp").exists());
        tapTab(3);
        String ear = new String(Character.toChars(0x1F442));
        FlickKey key = findCell(ear);
        // Held for 1000 ms, past the 500 ms long press, which opens the skin-tone popup instead of
        // committing.
        ImeDriver.touch(ime.keyboardView(), key.x + key.width / 2, key.y + key.height / 2, 0, 0, 1000);
        BasePopupWindow tones = ime.popup();
        assertNotNull("no skin-tone popup", tones);
        RecyclerView list = (RecyclerView) tones.getContentView();
        // The RecyclerView creates its item views only during layout, so it is measured and laid
        // out by hand before getChildAt(2) is used.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 60);
        // Six entries are offered; clicking the third one must commit the glyph followed by
        // U+1F3FC.
        assertEquals(6, list.getAdapter().getItemCount());
        list.getChildAt(2).performClick();
        // The commit runs from the main looper, so it is drained before the text is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(ear + new String(Character.toChars(0x1F3FC)), ime.text());
    }

    @Test
    public void codeListCommitsACharacterOfTheChosenCategoryAndSwitchesToUnicode() {
        ime.create(true).focusText();
        open(-268401408);
        assertEquals(KeyboardType.CODE_LIST, ime.type());
        // The -77 key opens a category menu popup, and the category is chosen by its label.
        ime.tapCode(-77);
        ime.pickInPopup("\u5168\u89d2\u8a18\u53f7");
        tapCell("\u3001");
        assertEquals("\u3001", ime.text());
        ime.tapCode(-76);
        // After the -76 key the first row's header reads "20", and tapping "#" there appends to
        // the character committed earlier.
        assertEquals("20", slider().sliderKey.rows.get(0).headerKey.label.toString());
        tapCell("#");
        assertEquals("\u3001#", ime.text());
    }

    @Test
    public void templateSentenceIsCommittedAndTheKeyboardReturns() {
        ime.create(true).focusText();
        ime.tapCode(-78);
        KeyboardType before = ime.type();
        open(-268397312);
        assertEquals(KeyboardType.SENTENCE_INPUT, ime.type());
        // The first key of the first row; what gets committed is its text, which can differ from
        // the label shown on the key.
        FlickKey sentence = slider().sliderKey.rows.get(0).keys[0];
        assertNotNull("no sentence shown", sentence.label);
        String text = sentence.text.toString();
        ime.tap(sentence);
        assertEquals(text, ime.text());
        // After the sentence is committed, the keyboard must return to the type that was recorded
        // before the template keyboard opened.
        assertEquals(before, ime.type());
    }
}
