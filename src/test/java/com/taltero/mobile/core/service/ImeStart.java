package com.taltero.mobile.core.service;

import android.text.InputType;

import com.welralin.atokmobile.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The second start command (README): starts the keyboard service on a text editor (keyguard
 * locked, so the licence check is skipped on the code's own path), types the key sequence of the
 * system property "start.keys" (or the first argument) and prints the editor's text.
 * A character taps the key showing it; {n} taps the key sending code n (or sends n when the shown
 * keyboard has no such key), e.g. {-97} the kana/alphabet key, {32} space, {10} enter.
 */
@RunWith(RobolectricTestRunner.class)
public class ImeStart {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.keys", args[0]);
        }
        StartProgram.runAndExit(ImeStart.class);
    }

    @Test
    public void type() {
        // Read here: the test runs in Robolectric's class loader, apart from main's statics.
        String keys = System.getProperty("start.keys", "");
        ImeDriver ime = new ImeDriver().create(true).focus(InputType.TYPE_CLASS_TEXT);
        try {
            for (int i = 0; i < keys.length(); i++) {
                char c = keys.charAt(i);
                int end = keys.indexOf('}', i);
                if (c == '{' && end > i) {
                    int code = Integer.parseInt(keys.substring(i + 1, end));
                    i = end;
                    try {
                        ime.tapCode(code);
                    } catch (AssertionError noSuchKey) {
                        ime.send(code);
                    }
                } else {
                    ime.tap(String.valueOf(c));
                }
            }
            System.out.println("Keys:       " + keys);
            System.out.println("Text:       " + ime.text());
            System.out.println("Composing:  " + ime.composing());
            System.out.println("Candidates: " + ime.candidates());
        } finally {
            ime.destroy();
        }
    }
}
