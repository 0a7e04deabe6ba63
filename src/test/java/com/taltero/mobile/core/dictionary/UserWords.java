package com.taltero.mobile.core.dictionary;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.Word;
import com.welralin.atokmobile.service.R;


import java.util.ArrayList;
import java.util.List;

/**
 * Test help (not a test): the user dictionary as the screens store it, and its word dialog as the
 * user fills it.
 */
final class UserWords {

    private UserWords() {
    }

    /** Registers the words, as the dictionary screen does, and saves them. */
    static void add(Context context, Word... words) {
        UserDictionary dictionary = UserDictionary.open(context);
        try {
            for (Word word : words) {
                assertTrue(dictionary.addRegistration(word) >= 0);
            }
            dictionary.saveEngine();
        } finally {
            dictionary.close();
        }
    }

    /** The registered words, in the dictionary's order. */
    static List<Word> list(Context context) {
        UserDictionary dictionary = UserDictionary.open(context);
        try {
            List<Word> words = new ArrayList<Word>();
            for (int i = 0; i < dictionary.getRegistrationCount(); i++) {
                words.add(dictionary.getRegistration(i));
            }
            return words;
        } finally {
            dictionary.close();
        }
    }

    /** The word dialog the screen shows. */
    static AlertDialog dialog(FragmentActivity screen) {
        return (AlertDialog) ((WordRegisterDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(WordRegisterDialogFragment.TAG)).getDialog();
    }

    /** Fills the word dialog and presses its button. */
    static void submit(AlertDialog dialog, String reading, String word, int pos) {
        ((EditText) dialog.findViewById(R.id.TextRead)).setText(reading);
        ((EditText) dialog.findViewById(R.id.TextWord)).setText(word);
        ((Spinner) dialog.findViewById(R.id.SpinnerPos)).setSelection(pos);
        Screens.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
