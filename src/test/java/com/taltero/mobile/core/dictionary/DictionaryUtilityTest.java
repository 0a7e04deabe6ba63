package com.taltero.mobile.core.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltero.mobile.core.startpage.StartPageActivity;
import com.welralin.atokmobile.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The user dictionary screen as the start page opens it, on the engine stand-in's word file. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryUtilityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<DictionaryUtility> controller;

    /** Presses the start page's "user dictionary" button and starts what it opens. */
    private DictionaryUtility open() {
        StartPageActivity page = Robolectric.buildActivity(StartPageActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        page.findViewById(R.id.changeDictionary).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        controller = Robolectric.buildActivity(DictionaryUtility.class, intent).setup();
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
        assertTrue(toolbar.getMenu().findItem(id).isEnabled());
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Fills the register dialog the screen shows and presses its button. */
    private static void fillWordDialog(DictionaryUtility screen, String reading, String word, int pos) {
        WordRegisterDialogFragment fragment = (WordRegisterDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(WordRegisterDialogFragment.TAG);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.TextRead)).setText(reading);
        ((EditText) dialog.findViewById(R.id.TextWord)).setText(word);
        ((Spinner) dialog.findViewById(R.id.SpinnerPos)).setSelection(pos);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void answerYes() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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

        menu(screen, 1);
        fillWordDialog(screen, "やま", "山", 0);
        menu(screen, 1);
        fillWordDialog(screen, "かわ", "川", 0);
        menu(screen, 1);
        fillWordDialog(screen, "うみ", "海", 0);
        ListView list = screen.findViewById(R.id.wordListView);
        assertEquals("3" + post, count(screen));

        // A tap edits the row: the word and its part of speech change.
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        fillWordDialog(screen, "かわ", "河", 1);
        assertEquals("かわ/河/サ変名詞", row(list, 1));

        // A long press and the context menu's delete remove the row.
        ShadowLooper.idleMainLooper();
        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        android.app.AlertDialog contextMenu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, contextMenu.getListView().getCount());
        contextMenu.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        answerYes();
        assertEquals("2" + post, count(screen));
        assertEquals("かわ/河/サ変名詞", row(list, 0));

        // The forward-delete key removes the selected row.
        list.setSelection(1);
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL)));
        answerYes();
        assertEquals("1" + post, count(screen));

        controller.pause().stop().destroy();
        screen = open();
        assertEquals("1" + post, count(screen));
        assertEquals("かわ/河/サ変名詞", row((ListView) screen.findViewById(R.id.wordListView), 0));

        menu(screen, 6);
        answerYes();
        assertEquals("0" + post, count(screen));
    }
}
