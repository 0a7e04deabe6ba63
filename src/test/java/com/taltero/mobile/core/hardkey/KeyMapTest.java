/*
 * Exercises HardKeyboardState and the per-model key mappers directly, without the service. A
 * Configuration with or without keys is fed to updateKeyboardState, and raw KeyEvents are then
 * translated and looked up as command codes.
 */
package com.taltero.mobile.core.hardkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.common.KeyboardSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How keys of an attached keyboard are mapped to the keyboard's own codes. */
@RunWith(RobolectricTestRunner.class)
public class KeyMapTest {

    private static KeyEvent key(int code, int scan, int meta) {
        // Uses the KeyEvent constructor that also takes a device id (0 here) and a scan code, so
        // that mappers which read the scan code can be tested.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta, 0, scan);
    }

    @Test
    public void attachedKeyboardMapsKeysAndCommands() {
        HardKeyboardState state = new HardKeyboardState();
        KeyboardSettings settings = new KeyboardSettings(RuntimeEnvironment.getApplication());
        Configuration config = new Configuration();
        config.keyboard = Configuration.KEYBOARD_NOKEYS;
        // With no keys, the first update returns false, while both later switches between no keys
        // and QWERTY return true.
        assertFalse(state.updateKeyboardState(settings, config));
        // While not connected, a key passes through translateKeyCode unchanged and maps to no
        // command (0).
        assertEquals(KeyEvent.KEYCODE_DEL, state.translateKeyCode(KeyEvent.KEYCODE_DEL, key(KeyEvent.KEYCODE_DEL, 0, 0)));
        assertEquals(0, state.getCommandCode(KeyEvent.KEYCODE_DEL));

        config.keyboard = Configuration.KEYBOARD_QWERTY;
        assertTrue(state.updateKeyboardState(settings, config));
        assertTrue(state.isConnected());
        // Keys the system does not know are told by their scan code.
        assertEquals(113, state.translateKeyCode(0, key(0, 29, 0)));
        // Once connected, editing and cursor keys map to negative command codes; left arrow with
        // the 0x1000 bit set gets -22 instead of -17.
        assertEquals(-5, state.getCommandCode(KeyEvent.KEYCODE_DEL));
        assertEquals(-14, state.getCommandCode(KeyEvent.KEYCODE_ESCAPE));
        assertEquals(-17, state.getCommandCode(KeyEvent.KEYCODE_DPAD_LEFT));
        // 0x1000 marks the Ctrl-combined command keys.
        assertEquals(-22, state.getCommandCode(0x1000 | KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, state.getCommandCode(KeyEvent.KEYCODE_A));
        // Alt+Space as the scan-code models report it hides the soft keyboard.
        assertEquals(-69, state.getCommandCode(4237));

        EditorInfo password = new EditorInfo();
        password.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // A password field keeps the IME off even with the keyboard attached.
        assertFalse(state.isImeEnabledFor(password));

        config.keyboard = Configuration.KEYBOARD_NOKEYS;
        assertTrue(state.updateKeyboardState(settings, config));
        assertFalse(state.isConnected());
    }

    @Test
    public void modelMappersTranslateTheirSpecialKeys() {
        // With Alt on, Space (scan code 57) becomes 4237, the value that getCommandCode turned
        // into -69 above; without Alt it stays Space.
        assertEquals(4237, new ScanCodeKeyMapper().mapKey(key(KeyEvent.KEYCODE_SPACE, 57, KeyEvent.META_ALT_ON)));
        assertEquals(KeyEvent.KEYCODE_SPACE, new ScanCodeKeyMapper().mapKey(key(KeyEvent.KEYCODE_SPACE, 57, 0)));
        assertEquals(-86, new BaseKeyMapper().mapKey(key(KeyEvent.KEYCODE_POUND, 0, 0)));
        assertEquals(211, new FallbackKeyMapper().mapKey(key(68, 0, 0)));
    }
}
