package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.LoadedApk;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.taltero.mobile.core.dldic.DownloadDictionaryService;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.sync.AtokSyncService;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.taltero.mobile.core.view.PopupWindowManager;
import com.welralin.atokmobile.service.AtokInputMethodService;
import com.welralin.atokmobile.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Input-mode switch, next-keyboard popup, input styles and the layout panels, through the service. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPanelsTest {

    /**
     * The keyboard service as Android runs it: created on its own context, bound to the local
     * services of its process, given a window token, an editor and a show request. The keyguard is
     * locked, so the licence check is skipped on the code's own path.
     */
    public static final class Ime {
        public final Application app = RuntimeEnvironment.getApplication();
        public AtokInputMethodService service;
        public InputMethodService.InputMethodImpl impl;
        public EditText editor;
        private final List<ServiceController<? extends Service>> locals = new ArrayList<>();

        public static void pref(String key, Object value) {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
            if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) e.putInt(key, (Integer) value);
            else e.putString(key, String.valueOf(value));
            e.commit();
        }

        public Ime start() {
            return start(InputType.TYPE_CLASS_TEXT);
        }

        public Ime start(int inputType) {
            shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
            bindLocal(AtokSyncService.class);
            bindLocal(DownloadDictionaryService.class);
            bindLocal(KeywordExpressService.class);
            // ActivityThread.handleCreateService: a base context of its own whose outer context is
            // the service, so the service's inflater builds views on the service.
            service = new AtokInputMethodService();
            ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
            Context base = service.createServiceBaseContext(thread, (LoadedApk) ReflectionHelpers.getField(app, "mLoadedApk"));
            ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ReflectionHelpers.ClassParameter.from(Context.class, service));
            service.attach(base, thread, AtokInputMethodService.class.getName(), null, app, null);
            service.onCreate();
            idle();
            impl = (InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface();
            // The system attaches the window context to its display area; Robolectric has none.
            ReflectionHelpers.setField(ReflectionHelpers.getField(service, "mController"), "mAttachedToDisplayArea", 1);
            impl.attachToken(new Binder());
            return focus(inputType);
        }

        public Ime focus(int inputType) {
            // The editor sits in an app's window, so key events sent to it reach it.
            android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
            editor = new EditText(activity);
            editor.setId(1);
            editor.setInputType(inputType);
            activity.setContentView(editor);
            editor.requestFocus();
            return refocus();
        }

        /** The editor (again) takes the focus: the system starts input on it and shows the keyboard. */
        public Ime refocus() {
            EditorInfo info = new EditorInfo();
            // Filled by the system's input method manager from the focused view.
            info.packageName = editor.getContext().getPackageName();
            info.fieldId = editor.getId();
            // Key events the connection sends reach the focused editor, as the system's input
            // dispatch does (Robolectric queues them nowhere).
            final EditText target = editor;
            impl.startInput(new android.view.inputmethod.InputConnectionWrapper(editor.onCreateInputConnection(info), true) {
                @Override
                public boolean sendKeyEvent(android.view.KeyEvent event) {
                    return target.dispatchKeyEvent(event);
                }
            }, info);
            impl.showSoftInputWithToken(0, null, new Binder(), null);
            idle();
            return this;
        }

        /** The editor loses focus: the system hides the keyboard. */
        public Ime hide() {
            impl.hideSoftInputWithToken(0, null, new Binder(), null);
            idle();
            return this;
        }

        private void bindLocal(Class<? extends Service> type) {
            ServiceController<? extends Service> local = Robolectric.buildService(type).create();
            locals.add(local);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, type), new ComponentName(app, type), local.get().onBind(null));
        }

        public void stop() {
            // Delayed work (the prediction refresh) runs before the system unbinds the service.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            if (service != null) {
                service.onDestroy();
            }
            for (ServiceController<? extends Service> local : locals) {
                local.destroy();
            }
            idle();
        }

        public static void idle() {
            ShadowLooper.idleMainLooper();
        }

        public AtokKeyboardView view() {
            return find(service.getWindow().getWindow().getDecorView());
        }

        private static AtokKeyboardView find(View v) {
            if (v instanceof AtokKeyboardView) return (AtokKeyboardView) v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    AtokKeyboardView found = find(((ViewGroup) v).getChildAt(i));
                    if (found != null) return found;
                }
            }
            return null;
        }

        public BaseAtokKeyboard keyboard() {
            return view().getAtokKeyboard();
        }

        public KeyboardType type() {
            return keyboard().keyboardType;
        }

        /** Taps the key of the shown keyboard that carries the code. */
        public Ime tap(int code) {
            FlickKey key = keyboard().getKeyByCode(code);
            assertNotNull("no key " + code + " on " + type(), key);
            return tap(key);
        }

        /** Holds the key down for the time given (a long press past the system's timeout). */
        public Ime touchHold(int code, long hold) {
            FlickKey key = keyboard().getKeyByCode(code);
            touch(view(), key.x + key.width / 2, key.y + key.height / 2, hold);
            return this;
        }

        public Ime tap(FlickKey key) {
            touch(view(), key.x + key.width / 2, key.y + key.height / 2, 50);
            return this;
        }

        public static void touch(View v, int x, int y, long hold) {
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            ShadowLooper.idleMainLooper(hold, java.util.concurrent.TimeUnit.MILLISECONDS);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, x, y, 0));
            idle();
        }

        /** Presses the key, slides the finger by (dx, dy) in steps and lifts it there. */
        public Ime flick(int code, int dx, int dy) {
            FlickKey key = keyboard().getKeyByCode(code);
            int x = key.x + key.width / 2, y = key.y + key.height / 2;
            long t = SystemClock.uptimeMillis();
            View v = view();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            idle();
            for (int i = 1; i <= 4; i++) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
                ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
            idle();
            return this;
        }

        public Ime key(int code) {
            service.handleKeyCode(code, null);
            idle();
            return this;
        }

        /** Touches the key of the popup keyboard shown (the next-keyboard list). */
        public Ime pressPopupKey(int code) {
            BasePopupWindow popup = popup();
            BaseAtokKeyboard list = ReflectionHelpers.getField(popup, "keyboard");
            FlickKey key = list.getKeyByCode(code);
            assertNotNull("no popup key " + code, key);
            touch(popup.getContentView(), key.x + key.width / 2, key.y + key.height / 2, 50);
            return this;
        }

        public BasePopupWindow popup() {
            return ((PopupWindowManager) ReflectionHelpers.getField(service, "candidatePopupManager")).getVisiblePopup();
        }

        public String text() {
            return editor.getText().toString();
        }
    }

    private final Ime ime = new Ime();

    @After
    public void tearDown() {
        ime.stop();
    }

    @Test
    public void modeKeyCyclesTheTenKeyThroughAlphabetAndNumber() {
        ime.start();
        ime.tap(-78);
        assertEquals(KeyboardType.TENKEY_HIRAGANA, ime.type());
        ime.tap(-97);
        assertEquals(KeyboardType.TENKEY_ALPABET, ime.type());
        ime.tap(-97);
        assertEquals(KeyboardType.TENKEY_NUMBER, ime.type());
        ime.tap(-97);
        assertEquals(KeyboardType.TENKEY_HIRAGANA, ime.type());
    }

    @Test
    public void nextKeyboardPopupSwitchesToTheChosenKeyboard() {
        Ime.pref("pref_kbd_menu_type", "1");
        ime.start();
        ime.tap(-78);
        assertTrue(ime.popup() instanceof KeyPopup);
        ime.pressPopupKey(-268434688);
        assertEquals(KeyboardType.TENKEY_HIRAGANA, ime.type());
    }

    @Test
    public void newDesignThemeLoadsTheNewKeyboardTwins() {
        Ime.pref("pref_set_theme_type", "2");
        Ime.pref("pref_kbd_menu_type", "1");
        ime.start();
        assertTrue(ime.service.getSettings().getTheme().isDarkTheme());
        ime.tap(-78).pressPopupKey(-268434688);
        assertEquals(KeyboardType.TENKEY_HIRAGANA, ime.type());
        assertEquals(R.xml.new_kbd_10key_hiragana_satellite, ime.type().getXmlResId());
        ime.tap(12354);
        assertEquals("\u3042", ime.text());
    }

    @Test
    public void bellStyleAssignsARowToTheDigitKeys() {
        Ime.pref("pref_kbd_tenkey_input", "3");
        ime.start();
        ime.tap(-78);
        assertTrue(ime.keyboard().createKeyboardBuilder(ime.service) instanceof NumberPopupKeyboard);
        ime.tap(50);
        assertEquals("\u304d", ime.keyboard().getKeyByCode(50).label.toString());
        ime.tap(50);
        assertEquals("\u304d", ime.text());
    }

    @Test
    public void flickStyleTypesTheCharacterFlickedTo() {
        Ime.pref("pref_kbd_tenkey_input", "2");
        ime.start();
        ime.tap(-78);
        assertTrue(ime.keyboard().createKeyboardBuilder(ime.service) instanceof FlickGuidePopup);
        ime.flick(12354, -60, 0);
        assertEquals("\u3044", ime.text());
    }

    @Test
    public void satelliteStyleShowsTheRingAndTypesTheKey() {
        ime.start();
        ime.tap(-78);
        KeyboardActionHandler handler = ime.keyboard().createKeyboardBuilder(ime.service);
        assertTrue(handler instanceof SatellitePopup);
        ime.tap(12363);
        assertEquals("\u304b", ime.text());
    }

    @Test
    public void splitKeyMovesTheTabletTenKeyToTheOtherSide() {
        Ime.pref("pref_kbd_tenkey_tablet_port", true);
        ime.start();
        ime.tap(-78);
        int right = ime.keyboard().getKeyByCode(12354).x;
        ime.tap(-93);
        assertEquals(KeyboardType.TENKEY_HIRAGANA, ime.type());
        assertTrue(ime.keyboard().getKeyByCode(12354).x < right);
        assertTrue(ime.service.isSplitKeyboard());
        ime.tap(-93);
        assertEquals(right, ime.keyboard().getKeyByCode(12354).x);
    }

    @Test
    public void floatingKeySeparatesTheTabletQwerty() {
        Ime.pref("pref_kbd_qwerty_tablet_port", true);
        ime.start();
        assertEquals(KeyboardType.QWERTY_ALPHABET, ime.type());
        assertTrue(!((AbstractScrollKeyboard) ime.keyboard()).singleColumn);
        ime.tap(-90);
        assertTrue(ime.service.isFloatingKeyboard());
        assertTrue(((AbstractScrollKeyboard) ime.keyboard()).singleColumn);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ime.app).getBoolean("pref_qwerty_kbd_separated", false));
    }

    @Test
    public void fullscreenKeyTogglesTheExtractedEditor() {
        ime.start();
        assertTrue(!ime.service.isFullscreenMode());
        ime.key(-71);
        assertTrue(ime.service.onEvaluateFullscreenMode());
        ime.key(-71);
        assertTrue(!ime.service.onEvaluateFullscreenMode());
    }

    @Test
    public void closeKeyCommitsTheTextAndClosesTheKeyboard() {
        ime.start();
        ime.tap(-78);
        ime.tap(12354);
        assertEquals(0, android.view.inputmethod.BaseInputConnection.getComposingSpanStart(ime.editor.getText()));
        ime.key(-70);
        assertEquals("\u3042", ime.text());
        assertEquals(-1, android.view.inputmethod.BaseInputConnection.getComposingSpanStart(ime.editor.getText()));
    }

    @Test
    public void heightAdjusterMenuLocksTheKeyboardHeight() {
        Ime.pref("pref_sip_adjuster", true);
        ime.start();
        ime.tap(-78);
        View adjuster = find(ime.service.getWindow().getWindow().getDecorView(), com.taltero.mobile.core.view.HeightAdjusterView.class);
        assertNotNull(adjuster);
        Ime.touch(adjuster, adjuster.getWidth() * 7 / 10, 2, 1000);
        BasePopupWindow menu = ime.popup();
        assertNotNull("no adjuster menu", menu);
        SymbolKeyboardsTest.pick(menu, ime.app.getResources().getStringArray(R.array.sip_adjuster_menu)[1]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ime.app).getBoolean("pref_sip_lock_size_tenkey_port", false));
    }

    @Test
    public void menuPopupSliderSetsTheKeyboardTransparency() {
        Ime.pref("pref_sip_floating_kbd_port", true);
        Ime.pref("pref_sip_transparent_kbd", true);
        ime.start();
        ime.tap(-78);
        ime.touchHold(-97, 1000);
        BasePopupWindow menu = ime.popup();
        assertTrue(menu instanceof com.taltero.mobile.core.view.SettingPanelPopup);
        android.widget.SeekBar bar = (android.widget.SeekBar) menu.getContentView().findViewById(R.id.transparency);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.setProgress(40);
        Ime.idle();
        assertEquals(60, PreferenceManager.getDefaultSharedPreferences(ime.app).getInt("pref_sip_transparency", 0));
        assertEquals(0.6f, inputView().getAlpha(), 0.001f);
    }

    @Test
    public void menuPopupButtonsOpenSettingsAndTheImePicker() throws Exception {
        ime.start();
        ime.tap(-78);
        // The system's input method manager records the picker request.
        List<String> calls = new ArrayList<>();
        Class<?> imm = Class.forName("com.android.internal.view.IInputMethodManager");
        Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
        Object system = ReflectionHelpers.getStaticField(invoker, "sServiceCache");
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", java.lang.reflect.Proxy.newProxyInstance(
                imm.getClassLoader(), new Class<?>[] {imm}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        try {
            ime.touchHold(-97, 1000);
            ime.popup().getContentView().findViewById(R.id.inputMode).performClick();
            Ime.idle();
        } finally {
            ReflectionHelpers.setStaticField(invoker, "sServiceCache", system);
        }
        assertTrue(calls.toString(), calls.contains("showInputMethodPickerFromClient"));
        ime.touchHold(-97, 1000);
        ime.popup().getContentView().findViewById(R.id.atokSetting).performClick();
        Ime.idle();
        Intent started = shadowOf(ime.app).getNextStartedActivity();
        assertEquals(com.welralin.atokmobile.service.AtokControlPanel.class.getName(), started.getComponent().getClassName());
    }

    private View inputView() {
        return find(ime.service.getWindow().getWindow().getDecorView(), com.taltero.mobile.core.view.AtokInputView.class);
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
