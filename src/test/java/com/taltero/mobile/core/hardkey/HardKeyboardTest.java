/*
 * Checks the service's handling of an attached keyboard from end to end. press builds the key
 * events such a keyboard sends and hands them to the service's own session, while the ImeDriver
 * rule creates the service, focuses a text field and reads back the text and keyboard type.
 */
package com.taltero.mobile.core.hardkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodSession;

import com.taltero.mobile.core.service.ImeDriver;
import com.welralin.atokmobile.service.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The hardware keyboard: its key map, IME on/off and the soft keyboard's show and hide. */
@RunWith(RobolectricTestRunner.class)
public class HardKeyboardTest {

    @Rule
    public final ImeDriver ime = new ImeDriver();
    /**
     * Made on the first press and kept, so every key of a test goes through one session. press
     * therefore needs ime.create to have run first.
     */
    private InputMethodSession session;

    /** A key of the attached keyboard, as the system hands it to the input method's session. */
    private void press(int code, int meta) {
        if (session == null) {
            session = (InputMethodSession) ime.service.onCreateInputMethodSessionInterface();
        }
        session.dispatchKeyEvent(0, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta), null);
        session.dispatchKeyEvent(0, new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta), null);
        // Runs what the key posted to the main thread, so the asserts see the committed text.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typingOnTheHardwareKeyboardShrinksTheSoftKeyboardAndAltSpaceTurnsTheImeOff() {
        // Set before create, so the service starts with a QWERTY keyboard attached and shows the
        // connected toast.
        RuntimeEnvironment.setQualifiers("+qwerty");
        ime.create(true).focusText();
        assertEquals(ime.app.getString(R.string.keyboard_connected), ShadowToast.getTextOfLatestToast());
        press(KeyEvent.KEYCODE_K, 0);
        press(KeyEvent.KEYCODE_A, 0);
        assertEquals("\u304b", ime.text());
        assertTrue(ime.service.isHardwareKeyboardActive());
        // While hardware typing is active, the soft keyboard is switched to the zero-size layout.
        assertEquals(KeyboardModels.getZeroSizeXml(), ime.type().getXmlResId());
        press(KeyEvent.KEYCODE_SPACE, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON);
        assertFalse(ime.service.isImeEnabled());
        // With the IME off, A reaches the field as itself, so the text only grows by "a".
        press(KeyEvent.KEYCODE_A, 0);
        assertEquals("\u304ba", ime.text());
        // Tapping -83 on the soft keyboard ends hardware-keyboard mode.
        ime.tapCode(-83);
        assertFalse(ime.service.isHardwareKeyboardActive());
    }
}
