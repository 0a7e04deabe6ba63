/*
 * Turns soft-keyboard codes and hardware key events into composition, conversion and commit
 * operations on a shared conversion engine. It mirrors the engine's preedit into the editor
 * through a connection wrapper and its predictions or candidates into a candidate strip. The
 * platform lifecycle drives each session: onCreate loads the engine configuration and binds three
 * local services, and onStartInput resets the engine for the editor's input type. onStartInputView
 * runs licence and first-run checks and prepares the keyboard, and onFinishInputView ends the
 * engine session with the learning flag. Keys reach handleKey directly or through onKeyDown and
 * onKeyUp. After each engine change the handlers re-send the composing text, then refresh
 * candidates or schedule predictions, and refresh the keyboard state, all sharing the pending
 * toggle set, prediction handler, commit-echo counter and modifier bits.
 */
package com.taltero.mobile.core.service;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.text.method.MetaKeyKeyListener;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.AtokException;
import com.taltero.mobile.core.CandidateList;
import com.taltero.mobile.core.CoreFactory;
import com.taltero.mobile.core.EngineConfig;
import com.taltero.mobile.core.PropertiesEngineConfig;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.AtokDirect;
import com.taltero.mobile.core.common.CyclicCharSet;
import com.taltero.mobile.core.common.DeviceProfile;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LicenseActivity;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dictionary.WordRegister;
import com.taltero.mobile.core.dldic.DownloadDictionaryService;
import com.taltero.mobile.core.emoji.EmojiBitmapCache;
import com.taltero.mobile.core.emoji.EmojiCacheFactory;
import com.taltero.mobile.core.emoji.EmojiCache;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.hardkey.HardKeyboardState;
import com.taltero.mobile.core.hardkey.KeyboardModels;
import com.taltero.mobile.core.keyboard.KeyboardModeController;
import com.taltero.mobile.core.setting.AutoImportSettingsActivity;
import com.taltero.mobile.core.setting.PortSettingsHelper;
import com.taltero.mobile.core.startpage.NotifyInstalledLocationDialog;
import com.taltero.mobile.core.startpage.VersionChecker;
import com.taltero.mobile.core.sync.AtokSyncService;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.taltero.mobile.core.view.InputViewManager;
import com.taltero.mobile.core.view.PopupWindowManager;
import com.welralin.atokmobile.service.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main class of the ATOK IME. Most of the input handling is coded here.
 */
public class BaseAtokInputMethodService extends InputMethodService
{
    /**
     * Set by the constructor to the most recently created service and returned by the static
     * getInstance; onCreate also passes it to directInput.loadHistory.
     */
    private static BaseAtokInputMethodService instance = null;

    /** ATOK Java engine related fields */
    private final AtokEngine engine = AtokEngine.getInstance();
    /**
     * Wraps the same engine singleton. Session, learning, commit and prediction work goes through
     * this wrapper, while state queries, cursor moves and conversions call engine directly. Its
     * isReady and isComposing checks gate most of the handlers below.
     */
    private final EngineInputController engineWrapper = new EngineInputController(engine);
    /**
     * Parsed once from a bundled raw resource in onCreate and kept here, so a repeated onCreate
     * reuses it instead of reading the resource again.
     */
    private EngineConfig engineData = null;

    /** Composing text builder */
    private ComposingText.ComposingTextBuilder composingBuilder = new ComposingText.ComposingTextBuilder();

    /** prediction focus position */
    private int predictionIndex = -1;

    /** track application's fullscreen mode setting */
    private boolean fullscreen = false;

    /** manages the popup windows shown over the keyboard. */
    private final PopupWindowManager candidatePopupManager = new PopupWindowManager();

    /** Swallow the key-up of the Enter key that committed the composition. */
    private boolean pendingEnterUp = false;

    /**
     * Candidate strip taken from the input view in onCreateInputView and nulled in onDestroy;
     * setSuggestions and clearCandidates check it before drawing.
     */
    private CandidateView candidateView;

    /** Last composing text applied to the editor. */
    private ComposingText lastComposedText;

    /** Characters cycled by toggle input. */
    private CyclicCharSet pendingCandidate, lastCandidate;

    /** Whether the composing text was updated during this input session. */
    private boolean learningEnabled = false;

    /** Current predictions and conversion candidates. */
    private String[] predictions;
    /**
     * Conversion list fetched from the engine in the CANDIDATES state. When non-null,
     * setSuggestions draws readings with suffix offsets, and handleCandidateSelect moves
     * conversion candidates once predictions is null.
     */
    private CandidateList currentCandidates;

    /** Launcher of direct input (Mushroom) applications. */
    private AtokDirect directInput = new AtokDirect();

    /**
     * Timer for the delayed direct-input commit; the previous one is cancelled when a new one is
     * scheduled.
     */
    private Timer mushroomTimer = null;
    /**
     * Created with no looper argument, so it posts to the thread that constructed the service; the
     * direct-input timer posts its commit through it instead of touching the editor from the timer
     * thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Set by hideSoftKeyboard and by refreshHardwareKeyboardState when no hardware keyboard is
     * connected; only showSoftKeyboard clears it. isHardwareKeyboardActive is true only while this
     * is false and a keyboard is connected, and getBackKeyCode returns -70 rather than -69 while
     * it is true.
     */
    private boolean softKeyboardHidden = false;

    /** Emoji data. */
    private EmojiCacheFactory emojiEngine = new EmojiCacheFactory();


    /** Correspond to connection of local process service. */
    private AtokSyncService syncService;
    /**
     * Bound in onCreate through dictionaryConnection; null until the connection arrives and again
     * after a disconnect, which is why syncDictionaries checks it.
     */
    private DownloadDictionaryService dictionaryService;
    /**
     * Bound in onCreate through keywordConnection; null until connected, so onStartInputView only
     * notifies it once the binder has arrived.
     */
    private KeywordExpressService keywordService;

    /**
     * handleKey stores its final code here in a finally block, and the DPAD and Space paths store
     * raw key codes too. A value at or above 32, the space code, is what getPreeditTailChar and
     * handleCharacter treat as hardware input.
     */
    private int lastKeyCode;           // The last handled key code.
    /**
     * Set to the marker 0xF0000000 at the start of onKeyDown and to the raw key code when
     * onKeyDownInner handles it. onKeyUp passes unhandled releases to the platform only while the
     * marker stands, and claims a Back release only when this holds KEYCODE_BACK.
     */
    private int lastKeyDown;
    /**
     * Holds the marker 0xF0000000 unless the last modifier key down was consumed by
     * handleModifierKey, in which case it holds that key code; handleKeyUpEvent reports the
     * release as handled whenever it differs from the marker.
     */
    private int lastHandledKey;

    /**
     * Tracks hardware keyboard connection, auto-hide and per-editor IME state, and translates
     * hardware key codes; most hardware paths consult it before the engine.
     */
    private final HardKeyboardState hardwareKeyboardTracker = new HardKeyboardState();
    /**
     * Bit set of held modifiers: 0x10000 and 0x20000 for left and right Alt, 0x4000 and 0x8000 for
     * left and right Shift, and 0x1000 and 0x2000 for keys translating to left and right Ctrl.
     * Bits are set in handleModifierKey and cleared one by one in handleKeyUpEvent. The whole set
     * is cleared when input starts or finishes.
     */
    private int modifierState = 0;

    /**
     * Registered in onCreate for the shutdown broadcast only; onDestroy unregisters it and nulls
     * the field, so a second onDestroy does not unregister again.
     */
    private SystemEventReceiver systemEventReceiver;// System Event reception

    /**
     * Mode helper obtained from viewManager and nulled in onDestroy. Many handlers dereference it
     * without a check, so they need onInitializeInterface or onCreateInputView to have run first.
     */
    private KeyboardModeController keyboard;

    /**
     * Created in onCreateInputView and nulled in onDestroy; while null the key handlers report
     * keys as unhandled.
     */
    private AtokInputView inputView;
    /**
     * Created lazily by onInitializeInterface or onCreateInputView, whichever runs first; it
     * supplies the keyboard helper, the input view and the insets.
     */
    private InputViewManager viewManager;
    /**
     * Cached lazily by getSettings. refreshSettings, handleBackKey, onConfigurationChanged and the
     * popups read the field directly, so they rely on getSettings having run, which onCreate does
     * while initialising the engine.
     */
    private KeyboardSettings settings;

    /**
     * Wrapper around the editor's input connection. It is created when input starts without a
     * restart and rebound on restarts when the wrapper accepts the new connection; every commit,
     * delete and composing-text update goes through it.
     */
    private AtokInputConnection composition;

    /**
     * True once onStartInputView has finished its set-up with an input view present.
     * onFinishInputView, onFinishInput and a non-restart onStartInput clear it. While true, a
     * restarted onStartInputView skips the set-up; while false, isInputBlocked reports input as
     * blocked.
     */
    private boolean inputStarted = false;

    /**
     * Window token captured by ImeInterface.attachToken; showSoftInputIfNeeded needs it to ask the
     * input method manager to show the keyboard.
     */
    protected IBinder inputToken = null;

    /**
     * Set when the service's own commit or replayed composition is about to produce a selection
     * update. onUpdateSelection then skips finishing the composition once and clears the flag;
     * while set, that update also does not count down pendingCommitCount.
     */
    private boolean skipNextSelection;

    /**
     * Twenty-six null entries used as the kana table for the priority popup when the engine
     * returns no table.
     */
    private static final String[] emptyStrings = new String[26];

    static
    {
        Arrays.fill(emptyStrings, null);
    }

    /**
     * Input method interface that records the token handed to the service before delegating, so
     * showSoftInputIfNeeded can use it; onCreateInputMethodInterface returns an instance of it.
     */
    class ImeInterface extends InputMethodImpl
    {
        @Override
        public void attachToken(IBinder token)
        {
            inputToken = token;
            super.attachToken(token);
        }
    }

    public BaseAtokInputMethodService()
    {
        // Publishes this object to the static getInstance as soon as it is constructed, before
        // onCreate runs.
        instance = this;
    }

    public EmojiCacheFactory getEmojiData()
    {
        return emojiEngine;
    }

    public EmojiCache.GlyphTableType getEmojiMode()
    {
        // Always the DEFAULT glyph table, whatever the editor or settings.
        return EmojiCache.GlyphTableType.DEFAULT;
    }

    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface()
    {
        return new ImeInterface();
    }

    public static BaseAtokInputMethodService getInstance()
    {
        // Null until the first service object has been constructed.
        return instance;
    }

    public KeyboardSettings getSettings()
    {
        // Created on first use and kept for the service's lifetime; refreshSettings reloads its
        // preferences in place rather than replacing it.
        if (settings == null)
            settings = new KeyboardSettings(this);
        return settings;
    }

    /**
     * 設定情報の再取得
     */
    public void refreshSettings()
    {
        // Reloads preferences into the existing settings object, so getSettings must have run
        // first. The engine wrapper, keyboard state, view visibility, input view and direct-input
        // history are then refreshed from it.
        settings.loadPreferences(this);
        engineWrapper.applySettings(settings);
        // The keyboard helper is skipped until a view manager has supplied it.
        if (keyboard != null)
            keyboard.clearState(false);
        // Makes the platform call onEvaluateInputViewShown again, which pushes the
        // keyboard-enabled setting into keyboard.setInputFocus.
        updateInputViewShown();

        if (inputView != null)
            inputView.refresh();

        directInput.loadHistory(this);
    }

    /**
     * 入力状態を取得.
     *
     * @return 入力状態
     */
    public AtokEngine.InputState getInputState()
    {
        AtokEngine.InputState state;
        {
            // Returns BEFORE_INPUT while no session is ready, so callers can compare without one.
            if (!engineWrapper.isReady()) // 変換処理中でない場合
                state = AtokEngine.InputState.BEFORE_INPUT;
            else
                state = engine.getInputState();
        }
        return state;
    }

    /** Returns the last character of the preedit text, or '\0'. */
    public char getPreeditTailChar()
    {
        char ret = '\0';
        {
            if (!engineWrapper.isReady()) // 変換処理中でない場合
                return ret;
            // A last code at or above 32 sets isHardware. With a focused range and no such code
            // the tail is read from the focus directly. Otherwise the cursor is stepped left to
            // read the character before it and then stepped back.
            boolean isHardware = (lastKeyCode >= ' ') ? true : false;
            if ((engine.getFocusLength() > 0) && !isHardware)
                ret = engineWrapper.getTailChar();
            else if (engine.moveCursorLeft())
            {
                // When moveCursorLeft fails, as at the start of the preedit, the result is '\0';
                // on success the cursor is moved right again so the engine cursor ends where it
                // started.
                ret = engineWrapper.getTailChar();
                engine.moveCursorRight();
            }
            else
                ret = '\0';
        }

        return ret;
    }

    /** Is the IME enabled for the hardware keyboard? */
    public boolean isImeEnabled()
    {
        return imeEnabled;
    }

    /** 外部キーボードが接続されているかの確認 */
    public boolean hasHardwareKeyboard()
    {
        return hardwareKeyboardTracker.isConnected();
    }

    /** 外部キーボードが有効（接続＆ソフトキーボード非表示）になっているかの確認 */
    public boolean isHardwareKeyboardActive()
    {
        // True only when a hardware keyboard is connected and softKeyboardHidden is false; the
        // 12-key and QWERTY checks below build on it.
        return (!softKeyboardHidden && hardwareKeyboardTracker.isConnected());
    }

    public boolean isHardwareQwerty()
    {
        // Also requires the configuration to report a QWERTY keyboard; setKanjiMode forces romaji
        // conversion whenever this is true.
        return (isHardwareKeyboardActive() && getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY);
    }

    /** 12Keyが有効になっているかの確認 */
    public boolean isHardware12KeyActive()
    {
        // Unlike isHardware12Key, this also requires the hardware keyboard to be active, so a
        // 12-key configuration alone does not change key handling.
        if (!isHardwareKeyboardActive())
            return false;
        return isHardware12Key();
    }

    public boolean isToggleKeyCode(int keyCode)
    {
        // Only -84 and -83 count. onKeyDownInner consumes these two codes without acting, and
        // onKeyUp handles -84 through getConvertKeyCode and -83 through getBackKeyCode.
        switch (keyCode)
        {
            case -84:
            case -83:
                return true;

            default:
                break;
        }

        return false;
    }

    public boolean isHardware12Key()
    {
        // Reads the configuration only; it does not check whether a keyboard is connected or
        // active.
        return (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_12KEY);
    }

    @Override
    public void onCreate()
    {
        LogGuard.checkObjectWarn(this, "onCreate");

        // The receiver is registered before super.onCreate and the engine set-up, for the shutdown
        // broadcast only.
        systemEventReceiver = new SystemEventReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(systemEventReceiver, filter);

        // Start the connection of local process service
        bindService(new Intent(getApplicationContext(), AtokSyncService.class), syncConnection, Context.BIND_AUTO_CREATE);
        // Each binding uses its own ServiceConnection field, which sets or clears the matching
        // service reference; all three are unbound together in onDestroy.
        bindService(new Intent(getApplicationContext(), DownloadDictionaryService.class), dictionaryConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(getApplicationContext(), KeywordExpressService.class), keywordConnection, Context.BIND_AUTO_CREATE);

        super.onCreate();
        try
        {
            // The configuration is parsed once and kept in engineData, so a repeated onCreate goes
            // straight to initialising the wrapper with it.
            if (engineData == null)
            {
                InputStream in = getResources().openRawResource(R.raw.atokengine);
                engineData = PropertiesEngineConfig.create(in);
                in.close();
            }
            // The wrapper starts with both learning options off; resetEngineForInput sets them per
            // editor when input starts.
            engineWrapper.initialize(this, engineData);
            engineWrapper.setLearningOptions(false, false);

            // The operator from settings is mapped to a carrier code that the engine is
            // initialised with.
            int carrier = DeviceProfile.toCarrierCode(getSettings().getOperator());
            engine.initOperator(carrier);
        }
        catch (IOException e)
        {
            // An I/O failure is reported only through this assertion; execution then continues to
            // the history load below.
            assert false : "onCreate failed " + e.getLocalizedMessage();
        }

        // Passes the static instance, which the constructor has already set to this service.
        directInput.loadHistory(instance);
    }

    @Override
    public void onInitializeInterface()
    {
        LogGuard.checkObjectWarn(this, "onInitializeInterface");

        // Settings are pushed into the wrapper on every interface initialisation, before the width
        // check below can return early.
        engineWrapper.applySettings(getSettings());

        if (inputView != null)
        {
            // With a view already created, an unchanged maximum width returns before the keyboard
            // helper is re-read. A new width is stored and the view's visibility is re-evaluated.
            int width = getMaxWidth();
            if (width == lastMaxWidth)
                return;
            lastMaxWidth = width;
            updateInputViewShown();
        }
        // When the manager already exists its helper is still fetched again below.
        if (viewManager == null)
            viewManager = new InputViewManager(this);

        keyboard = viewManager.getInputModeHelper();
    }

    @Override
    public View onCreateInputView()
    {
        LogGuard.checkObjectWarn(this, "onCreateInputView");
        // Logging is switched on only when a view manager already existed as the view is created.
        LogGuard.setLogging(viewManager != null);
        // Creates the manager and its helper if onInitializeInterface has not done so yet.
        if (viewManager == null)
        {
            viewManager = new InputViewManager(this);
            keyboard = viewManager.getInputModeHelper();
        }
        // A fresh view is built each time and bound to the shared popup manager, and candidateView
        // is re-read from it so the two stay paired.
        inputView = viewManager.initInputView(this, candidatePopupManager);
        candidateView = inputView.getCandidateView();
        return inputView;
    }

    @Override
    public View onCreateExtractTextView()
    {
        LogGuard.checkObjectWarn(this, "onCreateExtractTextView");
        return super.onCreateExtractTextView();
    }

    /**
     * ローマ字漢字変換とかな漢字変換の切り替え.
     *
     * @param engineMode 1 のときローマ字漢字変換.
     * @param settingMode 未使用.
     */
    public void setKanjiMode(int engineMode, int settingMode)
    {
        // engineMode 1 or an active hardware QWERTY keyboard selects romaji input, but an active
        // hardware 12-key keyboard always forces kana.
        boolean isRomanKanji = (engineMode == 1 || isHardwareQwerty());
        if (isHardware12KeyActive())
            isRomanKanji = false;
        AtokEngine.KanjiMode mode = (isRomanKanji)
                ? AtokEngine.KanjiMode.ROMAN
                : AtokEngine.KanjiMode.KANA;
        // Only a real change acts: any composition is committed with commitAll(true) first, so the
        // switch never happens in the middle of a composition.
        if (engineWrapper.getRomajiMode() != mode)
        {
            LogGuard.checkObjectTag(this, "setKanjiMode : " + isRomanKanji);
            {
                if (engineWrapper.isComposing())
                {
                    commitAll(true);
                }
                engineWrapper.setRomajiMode(mode);
            }
        }
    }

    public boolean isWordRegisterTextRead()
    {
        // True only when the editor's private IME options begin with the given marker string; null
        // options give false. It calls getCurrentInputEditorInfo without a null check, so an
        // editor must be attached.
        String privateOptions = getCurrentInputEditorInfo().privateImeOptions;
        return (privateOptions == null)
                ? false
                : privateOptions.startsWith("ATOK_WordRegister_TextRead");
    }

    /**
     * 入力モードの変更.
     *
     * @param engineMode ソフトウエアキーボード時の入力タイプ.
     * @param settingMode サービス設定時の入力タイプ.
     */
    public void setInputMode(int engineMode, int settingMode)
    {
        KeyboardSettings settings = getSettings();
        // For settingMode 1 and 4 the flag is forced true; for other modes it comes from the
        // editor's private options.
        boolean isWordRegisterTextRead = (settingMode != 1 && settingMode != 4 ? isWordRegisterTextRead() : true);

        {
            // settingMode 2 and 3 select Japanese and 1 and 4 select English; other modes leave
            // the language as it is. A composition in a different language is committed before
            // switching.
            if (settingMode == 3 || settingMode == 2 || settingMode == 1 || settingMode == 4)
            {
                AtokEngine.InputLanguage language = (settingMode != 3 && settingMode != 2)
                        ? AtokEngine.InputLanguage.ENGLISH
                        : AtokEngine.InputLanguage.JAPANESE;
                if (engineWrapper.isComposing() && engineWrapper.getInputLanguage() != language)
                    commitAll(true);
                engineWrapper.setInputLanguage(language);
            }

            // Number input is disabled only when engineMode is 3 and the multitap setting is also
            // 3.
            boolean dsable = (engineMode == 3 && settings.getMultitapMode() == 3);
            engineWrapper.setNumberInputDisabled(dsable);
            // The mode, the half-width space setting and the text-read flag are applied together;
            // the state checked next then decides which list is shown.
            engineWrapper.applyInputMode(settingMode, settings.getForceHalfSpace(), isWordRegisterTextRead);

            // Before input and before conversion the prediction list is rebuilt; any converting
            // state refreshes the conversion candidates instead.
            AtokEngine.InputState state = engine.getInputState();
            if (state == AtokEngine.InputState.BEFORE_INPUT)
            {
                initPredictions();
            }
            else if (state == AtokEngine.InputState.BEFORE_CONVERT)
            {
                initPredictions();
            }
            else
            {
                updateCandidates();
            }

            // Learning is only ever turned off here: setLearningMode(false) runs when the learning
            // setting is off or the editor is a text password field, and an enabled learning mode
            // is left as it was.
            boolean shouldAutoCap = settings.getLearningEnabled();
            EditorInfo info = getCurrentInputEditorInfo();
            if (info != null && (info.inputType & InputType.TYPE_MASK_CLASS)
                    == InputType.TYPE_CLASS_TEXT)
            {
                int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
                switch (variation)
                {
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        shouldAutoCap = false;
                        break;
                }
            }

            if (!shouldAutoCap)
                setLearningMode(false);
        }
    }

    /**
     * ステータスアイコンの表示.
     *
     * @param a_input_mode 入力モードのアイコン
     */
    public void updateStatusIcon(int a_input_mode)
    {
        // The icon is shown only while an editor is attached.
        if (getCurrentInputEditorInfo() != null)
        {
            showStatusIcon(a_input_mode);
        }
    }

    /**
     * 候補選択.
     */
    private void updateCandidates()
    {
        LogGuard.checkObjectWarn(this, "updateCandidates");
        // While composing, candidates are fetched only in the CANDIDATES state; in other composing
        // states strs stays null and pos stays -1. Any scheduled prediction refresh is cancelled
        // and predictions dropped, so handleCandidateSelect moves conversion candidates from here
        // on.
        if (engineWrapper.isComposing())
        {
            int pos = -1;
            String[] strs = null;

            AtokEngine.InputState state = engine.getInputState();
            if (state == AtokEngine.InputState.CANDIDATES)
            {
                currentCandidates = engine.getCandidateList();
                strs = (currentCandidates != null) ? currentCandidates.getCandidates()
                                                   : null;
                pos = engine.getCurrentCandidateIndex();
            }

            // The diff-based connection is not sent the composing text from here; every other
            // connection gets the editor text refreshed before the list is drawn.
            if (!(composition instanceof AtokInputConnection.DiffInputConnection))
            {
                updateComposingText();
            }

            setSuggestions(strs, false, pos, false);
            if (predictionHandler != null)
            {
                predictionHandler.removeMessages(0);
                predictionHandler = null;
            }
            predictions = null;
        }
        else
        {
            // With no composition, setSuggestions is called with null through the candidate
            // branch, so it draws from whatever currentCandidates still holds.
            setSuggestions(null, false, 0, false);
        }
    }

    /**
     * Holds the delayed prediction refresh scheduled by handleCharacter; message 0 is the only one
     * used. Paths that rebuild or clear predictions remove that message and null the field. The
     * handler checks the field before acting, so a removed or replaced handler does nothing.
     */
    private Handler predictionHandler;

    /**
     * 予測候補.
     */
    public void initPredictions()
    {
        LogGuard.checkObjectWarn(this, "initPredictions");

        if (predictionHandler != null)
        {
            predictionHandler.removeMessages(0);
            predictionHandler = null;
        }

        AtokEngine.InputState inputState = engine.getInputState();
        // Predictions are cleared when nothing is typed and the connection has no pending text, or
        // when the keyboard helper reports that the keyboard is needed. Otherwise focus is reset
        // to -1 and the wrapper is asked for predictions for the current editor.
        if (inputState == AtokEngine.InputState.BEFORE_INPUT && !hasComposingText())
        {
            clearPredictions();
        }
        else if (keyboard.isKeyboardNeeded())
        {
            clearPredictions();
        }
        else
        {
            predictionIndex = -1;

            predictions = engineWrapper.getPredictions(getCurrentInputEditorInfo());

            // A null or empty result clears the list, so predictions is always either null or
            // non-empty; movePrediction depends on a non-zero length.
            if (predictions == null || predictions.length == 0)
            {
                clearPredictions();
            }
            else
            {
                setSuggestions(predictions, true, predictionIndex, false);
            }
        }
    }

    /**
     * Maximum width last seen by onInitializeInterface; an unchanged width lets it return early.
     */
    protected int lastMaxWidth;

    /**
     * @param strs 候補文字列
     * @param isPrediction 予測かどうか
     * @param a_current_index フォーカスの位置
     * @param must_draw 再描画するかどうか
     */
    private void setSuggestions(String[] strs, boolean isPrediction, int a_current_index, boolean must_draw)
    {
        LogGuard.checkObjectWarn(this, "setSuggestions a_current_index:" + a_current_index);
        if (candidateView != null)
        {
            // Predictions are drawn as plain strings. Conversion candidates are drawn with the
            // reading and suffix offsets of currentCandidates, or reset with null arguments and
            // index 0 when there is no list.
            if (isPrediction)
            {
                candidateView.setCandidates(strs, a_current_index, must_draw);
            }
            else
            {
                if (currentCandidates != null)
                {
                    candidateView.setCandidatesWithOffsets(
                            currentCandidates.getReading(),
                            strs, currentCandidates.getSuffixOffsets(),
                            a_current_index,
                            must_draw);
                }
                else
                {
                    candidateView.setCandidatesWithOffsets(null, null, null, 0, must_draw);
                }
            }
        }
    }


    /**
     * キーボードの表示状態の更新.
     */
    public void refreshKeyboardState()
    {
        // Re-applies caps and restarts the input view for the current editor; updateKeyboardState
        // does nothing until editor, view and connection all exist.
        updateKeyboardState(getCurrentInputEditorInfo());
    }

    /**
     * 確定前文字列の更新.
     */
    private void updateComposingText()
    {
        if (composition != null)
        {
            // Any composing-text update marks the session as having input, which
            // onFinishInputView, onDestroy and resetEngineState pass to finishSession.
            learningEnabled = true;
            // The builder combines the engine state with the pending toggle set, so the character
            // being cycled is part of the text sent to the editor.
            ComposingText composingText = composingBuilder.build(engine, pendingCandidate);
            try
            {
                // For the diff-based connection, when needsReplay reports true for the new text
                // against the last applied one, the next selection update is told to skip its
                // composition check.
                if (composition instanceof AtokInputConnection.DiffInputConnection &&
                    lastComposedText != null &&
                    ((AtokInputConnection.DiffInputConnection)composition).needsReplay(composingText.toString(), lastComposedText.text))
                    skipNextSelection = true;

                // set the value of preedit text.
                composition.applyComposing(composingText);
            }
            catch (AtokException e)
            {
                LogGuard.checkObjectWarn(this, "updateComposingText: catch");
                // restart input to cancel all pending state.
                composition.finishComposingText();
                // -14 is dispatched by handleKey to the delete-all branch, which clears the
                // engine's composition and both lists.
                handleKeyCode(-14, null);
            }
            // Stored even after a failed apply, so the next needsReplay comparison uses the text
            // that was attempted.
            lastComposedText = composingText;
        }
    }

    /** Update the keyboard state for the given editor. */
    private void updateKeyboardState(EditorInfo info)
    {
        LogGuard.checkObjectWarn(this, "updateKeyboardState");
        if ((info != null) && (inputView != null) && (composition != null))
        {
            // With auto-caps on, a non-zero caps mode at the editor's cursor is passed to
            // switchBySeparation as true.
            if (getSettings().getAutoCaps())
            {
                int caps = composition.getCursorCapsMode(info.inputType);
                keyboard.switchBySeparation(caps != 0);
            }
            inputView.startInput(info, false);
        }
    }

    /** Clear the conversion list. */
    private void clearCandidates()
    {
        LogGuard.checkObjectWarn(this, "clearCandidates");
        currentCandidates = null;
        if (candidateView != null)
        {
            // Uses the prediction branch of setSuggestions so the strip is cleared without reading
            // the candidate list just set to null.
            setSuggestions(null, true, 0, false);
        }
    }

    /** Clear the prediction list. */
    private void clearPredictions()
    {
        LogGuard.checkObjectWarn(this, "clearPredictions");

        if (predictionHandler != null)
        {
            predictionHandler.removeMessages(0);
            predictionHandler = null;
        }
        predictions = null;

        if (candidateView != null)
        {
            setSuggestions(null, true, 0, false);
        }
    }

    static boolean shouldAutoSpace(KeyboardSettings a_settings, int info_type)
    {
        // TYPE_NULL keeps the user setting. URI, e-mail, password, number, phone and datetime
        // fields never auto-space.
        boolean auto_space = a_settings.getAutoSpace();

        // Class and variation are masked separately, and variations are only checked inside the
        // text class. For example, a text URI field or any number field gives false, while a plain
        // text field keeps the user setting.
        if (info_type != InputType.TYPE_NULL)
        {
            final int input_type_class = info_type & InputType.TYPE_MASK_CLASS;
            final int input_type_variation = info_type & InputType.TYPE_MASK_VARIATION;

            // Check the input type and variation.
            switch (input_type_class)
            {
                case InputType.TYPE_CLASS_TEXT:
                    switch (input_type_variation)
                    {
                        case InputType.TYPE_TEXT_VARIATION_URI:
                        case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                        case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                        case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                        case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                        case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                            auto_space = false;
                            break;

                        default:
                            break;
                    }
                    break;

                case InputType.TYPE_CLASS_NUMBER:
                case InputType.TYPE_CLASS_PHONE:
                case InputType.TYPE_CLASS_DATETIME:
                    auto_space = false;
                    break;

                default:
                    break;
            }
        }

        return auto_space;
    }

    private void resetEngineForInput(EditorInfo info)
    {
        // Clears the engine's relation and session state, the candidate list and meta state. It
        // then sets priority, learning options, input mode, learning mode, the emoji filter and
        // dictionaries for the editor's input type.
        KeyboardSettings settings = getSettings();
        {
            // Start the ATOK input session.
            engine.resetRelation();

            engineWrapper.resetSession();

            clearCandidates();

            // metaState belongs to translateKeyDown's meta tracking and starts clean for each
            // editor.
            metaState = 0;
            // should_auto_comp comes from the learning setting and feeds engine.setLearningMode at
            // the end; should_auto_comp_learning is the prediction setting, passed as the first
            // learning option.
            boolean should_auto_comp = settings.getLearningEnabled();
            boolean should_auto_comp_learning = settings.getPredictionEnabled();
            boolean should_auto_space = shouldAutoSpace(settings, info.inputType);

            final int input_type_class = info.inputType & InputType.TYPE_MASK_CLASS;
            final int input_type_text_variation = (info.inputType & InputType.TYPE_MASK_VARIATION);

            // restore priority
            engine.setPriorityMode(AtokEngine.PriorityMode.DEFAULT);
            // TYPE_NULL editors get the prediction setting with input mode OFF, the same as the
            // default branch below.
            if (info.inputType == InputType.TYPE_NULL) // no input
            {
                engineWrapper.setLearningOptions(should_auto_comp_learning, should_auto_space);
                engine.setInputMode(AtokEngine.InputMode.OFF);
            }
            else
            {
                switch (input_type_class)
                {
                    case InputType.TYPE_CLASS_TEXT:
                        // Person-name and postal-address text fields switch the conversion
                        // priority; every other field keeps the DEFAULT set just above.
                        if (input_type_text_variation == InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                            engine.setPriorityMode(AtokEngine.PriorityMode.PERSON);
                        else if (input_type_text_variation == InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
                            engine.setPriorityMode(AtokEngine.PriorityMode.PLACE);

                        // Check the input type text variation.
                        switch (input_type_text_variation)
                        {
                            // URI fields keep the prediction setting. E-mail and password fields
                            // pass false, and password fields also turn learning off. Other text
                            // fields use the prediction setting unless word-register text read is
                            // requested.
                            case InputType.TYPE_TEXT_VARIATION_URI:
                                engineWrapper.setLearningOptions(should_auto_comp_learning, should_auto_space);
                                break;

                            case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                            case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                                engineWrapper.setLearningOptions(false, should_auto_space);
                                break;

                            case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                            case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                            case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                                engineWrapper.setLearningOptions(false, should_auto_space);
                                should_auto_comp = false;   // パスワードは学習しない
                                break;

                            default:
                            {
                                boolean learning = !isWordRegisterTextRead() ? should_auto_comp_learning : false;
                                engineWrapper.setLearningOptions(learning, should_auto_space);
                                break;
                            }
                        }
                        engine.setInputMode(AtokEngine.InputMode.OFF);
                        break;

                    // Number, date-time and phone fields all get the first option false and raw
                    // half-width input, which also makes canConvert false for them.
                    case InputType.TYPE_CLASS_NUMBER:
                    case InputType.TYPE_CLASS_DATETIME:
                        engineWrapper.setLearningOptions(false, should_auto_space);
                        engine.setInputMode(AtokEngine.InputMode.HALF_WIDTH_RAW);
                        break;

                    case InputType.TYPE_CLASS_PHONE:
                        engineWrapper.setLearningOptions(false, should_auto_space);
                        engine.setInputMode(AtokEngine.InputMode.HALF_WIDTH_RAW);
                        break;

                    default:
                        engineWrapper.setLearningOptions(should_auto_comp_learning, should_auto_space);
                        engine.setInputMode(AtokEngine.InputMode.OFF);
                        break;
                }
            }

            // Applied after the switch so the password case above can turn it off.
            engine.setLearningMode(should_auto_comp);

            // 絵文字変換モードの設定
            if (!isEmojiAllowed() && !DeviceUtils.isKitKatOrLater())
            {
                engine.setUnfitCharacterFilter(16);
            }
            else
            {
                engine.setUnfitCharacterFilter(0);
            }
            // Dictionaries are loaded for every new editor; onStartInputView loads them again when
            // its own set-up runs.
            engine.loadDictionaries(this);
        }
    }

    /**
     * Meta key state kept by MetaKeyKeyListener in translateKeyDown and in onKeyUp's meta
     * tracking; reset for each editor.
     */
    private long metaState;

    /**
     * This method is called when input field gets the focus (move focus). Call before {@link #onStartInputView(EditorInfo, boolean)}.
     * Called after {@link #onFinishInput()} when user moves focus from
     * InputField A to InputField B.
     *
     * @param info The information about the target of input.
     * @param restarting Whether restarting or not.
     */
    @Override
    public void onStartInput(EditorInfo info, boolean restarting)
    {
        LogGuard.checkObjectWarn(this, "onStartInput EditorInfo=" + (info.inputType & InputType.TYPE_MASK_CLASS) + " restart=" + restarting);
        super.onStartInput(info, restarting);

        // check whether the current connection can be kept
        if (restarting && (composition != null))
            restarting = composition.rebind(getCurrentInputConnection(), info);

        // A restart keeps the wrapper only if rebind accepts the new connection and editor. A
        // rejected rebind or a fresh start builds a new wrapper and reconfigures the engine. It
        // also clears inputStarted so onStartInputView runs its full set-up.
        if (!restarting)
        {
            modifierState = 0;
            inputStarted = false;
            // update editor and input connection immediately.
            composition = AtokInputConnection.create(getCurrentInputConnection(), info);

            // setup the engine for the editor
            resetEngineForInput(info);
            // The composing builder receives the same editor info that the engine was just reset
            // for.
            composingBuilder.setEditorInfo(info);
        }
        else
        {
            // Cancel the conversion when the input restarts.
            handleKeyCode(-14, null);
            clearCandidates();
            clearPredictions();
        }
        // Outstanding commit echoes belong to the previous editor, so the count restarts at zero
        // on both paths. A restart then keeps the current fullscreen flag, while a fresh start
        // takes the per-orientation setting, which setFullscreenMode may still refuse for this
        // editor.
        pendingCommitCount = 0;

        // Set initial keyboard state based on device type.
        updateKeyboardConnection(getResources().getConfiguration());

        // Set initial application's fullscreen settings.
        setFullscreenMode(restarting ?
                fullscreen :
                getSettings().getAutoFullscreen(getResources().getConfiguration().orientation));

        // show software-keyboard for direct input
        if (!restarting && isDirectInputInfo(info))
        {
            // A fresh start on the editor that a direct-input app was opened from asks for the
            // soft keyboard; onStartInputView commits the returned text later.
            showSoftInputIfNeeded();
        }

        LogGuard.checkObjectWarn(this, "onStartInput - end");
    }

    /**
     * This method is called when input field gets the focus.
     * Call after {@link #onStartInput(EditorInfo,boolean)}.
     *
     * @param info The information about the target of input.
     * @param a_restarting Whether restarting or not.
     */
    @Override
    public final void onStartInputView(EditorInfo info, boolean a_restarting)
    {
        LogGuard.checkObjectWarn(this, "onStartInputView - start: " + a_restarting);
        super.onStartInputView(info, a_restarting);

        // A restart of an already started view changes nothing; every other call repeats the
        // set-up.
        if (inputStarted && a_restarting)
        {
            // NOP
        }
        else
        {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            boolean is_secure = DeviceUtils.isTextEditor(info);
            boolean is_locked = (km != null && km.inKeyguardRestrictedInputMode());

            if (!is_secure && !is_locked)
            {
                // License and first-run screens are only started when DeviceUtils.isTextEditor
                // is false and keyguard input is not restricted.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(this.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);

                // License agreement and first-run steps.
                if (!isLicensedUser(prefs, info))
                {
                    // Without agreement the hardware tracker is reset and the window hidden;
                    // isLicensedUser has already started the licence activity when the stored
                    // value is 0.
                    hardwareKeyboardTracker.reset();
                    requestHideSelf(0);
                    return;
                }
                else if (handleFirstRun(prefs))
                {
                    // handleFirstRun returns true when it showed a dialog or started the import
                    // activity, so the window hides and inputStarted stays false.
                    requestHideSelf(0);
                    return;
                }
            }

            // The tracker is refreshed from settings and the configuration before the keyboard
            // loads its state.
            hardwareKeyboardTracker.update(getSettings(), getResources().getConfiguration());
            modifierState = 0;

            // onStartInput normally creates the wrapper already; this covers a view start that
            // arrives without one.
            if (composition == null)
                composition = AtokInputConnection.create(getCurrentInputConnection(), info);

            // Toggle input never carries over from the previous field.
            pendingCandidate = lastCandidate = null;

            // Everything below, including setting inputStarted, needs the input view; without it
            // the next call repeats the whole set-up.
            if (inputView != null)
            {
                candidatePopupManager.hidePopup();
                keyboard.loadState();

                // Shows or hides the soft keyboard to match the hardware keyboard before the
                // keyboard state is applied to the editor.
                refreshHardwareKeyboardState();

                // Number, phone and date-time fields skip the caps update, but the view still gets
                // startInput just below.
                switch (info.inputType & InputType.TYPE_MASK_CLASS)
                {
                    case InputType.TYPE_CLASS_NUMBER:
                    case InputType.TYPE_CLASS_PHONE:
                    case InputType.TYPE_CLASS_DATETIME:
                        break;

                    default:
                        updateKeyboardState(info);
                        break;
                }
                if (inputView != null)
                {
                    inputView.startInput(info, false);
                    inputView.closeKeyboard();
                }

                setFullscreenMode(getSettings().getAutoFullscreen(getResources().getConfiguration().orientation));

                // When this editor is the target saved by commitWithDirect and text came back, the
                // text is committed after getCommitDelay. The timer is a daemon timer that posts
                // to the UI handler, and a new schedule cancels the previous one.
                if (isDirectInputInfo(info))
                {
                    if (hasPendingDirectText())
                    {
                        if (mushroomTimer != null)
                            mushroomTimer.cancel();
                        mushroomTimer = new Timer(true);
                        mushroomTimer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The target is cleared first, so the result is committed
                                        // only once even if another view start follows; the text
                                        // goes in as one batch edit and the shared result is reset
                                        // to null.
                                        if (AtokDirect.hasEditorTarget() && composition != null)
                                        {
                                            AtokDirect.clearEditorTarget();
                                            composition.beginBatchEdit();
                                            composition.commitText(AtokDirect.replaceResult, 1);
                                            composition.endBatchEdit();
                                            LogGuard.checkObjectWarn(this,"mushroom commit " + AtokDirect.replaceResult);
                                            AtokDirect.replaceResult = null;
                                        }
                                    }
                                });
                            }
                        }, getCommitDelay());
                    }
                    else
                    {
                        // No text came back, so the saved target is dropped.
                        AtokDirect.clearEditorTarget();
                    }
                }

                // Dictionaries are reloaded on every full view start.
                engine.loadDictionaries(this);

                // The bound services are told about the start only once their connections have
                // delivered them.
                if (syncService != null)
                    syncService.onInputStarted();
                if (keywordService != null)
                    keywordService.onInputStarted();

                // Marks the set-up as done; a later restart with the same view skips it.
                inputStarted = true;

                LogGuard.checkObjectWarn(this, "onStartInputView - end");
            }
        }
    }

    private int getCommitDelay()
    {
        // 100 ms before Jelly Bean and 300 ms from Jelly Bean on.
        return DeviceUtils.isBeforeJellyBean() ? 100 : 300;
    }

    /**
     * This method is called just before window is hidden. Call before {@link #onFinishInput()}.
     *
     * @param a_finishing Whether finishing or not.
     */
    @Override
    public void onFinishInputView(boolean a_finishing)
    {
        LogGuard.checkObjectDebug(this, "onFinishInputView");
        // Emoji bitmaps are dropped whenever the view is hidden.
        EmojiBitmapCache.clearCache();
        modifierState = 0;
        // Resets to enabled for the next field; updateKeyboardConnection recalculates it while a
        // hardware keyboard is connected.
        imeEnabled = true;
        keyboard.onFinishInput(a_finishing);
        // The lists are cleared only when they hold data.
        if (currentCandidates != null)
        {
            clearCandidates();
        }
        candidatePopupManager.hidePopup();
        if (predictions != null)
        {
            clearPredictions();
        }

        if (inputView != null)
            inputView.closeKeyboard();

        inputStarted = false;
        skipNextSelection = false;
        lastComposedText = null;

        // The engine session ends with whether any composing text was produced, then the flag
        // starts over; onDestroy and resetEngineState use the same pair of steps.
        engineWrapper.finishSession(learningEnabled);
        learningEnabled = false;

        // stop the direct input
        directInput.saveHistory(this);

        super.onFinishInputView(a_finishing);
    }

    /**
     * This method is called after {@link #onFinishInputView(boolean)}
     * when user moves focus from InputField A to InputField B.
     */
    @Override
    public void onFinishInput()
    {
        LogGuard.checkObjectDebug(this, "onFinishInput");
        // Unlike onFinishInputView, this leaves the engine session and the lists alone.
        modifierState = 0;

        if (inputView != null)
            inputView.closeKeyboard();

        inputStarted = false;
        super.onFinishInput();
    }

    @Override
    public void hideWindow()
    {
        super.hideWindow();
        // The status icon is removed whenever the window hides; updateStatusIcon shows it again.
        hideStatusIcon();
    }

    /** destroy the object. */
    @Override
    public void onDestroy()
    {
        LogGuard.checkObjectDebug(this, "onDestroy");

        super.onDestroy();
        if (systemEventReceiver != null)
        {
            unregisterReceiver(systemEventReceiver);
            systemEventReceiver = null;
        }

        // Unbinds the three connections bound in onCreate.
        unbindService(syncConnection);
        unbindService(dictionaryConnection);
        unbindService(keywordConnection);

        // A ready engine has its session reset first; finishSession and release run either way.
        if (engineWrapper.isReady())
        {
            {
                engineWrapper.resetSession();
            }
        }

        engineWrapper.finishSession(learningEnabled);
        learningEnabled = false;
        engineWrapper.release();

        // View references are dropped before the manager tears down the view with the popup
        // manager; keyboard is null afterwards, so handlers that dereference it must not run after
        // this.
        keyboard = null;
        inputView = null;
        candidateView = null;
        if (viewManager != null)
            viewManager.finishInputView(candidatePopupManager);
    }

    @Override
    public void onConfigurationChanged(Configuration a_new_config)
    {
        LogGuard.checkObjectWarn(this, "onConfigurationChanged : " + a_new_config.orientation);

        // Nothing happens, not even super.onConfigurationChanged, until the keyboard helper
        // exists.
        if (keyboard != null)
        {
            if (inputView != null)
            {
                keyboard.onConfigurationChanged(a_new_config);
                viewManager.onConfigurationChanged(a_new_config);
            }

            {
                // Any composition is committed before the platform handles the change.
                if (engineWrapper.isComposing())
                {
                    commitAllTyped();
                }
            }

            super.onConfigurationChanged(a_new_config);

            // Only during started input is the hardware connection re-checked and the soft
            // keyboard shown or hidden to match it.
            if (inputStarted)
            {
                updateKeyboardConnection(a_new_config);

                if (hardwareKeyboardTracker.isConnected())
                {
                    if (KeyboardModels.isHardKeyboardVisible(getSettings(), a_new_config))
                    {
                        if (softKeyboardHidden)
                            showSoftKeyboard();
                    }
                    else if (!softKeyboardHidden)
                    {
                        hideSoftKeyboard();
                    }
                }
            }

            if (inputView != null)
            {
                if (settings != null)
                {
                    // A keyboard type that differs from the applied one, with orientation not
                    // fixed, reloads every setting.
                    if (!settings.isOrientationFixed() && settings.getKeyboardType() != settings.getAppliedKeyboardType())
                    {
                        refreshSettings();
                    }
                }
            }

            setFullscreenMode(getSettings().getAutoFullscreen(a_new_config.orientation));
        }
    }

    protected boolean isLicensedUser(SharedPreferences prefs, EditorInfo info)
    {
        boolean isAgreed = false;

        // Only the stored value 2 returns true. A value of 0 starts the licence activity and
        // returns false, and any other value returns false without starting anything.
        int agreed = prefs.getInt(this.getString(R.string.pref_allowtouse), 0);

        switch (agreed)
        {
            case 2:
                isAgreed = true;
                break;

            case 0:
                launchActivity(LicenseActivity.class);
                break;

            default:
                // NOP
                break;
        }

        return isAgreed;
    }

    private boolean handleFirstRun(SharedPreferences prefs)
    {
        // Returns true when the installed-location dialog was shown or the auto-import activity
        // started. Otherwise it handles release notes or stores the version code and returns
        // false.
        boolean skip = true;

        // The notification dialog that the installation destination has been changed.
        if (false == NotifyInstalledLocationDialog.showIfInstalledOnExternal(this))
        {

            // Assist file auto import.
            boolean doImport = prefs.getBoolean(this.getString(R.string.pref_setting_auto_import), true);
            // The preference is cleared before looking for files, so the import offer happens at
            // most once even when no files are found.
            if (doImport)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(this.getString(R.string.pref_setting_auto_import), false);
                editor.commit();

                String[] importFiles = new PortSettingsHelper(getApplicationContext()).listImportFiles();
                if (importFiles != null && importFiles.length > 0)
                {
                    Intent intent = new Intent(getApplicationContext(), AutoImportSettingsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("atcf", importFiles);
                    startActivity(intent);
                    return skip;
                }
            }

            // release notes
            int old_version = prefs.getInt(this.getString(R.string.pref_version_code), -1);
            // Release notes are shown only when the version changed, and only if they are enabled
            // or a version code was stored before. Otherwise the current version code is just
            // saved.
            if (VersionChecker.isReleaseNoteEnabled() || old_version != -1)
            {
                if (VersionChecker.isVersionUpdated(this))
                    VersionChecker.notifyReleaseNote(this);
            }
            else
            {
                PackageInfo pack_info = null;
                try
                {
                    pack_info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
                // A missing package leaves pack_info null and nothing is saved.
                if (pack_info != null)
                    VersionChecker.saveVersionCode(this, pack_info);
            }

            skip = false;
        }

        return skip;
    }

    /**
     * Update internal states according to the connection (or disconnection) of
     * hardware keyboard.
     */
    private void updateKeyboardConnection(Configuration config)
    {
        // updateKeyboardState reports whether the connection changed. While connected, imeEnabled
        // follows the tracker's per-editor setting.
        boolean update = hardwareKeyboardTracker.updateKeyboardState(getSettings(), config);
        boolean keyboard_connected = hardwareKeyboardTracker.isConnected();

        if (keyboard_connected)
        {
            imeEnabled = hardwareKeyboardTracker.isImeEnabledFor(getCurrentInputEditorInfo());
        }

        if (update)
        {
            // Connect and disconnect toasts appear only on models that are not hard-key models. A
            // disconnection after an auto-hide hides the soft keyboard instead and clears the
            // auto-hide mark. imeEnabled is forced off on any disconnection.
            if (keyboard_connected)
            {
                if (!KeyboardModels.isHardKeyModel())
                    Toast.makeText(this, R.string.keyboard_connected, Toast.LENGTH_LONG).show();
            }
            else
            {
                imeEnabled = false;
                if (hardwareKeyboardTracker.isAutoHidden())
                {
                    hardwareKeyboardTracker.clearAutoHidden();
                    hideSoftKeyboard();
                }
                else if (!KeyboardModels.isHardKeyModel())
                {
                    Toast.makeText(this, R.string.keyboard_disconnected, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void refreshHardwareKeyboardState()
    {
        // With no hardware keyboard the soft keyboard is marked hidden; otherwise settings and the
        // configuration choose between showing and hiding it.
        if (!hardwareKeyboardTracker.isConnected())
        {
            softKeyboardHidden = true;
        }
        else if (KeyboardModels.isHardKeyboardVisible(getSettings(), getResources()
                .getConfiguration()))
        {
            showSoftKeyboard();
        }
        else
        {
            hideSoftKeyboard();
        }
    }

    private void hideSoftKeyboard()
    {
        {
            // Composition is committed so nothing stays composing once the soft keyboard is
            // hidden.
            if (engineWrapper.isComposing())
            {
                commitTyped();
                clearPredictions();
            }
        }

        // The flag is set even without an input view; only the keyboard redraw needs one.
        softKeyboardHidden = true;
        if (inputView != null)
            keyboard.refreshKeyboard();

        refreshKeyboardState();
    }

    private void showSoftKeyboard()
    {
        // Does nothing without a connected hardware keyboard or an input view, so
        // softKeyboardHidden stays as it was in those cases.
        if (!hardwareKeyboardTracker.isConnected())
            return;
        if (inputView != null)
        {
            // An auto-hidden keyboard drops its cached keyboards, and the IME is switched on.
            if (hardwareKeyboardTracker.isAutoHidden())
                keyboard.clearCache();

            // Called before the flag is cleared, so setImeMode still sees a hidden soft keyboard
            // when deciding whether to commit the composition.
            setImeMode(true);

            softKeyboardHidden = false;

            keyboard.refreshKeyboard();

            refreshKeyboardState();
        }
    }

    /**
     * The request of showing the input view.
     *
     * @param a_request_flag Flags of the request.
     * @param a_mode_flag Whether the configuration was changed.
     * @return TRUE
     */
    @Override
    public boolean onShowInputRequested(int a_request_flag, boolean a_mode_flag)
    {
        // The super call runs as part of the log argument; its result is ignored and every show
        // request is accepted.
        LogGuard.checkObjectWarn(this, "onShowInputRequested : " + super.onShowInputRequested(a_request_flag, a_mode_flag));
        if (engineWrapper.isComposing())
        {
        }
        return true;
    }

    /**
     * Completions of the application are not shown.
     *
     * @param info CompletionInfo array.
     */
    @Override
    public void onDisplayCompletions(CompletionInfo[] info)
    {
        LogGuard.checkObjectWarn(this, "onDisplayCompletions");
    }

    /**
     * Cursor position inside the preedit relative to its end: 0 at the end and negative after left
     * moves, never below minus the preedit length. For example, with a three-character preedit,
     * four left moves leave -3. onUpdateSelection passes it to ImUtilities.moveCursor, and it
     * resets to 0 when composition ends or conversion starts.
     */
    private int candidateCursorOffset;
    /**
     * Commits whose selection updates have not arrived yet. commitPartly, commitAll and undo each
     * add one. onUpdateSelection removes one per update unless skipNextSelection is set, and while
     * the count is above zero a cursor jump does not finish the composition.
     */
    private int pendingCommitCount;

    /**
     * Keep the editor's cursor position in sync with the engine.
     *
     * @param oldSelStart Start position of old selection.
     * @param oldSelEnd End position of old selection.
     * @param newSelStart Start position of new selection.
     * @param newSelEnd End position of new selection.
     * @param candidatesStart Start position of candidate.
     * @param candidatesEnd End position of candidate.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd)
    {
        LogGuard.checkObjectTag(this, "onUpdateSelection : old[" + oldSelStart + "," + oldSelEnd + "]"
                + "  new[" + newSelStart + "," + newSelEnd + "]"
                + "  cnd[" + candidatesStart + "," + candidatesEnd + "]");

        boolean isCursorChanged = (oldSelStart != newSelStart ||
                oldSelEnd != newSelEnd);

        // super runs only when the selection really moved; updates that only change the composing
        // span stay internal.
        if (isCursorChanged)
        {
            super.onUpdateSelection(oldSelStart, oldSelEnd,
                                    newSelStart, newSelEnd,
                                    candidatesStart, candidatesEnd);
        }

        if (engineWrapper.isComposing())
        {
            // The composition is abandoned only when the editor reports no composing span and no
            // commit echo is pending. The field must also not be a password, number or date-time
            // field, and the hardware keyboard must be inactive or the IME off.
            if (candidatesStart < 0 && candidatesEnd < 0 &&
                pendingCommitCount == 0 && !isSecureFieldCheck() &&
                (!isHardwareKeyboardActive() || !imeEnabled))
            {
                EditorInfo info = getCurrentInputEditorInfo();
                // Editors from the package named here are exempt from finishing the composition.
                boolean isChrome =
                        (info == null) ? false :
                        "com.android.chrome".equals(info.packageName);
                // If the preedit no longer ends at the new cursor, it is finished in the editor,
                // the engine cleared with -14 and any popup dismissed. A set skipNextSelection
                // lets exactly one such update through.
                if (!skipNextSelection && !isChrome && !isComposingAtCursor(newSelEnd))
                {
                    composition.finishComposingText();
                    handleKeyCode(-14, null);
                    dismissCandidatePopup();
                    return;
                }
                skipNextSelection = false;
            }

            // A collapsed cursor inside a reported composing span is handed to
            // ImUtilities.moveCursor with the offset; the text is re-sent only when the engine
            // cursor moved.
            if (isCursorChanged && newSelStart == newSelEnd && candidatesStart >= 0)
            {
                if (ImUtilities.moveCursor(this, engine, candidatesStart, candidatesEnd,
                        newSelStart, candidateCursorOffset))
                {
                    updateComposingText();
                }
            }
        }
        else
        {
            candidateCursorOffset = 0;
        }

        if (pendingCommitCount > 0 && !skipNextSelection)
        {
            pendingCommitCount--;
        }

        {
            // With no span both ends are -1, so a focus offset of 0 also resets the offset; with
            // span 5 to 8 a focus offset of 3 resets it.
            if (engine.getFocusOffset() == candidatesEnd - candidatesStart)
                candidateCursorOffset = 0;
        }
    }

    private boolean isComposingAtCursor(int cursor)
    {
        boolean isComposing = false;
        {
            CharSequence text = engine.getPreedit();
            int textLength = (text != null ? text.length() : 0);
            ExtractedText selection = composition.getExtractedText(new ExtractedTextRequest(), 0);
            int selectionEnd = (selection != null ? selection.selectionEnd : 0);
            // The preedit ends at the cursor when its length equals the distance from the cursor
            // to the editor's selection end. For example, a three-character preedit with selection
            // end 10 gives true for cursor 7 and false for cursor 10; missing text or extraction
            // counts as 0.
            isComposing = textLength == selectionEnd - cursor;
        }
        return isComposing;
    }

    /**
     * call when key event came from physical keyboard
     */
    private boolean translateKeyDown(int keyCode, KeyEvent event)
    {
        LogGuard.checkObjectWarn(this, "translateKeyDown");
        // The meta state is updated with the key down before the character is read, then adjusted
        // as MetaKeyKeyListener expects after each keypress.
        metaState = MetaKeyKeyListener.handleKeyDown(metaState, keyCode, event);
        int c = event.getUnicodeChar();
        metaState = MetaKeyKeyListener.adjustMetaAfterKeypress(metaState);
        // A key with no character, or a missing connection, is left unhandled.
        if (c == 0 || composition == null)
        {
            return false;
        }
        // strip the combining accent flag
        if ((c & 0x80000000) != 0)
            c &= 0x7fffffff;
        // Shift is applied by upper-casing, and the result goes through handleKeyCode as a
        // positive code, so handleKey types it through handleCharacter.
        if (event.isShiftPressed())
        {
            c = Character.toUpperCase(c);
        }
        handleKeyCode(c, null);
        return true;
    }

    /**
     * The action of Back Key.
     */
    private boolean handleBackKey(KeyEvent event)
    {
        boolean result = true;

        LogGuard.checkObjectWarn(this, "onBackKeyDown");
        // A focused prediction is unfocused first and the key consumed.
        if (consumePredictionFocus())
        {
            result = true;
        }
        else if (engine.getInputState() != AtokEngine.InputState.BEFORE_INPUT)
        {
            // While composing, Back deletes everything only if the setting asks for it; without
            // the setting the key is still consumed with nothing done.
            if (settings.getBackKeyDelete())
            {
                engine.deleteAll();
                lastCandidate = null;
                updateComposingText();
                refreshKeyboardState();
                clearCandidates();
                clearPredictions();
            }
        }
        else
        {
            // With nothing composed, a shown input view gets the key, then the keyboard closes and
            // the window hides if still shown; with no shown view the key goes back to the
            // platform.
            if (inputView != null && inputView.isShown())
            {
                result = inputView.handleBack();
                handleClose();
                if (isInputViewShown())
                    hideWindow();
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    private boolean consumePredictionFocus()
    {
        boolean result;
        // Focus is cleared and true returned only before input or before conversion, with a
        // prediction list and a focused prediction.
        if ((engine.getInputState() == AtokEngine.InputState.BEFORE_INPUT || engine.getInputState() == AtokEngine.InputState.BEFORE_CONVERT)
                && predictions != null && candidateView != null &&
                candidateView.getPredictFocus() != -1)
        {
            predictionIndex = -1;
            candidateView.clearPredictFocus();
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }

    private void movePrediction(int delta)
    {
        // Moves focus with wrap-around. From no focus, a negative delta starts counting at 0 and
        // any other delta focuses the first item: with 4 items, delta -1 gives 3 and delta 3 gives
        // 0. predictions must be non-empty; initPredictions guarantees that whenever it is
        // non-null.
        if (predictionIndex < 0)
        {
            if (delta < 0)
                predictionIndex = 0;
            else
            {
                predictionIndex = -1;
                delta = 1;
            }
        }
        predictionIndex += delta;
        int n = predictions.length;
        while (predictionIndex < 0)
        {
            predictionIndex += n;
        }
        while (predictionIndex >= n)
        {
            predictionIndex -= n;
        }

        setSuggestions(predictions, true, predictionIndex, true);
    }

    private void moveCandidate(int delta)
    {
        {
            // A non-negative delta selects forward by delta and a negative one backward by its
            // magnitude; the list is then fetched again.
            if (delta >= 0)
                engineWrapper.selectNextCandidates(delta);
            else
                engineWrapper.selectPreviousCandidates(-delta);
            updateCandidates();
        }
    }

    void handleCandidateSelect(int position)
    {
        // Predictions take priority over conversion candidates; with neither list the call does
        // nothing.
        if (predictions != null)
            movePrediction(position);
        else if (currentCandidates != null)
            moveCandidate(position);
    }

    @Override
    public boolean onEvaluateFullscreenMode()
    {
        LogGuard.checkObjectWarn(this, "onEvaluateFullscreenMode");

        // The connection is told the current flag each time the platform asks; only
        // setFullscreenMode changes the value.
        if (composition != null)
            composition.reportFullscreenMode(fullscreen);

        return fullscreen;
    }

    /** Relevant to the screen size, check the input view is shown or not. */
    @Override
    public boolean onEvaluateInputViewShown()
    {
        boolean shown = getSettings().getKeyboardEnabled();
        if (shown)
        {
            // The metrics come from the IME window's own display each time.
            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            shown = KeyboardModeController.shouldUseSipKeyboard(getResources(), dm);
        }
        if (keyboard != null)
            keyboard.setInputFocus(shown);

        LogGuard.checkObjectWarn(this, "onEvaluateInputViewShown : " + shown);
        // Always returns true: the computed value only goes to keyboard.setInputFocus and
        // never decides whether the view is shown.
        return true;
    }

    /**
     * Whether hardware keys go through the engine; when false, onKeyDownInner forwards the raw
     * event to the editor. setImeMode and updateKeyboardConnection set it, and it resets to true
     * when the view finishes.
     */
    private boolean imeEnabled = true;

    /**
     * A key is pressed.
     *
     * @param a_key_code Key code.
     * @param a_key_event Key event.
     */
    @Override
    public boolean onKeyDown(int a_key_code, KeyEvent a_key_event)
    {
        boolean ret = false;
        LogGuard.checkObjectWarn(this, "onKeyDown a_key_code = 0x" + Integer.toHexString(a_key_code) + ", scancode = 0x" + Integer.toHexString(a_key_event.getScanCode()));

        // The marker means no key down has been handled yet; onKeyUp hands releases to the
        // platform only while it stands.
        lastKeyDown = 0xF0000000;
        // Translate the key code for the connected hardware keyboard.
        int a_new_keycode = hardwareKeyboardTracker.translateKeyCode(a_key_code, a_key_event);
        // A translated code of 0 leaves the key unhandled. Alt, Shift and keys translating to Ctrl
        // go to handleModifierKey, and all others go to onKeyDownInner with the translated code.
        if (a_new_keycode != 0)
        {
            if (isSpecialKey(a_key_code, a_key_event))
            {
                lastHandledKey = 0xF0000000;
                if (handleModifierKey(a_key_code, a_new_keycode, a_key_event))
                {
                    lastHandledKey = a_key_code;
                    ret = true;
                }
            }
            else
            {
                ret = onKeyDownInner(a_new_keycode, a_key_event);
                if (ret)
                    lastKeyDown = a_key_code;
            }
        }

        return ret;
    }

    private boolean handleModifierKey(int a_key_code, int a_new_keycode, KeyEvent a_key_event)
    {
        // Alt and Shift only record their bit and return whether a composition is active, so they
        // are consumed only while composing. A translated Ctrl key records its bit only with the
        // IME enabled; right Ctrl is then consumed, and left Ctrl and other keys are not.
        boolean ret = engineWrapper.isComposing();
        if (a_key_code == KeyEvent.KEYCODE_ALT_LEFT)
            modifierState |= 0x10000;
        else if (a_key_code == KeyEvent.KEYCODE_ALT_RIGHT)
            modifierState |= 0x20000;
        else if (a_key_code == KeyEvent.KEYCODE_SHIFT_LEFT)
            modifierState |= 0x4000;
        else if (a_key_code == KeyEvent.KEYCODE_SHIFT_RIGHT)
            modifierState |= 0x8000;
        else
        {
            if (imeEnabled)
            {
                if (a_new_keycode == KeyEvent.KEYCODE_CTRL_LEFT)
                    modifierState |= 0x1000;
                else if (a_new_keycode == KeyEvent.KEYCODE_CTRL_RIGHT)
                {
                    modifierState |= 0x2000;
                    return true;
                }
            }
            ret = false;
        }
        return ret;
    }

    private boolean onKeyDownInner(int a_key_code, KeyEvent a_key_event)
    {
        boolean ret = true;

        LogGuard.checkObjectWarn(this, "onKeyDownInner a_key_code = 0x" + Integer.toHexString(a_key_code) + ", scancode = 0x" + Integer.toHexString(a_key_event.getScanCode()));
        // Alt+Space toggles the IME before any other check, even without a ready engine or a shown
        // view.
        if (a_key_code == KeyEvent.KEYCODE_SPACE && a_key_event.isAltPressed())
        {
            setImeMode(!imeEnabled);
        }
        else if (!engineWrapper.isReady() || inputView == null || !isInputViewShown())
        {
            ret = false;
        }
        else
        {
            // A visible popup gets the key first, then the input view; only keys neither consumes
            // reach the switches below.
            BasePopupWindow popupWindow = candidatePopupManager.getVisiblePopup();
            if (popupWindow != null && popupWindow.isShowing())
            {
                ret = popupWindow.handleKeyDown(a_key_code, a_key_event);
            }
            else if (inputView == null || !inputView.onKeyDown(a_key_code, a_key_event))
            {
                {
                    AtokEngine.InputState state = getInputState();

                    // This first switch handles navigation, editing and system keys whatever
                    // imeEnabled is. Keys that break out go on to hardware tracking and then to
                    // raw forwarding or IME handling.
                    switch (a_key_code)
                    {
                        // Consumed here and acted on when released in onKeyUp.
                        case -84:
                        case -83:
                        case KeyEvent.KEYCODE_SWITCH_CHARSET:
                        case KeyEvent.KEYCODE_ZENKAKU_HANKAKU:
                            return ret;

                        // The same code handleKey routes to handleUndo.
                        case -19:
                            handleUndo();
                            return ret;

                        // Ends the input and still passes Home on by returning false.
                        case KeyEvent.KEYCODE_HOME:
                            onFinishInput();
                            return false;

                        case KeyEvent.KEYCODE_BACK:
                            return handleBackKey(a_key_event);

                        // Up sends -15 unless hasAltModifier is true without an active 12-key
                        // keyboard, in which case only lastKeyCode is recorded.
                        case KeyEvent.KEYCODE_DPAD_UP:
                            if (isHardware12KeyActive())
                            {
                                handleKeyCode(-15, null);
                            }
                            else if (!hasAltModifier())
                            {
                                handleKeyCode(-15, null);
                            }
                            else
                            {
                                lastKeyCode = a_key_code;
                            }
                            return ret;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            // On an active 12-key keyboard, Down moves the conversion when
                            // converting or with the keyboard visible, and otherwise focuses the
                            // next prediction.
                            if (isHardware12KeyActive())
                            {
                                if ((engine.getInputState() != AtokEngine.InputState.BEFORE_CONVERT &&
                                     engine.getInputState() != AtokEngine.InputState.BEFORE_INPUT) || viewManager.isKeyboardVisible())
                                    handleKeyCode(-16, null);
                                else
                                    candidateView.focusNextPrediction();
                            }
                            else if (!hasAltModifier())
                            {
                                handleKeyCode(-16, null);
                            }
                            else
                            {
                                lastKeyCode = a_key_code;
                            }
                            return ret;

                        // Off the 12-key keyboard, Left and Right return the cursor move's result,
                        // which is false when nothing is composed, so the editor moves its own
                        // cursor.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (isHardware12KeyActive())
                            {
                                handleKeyCode(-17, null);
                                return ret;
                            }
                            lastKeyCode = a_key_code;
                            return moveCursorLeft();

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (isHardware12KeyActive())
                            {
                                handleKeyCode(-18, null);
                                return ret;
                            }
                            lastKeyCode = a_key_code;
                            return moveCursorRight();

                        // Commits one clause only while composing; before input the key falls
                        // through to normal handling.
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            if (state != AtokEngine.InputState.BEFORE_INPUT)
                            {
                                handleKeyCode(-20, null);
                                return ret;
                            }
                            break;

                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            return false;

                        case KeyEvent.KEYCODE_CLEAR:
                            handleKeyCode(-13, null);
                            return ret;

                        // Swallowed while composing; before input, the second switch returns false
                        // for it when the IME is enabled.
                        case KeyEvent.KEYCODE_TAB:
                            if (state != AtokEngine.InputState.BEFORE_INPUT)
                                return ret;
                            break;

                        // These keys, including the raw code 4237, hide the soft keyboard.
                        case KeyEvent.KEYCODE_SYM:
                        case KeyEvent.KEYCODE_PICTSYMBOLS:
                        case 4237:
                            hideSoftKeyboard();
                            return ret;

                        // Sent as -12, which handleReturn(true) treats as a key event, so the
                        // key-up after a clause commit is swallowed.
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            handleKeyCode(-12, null);
                            return ret;

                        // Sends -13 on an active 12-key keyboard with the delete-alt setting and
                        // -5 otherwise; with hasAltModifier true the key is consumed here and
                        // onKeyUp sends -19 on release.
                        case KeyEvent.KEYCODE_DEL:
                            if (!hasAltModifier())
                            {
                                handleKeyCode(isHardware12KeyActive() && getSettings().getCharDeleteAlt()
                                        ? -13
                                        : -5, null);
                            }
                            return ret;

                        // Swallowed while composing.
                        case KeyEvent.KEYCODE_MENU:
                            if (engine.getInputState() != AtokEngine.InputState.BEFORE_INPUT)
                                return ret;
                            break;

                        default:
                            break;
                    }

                    // Every key reaching here is reported to the tracker, and a connected keyboard
                    // with a hidden soft keyboard gets it shown again.
                    hardwareKeyboardTracker.onKeyEvent(a_key_event, this);

                    if (hardwareKeyboardTracker.isConnected() && !isHardwareKeyboardActive())
                    {
                        showSoftKeyboard();
                    }

                    if (!imeEnabled)
                    {
                        ret = sendKeyEventToInputConnection(a_key_event);
                    }
                    else
                    {
                        switch (a_key_code)
                        {
                            // On an active 12-key keyboard this sends a return when nothing is
                            // composed and -52 to handleCharacter otherwise.
                            case -86:
                                if (isHardware12KeyActive())
                                {
                                    if (!engineWrapper.isComposing())
                                    {
                                        handleReturn(false);
                                        return ret;
                                    }
                                    handleKeyCode(-52, null);
                                    return ret;
                                }
                                break;

                            // Steps the toggle set back while one is active before conversion,
                            // otherwise undoes when the connection has pending text; either way
                            // the key is consumed.
                            case -85:
                                if (isHardware12KeyActive())
                                {
                                    if (engine.getInputState() == AtokEngine.InputState.BEFORE_CONVERT
                                            && hasActiveCandidate())
                                    {
                                        lastCandidate.previous();
                                        handleKey(lastCandidate.current(), null, true, true);
                                        return ret;
                                    }
                                    if (hasComposingText())
                                        handleUndo();
                                    return ret;
                                }
                                break;

                            // On an active 12-key keyboard these keys start or advance toggle
                            // input with the tracker's text for the key; keys without text fall
                            // through.
                            case KeyEvent.KEYCODE_0:
                            case KeyEvent.KEYCODE_1:
                            case KeyEvent.KEYCODE_2:
                            case KeyEvent.KEYCODE_3:
                            case KeyEvent.KEYCODE_4:
                            case KeyEvent.KEYCODE_5:
                            case KeyEvent.KEYCODE_6:
                            case KeyEvent.KEYCODE_7:
                            case KeyEvent.KEYCODE_8:
                            case KeyEvent.KEYCODE_9:
                            case KeyEvent.KEYCODE_STAR:
                            case KeyEvent.KEYCODE_POUND:
                                if (isHardware12KeyActive())
                                {
                                    CharSequence keyText = hardwareKeyboardTracker.getKeyText(a_key_code, this);
                                    if (keyText != null)
                                    {
                                        handleCandidate(new CyclicCharSet(keyText), false);
                                        return ret;
                                    }
                                }
                                break;

                            case KeyEvent.KEYCODE_TAB:
                                if (state == AtokEngine.InputState.BEFORE_INPUT)
                                    return false;
                                break;

                            // Converts when canConvert allows it, otherwise commits with a space;
                            // Shift sends -62 instead of -61.
                            case KeyEvent.KEYCODE_SPACE:
                                handleSpace(a_key_event.isShiftPressed());
                                lastKeyCode = a_key_code;
                                return ret;

                            default:
                                break;
                        }

                        // With a hardware keyboard, tracker commands are tried next. A key that is
                        // not a command is consumed while composing, and stops here untyped when
                        // hasAltModifier is true.
                        if (hardwareKeyboardTracker.isConnected())
                        {
                            if (handleCommandKey(a_key_code, a_key_event))
                                return ret;
                            ret = engineWrapper.isComposing();
                            if (hasAltModifier())
                                return ret;
                        }

                        // All remaining keys are typed through their Unicode character.
                        ret = translateKeyDown(a_key_code, a_key_event);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Enable or disable the IME for the hardware keyboard.
     *
     * @param a_newmode true to enable
     */
    private void setImeMode(boolean a_newmode)
    {
        LogGuard.checkTag("set ime mode: " + a_newmode);
        boolean old_mode = imeEnabled;
        // The IME ends up enabled only when enabling is requested and the tracker allows it for
        // the editor. A change of state, or a hidden soft keyboard with the IME ending disabled,
        // commits any composition first.
        boolean mode_changing =
                (a_newmode && hardwareKeyboardTracker.isImeEnabledFor(getCurrentInputEditorInfo()));

        if (mode_changing != old_mode
                || (softKeyboardHidden && !mode_changing))
        {
            {
                if (engineWrapper.isComposing()) {
                    commitTyped();
                    clearPredictions();
                }
            }
        }

        // Turning the IME on resets the keyboard mode to kana (layout mode 2).
        if (mode_changing)
        {
            keyboard.switchToSymbols();
        }

        imeEnabled = mode_changing;

        // Keyboard state is refreshed only when the mode actually changed.
        if (mode_changing != old_mode)
            refreshKeyboardState();

        // The status icon is updated on every call from the helper's current icon.
        updateStatusIcon(keyboard.getIconResource());
    }

    private boolean handleCommandKey(int keycode, KeyEvent event)
    {
        boolean ret = true;
        int new_keycode = 0;
        // When hasAltModifier is true, 0x1000 is added to the key code before lookup, so modified
        // keys map to separate commands. A command runs while composing; without a composition
        // only -69 runs, and any other command is reported unhandled.
        if (hasAltModifier())
        {
            keycode |= 0x1000;
        }
        new_keycode = hardwareKeyboardTracker.getCommandCode(keycode);
        if (new_keycode != 0)
        {
            if (engineWrapper.isComposing())
            {
                handleKeyCode(new_keycode, null);
            }
            else if (new_keycode == -69)
            {
                handleKeyCode(new_keycode, null);
            }
            else
            {
                ret = false;
            }
        }
        else
        {
            ret = false;
        }

        return ret;
    }

    /**
     * Call when a modifier key is released.
     *
     * @param a_key_code Key code.
     * @param event Key event.
     * @return Whether the matching key down was handled.
     */
    public boolean handleKeyUpEvent(int a_key_code, KeyEvent event)
    {
        // Alt and Shift bits are cleared by raw key code and Ctrl bits by translated code, the
        // same way handleModifierKey set them.
        switch (a_key_code)
        {
            case KeyEvent.KEYCODE_ALT_LEFT:
                modifierState &= ~0x10000;
                break;

            case KeyEvent.KEYCODE_ALT_RIGHT:
                modifierState &= ~0x20000;
                break;

            default:
                break;
        }
        int calledType = hardwareKeyboardTracker.translateKeyCode(a_key_code, event);
        switch (calledType)
        {
            case KeyEvent.KEYCODE_CTRL_LEFT:
                modifierState &= ~0x1000;
                break;

            case KeyEvent.KEYCODE_CTRL_RIGHT:
                modifierState &= ~0x2000;
                break;
        }

        switch (a_key_code)
        {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                modifierState &= ~0x4000;
                break;

            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                modifierState &= ~0x8000;
                break;

            default:
                break;
        }

        // The release counts as handled only if the last modifier key down was consumed.
        return lastHandledKey != 0xF0000000;
    }

    /**
     * @return The key code for the back-type toggle key.
     */
    public int getBackKeyCode()
    {
        // -26 while composing, otherwise -70 with the soft keyboard hidden and -69 with it shown;
        // onKeyUp maps these to convert, show and hide.
        return engineWrapper.isComposing() ? -26
                : (softKeyboardHidden ? -70
                : -69);
    }

    /**
     * @return The key code for the convert key.
     */
    public int getConvertKeyCode()
    {
        // -95 while converting, -98 while composing before conversion, and -97 with no
        // composition. handleKey opens the candidate popup for -95 and the priority popup for -98;
        // onKeyUp never sends -97 and toggles the IME instead.
        if (engineWrapper.isComposing())
        {
            AtokEngine.InputState state = AtokEngine.InputState.BEFORE_INPUT;
            {
                state = engine.getInputState();
            }
            return (state != AtokEngine.InputState.BEFORE_CONVERT &&
                    state != AtokEngine.InputState.BEFORE_INPUT)
                    ? -95
                    : -98;
        }
        else
        {
            return -97;
        }
    }

    /**
     * A key has been released.
     *
     * @param a_key_code Key code.
     * @param a_key_event Key event.
     * @return Whether the key was handled.
     */
    @Override
    public boolean onKeyUp(int a_key_code, KeyEvent a_key_event)
    {
        boolean ret = true;
        LogGuard.checkObjectWarn(this, "onKeyUp");
        // Modifier releases update modifierState and report whether their key down was consumed.
        if (isSpecialKey(a_key_code, a_key_event))
        {
            ret = handleKeyUpEvent(a_key_code, a_key_event);
        }
        else if (pendingEnterUp && (a_key_code == KeyEvent.KEYCODE_ENTER ||
                a_key_code == KeyEvent.KEYCODE_NUMPAD_ENTER))
        {
            // Swallows the Enter release that follows a clause commit, once.
            pendingEnterUp = false;
        }
        else if (a_key_code != KeyEvent.KEYCODE_SPACE || !a_key_event.isAltPressed())
        {
            // Without an engine, a view or a shown view, only a Back release whose key down was
            // handled is claimed.
            if (!engineWrapper.isReady() || inputView == null || !isInputViewShown())
            {
                ret = (lastKeyDown == KeyEvent.KEYCODE_BACK);
            }
            else
            {
                BasePopupWindow popupWindow = candidatePopupManager.getVisiblePopup();
                if (popupWindow != null && popupWindow.isShowing())
                {
                    ret = popupWindow.consumesKey(a_key_code, a_key_event);
                }
                else if (inputView == null || !inputView.onKeyUp(a_key_code, a_key_event))
                {
                    // Dispatches on the translated code; the conversion and back-toggle keys act
                    // here on release rather than on key down.
                    int keyType = hardwareKeyboardTracker.translateKeyCode(a_key_code, a_key_event);

                    switch (keyType)
                    {
                        // A HENKAN release goes to the platform while composing; otherwise it
                        // behaves like -84.
                        case KeyEvent.KEYCODE_HENKAN:
                            if (engineWrapper.isComposing())
                                return false;
                            // fall through
                        case -84:
                        {
                            // With no composition, -97 is not sent and the switch breaks out to
                            // toggle the IME.
                            int convertKeyCode = getConvertKeyCode();
                            if (convertKeyCode != -97)
                            {
                                handleKeyCode(convertKeyCode, null);
                                return ret;
                            }
                            break;
                        }

                        case -83:
                            switch (getBackKeyCode())
                            {
                                case -70:
                                    showSoftKeyboard();
                                    break;

                                case -69:
                                    hideSoftKeyboard();
                                    break;

                                case -26:
                                    {
                                        handleConvert();
                                        refreshKeyboardState();
                                    }
                                    break;

                                default:
                                    break;
                            }
                            return ret;

                        case KeyEvent.KEYCODE_DEL:
                            if (hasAltModifier())
                            {
                                handleKeyCode(-19, null);
                            }
                            return ret;

                        // Charset and zenkaku-hankaku releases break out to toggle the IME.
                        case KeyEvent.KEYCODE_SWITCH_CHARSET:
                        case KeyEvent.KEYCODE_ZENKAKU_HANKAKU:
                            break;

                        default:
                            // Other releases go to the platform only when the matching key down
                            // was not handled; with meta tracking on and a ready engine the meta
                            // state is updated first.
                            if (lastKeyDown == 0xF0000000)
                            {
                                if (hardwareKeyboardTracker.isMetaTracking()
                                        && engineWrapper.isReady())
                                {
                                    metaState = MetaKeyKeyListener.handleKeyUp(metaState, a_key_code, a_key_event);
                                }
                                ret = super.onKeyUp(a_key_code, a_key_event);
                            }
                            return ret;
                    }

                    // toggle the IME for the hardware keyboard
                    setImeMode(!imeEnabled);
                    // After a toggle, a connected keyboard with its soft keyboard hidden gets it
                    // shown again.
                    if (!isHardwareKeyboardActive())
                        showSoftKeyboard();
                }
            }
        }
        return ret;
    }

    /**
     * 文節単位の確定.
     */
    private void commitPartly()
    {
        LogGuard.checkObjectWarn(this, "commitPartly");
        // Commits the focused clause through the wrapper, and one selection echo is expected for
        // it.
        Word word = engineWrapper.commitClause(composition);
        pendingCommitCount++;

        composition.beginBatchEdit();
        try
        {
            // All edits form one batch, and the resulting selection update is told not to finish
            // the remaining composition.
            skipNextSelection = true;
            commitText(word.getText(), 1);
            commitTextReading(word.getReading());

            currentCandidates = null;

            // Remaining clauses get their candidates; once everything is committed, prediction
            // mode follows.
            if (engineWrapper.isComposing())
                updateCandidates(); // go to the next candidates
            else
                initPredictions();  // go to prediction state
        }
        finally
        {
            composition.endBatchEdit();
        }
    }

    /**
     * 強制確定.
     */
    private void commitAllTyped()
    {
        // Commits with the flag false; commitAll(true) is used instead when switching modes or
        // languages.
        commitAll(false);
    }

    private void commitAll(boolean isImeEnabled)
    {
        LogGuard.checkObjectWarn(this, "comitAll");
        // One selection echo is expected; the wrapper commits the whole preedit, and its text and
        // reading are then written inside the same batch.
        pendingCommitCount++;
        composition.beginBatchEdit();
        try
        {
            Word word = engineWrapper.commitAllPreedit(composition, isImeEnabled);
            commitText(word.getText(), 1);
            commitTextReading(word.getReading());
        }
        finally
        {
            composition.endBatchEdit();
        }
    }

    /**
     * 一文字消去.
     *
     * @param a_code -5: backspace, -11 / -13: delete after the cursor
     * @param hasKnownSelection whether a toggle-input candidate was being selected
     */
    private void handleDelete(int a_code, boolean hasKnownSelection)
    {
        LogGuard.checkObjectWarn(this, "handleDelete : " + a_code);
        AtokEngine.InputState state = engine.getInputState();

        // With nothing composed on an active 12-key keyboard whose keyboard is hidden, delete only
        // clears predictions and shows the keyboard.
        if (state == AtokEngine.InputState.BEFORE_INPUT && viewManager != null &&
                !viewManager.isKeyboardVisible() && isHardware12KeyActive())
        {
            clearPredictions();
            viewManager.setKeyboardVisible(true);
        }
        else if (!consumePredictionFocus())
        {
            // Inside a preedit during toggle input, the character left of the cursor is removed.
            // With a focused range, -5 removes left unless the focus offset is 0, and other codes
            // remove right. With no range, -11 removes right, -13 moves right then removes left,
            // and -5 removes left.
            if (state == AtokEngine.InputState.BEFORE_CONVERT)
            {
                if (hasKnownSelection)
                {
                    engine.deleteLeft();
                }
                else if (engine.getFocusLength() > 0)
                {
                    if (a_code == -5 && engine.getFocusOffset() != 0)
                        engine.deleteLeft();
                    else
                        engine.deleteRight();
                }
                else
                {
                    if (a_code == -11)
                        engine.deleteRight();
                    else
                    {
                        if (a_code == -13)
                            engine.moveCursorRight();
                        engine.deleteLeft();
                    }
                }
                updateComposingText();

                if (engineWrapper.isComposing())
                    initPredictions(); // go to prediction state
                else
                    clearPredictions();
            }
            else if (composition != null &&
                    (state == AtokEngine.InputState.BEFORE_INPUT ||
                            state == AtokEngine.InputState.BEFORE_CONVERT))
            {
                // Reached only before input, since the branch above took BEFORE_CONVERT; pending
                // text is reset and the editor text itself is edited.
                commitComposition(false);
                CharSequence endText = composition.getTextAfterCursor(1, 0);
                CharSequence selText = composition.getSelectedText(0);
                boolean hasSel = (selText != null && selText.length() > 0 ? true : false);
                // Forward delete runs for -11 always, and for -13 only when text follows the
                // cursor and nothing is selected; everything else sends a backspace key event.
                boolean do_delete_after =
                        (a_code == -11 ||
                                (a_code == -13 &&
                                        endText != null && endText.length() > 0 && !hasSel));

                if (do_delete_after)
                {
                    composition.deleteSurroundingText(0, 1);
                    // When the removed character was a high surrogate, a following low surrogate
                    // is removed too, so a pair is never split.
                    if (endText != null &&
                            endText.length() > 0 &&
                            Character.isHighSurrogate(endText.charAt(0)))
                    {
                        CharSequence nextText = composition.getTextAfterCursor(1, 0);
                        if ((nextText != null) && (nextText.length() > 0)
                                && Character.isLowSurrogate(nextText.charAt(0)))
                        {
                            composition.deleteSurroundingText(0, 1);
                        }
                    }
                }
                else
                {
                    // Up to 10000 characters before the cursor are read before and after the
                    // backspace, and the removed part goes to appendPending; 'abc' becoming 'ab'
                    // passes 'c'.
                    CharSequence beforeText = composition.getTextBeforeCursor(10000, 1);
                    int beforeLen = (beforeText == null ? 0 : beforeText.length());
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);

                    CharSequence afterDeleteText = composition.getTextBeforeCursor(10000, 0);
                    int newLen = (afterDeleteText != null) ? afterDeleteText.length() : 0;
                    if (beforeLen == 0)
                    {
                        // Do nothing.
                    }
                    else if (beforeLen > newLen)
                    {
                        CharSequence newInput = beforeText.subSequence(newLen, beforeLen);
                        composition.appendPending(newInput);
                    }
                    else
                    {
                        // Check whether a surrogate pair was deleted.
                        if (beforeLen >= 2)
                        {
                            char c0 = beforeText.charAt(beforeLen - 1);
                            char c1 = beforeText.charAt(beforeLen - 2);
                            if (Character.isLowSurrogate(c0) && Character.isHighSurrogate(c1))
                            {
                                CharSequence newInput = beforeText.subSequence(beforeLen-2, beforeLen);
                                composition.appendPending(newInput);
                                return;
                            }
                        }
                        CharSequence newInput = beforeText.subSequence(beforeLen - 1, beforeLen);
                        composition.appendPending(newInput);
                    }
                }
            }
            else
            {
                // Converting state.
                engine.cancelConversion();
                // Converting states cancel the conversion back to the reading and return to
                // predictions.
                updateComposingText();
                initPredictions();
            }
        }
    }

    private void handleInsert(int a_code)
    {
        LogGuard.checkObjectWarn(this, "handleInsert : " + a_code);
        // Only while converting: all conversion is cancelled, the preedit re-sent and predictions
        // rebuilt.
        AtokEngine.InputState state = engine.getInputState();
        if (state == AtokEngine.InputState.BEFORE_INPUT ||
                state == AtokEngine.InputState.BEFORE_CONVERT)
            return;

        engine.cancelAllConversion();
        updateComposingText();
        initPredictions();
    }

    public void deleteSentenceBeforeCursor()
    {
        if (composition == null)  return;

        // At most the 100 characters before the cursor are scanned, from the end.
        CharSequence textBefore = composition.getTextBeforeCursor(100, 0);
        if (textBefore == null || textBefore.length() == 0) return;

        int deleteCount = 0, deletePunctuationCount = 0, deleteSpaceCount = 0;
        // A punctuation mark counts only as the first character; spaces and newlines stop the scan
        // once one was counted; other characters stop it once a space was counted. 'Hi. Bye.'
        // loses 'Bye.' (4 characters), while 'Hi. Bye ' loses only the trailing space.
        scan:
        for (int pos = textBefore.length() - 1; pos >= 0; --pos)
        {
            char c = textBefore.charAt(pos);
            switch (c)
            {
                case '\n':
                case ' ':
                case '\u3000':
                    if (deletePunctuationCount > 0)
                        break scan;
                    ++deleteSpaceCount;
                    ++deleteCount;
                    break;

                case '。':
                case '.':
                case '．':
                case '、':
                case ',':
                case '，':
                case '!':
                case '！':
                case '?':
                case '？':
                    if (deleteCount != 0)
                        break scan;
                    ++deletePunctuationCount;
                    ++deleteCount;
                    break;

                default:
                    if (deleteSpaceCount > 0)
                        break scan;
                    ++deleteCount;
                    break;
            }
        }

        if (deleteCount > 0)
        {
            composition.deleteSurroundingText(deleteCount, 0);
        }

        {
            // Pending text is then reset and the keyboard shown.
            commitComposition(false);
        }

        viewManager.setKeyboardVisible(true);
    }

    public void deleteBeforeCursor()
    {
        if (composition == null)  return;

        // Removes up to 10000 characters before the cursor in one call.
        composition.deleteSurroundingText(10000, 0);
        {
            commitComposition(false);
        }

        viewManager.setKeyboardVisible(true);
    }

    public void deleteAfterCursor()
    {
        if (composition == null) return;

        // Removes up to 10000 characters after the cursor, then resets pending text with the
        // entered flag true.
        composition.deleteSurroundingText(0, 10000);
        {
            commitComposition(true);
        }

        viewManager.setKeyboardVisible(true);
    }

    /** 入力文字列の強制コミット. */
    private void commitTyped()
    {
        LogGuard.checkObjectWarn(this, "commitTyped");
        // Does nothing without a composition; otherwise commits everything and enters prediction
        // mode.
        if (engineWrapper.isComposing())
        {
            commitAllTyped();
            initPredictions();
        }
    }

    private void commitText(CharSequence text, int newCursorPosition)
    {
        LogGuard.checkObjectWarn(this, "commitText");

        // Every commit ends toggle input. inputView is used without a check here, so a view must
        // exist.
        pendingCandidate = null;
        lastCandidate = null;

        composition.commitText(text, newCursorPosition);

        inputView.finishInput();
        refreshKeyboardState();
    }

    public void handleClose()
    {
        LogGuard.checkObjectWarn(this, "handleClose");
        {
            // Any composition is committed before the window hides and the popup and keyboard
            // close.
            commitTyped();
            requestHideSelf(0);
            candidatePopupManager.hidePopup();
            inputView.closeKeyboard();
        }
    }

    private void handleSpace(boolean isShift)
    {
        LogGuard.checkObjectWarn(this, "handleSpace state : " + engine.getInputState());
        // canConvert needs a composition and input mode OFF, so raw-mode number and phone fields
        // commit with a space instead.
        if (canConvert())
        {
            handleConvert();
            refreshKeyboardState();
        }
        else
        {
            handleKeyCode(isShift ? -62 : -61, null);
        }
    }

    private void handleReturn(boolean from_keyevent)
    {
        LogGuard.checkObjectWarn(this, "handleReturn : ");
        // A focused prediction is picked instead of acting as Return.
        if ((candidateView != null) && (predictions != null))
        {
            int index = candidateView.getPredictFocus();
            if (index != -1)
            {
                pickSuggestionManually(index);
                return;
            }
        }

        // While composing only the first clause is committed, and a key-event Enter arms the
        // key-up swallow. With nothing composed, pending text is reset and the editor's default
        // action runs, falling back to an Enter key event.
        if (engineWrapper.isComposing())
        {
            commitPartly();

            // go to prediction state if no conversion anymore
            if (!engineWrapper.isComposing())
                initPredictions();
            if (from_keyevent)
                pendingEnterUp = true;
        }
        else
        {
            commitComposition(true);
            if (!sendDefaultEditorAction(true))
            {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
            }
            refreshKeyboardState();
        }
    }

    private void handleCommitAll()
    {
        LogGuard.checkObjectWarn(this, "handleCommitAll");
        // Commits, clears the conversion list and rebuilds predictions, only while composing.
        if (engineWrapper.isComposing())
        {
            commitAllTyped();
            clearCandidates();
            initPredictions();
        }
    }

    private void handleConvert()
    {
        final AtokEngine.InputState state = engine.getInputState();
        LogGuard.checkObjectWarn(this, "handleConvert state:" + state);

        // Before input, the wrapper's space text is committed directly and pending text reset.
        if (state == AtokEngine.InputState.BEFORE_INPUT)
        {
            // No composing at all, simply commit the text.
            commitText(engineWrapper.getSpaceText(), 1);
            commitComposition(true);
        }
        else
        {
            // Converts forward, stepping once more past a CANDIDATE_EMPTY result.
            engine.convertForward(); // cycle the candidate
            if (engine.getInputState() == AtokEngine.InputState.CANDIDATE_EMPTY)
            {
                engine.convertForward();
            }
            updateCandidates(); // update candidates view
        }

        // Uses the state from before conversion: leaving BEFORE_CONVERT or MOVE_CLAUSE_GAP resets
        // the preedit cursor offset.
        if (state == AtokEngine.InputState.BEFORE_CONVERT ||
                state == AtokEngine.InputState.MOVE_CLAUSE_GAP)
        {
            candidateCursorOffset = 0;
        }
    }

    private void handleUndo()
    {
        if (composition == null)
        {
            return;
        }

        AtokEngine.InputState state = engine.getInputState();

        LogGuard.checkObjectWarn(this, "handleUndo state : " + state);
        // During toggle input before conversion, the toggle set steps back and its character
        // replaces the current one. Otherwise, outside MOVE_CLAUSE_GAP, the committed text is
        // removed from the editor and the engine restores its last commitment if it can. The
        // restored state then picks which list is shown.
        if (state == AtokEngine.InputState.BEFORE_CONVERT && hasActiveCandidate())
        {
            lastCandidate.previous();
            handleKey(lastCandidate.current(), null, true, true);
        }
        else if (state != AtokEngine.InputState.MOVE_CLAUSE_GAP &&
                composition.deleteComposingText())
        {
            if (engine.undoCommitment())
            {
                state = engine.getInputState();

                // The restored text causes a selection update that must not finish the
                // composition, so one more echo is expected.
                pendingCommitCount++;
                updateComposingText();

                if (state == AtokEngine.InputState.CONVERTING ||
                        state == AtokEngine.InputState.MOVE_CLAUSE_GAP)
                {
                    clearPredictions();
                }
                else if (state == AtokEngine.InputState.CANDIDATES)
                {
                    updateCandidates();
                }
                else
                {
                    initPredictions();
                }
            }
            refreshKeyboardState();
        }
    }

    /**
     * Check EDT is password field or not.
     *
     * @return If the panel is password field = true, not = false.
     */
    public boolean isSecureField()
    {
        // Needs an attached editor; only the three text password variations count.
        final EditorInfo info = getCurrentInputEditorInfo();

        // Check the input type and variation.
        int inputType = info.inputType;
        final int input_type_class = inputType & InputType.TYPE_MASK_CLASS;
        final int input_type_text_variation = inputType & InputType.TYPE_MASK_VARIATION;

        return (input_type_class == InputType.TYPE_CLASS_TEXT &&
                (input_type_text_variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        input_type_text_variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                        input_type_text_variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD));
    }

    /**
     * Check whether EDT is a password, number or date/time field.
     *
     * @return true for those fields.
     */
    private boolean isSecureFieldCheck()
    {
        // Wider than isSecureField: number and date-time fields count too. onUpdateSelection and
        // handleCharacter use it.
        final EditorInfo info = getCurrentInputEditorInfo();
        switch (info.inputType & InputType.TYPE_MASK_CLASS)
        {
            case InputType.TYPE_CLASS_TEXT:
                final int variation =
                        (info.inputType & InputType.TYPE_MASK_VARIATION);
                switch (variation)
                {
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        return true;
                    default:
                        break;
                }
                break;
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Input a character.
     *
     * @param c Character or key code.
     * @param keyCodes Key code array.
     * @param a_secure_check_off If true, the field type is not checked.
     */
    private void handleCharacter(int c, int[] keyCodes, boolean a_secure_check_off)
    {
        if (composition != null)
        {
            AtokEngine.InputState state = engine.getInputState();
            LogGuard.checkObjectWarn(this, "handleCharacter state:" + state + ", code:" + c);
            // need_reset is true in any converting state. need_add is true for a preedit in a
            // password, number or date-time field unless the check is turned off.
            boolean need_reset = (state != AtokEngine.InputState.BEFORE_INPUT && state != AtokEngine.InputState.BEFORE_CONVERT);
            boolean need_add = (state == AtokEngine.InputState.BEFORE_CONVERT && isSecureFieldCheck() && !a_secure_check_off);
            boolean result;
            boolean isHardware = (lastKeyCode >= ' ') ? true : false;

            switch (c)
            {
                // The codes -52, -49, -48, -47, -46 and -10 change the tail of the preedit through
                // the wrapper. In a converting state they commit everything and reset pending text
                // instead. Their result is true only for hardware input that the wrapper reports
                // as changed.
                case -52:
                    if (need_reset)
                    {
                        commitAllTyped();
                        composition.resetPending(true);
                        result = false;
                    }
                    else
                    {
                        result = engineWrapper.convertTailDakuten(isHardware) && isHardware;
                    }
                    break;

                case -49:
                case -10:
                    if (need_reset)
                    {
                        commitAllTyped();
                        composition.resetPending(true);
                        result = false;
                    }
                    else
                    {
                        result = engineWrapper.convertTailSmall(isHardware) && isHardware;
                    }
                    break;

                case -48:
                    if (need_reset)
                    {
                        commitAllTyped();
                        composition.resetPending(true);
                        result = false;
                    }
                    else
                    {
                        result = engineWrapper.convertTailHandakuten(isHardware) && isHardware;
                    }
                    break;

                case -47:
                    if (need_reset)
                    {
                        commitAllTyped();
                        composition.resetPending(true);
                        result = false;
                    }
                    else
                    {
                        result = engineWrapper.convertTailUpperCase(isHardware) && isHardware;
                    }
                    break;

                case -46:
                    if (need_reset)
                    {
                        commitAllTyped();
                        composition.resetPending(true);
                        result = false;
                    }
                    else
                    {
                        result = engineWrapper.convertTailCycle(isHardware) && isHardware;
                    }
                    break;

                default:
                    // Other characters first commit a conversion, or a preedit in those fields, so
                    // they start a fresh composition.
                    if (need_reset || need_add)
                    {
                        commitAllTyped();
                        composition.resetPending(true);
                    }
                    // The state is the one read before any commit above. With a_secure_check_off
                    // set, as when handleCandidate re-sends the next toggle character, the
                    // previous character left of the cursor is removed so the new one replaces it.
                    if (state == AtokEngine.InputState.BEFORE_CONVERT)
                    {
                        if (!a_secure_check_off)
                        {
                            switch (c)
                            {
                                case '\u309b':
                                case '\u309c':
                                    if (lastKeyCode < ' ')
                                    {
                                        engine.moveCursorRight();
                                    }
                                    result = true;
                                    break;

                                default:
                                    result = false;
                                    break;
                            }
                        }
                        else
                        {
                            engine.deleteLeft();
                            result = false;
                        }
                    }
                    else
                    {
                        result = false;
                    }
                    try
                    {
                        // Characters go to the engine while composing or when the helper does not
                        // need the keyboard. Otherwise the keyboard is shown and the character
                        // committed directly through onText, with pending text reset.
                        if (engineWrapper.isComposing() || !keyboard.isKeyboardNeeded())
                        {
                            engineWrapper.inputChar((char) c);
                        }
                        else
                        {
                            viewManager.setKeyboardVisible(true);

                            // code 29 is committed as the yen sign
                            if (c == 29) c = '\u00A5';
                            String str = Character.toString((char) c);
                            onText(str, false, true);

                            commitComposition(true);
                        }
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // A character the engine rejects with IllegalArgumentException is
                        // committed directly instead.
                        onText(Character.toString((char) c), false, true);
                    }
                    break;
            }
            // A successful tail change with no toggle set running marks toggle input with the
            // EMPTY set, which hasActiveCandidate treats as inactive.
            if (result && pendingCandidate == null)
                pendingCandidate = CyclicCharSet.EMPTY;

            updateComposingText();

            // Any earlier scheduled refresh is removed, then a new handler replaces it; it nulls
            // the field before rebuilding, so a cleared or replaced field cancels it.
            if (predictionHandler != null)
                predictionHandler.removeMessages(0);
            // update the predictions after a short delay
            predictionHandler = new Handler()
            {
                @Override
                public final void handleMessage(Message msg)
                {
                    if (predictionHandler != null)
                    {
                        predictionHandler = null;
                        {
                            initPredictions();
                        }
                    }
                }
            };
            // A prediction-delay setting of 0 picks the short delay: 50 ms on API 8 and later, 150
            // ms before. Any other value picks the long delay of 200 or 300 ms.
            int delay = (getSettings().getPredictionDelay() == 0) ? shortDelayMs : longDelayMs;
            predictionHandler.sendEmptyMessageDelayed(0, delay);
            refreshKeyboardState();
        }
    }

    /**
     * Set and show the toggle-input candidate.
     *
     * @param a_candidate Candidate's instance.
     * @param a_silent Silent flag.
     */
    public void handleCandidate(CyclicCharSet a_candidate, boolean a_silent)
    {
        boolean show_pending = true;
        // null ends toggle input.
        if (a_candidate == null)
        {
            pendingCandidate = null;
            lastCandidate = null;
        }
        else if (a_candidate.equals(pendingCandidate))
        {
            assert !a_silent;
            // Pressing the same set again either restarts it when it has a selection, or advances
            // to its next character. The result is re-sent with a_mode true so it replaces the
            // previous one.
            if (a_candidate.hasSelection())
            {
                pendingCandidate = a_candidate;
                lastCandidate = a_candidate;
            }
            else
            {
                pendingCandidate.next();
            }
            handleKey(pendingCandidate.current(), null, true, true);
        }
        else
        {
            // A new set starts toggle input with its current character. handleKey may clear
            // pendingCandidate during commits, so it is restored afterwards. A silent start shows
            // no pending mark and leaves no pending set, though lastCandidate still allows
            // stepping back.
            pendingCandidate = a_candidate;
            lastCandidate = a_candidate;
            show_pending = !a_silent;
            handleKey(a_candidate.current(), null, false, show_pending);
            if (pendingCandidate == null)
            {
                pendingCandidate = a_candidate;
                lastCandidate = a_candidate;
            }
            if (a_silent)
                pendingCandidate = null;
            refreshKeyboardState();
        }
    }

    public boolean hasActiveCandidate()
    {
        // The EMPTY marker set by handleCharacter does not count as active.
        return lastCandidate != null && lastCandidate != CyclicCharSet.EMPTY;
    }

    public boolean hasComposingText()
    {
        // Checks pending text in the connection wrapper, not the engine's preedit.
        return composition != null && composition.hasPending();
    }

    /**
     * Input is refused until onStartInputView has completed (licence and first-run checks
     * included); the keyboard view reports itself disabled meanwhile.
     */
    public boolean isInputBlocked()
    {
        return !inputStarted;
    }

    /**
     * The soft QWERTY keyboard may turn its delete key into CLR (-13) when the delete-key setting
     * asks for it, as TenKeyKeyboard does; handleDelete serves -13 in every editor.
     */
    public boolean isClearKeySupported()
    {
        return true;
    }

    public boolean canConvert()
    {
        // Raw-mode fields never convert, since their input mode is not OFF.
        return AtokEngine.InputState.BEFORE_INPUT != getInputState()
                && AtokEngine.InputMode.OFF == engine.getInputMode();
    }

    /**
     * Move cursor left.
     *
     * @return Whether key has been handled successfully or not.
     */
    private boolean moveCursorLeft()
    {
        boolean ret = true;
        AtokEngine.InputState state = engine.getInputState();
        LogGuard.checkObjectWarn(this, "onLeftKeyCode state_ =" + state);
        // Before conversion, with a focused prediction, Left moves prediction focus instead of the
        // cursor.
        if (state == AtokEngine.InputState.BEFORE_CONVERT && candidateView.isShown() &&
                candidateView.getPredictFocus() != -1)
        {
            candidateView.focusPreviousPrediction();
        }
        else if (state == AtokEngine.InputState.BEFORE_CONVERT)
        {
            engine.moveCursorLeft();
            updateComposingText(); // update composing text
            updateCandidates();
            // The offset drops by one per move, clamped at minus the preedit length, and is 0 when
            // there is no preedit.
            candidateCursorOffset--;
            if (engine.getPreedit() == null)
                candidateCursorOffset = 0;
            else
                candidateCursorOffset = Math.max(candidateCursorOffset, -engine.getPreedit().length());
        }
        else if (state != AtokEngine.InputState.BEFORE_INPUT &&
                state != AtokEngine.InputState.BEFORE_CONVERT)
        {
            // While converting, Left moves the clause boundary left and the candidates are
            // refreshed.
            engine.moveBoundaryLeft();
            updateComposingText(); // update composing text
            updateCandidates();
        }
        else
        {
            // With nothing composed, pending text is reset and false returned, so the caller moves
            // the editor cursor itself.
            commitComposition(true);
            ret = false;
        }
        return ret;
    }

    /**
     * move cursor right.
     */
    private boolean moveCursorRight()
    {
        boolean ret = true;
        AtokEngine.InputState state = engine.getInputState();
        LogGuard.checkObjectWarn(this, "onRightKeyCode state_ =" + state);
        // At the end of the preedit, Right moves into the prediction list, building it first if
        // needed; only when no predictions exist does it fall through to a cursor move.
        if (state == AtokEngine.InputState.BEFORE_CONVERT)
        {
            String preeditText = engine.getPreedit();
            int index = engine.getFocusOffset();
            if (preeditText != null &&
                    index == preeditText.length())
            {
                if (predictions == null)
                    initPredictions();

                if (predictions != null)
                {
                    candidateView.focusNextPrediction();
                    return ret;
                }
            }
        }
        if (state == AtokEngine.InputState.BEFORE_CONVERT)
        {
            engine.moveCursorRight();
            updateComposingText(); // update composing text
            updateCandidates();
            // The offset rises by one per move but never above 0, the end of the preedit.
            candidateCursorOffset++;
            if (engine.getPreedit() == null)
                candidateCursorOffset = 0;
            else
                candidateCursorOffset = Math.min(candidateCursorOffset, 0);
        }
        else if (state != AtokEngine.InputState.BEFORE_INPUT &&
                state != AtokEngine.InputState.BEFORE_CONVERT)
        {
            engine.moveBoundaryRight();
            updateComposingText(); // update composing text
            updateCandidates();
        }
        else
        {
            commitComposition(true);
            ret = false;
        }

        return ret;
    }

    /**
     * カーソルアップ.
     */
    private void handleUpKey()
    {
        AtokEngine.InputState state = engine.getInputState();
        LogGuard.checkObjectWarn(this, "onUpKeyCode state_ =" + state);
        // While composing, Up converts backward, stepping past one CANDIDATE_EMPTY result. Before
        // input the editor gets a real Up key after pending text is reset.
        if (state != AtokEngine.InputState.BEFORE_INPUT)
        {
            engine.convertBackward(); // cycle up the candidate
            if (engine.getInputState() == AtokEngine.InputState.CANDIDATE_EMPTY)
            {
                engine.convertBackward();
            }
            updateCandidates();
        }
        else
        {
            commitComposition(true);
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
        }
        refreshKeyboardState();
    }

    private void handleDownKey()
    {
        AtokEngine.InputState state = engine.getInputState();
        LogGuard.checkObjectWarn(this, "onDownKeyCode state_ =" + state);
        // Mirrors handleUpKey: forward conversion while composing, a real Down key before input.
        if (state != AtokEngine.InputState.BEFORE_INPUT)
        {
            engine.convertForward(); // cycle down the candidate
            if (engine.getInputState() == AtokEngine.InputState.CANDIDATE_EMPTY)
            {
                engine.convertForward();
            }
            updateCandidates();
        }
        else
        {
            commitComposition(true);
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        refreshKeyboardState();
    }

    /**
     * move to the previous clause.
     */
    private void moveClauseLeft()
    {
        AtokEngine.InputState state = engine.getInputState();
        LogGuard.checkObjectWarn(this, "onMoveClauseToLeft state_ =" + state);
        // Clause moves apply only while converting, and the keyboard is shown afterwards; the
        // keyboard state is refreshed in every state.
        if (state != AtokEngine.InputState.BEFORE_INPUT &&
                state != AtokEngine.InputState.BEFORE_CONVERT)
        {
            engine.focusLeftClause();
            updateComposingText(); // update composing text
            viewManager.setKeyboardVisible(true);
        }
        refreshKeyboardState();
    }

    /**
     * move to the first clause.
     */
    private void moveToStart()
    {
        AtokEngine.InputState state = engine.getInputState();
        LogGuard.checkObjectWarn(this, "onMoveToTopKeyCode state_ =" + state);
        if (state != AtokEngine.InputState.BEFORE_CONVERT &&
                state != AtokEngine.InputState.BEFORE_INPUT &&
                state != AtokEngine.InputState.BEFORE_CONVERT)
        {
            // Same as moveClauseLeft but focuses the first clause.
            engine.focusTopClause();
            updateComposingText(); // update composing text
            viewManager.setKeyboardVisible(true);
        }
        refreshKeyboardState();
    }

    /**
     * move to the next clause.
     */
    private void moveClauseRight()
    {
        AtokEngine.InputState state = engine.getInputState();
        LogGuard.checkObjectWarn(this, "onMoveClauseToRight state_ =" + state);
        if (state != AtokEngine.InputState.BEFORE_INPUT &&
                state != AtokEngine.InputState.BEFORE_CONVERT)
        {
            // Same as moveClauseLeft but moves to the next clause.
            engine.focusRightClause();
            updateComposingText(); // update composing text
            viewManager.setKeyboardVisible(true);
        }
        refreshKeyboardState();
    }

    /**
     * move to the last clause.
     */
    private void moveToEnd()
    {
        AtokEngine.InputState state = engine.getInputState();
        LogGuard.checkObjectWarn(this, "onMoveToTopKeyCode state_ =" + state);
        if (state != AtokEngine.InputState.BEFORE_CONVERT &&
                state != AtokEngine.InputState.BEFORE_INPUT &&
                state != AtokEngine.InputState.BEFORE_CONVERT)
        {
            // Same as moveClauseLeft but focuses the last clause.
            engine.focusEndClause();
            updateComposingText(); // update composing text
            viewManager.setKeyboardVisible(true);
        }
        refreshKeyboardState();
    }

    /** 文字列確定操作. */
    private void commitComposition(boolean isEntered)
    {
        // Ends toggle input and resets pending text with isEntered only when some exists;
        // predictions and the wrapper's pending state are cleared either way.
        pendingCandidate = null;
        lastCandidate = null;
        if (composition != null && composition.hasPending())
        {
            composition.resetPending(isEntered);
            refreshKeyboardState();
        }
        clearPredictions();
        engineWrapper.clearPending();
    }

    /**
     * Handle a virtual key code.
     */
    public void handleKeyCode(int a_key_code, int[] keyCodes)
    {
        // Plain dispatch with the field check on and the pending toggle set cleared.
        handleKey(a_key_code, keyCodes, false, false);
    }

    /**
     * Handle the press of key. Dispatch key events base on primary keyCode.
     *
     * @param a_key_code Key code.
     * @param keyCodes Key code array.
     * @param a_mode Indicate whether the field type check is skipped.
     * @param keepPending Indicate whether the pending candidate is kept.
     */
    public void handleKey(int a_key_code, int[] keyCodes, boolean a_mode,
                          boolean keepPending)
    {
        LogGuard.checkObjectWarn(this, "onKey : code=" + a_key_code+ ", mode=" + a_mode+ ","+keepPending);
        // Nothing is handled while the input view is not shown, and lastKeyCode is not updated
        // then.
        if (isInputViewShown())
        {
            boolean selecting_candidate = (pendingCandidate != null);
            // Any code except -19 ends toggle input unless keepPending is set; -51 keeps
            // lastCandidate so undo can still step back.
            if (a_key_code != -19 && !keepPending)
            {
                pendingCandidate = null;
                if (a_key_code != -51)
                {
                    lastCandidate = null;
                }
                refreshKeyboardState();
            }
            if (composition != null)
            {
                // The connection sees every code before dispatch.
                composition.onKey(a_key_code);
                refreshKeyboardState();
            }

            try
            {
                switch (a_key_code)
                {
                    case -100:
                        LogGuard.checkObjectError(this, "onKey : undefined keycode.");
                        break;

                    case -99:
                    case -80:
                    case -31:
                    case -30:
                    case -2:
                        break;

                    case -98:
                        showPriorityCandidatePopup();
                        break;

                    // Commits any composition, and if the helper toggles the keyboard mode, clears
                    // predictions and pending text.
                    case -97:
                        if (composition != null)
                        {
                            if (engineWrapper.isComposing())
                                commitAll(true);
                            if (keyboard.onModeToggle())
                            {
                                clearPredictions();
                                composition.resetPending(false);
                                refreshKeyboardState();
                            }
                        }
                        break;

                    case -96:
                        launchActivity(CoreFactory.controlPanelClass);
                        break;

                    case -95:
                        showCandidatePopup();
                        break;

                    // -93 flips the ten-key side; -92 and -91 set it directly.
                    case -93:
                        keyboard.setTenkeyLeftSide(keyboard.isTenkeyLeftSide() ? false : true);
                        break;

                    case -92:
                        keyboard.setTenkeyLeftSide(false);
                        break;

                    case -91:
                        keyboard.setTenkeyLeftSide(true);
                        break;

                    case -90:
                        keyboard.toggleSeparatedMode();
                        break;

                    case -89:
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null)
                        {
                            imm.showInputMethodPicker();
                        }
                        break;

                    case -82:
                        commitInputWithDefault();
                        break;

                    case -79:
                        keyboard.resetKeyboard();
                        break;

                    case -78:
                        handleCommitAll();
                        keyboard.updateForOrientation();
                        refreshKeyboardState();
                        break;

                    // -75 and -73 pass fixed mode values to the keyboard helper.
                    case -75:
                        keyboard.onModeChange(-268401408);
                        break;

                    case -73:
                        keyboard.onModeChange(-268397312);
                        break;

                    case -72:
                        launchActivity(WordRegister.class);
                        break;

                    case -71:
                        setFullscreenMode(fullscreen ? false : true);
                        break;

                    case -70:
                    case -3:
                        handleClose();
                        break;

                    case -69:
                        hideSoftKeyboard();
                        break;

                    // -61 and -62 commit the composition with a space in one batch; the wrapper's
                    // second argument is true only for -62.
                    case -62:
                    case -61:
                        if (composition != null)
                        {
                            composition.beginBatchEdit();
                            try
                            {
                                Word word = engineWrapper.commitWithSpace(composition, a_key_code != -61);
                                commitText(word.getText(), 1);
                                commitTextReading(word.getReading());
                                commitComposition(true);
                            }
                            finally
                            {
                                composition.endBatchEdit();
                            }
                            clearCandidates();
                            initPredictions();
                            refreshKeyboardState();
                        }
                        break;

                    case -60:
                        handleCommitAll();
                        break;

                    // Applies the katakana conversion, then the half-width conversion.
                    case -59:
                        engine.convertToKatakana();
                        engine.convertToHalfwidth();
                        updateCandidates();
                        break;

                    // The hiragana conversion is applied only on a first press outside
                    // POST_CONV_RAW; a repeated -58 only applies half width.
                    case -58:
                        if (lastKeyCode != -58 &&
                                engine.getInputState() != AtokEngine.InputState.POST_CONV_RAW)
                        {
                            engine.convertToHiragana();
                        }
                        engine.convertToHalfwidth();
                        updateCandidates();
                        break;

                    case -57:
                        engine.convertToHiragana();
                        updateCandidates();
                        break;

                    case -56:
                        engine.convertToHalfwidth();
                        updateCandidates();
                        break;

                    case -55:
                        engine.convertToKatakana();
                        updateCandidates();
                        break;

                    case -54:
                        engine.convertToRawInput();
                        updateCandidates();
                        break;

                    // Re-sends the composing text and restores the previous lastKeyCode before the
                    // finally block stores it.
                    case -51:
                        updateComposingText();
                        refreshKeyboardState();
                        a_key_code = lastKeyCode;
                        break;

                    case -25:
                        moveToEnd();
                        break;

                    case -24:
                        moveToStart();
                        break;

                    case -23:
                        moveClauseRight();
                        break;

                    case -22:
                        moveClauseLeft();
                        break;

                    case -21:
                        handleInsert(a_key_code);
                        break;

                    case -20:
                        commitPartly();
                        break;

                    // During toggle input, undo keeps the previous lastKeyCode.
                    case -19:
                        handleUndo();
                        if (selecting_candidate)
                        {
                            a_key_code = lastKeyCode;
                        }
                        break;

                    // During toggle input, -18 only re-sends the composing text; otherwise a move
                    // the engine did not take is sent to the editor as a DPAD key.
                    case -18:
                        if (selecting_candidate)
                        {
                            updateComposingText();
                            refreshKeyboardState();
                        }
                        else
                        {
                            if (!moveCursorRight())
                                super.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
                            refreshKeyboardState();
                        }
                        break;

                    case -17:
                        if (!moveCursorLeft())
                            super.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                        refreshKeyboardState();
                        break;

                    case -16:
                        handleDownKey();
                        break;

                    case -15:
                        handleUpKey();
                        break;

                    // Clears the engine composition and both lists; updateComposingText,
                    // onStartInput and onUpdateSelection use it to cancel.
                    case -14:
                        engine.deleteAll();
                        updateComposingText();
                        if ( predictions != null )
                        {
                            clearPredictions(); // Hide prediction view
                        }
                        if ( currentCandidates != null )
                        {
                            clearCandidates(); // Hide candidate view
                        }
                        refreshKeyboardState();
                        break;

                    case -13:
                    case -11:
                    case -5:
                        handleDelete(a_key_code, selecting_candidate);
                        refreshKeyboardState();
                        break;

                    // -12 comes from hardware Enter, while 10 is a newline from elsewhere and does
                    // not arm the key-up swallow.
                    case -12:
                        handleReturn(true);
                        break;

                    case -1:
                        keyboard.toggleSeparated();
                        break;

                    case 10:
                        handleReturn(false);
                        break;

                    // Converts when possible; otherwise the space is typed and pending text reset.
                    case 32:
                        if (!canConvert())
                        {
                            handleCharacter(a_key_code, keyCodes, a_mode);
                            commitComposition(true);
                        }
                        else
                        {
                            handleConvert();
                            refreshKeyboardState();
                        }
                        break;

                    default:
                        // Codes at or below -267387136 are mode keys. Two of them cycle the input
                        // mode and the rest go to keyboard.onModeChange; any it rejects are typed
                        // as characters.
                        if (a_key_code <= -267387136)
                        {
                            if (a_key_code == -268434688)
                            {
                                handleCommitAll();
                                keyboard.showEmoticonMode();
                                refreshKeyboardState();
                                break;
                            }
                            if (a_key_code == -268435200)
                            {
                                handleCommitAll();
                                keyboard.refreshFromSettings();
                                refreshKeyboardState();
                                break;
                            }
                            if (keyboard.onModeChange(a_key_code))
                            {
                                clearPredictions(); // Hide prediction view
                                refreshKeyboardState();
                                break;
                            }
                        }
                        // Characters and rejected mode codes are typed; a negative code is not
                        // kept as lastKeyCode, so the check against 32 keeps its previous value.
                        handleCharacter(a_key_code, keyCodes, a_mode);
                        if (a_key_code < 0)
                            a_key_code = lastKeyCode; // keep the last character code
                        break;
                }
            }
            finally
            {
                // Stored even when a handler throws.
                lastKeyCode = a_key_code;
            }
        }
    }

    protected void launchActivity(Class<?> class_name)
    {
        // NEW_TASK is required because the activity is started from a service context.
        Intent dialogIntent = new Intent(getApplicationContext(), class_name);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dialogIntent);
    }

    void postConvert(int a_index)
    {
        {
            // Cycles the engine by a_index through ImUtilities.cycleKeyPresses, then commits as
            // Return would.
            ImUtilities.cycleKeyPresses(engine, a_index);
            handleReturn(false);
        }
    }

    public void postConvertKatakana()
    {
        {
            // Cycles by one, re-sends the preedit and hides predictions without committing.
            ImUtilities.cycleKeyPresses(engine, 1);
            updateComposingText();
            clearPredictions();
        }
    }

    private void showCandidatePopup()
    {
        // Only while something is composed: the full candidate list goes into a new popup, and the
        // inline lists are cleared once it is shown.
        if (engine.getInputState() != AtokEngine.InputState.BEFORE_INPUT)
        {
            ImUtilities.Candidate[] candidates = ImUtilities.buildCandidateList(engine);

            // Create new popup window and show it.
            CandidatePopup popup = new CandidatePopup(this, settings);
            popup.setCandidates(candidates);

            showPopup(popup.getPopupWindow(), true);
            clearCandidates();
            clearPredictions();
        }
    }

    void eisukanaConvert(int a_selected_index)
    {
        {
            String[] kanaTable = engine.getEisuKanaCandidates();
            // A missing table, an out-of-range index or an engine refusal returns before anything
            // changes, skipping the keyboard refresh. On success the chosen text is committed with
            // the engine's reading, the preedit cleared and predictions rebuilt.
            if (kanaTable == null || a_selected_index < 0
                    || kanaTable.length <= a_selected_index
                    || !engine.commitEisuKanaCandidate(a_selected_index))
            {
                return;
            }
            commitText(kanaTable[a_selected_index], 1);
            commitTextReading(engine.getCommittedReading());
            engine.deleteAll();
            initPredictions();
        }

        refreshKeyboardState();
    }

    private void showPriorityCandidatePopup()
    {
        PriorityCandidatePopup popup = new PriorityCandidatePopup(this, settings);
        // A missing table is replaced by the 26 nulls of emptyStrings.
        String[] kanaTable = engine.getEisuKanaCandidates();
        popup.setKanaTable(kanaTable == null ? emptyStrings : kanaTable);

        showPopup(popup.getPopupWindow(), true);
    }

    public boolean canConvertFullWidth()
    {
        return (AtokEngine.InputMode.OFF == engine.getInputMode()) && ImUtilities.hasEisuKanaCandidate(engine);
    }

    void popupSuggestion(SuggestionPopup popup, int position)
    {
        // Prediction popups allow removal when the engine says the entry is deletable; conversion
        // popups never do. With neither list the count stays -1, so nothing shows.
        int cand_count = -1;

        if (predictions != null)
        {
            cand_count = predictions.length;
            {
                popup.setRemoveEnabled(engine.isPredictionDeletable(position));
            }
        }
        else if (currentCandidates != null)
        {
            cand_count = currentCandidates.getCandidates().length;
            popup.setRemoveEnabled(false);
        }

        // In case source string is empty, do not popup the window.
        if ((position >= 0) && (position < cand_count))
        {
            showPopup(popup, false);
        }
    }

    void deletePrediction(int position)
    {
        {
            // Predictions are rebuilt only when the engine actually deleted the entry.
            if (predictions != null &&
                    engine.deletePrediction(position))
                initPredictions();
        }
    }

    public boolean hasCandidatePopup()
    {
        return candidatePopupManager.getVisiblePopup() != null;
    }

    public boolean showPopup(BasePopupWindow popup, boolean force_no_show)
    {
        // With force_no_show set and something composed, -51 is sent first: the composing text is
        // re-sent and toggle input ends before the popup shows.
        if (force_no_show &&
                AtokEngine.InputState.BEFORE_INPUT != getInputState())
        {
            handleKey(-51, null, false, false);
        }
        return candidatePopupManager.showPopup(popup);
    }

    public void dismissCandidatePopup()
    {
        candidatePopupManager.hidePopup();
    }

    public void onText(CharSequence text, boolean isEntered, boolean text_read)
    {
        LogGuard.checkObjectWarn(this, "onText");

        // A single digit from text read while the keyboard is needed, on a non-12-key
        // configuration, is sent as its digit key event; '7' becomes KEYCODE_0 + 7, which is
        // KEYCODE_7.
        if (text_read && keyboard.isKeyboardNeeded() && text.length() == 1 &&
                text.charAt(0) >= '0' && text.charAt(0) <= '9' && !isHardware12Key())
        {
            // send a single digit as a key event
            sendDownUpKeyEvents(text.charAt(0) - '0' + KeyEvent.KEYCODE_0);
            commitTextReading(text.toString());
        }
        else if (composition != null)
        {
            {
                // Otherwise any composition is committed first, so the new text lands after it.
                if (engineWrapper.isComposing())
                    commitTyped();
                commitText(text, 1);
                if (text_read && keyboard.isKeyboardNeeded())
                    commitTextReading(text.toString());

                // Entered text teaches the engine a word whose reading equals its text, and
                // predictions continue from it; other text resets the engine's relation state.
                if (isEntered)
                {
                    String wordString = text.toString();
                    engine.commitOutsidePrediction(new Word(wordString, wordString, 1));
                    initPredictions();
                }
                else
                {
                    engine.resetRelation();
                }
            }
        }
    }

    public void commitTextWithLearning(String selectedWord, String reading)
    {
        composition.beginBatchEdit();

        try
        {
            // Without a reading, the preedit is used, falling back to the word itself when the
            // preedit is empty.
            String wordReading;
            if (reading == null)
            {
                wordReading = engine.getPreedit();
                if (wordReading == null || wordReading.length() == 0)
                    wordReading = selectedWord;
            }
            else
            {
                wordReading = reading;
            }
            String committed = engineWrapper.commitWithLearning(wordReading, selectedWord, composition).getText();
            // The batch is closed after the wrapper's edits and a new one opened for commitText;
            // the finally block closes the second.
            composition.endBatchEdit();
            composition.beginBatchEdit();
            if (committed.length() > 0)
                commitText(committed, 1);
            initPredictions();
        }
        finally
        {
            composition.endBatchEdit();
        }
    }

    /**
     * ユーザの予測候補選択の処理
     *
     * @param a_index 候補選択の際のインデックス
     */
    void pickSuggestionManually(int a_index)
    {
        {
            AtokEngine.InputState state = engine.getInputState();
            LogGuard.checkObjectWarn(this, "pickSuggestionManually state_:" + state);
            if (state == AtokEngine.InputState.CANDIDATES)
            { // 候補の場合
                currentCandidates = engine.getCandidateList();
                String[] strs = (currentCandidates == null) ? null
                        : currentCandidates.getCandidates();
                // A missing list or an index outside -1 to length-1 commits the typed text.
                // Otherwise the engine selects a_index+1 before one clause is committed, so index
                // 0 selects 1.
                if (strs == null || a_index < -1 || a_index >= strs.length)
                { // item has already been removed
                    commitTyped();
                }
                else
                {
                    engine.selectCandidate(a_index + 1);
                    commitPartly();
                }
            }
            else if (state == AtokEngine.InputState.CANDIDATE_EMPTY)
            {
                commitPartly();
            }
            else if (predictions == null)
            {
                // a case when predictions are already cleared
                if (engineWrapper.isComposing())
                    commitTyped();
            }
            else
            {
                composition.beginBatchEdit();
                try
                {
                    // -1 commits the typed text as it is.
                    if (a_index == -1) // commit typed text
                    {
                        commitTyped();
                    }
                    else
                    {
                        // The wrapper's edits get their own batch, and only non-empty text is
                        // committed with its reading in the next.
                        Word word = engineWrapper.commitCandidate(a_index, composition);
                        String text = word.getText();
                        composition.endBatchEdit();
                        composition.beginBatchEdit();
                        if (text.length() > 0)
                        {
                            commitText(text, 1);
                            commitTextReading(word.getReading());
                        }
                    }
                }
                finally
                {
                    composition.endBatchEdit();
                }
                initPredictions();
            }
        }
    }

    public void setFullscreenMode(boolean fullscreen)
    {
        boolean isFullscreenMode = fullscreen;
        if (isFullscreenMode)
        {
            // Fullscreen is refused without an editor, when the editor asks for no extract UI or
            // no fullscreen, and for TYPE_NULL editors.
            EditorInfo info = getCurrentInputEditorInfo();
            if ((info == null) || (info.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0 || (info.imeOptions & EditorInfo.IME_FLAG_NO_FULLSCREEN) != 0)
            {
                isFullscreenMode = false;
            }
            if (info != null && info.inputType == InputType.TYPE_NULL)
            {
                isFullscreenMode = false;
            }
        }
        boolean diff = (this.fullscreen != isFullscreenMode);
        this.fullscreen = isFullscreenMode;

        // The platform re-evaluation runs every call; the input view is rebuilt only when the
        // stored flag changed.
        updateFullscreenMode();
        if (diff)
        {
            viewManager.refreshInputView();
        }
    }

    @Override
    public void onComputeInsets(InputMethodService.Insets insets)
    {
        // Insets come entirely from the view manager; before it exists they stay as passed.
        if (viewManager != null)
        {
            viewManager.updateInsets(insets);
        }
    }

    public boolean isEmojiAllowed()
    {
        boolean result = false;

        EditorInfo info = getCurrentInputEditorInfo();
        if (info != null)
        {
            KeyboardSettings settings = getSettings();
            Bundle params = info.extras;

            KeyboardSettings.Operator operator = settings.getOperator();

            // Emoji are refused for an undefined or GEN operator. Otherwise this package's own
            // editors allow them unless notAllowEmoji is set, other editors allow them with
            // allowEmoji in their extras, and the always-use setting allows them everywhere else.
            if ((operator != KeyboardSettings.Operator.UNDEF) && (operator != KeyboardSettings.Operator.GEN))
            {
                if (getClass().getPackage().getName().equals(info.packageName))
                {
                    result = (params == null) || (params.getBoolean("notAllowEmoji") == false);
                }
                else if (params != null && params.getBoolean("allowEmoji"))
                {
                    result = true;
                }
                else if (settings.getUseEmojiAlways())
                {
                    result = true;
                }
            }
        }
        return result;
    }

    private void commitTextReading(String committedText)
    {
        // Sent to the editor as a private command only when its extras request it and the reading
        // is non-empty.
        if (committedText != null && !"".equals(committedText) && isCommittedReadingRequested())
        {
            LogGuard.checkObjectWarn(this,"sendCommittedReading : " + committedText);
            Bundle params = new Bundle();
            params.putString("committed-reading", committedText);
            composition.performPrivateCommand("atok.notification", params);
        }
    }

    private boolean isCommittedReadingRequested()
    {
        boolean result = false;

        EditorInfo info = getCurrentInputEditorInfo();
        if (info != null)
        {
            Bundle params = info.extras;
            if (params != null && params.getBoolean("atok.request.committed-reading"))
                result = true;
        }

        return result;
    }

    /**
     * 入力中の文字列を直接入力アプリに渡す
     */
    public void commitInputWithDefault()
    {
        commitWithDirect_index(-1);
    }

    /**
     * 入力中の文字列を指定の直接入力アプリに渡す
     */
    public void commitWithDirect_index(int activityIndex)
    {
        String text = "";
        {
            // The whole engine preedit is handed on, with the default app chosen by index -1 in
            // commitInputWithDefault.
            text = engine.getPreedit();
        }

        commitWithDirect(text, activityIndex);
    }

    public void commitWithDirect(String text, int activityIndex)
    {
        // The composition is discarded, not committed, before the text goes to the chosen app. The
        // editor is recorded as target so onStartInputView can commit the returned text when input
        // comes back.
        handleKeyCode(-14, null);

        if (inputView != null && inputView.isShown())
        {
            handleClose();
        }

        directInput.open(this, text, activityIndex);
        AtokDirect.setEditorTarget(getCurrentInputEditorInfo());
    }

    private boolean isDirectInputInfo(EditorInfo info)
    {
        return AtokDirect.matchesEditorTarget(info);
    }

    private boolean hasPendingDirectText()
    {
        return AtokDirect.replaceResult != null && AtokDirect.replaceResult.length() > 0;
    }

    /**
     * Labels of the direct input applications.
     */
    public List<String> getCandidateTexts(int extent)
    {
        List<String> list = new ArrayList<String>();
        // Labels follow the order of directInput.buildItems; getCandidateIcons builds the items
        // again in the same way.
        for (AtokDirect.ActivityItem item : directInput.buildItems(this, extent))
            list.add(item.label);
        return list;
    }

    public List<Drawable> getCandidateIcons(int extent)
    {
        List<Drawable> list = new ArrayList<Drawable>();
        for (AtokDirect.ActivityItem item : directInput.buildItems(this, extent))
            list.add(item.icon);
        return list;
    }

    public InputViewManager getViewManager()
    {
        return viewManager;
    }

    public char getFirstKanaChar()
    {
        // Needs a non-empty space text from the wrapper.
        return engineWrapper.getSpaceText().charAt(0);
    }

    private boolean sendKeyEventToInputConnection(KeyEvent event)
    {
        boolean result = true;

        // Returns false only without a connection; the event is forwarded as received.
        InputConnection conn = getCurrentInputConnection();
        if (conn == null)
        {
            result = false;
        }
        else
        {
            conn.sendKeyEvent(event);
        }

        return result;
    }

    public boolean hasShiftModifier()
    {
        // True when either Shift bit is set.
        return (modifierState & (0x4000 | 0x8000)) != 0;
    }

    public boolean hasAltModifier()
    {
        // Checks 0x1000 and 0x2000, the bits handleModifierKey sets for the translated left and
        // right Ctrl codes.
        return (modifierState & (0x1000 | 0x2000)) != 0;
    }

    private boolean isSpecialKey(int a_key_code, KeyEvent a_key_event)
    {
        boolean ret = true;
        // Alt and Shift are matched by raw code, Ctrl by translated code.
        switch (a_key_code)
        {
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                break;

            default:
            {
                int calledType = hardwareKeyboardTracker.translateKeyCode(a_key_code, a_key_event);
                if (calledType != KeyEvent.KEYCODE_CTRL_LEFT && calledType != KeyEvent.KEYCODE_CTRL_RIGHT)
                    ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * Make sure the keyboard is visible, if needed.
     */
    public void showSoftInputIfNeeded()
    {
        // Needs the token captured by ImeInterface; without it nothing is requested.
        if (!isInputViewShown() && inputToken != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInputFromInputMethod(inputToken, 0);
        }
    }

    public boolean setLearningMode(boolean enable)
    {
        {
            // Always returns true.
            engine.setLearningMode(enable);
            return true;
        }
    }

    public void syncDictionaries()
    {
        if (dictionaryService != null)
            dictionaryService.checkDictionaries();
    }

    @Override
    public void setCandidatesViewShown(boolean shown)
    {
        if (viewManager != null)
        {
            // The platform's candidates view is not used; showing candidates hides the keyboard
            // and hiding them shows it.
            viewManager.setKeyboardVisible(!shown);
        }
    }

    void resetEngineState()
    {
        // Ends the session only for a ready engine, passing and then clearing the learning flag.
        if (engineWrapper.isReady())
        {
            engineWrapper.finishSession(learningEnabled);
            learningEnabled = false;
        }
    }

    public boolean isFloatingKeyboard()
    {
        return (keyboard == null) ? false : keyboard.isSeparated();
    }

    public boolean isSplitKeyboard()
    {
        return (keyboard == null) ? false : keyboard.isTenkeyLeftSide();
    }

    public static boolean isLegacyCompatMode()
    {
        return false;
    }

    /**
     * Prediction refresh delays in milliseconds chosen by platform level: 50 and 200 on API 8 and
     * later, 150 and 300 before.
     */
    private final static int shortDelayMs = (Build.VERSION.SDK_INT >= 8) ? 50 : 150;
    private final static int longDelayMs = (Build.VERSION.SDK_INT >= 8) ? 200 : 300;

    /** Connect to the local process service of synchronization. */
    private ServiceConnection syncConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to the service's local binder, so the service must run in this
            // process.
            syncService = ((AtokSyncService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            syncService = null;
        }
    };

    /** Connect to the local process service of dictionary manager. */
    private ServiceConnection dictionaryConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same pattern for the dictionary service; syncDictionaries reads the result.
            dictionaryService = ((DownloadDictionaryService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            dictionaryService = null;
        }
    };

    /** Connect to the keyword service. */
    private ServiceConnection keywordConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same pattern for the keyword service; onStartInputView notifies it once set.
            keywordService = ((KeywordExpressService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            keywordService = null;
        }
    };
}
