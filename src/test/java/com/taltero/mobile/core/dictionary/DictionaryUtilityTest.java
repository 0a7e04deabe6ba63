/*
 * Goes through the user dictionary screen as it is opened from the start page. The test adds three
 * words through the toolbar menu's word dialog, edits one with a tap, deletes one through the
 * context menu and one with the forward-delete key, and checks that the result survives closing
 * and reopening the screen. It then clears the dictionary with another menu item. The count label
 * is the number followed by the user_dic_word_count_post string, and rows are read back as
 * reading/word/part of speech.
 */
package com.taltero.mobile.core.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.startpage.StartPageActivity;
import com.welralin.atokmobile.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The user dictionary screen as the start page opens it, on the engine stand-in's word file. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryUtilityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds the most recently opened screen, so closeScreen can tear it down even when an
     * assertion has failed.
     */
    private ActivityController<DictionaryUtility> controller;

    /** Presses the start page's "user dictionary" button and starts what it opens. */
    private DictionaryUtility open() {
        StartPageActivity page = Screens.openStartPage();
        page.findViewById(R.id.changeDictionary).performClick();
        // Screens.next starts the activity that the button click launched, and returns its
        // controller.
        controller = Screens.next(page, DictionaryUtility.class);
        // Lets the work posted while the screen starts run before the test reads its views.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @After
    public void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void menu(DictionaryUtility screen, int id) {
        Toolbar toolbar = screen.findViewById(R.id.tool_bar);
        // Checking isEnabled first makes a disabled menu item fail the test instead of quietly
        // doing nothing.
        assertTrue(toolbar.getMenu().findItem(id).isEnabled());
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    private static String row(ListView list, int position) {
        View cell = list.getAdapter().getView(position, null, list);
        return ((TextView) cell.findViewById(R.id.Reading)).getText() + "/"
                + ((TextView) cell.findViewById(R.id.Text)).getText() + "/"
                + ((TextView) cell.findViewById(R.id.PartOfSpeech)).getText();
    }

    private static String count(DictionaryUtility screen) {
        return ((TextView) screen.findViewById(R.id.UserWordsCount)).getText().toString();
    }

    @Test
    public void wordsAreAddedEditedDeletedAndKeptAcrossARestart() {
        DictionaryUtility screen = open();
        String post = app.getString(R.string.user_dic_word_count_post);
        assertEquals("0" + post, count(screen));

        // The test expects menu item 1 to open the word dialog that UserWords.submit fills; each
        // word goes through a new dialog.
        menu(screen, 1);
        UserWords.submit(UserWords.dialog(screen), "やま", "山", 0);
        menu(screen, 1);
        UserWords.submit(UserWords.dialog(screen), "かわ", "川", 0);
        menu(screen, 1);
        UserWords.submit(UserWords.dialog(screen), "うみ", "海", 0);
        ListView list = screen.findViewById(R.id.wordListView);
        assertEquals("3" + post, count(screen));

        // A tap edits the row: the word and its part of speech change.
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        UserWords.submit(UserWords.dialog(screen), "かわ", "河", 1);
        // Row 1 is かわ. After the edit it shows 河, and spinner index 1 shows up as サ変名詞.
        assertEquals("かわ/河/サ変名詞", row(list, 1));

        // A long press and the context menu's delete remove the row.
        ShadowLooper.idleMainLooper();
        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        android.app.AlertDialog contextMenu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The context menu offers exactly one entry, and the delete is the first item.
        assertEquals(1, contextMenu.getListView().getCount());
        contextMenu.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // The delete asks for confirmation, and the positive button carries it out.
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("2" + post, count(screen));
        // The rows were やま, かわ, うみ. Removing the long-pressed first child takes out やま, so かわ
        // moves up to row 0.
        assertEquals("かわ/河/サ変名詞", row(list, 0));

        // The forward-delete key removes the selected row.
        list.setSelection(1);
        // With row 1 (うみ) selected, forward delete asks for confirmation again, and confirming
        // leaves 1 word.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL)));
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1" + post, count(screen));

        // Destroying the screen and opening it again from the start page shows that the remaining
        // word is read back from the stored dictionary.
        controller.pause().stop().destroy();
        screen = open();
        assertEquals("1" + post, count(screen));
        assertEquals("かわ/河/サ変名詞", row((ListView) screen.findViewById(R.id.wordListView), 0));

        // Menu item 6 followed by a positive confirmation empties the dictionary, and the count
        // drops to 0.
        menu(screen, 6);
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("0" + post, count(screen));
    }
}
