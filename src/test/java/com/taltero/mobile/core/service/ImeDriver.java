package com.taltero.mobile.core.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.dldic.DownloadDictionaryService;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.BaseAtokKeyboard;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.sync.AtokSyncService;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.taltero.mobile.core.view.PopupWindowManager;
import com.welralin.atokmobile.service.AtokInputMethodService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Drives the keyboard service as Android does: the system binds it (the three local services it
 * binds run in the same process), attaches its window, hands it an editor's connection and shows
 * it; a finger then touches the keys. What the service asks of the system is kept in systemCalls.
 * As a test's @Rule it destroys the service it created after the test.
 */
public class ImeDriver extends ExternalResource {

    public final Application app = RuntimeEnvironment.getApplication();
    final List<ServiceController<? extends Service>> locals = new ArrayList<>();
    /** The service's requests to the system: method name and first text argument. */
    final List<String> systemCalls = new ArrayList<>();
    public AtokInputMethodService service;
    InputMethodService.InputMethodImpl impl;
    public EditText editor;

    /** A setting the user chose in the control panel before the keyboard starts. */
    public ImeDriver setting(int keyRes, Object value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            edit.putBoolean(app.getString(keyRes), (Boolean) value).commit();
        } else {
            edit.putString(app.getString(keyRes), value.toString()).commit();
        }
        return this;
    }

    /**
     * Creates the service. With a locked keyguard the service skips the licence check on its own
     * path, so typing can be tried.
     */
    public ImeDriver create(boolean lockedKeyguard) {
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setinRestrictedInputMode(lockedKeyguard);
        local(AtokSyncService.class);
        local(DownloadDictionaryService.class);
        local(KeywordExpressService.class);
        // ActivityThread.handleCreateService: a base context of the service's own, whose outer
        // context is the service, so the service's inflater builds views on the service.
        service = new AtokInputMethodService();
        ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        Context base = service.createServiceBaseContext(thread, (LoadedApk) ReflectionHelpers.getField(app, "mLoadedApk"));
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ReflectionHelpers.ClassParameter.from(Context.class, service));
        service.attach(base, thread, AtokInputMethodService.class.getName(), null, app, null);
        service.onCreate();
        ShadowLooper.idleMainLooper();
        // IInputMethod.initializeInternal: the system's operations for this service and the window
        // token; the window context is attached to a display area, which Robolectric lacks.
        impl = (InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface();
        ((InputMethodPrivilegedOperations) ReflectionHelpers.getField(service, "mPrivOps")).set(system());
        ReflectionHelpers.setField(ReflectionHelpers.getField(service, "mController"), "mAttachedToDisplayArea", 1);
        impl.attachToken(new Binder());
        return this;
    }

    private void local(Class<? extends Service> type) {
        ServiceController<? extends Service> local = Robolectric.buildService(type).create();
        locals.add(local);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, type), new ComponentName(app, type), local.get().onBind(null));
    }

    private IInputMethodPrivilegedOperations system() {
        return (IInputMethodPrivilegedOperations) Proxy.newProxyInstance(
                IInputMethodPrivilegedOperations.class.getClassLoader(),
                new Class<?>[] {IInputMethodPrivilegedOperations.class},
                (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        if (arg instanceof String) {
                            call.append(' ').append(arg);
                        } else if (arg instanceof CompletableFuture) {
                            ((CompletableFuture<Object>) arg).complete(
                                    method.getName().startsWith("should") ? Boolean.FALSE : null);
                        }
                    }
                    systemCalls.add(call.toString());
                    if (method.getName().equals("hideMySoftInput")) {
                        // The system answers by hiding the keyboard's window.
                        new Handler(Looper.getMainLooper()).post(
                                () -> impl.hideSoftInputWithToken(0, null, new Binder(), null));
                    }
                    return method.getName().equals("asBinder") ? new Binder() : null;
                });
    }

    /** Focuses a new editor of the given input type; it asks for the keyboard. */
    public ImeDriver focus(int inputType) {
        // The editor sits in a focused activity window, so key events sent to it are delivered.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new EditText(activity);
        editor.setId(1);
        editor.setInputType(inputType);
        activity.setContentView(editor);
        editor.requestFocus();
        ((ShadowViewRootImpl) Shadow.extract(editor.getViewRootImpl())).callWindowFocusChanged(true);
        return refocus();
    }

    public ImeDriver focusText() {
        return focus(InputType.TYPE_CLASS_TEXT);
    }

    /** The editor (again) takes the focus: the system starts input on it and shows the keyboard. */
    public ImeDriver refocus() {
        EditorInfo info = new EditorInfo();
        InputConnection ic = editor.onCreateInputConnection(info);
        // Filled by the system's input method manager from the focused view.
        info.packageName = editor.getContext().getPackageName();
        info.fieldId = editor.getId();
        impl.startInput(ic, info);
        impl.showSoftInputWithToken(0, null, new Binder(), null);
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** The editor loses the focus: the system hides the keyboard. */
    public ImeDriver hide() {
        impl.hideSoftInputWithToken(0, null, new Binder(), null);
        ShadowLooper.idleMainLooper();
        return this;
    }

    public AtokInputView inputView() {
        return (AtokInputView) ReflectionHelpers.getField(service, "inputView");
    }

    public AtokKeyboardView keyboardView() {
        return inputView().getKeyboardView();
    }

    public BaseAtokKeyboard keyboard() {
        return keyboardView().getAtokKeyboard();
    }

    public KeyboardType type() {
        return keyboardView().getCurrentType();
    }

    CandidateView candidateView() {
        return inputView().getCandidateView();
    }

    /** The key of the shown keyboard that shows this label. */
    Keyboard.Key key(String label) {
        for (Keyboard.Key k : keyboardView().getKeyboard().getKeys()) {
            if (k.label != null && label.contentEquals(k.label)) {
                return k;
            }
        }
        throw new AssertionError("no key " + label + " on " + keyboardView().getKeyboard());
    }

    /** The key of the shown keyboard that sends this code (a key that shows an icon). */
    public Keyboard.Key keyWithCode(int code) {
        return keyWithCode(keyboardView().getKeyboard(), code);
    }

    private static Keyboard.Key keyWithCode(Keyboard keyboard, int code) {
        for (Keyboard.Key k : keyboard.getKeys()) {
            if (k.codes[0] == code) {
                return k;
            }
        }
        throw new AssertionError("no key " + code + " on " + keyboard);
    }

    public ImeDriver tap(String... labels) {
        for (String label : labels) {
            tap(key(label));
        }
        return this;
    }

    public ImeDriver tapCode(int... codes) {
        for (int code : codes) {
            tap(keyWithCode(code));
        }
        return this;
    }

    public ImeDriver tap(Keyboard.Key k) {
        return hold(k, 0);
    }

    /** The key held down for holdMs (a long press from 500 ms). */
    public ImeDriver hold(Keyboard.Key k, long holdMs) {
        touch(keyboardView(), k.x + k.width / 2, k.y + k.height / 2, 0, 0, holdMs);
        return this;
    }

    public ImeDriver flick(String label, int dx, int dy) {
        Keyboard.Key k = key(label);
        touch(keyboardView(), k.x + k.width / 2, k.y + k.height / 2, dx, dy, 0);
        return this;
    }

    /**
     * A finger pressing the view at x, y, held for holdMs, lifting after dx, dy pixels of sliding;
     * 250 ms pass before the next touch.
     */
    public static void touch(View view, int x, int y, int dx, int dy, long holdMs) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
    }

    /** Codes as the keyboard and the hardware key map send them to the service. */
    public ImeDriver send(int... codes) {
        for (int code : codes) {
            service.handleKeyCode(code, null);
            pause(250);
        }
        return this;
    }

    public ImeDriver pause(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        return this;
    }

    /** The words the candidate view shows, in its order (none while it is hidden). */
    List<String> candidates() {
        List<String> words = new ArrayList<>();
        CandidateView view = candidateView();
        for (int i = 1; view.isShown() && i < view.getChildCount(); i++) { // child 0 measures text
            View child = view.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).length() > 0) {
                words.add(((TextView) child).getText().toString());
            }
        }
        return words;
    }

    /** A finger on the shown candidate, held for holdMs (a long press from 500 ms). */
    ImeDriver touchCandidate(String word, long holdMs) {
        CandidateView view = candidateView();
        for (int i = 1; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof TextView && word.contentEquals(((TextView) child).getText())) {
                int x = (child.getLeft() + child.getRight()) / 2 - view.getScrollX();
                int y = (child.getTop() + child.getBottom()) / 2;
                touch(view, x, y, 0, 0, holdMs);
                return this;
            }
        }
        throw new AssertionError("no candidate " + word + " in " + candidates());
    }

    /** The popup shown over the keyboard, or null. */
    public BasePopupWindow popup() {
        return ((PopupWindowManager) ReflectionHelpers.getField(service, "candidatePopupManager")).getVisiblePopup();
    }

    /** Touches the entry of the menu popup shown that shows the label. */
    public ImeDriver pickInPopup(String label) {
        View item = Screens.find(popup().getContentView(),
                v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
        if (item == null) {
            throw new AssertionError(label + " not in the popup");
        }
        touch(item, 1, 1, 0, 0, 50);
        return this;
    }

    /** Touches the key of the popup keyboard shown (the next-keyboard list). */
    public ImeDriver pressPopupKey(int code) {
        BasePopupWindow popup = popup();
        Keyboard.Key k = keyWithCode((Keyboard) ReflectionHelpers.getField(popup, "keyboard"), code);
        touch(popup.getContentView(), k.x + k.width / 2, k.y + k.height / 2, 0, 0, 0);
        return this;
    }

    /** The editor's whole text. */
    public String text() {
        return editor.getText().toString();
    }

    /** The editor's composing (not yet committed) text. */
    public String composing() {
        Editable e = editor.getText();
        int start = BaseInputConnection.getComposingSpanStart(e);
        int end = BaseInputConnection.getComposingSpanEnd(e);
        return start < 0 ? "" : e.subSequence(start, end).toString();
    }

    @Override
    protected void after() {
        destroy();
    }

    /** The keyboard closes and the system unbinds and destroys the services. */
    public void destroy() {
        if (service != null) {
            service.hideWindow();
            pause(1000);
            service.onDestroy();
        }
        for (ServiceController<? extends Service> local : locals) {
            local.destroy();
        }
        ShadowLooper.idleMainLooper();
    }
}
