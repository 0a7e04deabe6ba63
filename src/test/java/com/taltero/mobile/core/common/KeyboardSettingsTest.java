/*
 * Checks how KeyboardSettings turns the default shared preferences into typed settings: the
 * defaults when nothing is stored, the default choices it writes back into the preferences, and
 * the parse rules for stored strings, booleans, floats and ints. Preferences are committed before
 * the constructor or loadPreferences runs, because those are the points where the values are read.
 * The second test changes the preferences again and reloads the same instance.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.welralin.atokmobile.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Preference keys are string resources, so each key is resolved from its resource id before
     * prefs is read or written.
     */
    private String key(int res) {
        return app.getString(res);
    }

    @Test
    public void defaultsApplyWhenNothingIsStoredAndLegacyChoicesAreWrittenBack() {
        KeyboardSettings settings = new KeyboardSettings(app);
        assertTrue(settings.getLearningEnabled());
        assertTrue(settings.getPredictionEnabled());
        assertEquals(0, settings.getPredictionDelay());
        assertEquals(2, settings.getCandidates(true));
        assertEquals(1, settings.getCandidates(false));
        assertEquals(1, settings.getMultitapMode());
        assertEquals(0, settings.getMultitapCursorDelay());
        assertEquals(300, settings.getBsFlickDelay());
        assertEquals(0, settings.getVibrationTime());
        assertEquals(50, settings.getFlickSensitivity());
        assertEquals(50, settings.getGestureSensitivity());
        assertEquals(0, settings.getFlickDelayMs());
        assertFalse(settings.getCharDeleteAlt());
        assertTrue(settings.getDefaultMenu());
        assertEquals(1.0f, settings.getKeyboardScale(Configuration.ORIENTATION_PORTRAIT), 0f);
        assertArrayEquals(new String[] {"や", " ", "ゆ", " ", "よ"}, settings.getYaLabels());
        // With no operator stored, the operator follows DeviceProfile.detectCarrier().
        assertEquals(DeviceProfile.detectCarrier(), settings.getOperator());

        // No getter reads these keys here; the test expects the constructor alone to store their
        // defaults in the preferences as strings.
        assertEquals("0", prefs.getString(key(R.string.pref_kbd_available_tenkey), null));
        assertEquals("0", prefs.getString(key(R.string.pref_kbd_gesture_guide_correct_position_type), null));
        assertEquals("2", prefs.getString(key(R.string.pref_set_theme_type), null));
    }

    @Test
    public void storedValuesAreParsedByTheirRules() {
        prefs.edit()
                .putString(key(R.string.pref_kbd_tenkey_input), "-1")
                .putString(key(R.string.pref_kbd_gesture_ya_gesture_1), "2")
                .putString(key(R.string.pref_kbd_gesture_tuv_gesture_3), "2")
                .putBoolean(key(R.string.pref_kbd_multitap_toggle_enable), true)
                .putFloat(key(R.string.pref_kbd_multitap_cursor_delay_satellite), 420f)
                .putString(key(R.string.pref_candidates_port), "4")
                .putInt(key(R.string.pref_kbd_bs_flick_delay), 10)
                .putBoolean(key(R.string.pref_kbd_vibration), true)
                .putBoolean(key(R.string.pref_kbd_flick_guide_enabled), false)
                .putString(key(R.string.pref_kbd_char_delete), "1")
                .putString(key(R.string.pref_kbd_menu_type), "1")
                .putString(key(R.string.pref_operator), "2")
                .putBoolean(key(R.string.pref_sip_floating_kbd_port), true)
                .putBoolean(key(R.string.pref_sip_transparent_kbd), true)
                .putInt(key(R.string.pref_sip_transparency), 30)
                .commit();
        KeyboardSettings settings = new KeyboardSettings(app);
        // "-1" (unset) is the satellite input; labels are single characters of the setting arrays.
        assertEquals(1, settings.getMultitapMode());
        assertEquals("（", settings.getYaLabels()[1]);
        assertEquals("8", settings.getTuvLabels()[3]);
        // The cursor delay is stored as the float 420f under the satellite key and read back as
        // the int 420.
        assertEquals(420, settings.getMultitapCursorDelay());
        assertEquals(4, settings.getCandidates(true));
        // The stored backspace-flick value is not returned as it is: storing 10 reads back as 60.
        assertEquals(60, settings.getBsFlickDelay());
        // Switching vibration on, with no duration stored, gives 40.
        assertEquals(40, settings.getVibrationTime());
        // Turning the flick guide off gives -1 instead of the default 0.
        assertEquals(-1, settings.getFlickDelayMs());
        assertTrue(settings.getCharDeleteAlt());
        assertFalse(settings.getDefaultMenu());
        // The stored operator string "2" maps to KDDI.
        assertEquals(KeyboardSettings.Operator.KDDI, settings.getOperator());
        // The portrait floating switch, the transparency switch and a transparency of 30 give a
        // portrait scale of 0.3. Landscape stays at 1.0, because only the portrait floating key is
        // stored.
        assertEquals(0.3f, settings.getKeyboardScale(Configuration.ORIENTATION_PORTRAIT), 1e-6f);
        assertEquals(1.0f, settings.getKeyboardScale(Configuration.ORIENTATION_LANDSCAPE), 0f);

        // Bell input always advances the cursor (500 ms by default) unless its own switch is off;
        // the backspace flick switch off gives -1.
        prefs.edit().putString(key(R.string.pref_kbd_tenkey_input), "3")
                .putBoolean(key(R.string.pref_kbd_multitap_toggle_enable), false)
                .putBoolean(key(R.string.pref_kbd_bs_flick_enable), false).commit();
        // loadPreferences rereads the preferences into the existing instance, so the changed
        // values apply without building a new KeyboardSettings.
        settings.loadPreferences(app);
        assertEquals(500, settings.getMultitapCursorDelay());
        assertEquals(-1, settings.getBsFlickDelay());
        prefs.edit().putBoolean(key(R.string.pref_kbd_multitap_cursor_bell), false).commit();
        settings.loadPreferences(app);
        assertEquals(-1, settings.getMultitapCursorDelay());
    }
}
