/*
 * Drives the whole input method service through the ImeDriver rule. Each test stores preferences
 * with setting, creates the service and focuses a text field, then taps, sends or holds key codes.
 * It then checks the keyboard type and layout, the field's text and composing span, the popups,
 * and the preferences the service writes. Most tests tap -78 first, which, as the first test
 * shows, switches to the hiragana ten-key.
 */
package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.service.ImeDriver;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.taltero.mobile.core.view.HeightAdjusterView;
import com.welralin.atokmobile.service.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Input-mode switch, next-keyboard popup, input styles and the layout panels, through the service. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPanelsTest {

    @Rule
    public final ImeDriver ime = new ImeDriver();

    @Test
    public void modeKeyCyclesTheTenKeyThroughAlphabetAndNumber() {
        ime.create(true).focusText();
        // Each -97 tap then steps from hiragana to alphabet, to number, and back to hiragana.
        ime.tapCode(-78);
        assertEquals(KeyboardType.TENKEY_HIRAGANA, ime.type());
        ime.tapCode(-97);
        assertEquals(KeyboardType.TENKEY_ALPABET, ime.type());
        ime.tapCode(-97);
        assertEquals(KeyboardType.TENKEY_NUMBER, ime.type());
        ime.tapCode(-97);
        assertEquals(KeyboardType.TENKEY_HIRAGANA, ime.type());
    }

    @Test
    public void nextKeyboardPopupSwitchesToTheNewDesignTwinOfTheChosenKeyboard() {
        // The new design (theme type 2) is what a first start stores.
        ime.setting(R.string.pref_set_theme_type, "2");
        // With this menu type, -78 opens a KeyPopup instead of switching at once, and picking the
        // popup's key then switches.
        ime.setting(R.string.pref_kbd_menu_type, "1");
        ime.create(true).focusText();
        ThemeBase theme = ime.service.getSettings().getTheme();
        assertTrue(theme.isDarkTheme());
        // Key labels stand out from the key face.
        assertTrue(Math.abs(Color.luminance(theme.accentColorStart) - Color.luminance(theme.keyTopGradientColors[0])) > 0.5f);
        ime.tapCode(-78);
        assertTrue(ime.popup() instanceof KeyPopup);
        ime.pressPopupKey(-268434688);
        assertEquals(KeyboardType.TENKEY_HIRAGANA, ime.type());
        // The chosen type is the same ten-key, but with the new-design layout.
        assertEquals(R.xml.new_kbd_10key_hiragana_satellite, ime.type().getXmlResId());
        // 12354 is 0x3042, so the key code is the code point of the character it types.
        ime.tapCode(12354);
        assertEquals("\u3042", ime.text());
    }

    @Test
    public void bellStyleAssignsARowToTheDigitKeys() {
        ime.setting(R.string.pref_kbd_tenkey_input, "3");
        ime.create(true).focusText();
        ime.tapCode(-78);
        // Input style "3" makes the keyboard build a NumberPopupKeyboard.
        assertTrue(ime.keyboard().createKeyboardBuilder(ime.service) instanceof NumberPopupKeyboard);
        // The first tap of key 50 only relabels it with the row's character; the second tap types
        // that character.
        ime.tapCode(50);
        assertEquals("\u304d", ime.keyboard().getKeyByCode(50).label.toString());
        ime.tapCode(50);
        assertEquals("\u304d", ime.text());
    }

    @Test
    public void flickStyleTypesTheKanaOfTheSlideDirection() {
        // Input style "2" builds a FlickGuidePopup.
        ime.setting(R.string.pref_kbd_tenkey_input, "2");
        ime.create(true).focusText();
        ime.tapCode(-78);
        assertTrue(ime.keyboard().createKeyboardBuilder(ime.service) instanceof FlickGuidePopup);
        // The tap and the flicks by offsets of 40 left, up, right and down on the same key compose
        // the five characters in that order.
        ime.tap("な").flick("な", -40, 0).flick("な", 0, -40).flick("な", 40, 0).flick("な", 0, 40);
        assertEquals("なにぬねの", ime.composing());
    }

    @Test
    public void satelliteStyleShowsTheRingAndTypesTheKey() {
        ime.create(true).focusText();
        ime.tapCode(-78);
        // With no input-style setting, the ten-key builds a SatellitePopup; 12363 is 0x304B, the
        // code point it types.
        KeyboardActionHandler handler = ime.keyboard().createKeyboardBuilder(ime.service);
        assertTrue(handler instanceof SatellitePopup);
        ime.tapCode(12363);
        assertEquals("\u304b", ime.text());
    }

    @Test
    public void splitKeyMovesTheTabletTenKeyToTheOtherSide() {
        ime.setting(R.string.pref_kbd_tenkey_tablet_port, true);
        ime.create(true).focusText();
        ime.tapCode(-78);
        // x is read before and after -93 to see the key move left and then come back.
        int right = ime.keyboard().getKeyByCode(12354).x;
        // -93 keeps the type but moves the keys left and turns split mode on; a second tap puts
        // the key back at its first x.
        ime.tapCode(-93);
        assertEquals(KeyboardType.TENKEY_HIRAGANA, ime.type());
        assertTrue(ime.keyboard().getKeyByCode(12354).x < right);
        assertTrue(ime.service.isSplitKeyboard());
        ime.tapCode(-93);
        assertEquals(right, ime.keyboard().getKeyByCode(12354).x);
    }

    @Test
    public void compactQwertySymbolKeyTypesTheSymbolItsKeyShows() {
        ime.setting(R.string.pref_kbd_qwerty_show_number, false);
        ime.create(true).focusText();
        // Sent rather than tapped, this code switches to the hiragana QWERTY.
        ime.send(0xF0012100);
        assertEquals(KeyboardType.QWERTY_HIRAGANA, ime.type());
        // After -50, key 98 shows a symbol, and typing 98 composes that same symbol.
        ime.tapCode(-50);
        assertEquals("\uff64", ime.keyboard().getKeyByCode(98).label.toString());
        ime.tapCode(98);
        assertEquals("\uff64", ime.composing());
    }

    @Test
    public void floatingKeySeparatesTheTabletQwerty() {
        ime.setting(R.string.pref_kbd_qwerty_tablet_port, true);
        ime.create(true).focusText();
        assertEquals(KeyboardType.QWERTY_ALPHABET, ime.type());
        // Before -90 the keyboard is not single-column; -90 floats it, makes it single-column and
        // stores the separated flag.
        assertTrue(!((AbstractScrollKeyboard) ime.keyboard()).singleColumn);
        ime.tapCode(-90);
        assertTrue(ime.service.isFloatingKeyboard());
        assertTrue(((AbstractScrollKeyboard) ime.keyboard()).singleColumn);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ime.app).getBoolean("pref_qwerty_kbd_separated", false));
    }

    @Test
    public void fullscreenKeyTogglesTheExtractedEditor() {
        ime.create(true).focusText();
        assertTrue(!ime.service.isFullscreenMode());
        ime.send(-71);
        // Each -71 flips what onEvaluateFullscreenMode reports; the first check reads
        // isFullscreenMode, the state before any toggle.
        assertTrue(ime.service.onEvaluateFullscreenMode());
        ime.send(-71);
        assertTrue(!ime.service.onEvaluateFullscreenMode());
    }

    @Test
    public void closeKeyCommitsTheTextAndClosesTheKeyboard() {
        ime.create(true).focusText();
        ime.tapCode(-78);
        ime.tapCode(12354);
        // A composing span starting at 0 shows the character is still being composed; -70 commits
        // it, and the span is gone (-1).
        assertEquals(0, android.view.inputmethod.BaseInputConnection.getComposingSpanStart(ime.editor.getText()));
        ime.send(-70);
        assertEquals("\u3042", ime.text());
        assertEquals(-1, android.view.inputmethod.BaseInputConnection.getComposingSpanStart(ime.editor.getText()));
    }

    @Test
    public void heightAdjusterMenuLocksTheKeyboardHeight() {
        ime.setting(R.string.pref_sip_adjuster, true);
        ime.create(true).focusText();
        ime.tapCode(-78);
        View adjuster = Screens.find(ime.service.getWindow().getWindow().getDecorView(),
                HeightAdjusterView.class::isInstance);
        assertNotNull(adjuster);
        // This touch has zeros where the drag test below moves by -100, and passes 1000 last. It
        // lands at 70% of the width, 2 down from the top, and opens the menu.
        ImeDriver.touch(adjuster, adjuster.getWidth() * 7 / 10, 2, 0, 0, 1000);
        assertNotNull("no adjuster menu", ime.popup());
        // Entry 1 of the adjuster menu locks the height, and the lock is stored for the ten-key in
        // portrait.
        ime.pickInPopup(ime.app.getResources().getStringArray(R.array.sip_adjuster_menu)[1]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ime.app).getBoolean("pref_sip_lock_size_tenkey_port", false));
    }

    @Test
    public void heightAdjusterDragGrowsTheKeyboardViewWithItsKeys() {
        ime.setting(R.string.pref_sip_adjuster, true);
        ime.create(true).focusText();
        ime.tapCode(-78);
        View adjuster = Screens.find(ime.service.getWindow().getWindow().getDecorView(),
                HeightAdjusterView.class::isInstance);
        int before = ime.keyboardView().getHeight();
        // Moving the touch by -100, upward, makes the view taller. The last key's bottom plus the
        // top padding stays within the new height, which shows the keys grew with it.
        ImeDriver.touch(adjuster, adjuster.getWidth() / 2, 2, 0, -100, 0);
        AtokKeyboardView view = ime.keyboardView();
        assertTrue(view.getHeight() + " after " + before, view.getHeight() > before);
        List<android.inputmethodservice.Keyboard.Key> keys = view.getKeyboard().getKeys();
        android.inputmethodservice.Keyboard.Key last = keys.get(keys.size() - 1);
        assertTrue(last.y + last.height + view.getPaddingTop() <= view.getHeight());
    }

    @Test
    public void holdingTheModeKeyOpensTheMenuAndKeepsTheMode() {
        ime.create(true).focusText();
        // Holding the mode key for 1000 opens the setting panel instead of changing mode, so the
        // type stays the starting QWERTY_ALPHABET.
        ime.hold(ime.keyWithCode(-97), 1000);
        assertTrue(ime.popup() instanceof com.taltero.mobile.core.view.SettingPanelPopup);
        assertEquals(KeyboardType.QWERTY_ALPHABET, ime.type());
    }

    @Test
    public void menuPopupSliderSetsTheKeyboardTransparency() {
        // Both the floating and the transparent-keyboard settings are on, and under them the
        // slider is visible.
        ime.setting(R.string.pref_sip_floating_kbd_port, true);
        ime.setting(R.string.pref_sip_transparent_kbd, true);
        ime.create(true).focusText();
        ime.tapCode(-78);
        ime.hold(ime.keyWithCode(-97), 1000);
        BasePopupWindow menu = ime.popup();
        assertTrue(menu instanceof com.taltero.mobile.core.view.SettingPanelPopup);
        android.widget.SeekBar bar = (android.widget.SeekBar) menu.getContentView().findViewById(R.id.transparency);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Progress 40 is stored as 60, that is 100 - 40, and the input view's alpha becomes 60 /
        // 100 = 0.6.
        bar.setProgress(40);
        ShadowLooper.idleMainLooper();
        assertEquals(60, PreferenceManager.getDefaultSharedPreferences(ime.app).getInt("pref_sip_transparency", 0));
        assertEquals(0.6f, ime.inputView().getAlpha(), 0.001f);
    }

    @Test
    public void menuPopupButtonsOpenSettingsAndTheImePicker() throws Exception {
        ime.create(true).focusText();
        ime.tapCode(-78);
        // The system's input method manager records the picker request.
        List<String> calls = new ArrayList<>();
        Class<?> imm = Class.forName("com.android.internal.view.IInputMethodManager");
        Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
        Object system = ReflectionHelpers.getStaticField(invoker, "sServiceCache");
        // Swaps the cached system input method manager for a proxy that records each method name
        // and returns null, so the picker request can be seen without a real system service.
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", java.lang.reflect.Proxy.newProxyInstance(
                imm.getClassLoader(), new Class<?>[] {imm}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        try {
            ime.hold(ime.keyWithCode(-97), 1000);
            ime.popup().getContentView().findViewById(R.id.inputMode).performClick();
            ShadowLooper.idleMainLooper();
        } finally {
            // Restored in finally, so later code uses the original cached service even if the
            // clicks throw.
            ReflectionHelpers.setStaticField(invoker, "sServiceCache", system);
        }
        assertTrue(calls.toString(), calls.contains("showInputMethodPickerFromClient"));
        // The settings button starts the control-panel activity, which is read from the
        // application's started activities.
        ime.hold(ime.keyWithCode(-97), 1000);
        ime.popup().getContentView().findViewById(R.id.atokSetting).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(ime.app).getNextStartedActivity();
        assertEquals(com.welralin.atokmobile.service.AtokControlPanel.class.getName(), started.getComponent().getClassName());
    }
}
