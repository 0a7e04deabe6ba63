/*
 * A soft-keyboard view built on the platform KeyboardView that draws keys and routes touches
 * itself rather than through the stock listener. Touches go to one of ten KeyTouchHandler objects
 * picked by pointer id; setKeyboard gives each handler an action handler from the new keyboard.
 * updateKeyboard turns the input service's state into a KeyInputConfig and refreshes keys only
 * when that config changes. Attached popups set popupType and backgroundColor through
 * getAnchorView, and onPopupDismissed clears them; onTouchEvent and onDraw read both.
 * enterSipLayout and exitSipLayout shrink and restore a slider keyboard, and onMeasure reports the
 * shrunk size while that layout is active.
 */
package com.taltero.mobile.core.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.mycolle.MycolleStore;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.SuggestionPopup;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.taltero.mobile.core.view.InputViewManager;
import com.taltero.mobile.core.view.PopupListener;
import com.welralin.atokmobile.service.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor casts its Context to BaseAtokInputMethodService, so only that service can create
 * this view.
 */
public final class AtokKeyboardView extends KeyboardView implements PopupListener {

    /**
     * A non-static instance of this holder is passed to the constructor of the class loaded in
     * createTouchHook.
     */
    public class ListenerHolder {

        private int state = 0;

    };

    /**
     * LGE L-01D 端末かどうか.
     */
    private static final boolean invalidCompatibleDisplay;

    static{

        // Fixed once per process from Build values; getDisplayWidth uses it to choose the resource
        // display metrics over the WindowManager display.
        invalidCompatibleDisplay = "L-01D".equalsIgnoreCase(Build.MODEL)
            && "lge".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Set in the constructor and read by almost every method for settings, input state and the
     * view manager.
     */
    private BaseAtokInputMethodService inputService;
    /**
     * Config last applied by updateKeyboard; it starts null, so the first update always refreshes
     * the keys.
     */
    private KeyInputConfig lastConfig;
    /**
     * Non-null exactly while previews are enabled; isPreviewEnabled reports only this.
     */
    private KeyPreviewPopup preview;
    private KeyboardPainter painter;
    private boolean enabled = true;
    /**
     * While true, setKeyPreview only records the key in previewKey and showPreviewText does
     * nothing.
     */
    private boolean locked = false;
    /**
     * Indexed by pointer id; onTouchEvent rejects ids outside 0 to size minus one.
     */
    private final List<KeyTouchHandler> pointers = new ArrayList<KeyTouchHandler>(10);
    /**
     * Layout type of the anchored popup, used as a fill colour over the keys while the view is
     * disabled; 0 means no fill.
     */
    private int backgroundColor = 0;
    public FlickKey previewKey = null;
    private boolean suppressPreview = false;
    /**
     * Mirrors the multitouch setting. Together with hookTouchEvents it gates the touch hook, and
     * it also selects the split multi-touch dispatch.
     */
    public boolean hasTouchHook = false;
    private boolean preferPrimaryStyle = true;
    private boolean hookTouchEvents = false;
    /**
     * Stays null before Froyo or when createTouchHook fails, which turns the hook path off.
     */
    private Object touchHook = null;
    private ListenerHolder hookCallback = new ListenerHolder();
    private boolean hookConsumed = false;
    final KeyPreviewViews keyboardLayout;
    /**
     * Pixels added to each touch Y coordinate; 0 when touch correction is off in settings.
     */
    private float verticalCorrection;
    /**
     * 0 means no popup, 1 a SuggestionPopup (touches are ignored) and 2 a KeyPopup (one key is
     * left undimmed in onDraw).
     */
    private int popupType = 0;
    /**
     * Remembers whether the extract view was shown before the SIP layout hid it, so exitSipLayout
     * can restore it.
     */
    private boolean extractViewShown = false;
    private boolean inputLayoutActive = false;

    public AtokKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.inputService = (BaseAtokInputMethodService)context;

        // The stock preview and background are turned off because keys and previews are drawn by
        // this class.
        super.setPreviewEnabled(false);
        super.setBackgroundDrawable(null);

        // Ten handlers are created, one per supported pointer id; this count sets the upper bound
        // of the id checks in onTouchEvent.
        for (int i = 0; i < 10; i++) {

            final KeyTouchHandler pointer = new KeyTouchHandler(context);
            this.pointers.add(pointer);
        }

        if (!DeviceUtils.isBeforeFroyo()) {

            this.touchHook = this.createTouchHook(context);
        }

        this.keyboardLayout = new KeyPreviewViews(this);
        // Runs before any keyboard is set, so only the settings part takes effect here: painter,
        // multitouch flag, symbol tab choice and vertical correction.
        this.reloadSettings();

        // キー入力は独自に処理するため、標準のリスナーは何もしない
        super.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {

            @Override
            public void swipeUp() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
            }
        });
    };

    /**
     * Landscape metrics from DeviceUtils win when present. Otherwise the L-01D flag chooses
     * resource display metrics, and every other device reads the default display width.
     */
    public int getDisplayWidth(){

        final DeviceUtils.ScreenMetrics m = DeviceUtils.getLandscapeMetrics();

        return m != null ? m.getWidth()
            : invalidCompatibleDisplay ? this.getResources().getDisplayMetrics().widthPixels
            : ((WindowManager)this.inputService.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
    }

    /**
     * L-01D 端末の場合 true を返す.
     */
    public boolean getIsInvalidCompatibleDisplay(){

        return invalidCompatibleDisplay;
    };

    /* package */ float getVerticalCorrection() {

        return this.verticalCorrection;
    };

    /**
     * Rebuilds the painter and re-reads settings-driven flags, so it must be called again whenever
     * settings change.
     */
    public void reloadSettings () {

        final KeyboardSettings settings = this.inputService.getSettings();
        this.painter = new KeyboardPainter(this.getResources(), settings);
        this.hasTouchHook = settings.getMultitouchEnabled();
        this.preferPrimaryStyle = settings.getSymbolDefaultTab();
        // The correction is the key_vertical_correction dimension when touch correction is on, and
        // 0 otherwise.
        this.verticalCorrection = settings.getTouchCorrectionEnabled()
            ? this.inputService.getResources().getDimension(R.dimen.key_vertical_correction) : 0f;

        if (this.preview != null) {

            this.preview.applyTheme(settings.getTheme());
        }

        final BaseAtokKeyboard keyboard = this.getAtokKeyboard();

        if(keyboard != null) {

            // needsRefresh is false, so keys are rebuilt only if the new config differs from
            // lastConfig.
            this.updateKeyboard(this.inputService.getCurrentInputEditorInfo(), false);
            // A fresh action handler is built and then detached at once; the handlers given to the
            // pointers in setKeyboard are left untouched.
            final KeyboardActionHandler handler
                = keyboard.createKeyboardBuilder(this.inputService);

            if(handler != null) {

                handler.onDetached();
            }
        }

        this.invalidate();
    };

    /**
     * Scales the keyboard toward suggestedHeight and returns the resulting height. Example: stored
     * scale 1.2, measured height 240, suggested 200 gives resultScale 200/240*1.2 = 1.0; a preview
     * then scales keys by 1.0/1.2 and returns (int)(0.833*240) = 200. With no keyboard, the
     * current height is returned.
     */
    public int resizeKeyboard(int suggestedHeight, boolean done) {

        final BaseAtokKeyboard keyboard = this.getAtokKeyboard();

        if(keyboard == null) {

            suggestedHeight = this.getHeight();

        } else {

            final KeyboardSettings settings = this.inputService.getSettings();
            final float scale = settings.getKeyboardScale(this.getResources(), keyboard.keyboardType);
            float resultScale = (float)suggestedHeight
                / this.getMeasuredHeight() * scale;

            // When done, the scale is persisted, the shown keyboard is rebuilt at it and its own
            // height is returned. Otherwise the keys are only scaled for a live preview and
            // nothing is saved.
            if (done) {

                // For a symbol slider keyboard without its own margin, the scale is also saved for
                // the base type from getConfig, so both share it.
                if (this.isSymbolKeyboard() && keyboard instanceof BaseSliderKeyboard) {

                    if (!settings.getSpecialOwnMargin()) {

                        final KeyboardType baseType = ((BaseSliderKeyboard)keyboard).getConfig();
                        settings.setKeyboardScale(this.getContext(), baseType, resultScale);
                    }
                }

                settings.setKeyboardScale(this.getContext(), keyboard.keyboardType, resultScale);
                this.inputService.getViewManager().getInputModeHelper().rebuildKeyboard();
                // The rebuild replaces the shown keyboard, so the height is read from the new one.
                suggestedHeight = this.getAtokKeyboard().getHeight();

            } else {

                // Live previews clamp the scale for the current orientation before computing the
                // key ratio.
                resultScale = KeyboardSettings.clampScale(resultScale
                    , this.getResources().getConfiguration().orientation);
                final float dyScale = resultScale / scale;
                keyboard.scaleKeys(dyScale);
                this.invalidate();
                suggestedHeight = (int)(dyScale * this.getMeasuredHeight());
            }
        }

        return suggestedHeight;
    };

    KeyboardPainter getPainter() {

        return this.painter;
    };

    public void setHookTouchEvents(boolean enable) {

        this.hookTouchEvents = enable;
    };

    /**
     * Builds a KeyInputConfig from the service's composing, candidate, conversion and
     * hardware-keyboard state, then applies it to the current keyboard.
     */
    public void updateKeyboard (EditorInfo attribute, boolean needsRefresh) {

        final BaseAtokKeyboard keyboard = this.getAtokKeyboard();

        if(keyboard == null) {

            LogGuard.checkWarnTag("AtokInputView#update kbd is null");

        } else {

            final boolean isPreComposition = this.inputService.hasComposingText();
            final boolean isPreDirect = this.inputService.getInputState() == AtokEngine.InputState.BEFORE_CONVERT
                && this.inputService.hasActiveCandidate();
            final boolean isDirect = this.inputService.canConvert();
            final boolean isWordRegister = this.inputService.isWordRegisterTextRead();
            final AtokEngine.InputState inputState = this.inputService.getInputState();

            // A forced refresh releases held keys and refreshes the input view; the content margin
            // is reset only for non-compact keyboards.
            if(needsRefresh) {

                keyboard.releasePressedKeys();

                final InputViewManager viewManager = this.inputService.getViewManager();
                viewManager.refreshInputView();

                if(!keyboard.isCompact()) {

                    viewManager.resetContentMargin();
                }
            }

            final KeyboardActionHandler handler
                = keyboard.createKeyboardBuilder(this.inputService);
            // The handler is dereferenced here, so createKeyboardBuilder must return non-null on
            // this path.
            final boolean isContinuedFlickEnabled = handler.isHandlingEvents();
            // True only for the ten-key hiragana keyboard before conversion when full-width
            // conversion is possible.
            final boolean isAlphanumericOrEmoticon
                = keyboard != null && keyboard.keyboardType == KeyboardType.TENKEY_HIRAGANA
                    && inputState == AtokEngine.InputState.BEFORE_CONVERT
                    && this.inputService.canConvertFullWidth();
            final boolean physicalKeyboardExists = this.inputService.hasHardwareKeyboard();
            final boolean doubleByteInputActive = this.inputService.isImeEnabled();
            // Both key codes are 0 without a hardware keyboard, so their presence alone does not
            // change the config.
            final int keyCodeNext = physicalKeyboardExists ? this.inputService.getBackKeyCode() : 0;
            final int keyCodePrev = physicalKeyboardExists ? this.inputService.getConvertKeyCode() : 0;
            final KeyboardSettings settings = this.inputService.getSettings();
            final boolean hasPressAnimation = settings.getTheme().hasPressAnimation();

            final KeyInputConfig config = new KeyInputConfig (inputState
                , isPreComposition, isPreDirect, isDirect, isAlphanumericOrEmoticon
                , isWordRegister, isContinuedFlickEnabled, keyboard, attribute
                , physicalKeyboardExists, doubleByteInputActive, keyCodeNext, keyCodePrev
                , hasPressAnimation);

            // On an unchanged config, only the four symbol keyboard types with a press-animation
            // theme get onLayoutUpdated; other keyboards are left as drawn.
            if(config.equals(this.lastConfig)) {

                if(hasPressAnimation && keyboard != null
                    && (keyboard.keyboardType == KeyboardType.SYMBOL_PICTOGRAPH
                        || keyboard.keyboardType == KeyboardType.SYMBOL_EMOTICON
                        || keyboard.keyboardType == KeyboardType.SYMBOL_GENERAL
                        || keyboard.keyboardType == KeyboardType.SYMBOL_UNICODE)) {

                        keyboard.onLayoutUpdated();
                }

            } else {

                this.lastConfig = config;

                if(keyboard != null) {

                    keyboard.refreshKeys(this.getResources(), config);
                }
            }
        }
    };

    /**
     * The assert only runs with assertions enabled; otherwise a non-Atok keyboard fails at the
     * cast.
     */
    public BaseAtokKeyboard getAtokKeyboard() {

        final Keyboard kbd = this.getKeyboard();
        assert(kbd instanceof BaseAtokKeyboard || kbd == null);

        return (BaseAtokKeyboard)kbd;
    };

    @Override
    public void setKeyboard(Keyboard kbd) {

        assert(kbd instanceof BaseAtokKeyboard);
        assert(inputService != null);

        final BaseAtokKeyboard currentKeyboard = (BaseAtokKeyboard)kbd;

        // An empty keyboard or an attached hardware keyboard gets no padding; otherwise a 2-pixel
        // top padding is applied before the keyboard is set.
        if (currentKeyboard.keyboardType == KeyboardType.EMPTY
            || this.inputService.hasHardwareKeyboard()) {

            super.setPadding(0, 0, 0, 0);

        } else {

            super.setPadding(0, 2, 0, 0);
        }

        super.setKeyboard(kbd);

        // Previews start enabled only when the keyboard reports the service as unavailable.
        this.setPreviewEnabled(currentKeyboard.isServiceUnavailable());

        final int count = this.pointers.size();

        for (int i = 0; i < count; i++) {

            // Each pointer handler gets its own action handler from the new keyboard.
            this.pointers.get(i).setListener(
                    currentKeyboard.createKeyboardBuilder(this.inputService));
        }

        // needsRefresh is true, so pressed keys are released and the input view is refreshed for
        // the new keyboard.
        this.updateKeyboard(this.inputService.getCurrentInputEditorInfo(), true);
    };

    /**
     * Does not call super; all key drawing goes through the keyboard's drawKeys inside a clipped,
     * translated canvas.
     */
    @Override
    @SuppressLint("WrongCall")
    public void onDraw(Canvas canvas) {

        final BaseAtokKeyboard keyboard = this.getAtokKeyboard();

        if(keyboard != null) {

            // Themes that ignore top padding draw from y 0, so the setKeyboard padding is skipped
            // visually.
            float translateY = this.inputService.getSettings().getTheme().ignoresTopPadding()
                ? 0 : this.getPaddingTop();
            final float translateX = this.getPaddingLeft();

            final InputViewManager viewManager = this.inputService.getViewManager();
            final float left = viewManager.getContentMarginLeft();
            final float right = viewManager.getContentMarginRight();

            final int checkPoint = canvas.save();
            // The clip keeps keys inside the view manager's left and right content margins.
            canvas.clipRect(left, 0, this.getWidth() - right, this.getHeight());
            canvas.translate(translateX, translateY);
            // The flag is true when the theme has no press animation.
            keyboard.drawKeys(canvas, !this.hasBackgroundTheme());

            // A disabled view with a popup colour is covered by that colour.
            if (!this.isEnabled() && this.backgroundColor != 0) {

                if (this.popupType == 2
                    && this.inputService.getSettings().getTheme().hasPressAnimation()) {

                    // キーコード -78 のキー領域は塗りつぶさない
                    final FlickKey key = keyboard.getKeyByCode(-78);
                    // DIFFERENCE removes the key's rectangle from the clip, so the fill leaves
                    // that key visible.
                    canvas.clipRect(key.x, key.y, key.x + key.width
                        , key.height + key.y, Region.Op.DIFFERENCE);
                }

                canvas.drawColor(this.backgroundColor);
            }

            // Restoring drops the clip and translation, so later drawing is unaffected.
            canvas.restoreToCount(checkPoint);
        }
    };

    /**
     * Returns false when no keyboard is set or a suggestion popup is open; otherwise the result
     * comes from the single- or multi-touch dispatch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final BaseAtokKeyboard keyboard = this.getAtokKeyboard();
        boolean sussess = false;

        if(keyboard == null) {

        } else if(this.popupType == 1) {

        } else {

            final KeyTouchHandler listener;

            if (this.hookTouchEvents && this.touchHook != null && this.hasTouchHook) {

                this.invokeTouchHook(this.touchHook, event);

                // Once the hook has consumed input, every event except a new ACTION_DOWN is
                // refused, and that down clears the flag.
                if (this.hookConsumed) {

                    if (event.getAction() != MotionEvent.ACTION_DOWN) {

                        return false;
                    }

                    this.hookConsumed = false;
                }
            }

            final int pointerCount = PointerCompat.getPointerCount(event);

            // With one pointer, its id selects the primary handler; with several pointers, handler
            // 0 is the primary.
            if (pointerCount == 1) {

                final int pointerId = PointerCompat.getPointerId(event, 0);

                if (pointerId < 0 || pointerId >= this.pointers.size()) {

                    return false;
                }

                listener = this.pointers.get(pointerId);

            } else {

                listener = this.pointers.get(0);
            }

            if(listener == null) {

            } else {

                // The active pointer's index selects the handler that receives this event.
                // Comparing that handler with the primary decides whether a second finger is
                // blocked.
                final int index = PointerCompat.findActivePointer(event, this.pointers);
                final int pointerId = PointerCompat.getPointerId(event, index);

                if (pointerId < 0 || pointerId >= this.pointers.size()) {

                    return false;
                }

                final KeyTouchHandler l2 = this.pointers.get(pointerId);

                if(l2 == null) {

                } else if (DeviceUtils.isBeforeFroyo() || !this.hasTouchHook
                    || !keyboard.isSplit()) {

                    sussess = this.dispatchSingleTouch(event, keyboard
                        , listener, l2, index, pointerId);

                } else {

                    sussess = this.dispatchMultiTouch(event, keyboard
                        , listener, l2, index, pointerId);
                }
            }
        }

        return sussess;
    };

    /**
     * Allows one finger at a time. A down from any pointer other than the primary cancels that
     * pointer's handler and returns false.
     */
    private boolean dispatchSingleTouch(MotionEvent event, BaseAtokKeyboard keyboard
        , KeyTouchHandler primary, KeyTouchHandler secondary, int index, int pointerId) {

        final float eventX;
        final float eventY;

        if (primary != secondary) {

            final int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:

                    secondary.cancel();

                    return false;
            }
        }

        eventX = PointerCompat.getX(event, index);
        // Example: raw Y 100 with a correction of 8 gives eventY 108.
        eventY = PointerCompat.getY(event, index) + this.verticalCorrection;

        if (this.verticalCorrection != 0f) {

            // offsetLocation shifts every pointer by the same correction, so the pointer at index
            // sits at the corrected point.
            event.offsetLocation(0, this.verticalCorrection);
        }

        // Any event that reaches the handler is reported as consumed.
        secondary.handleTouch(this, event, index, pointerId
            , (int)eventX, (int)eventY, null);
        return true;
    };

    private boolean dispatchMultiTouch(MotionEvent event, BaseAtokKeyboard keyboard
        , KeyTouchHandler primary, KeyTouchHandler secondary, int index, int pointerId) {

        final float eventX;
        final float eventY;

        // A second finger's down is cancelled only while the primary handler's key is inactive;
        // otherwise both fingers proceed. Unlike the single-touch path, a cancelled down returns
        // true.
        if (primary != secondary && !primary.getKeyState().isActive()) {

            final int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:

                    secondary.cancel();

                    return true;
            }
        }

        eventX = PointerCompat.getX(event, index);
        eventY = PointerCompat.getY(event, index) + this.verticalCorrection;

        if (this.verticalCorrection != 0f) {

            event.offsetLocation(0, this.verticalCorrection);
        }

        // The list of all pointers is built only for multi-touch events. It is recycled as soon as
        // handleTouch returns, so it is valid only during that call.
        final TouchEventInfo.TouchEventInfoList list = PointerCompat.isMultiTouch(event)
            ? TouchEventInfo.TouchEventInfoList.obtain(this.pointers, secondary) : null;
        secondary.handleTouch(this, event, index, pointerId
            , (int)eventX, (int)eventY, list);

        if (list != null) {

            list.recycle();
        }

        return true;
    };

    /* package */ void enterSipLayout() {

        final BaseAtokKeyboard keyboard = this.getAtokKeyboard();

        if (keyboard instanceof BaseSliderKeyboard) {

            // The extract view state is recorded only on first entry; a repeated call would
            // otherwise read the hidden state this method set and lose the original.
            if(!this.inputLayoutActive) {

                this.extractViewShown = this.inputService.isExtractViewShown();
            }

            if (this.extractViewShown) {

                this.inputService.setExtractViewShown(false);
            }

            this.inputLayoutActive = true;

            final InputViewManager viewManager = this.inputService.getViewManager();
            final Rect rect = viewManager.getInputRect(false);

            // An input rect with no height is first adjusted by getSipLayoutRect.
            if (rect.height() <= 0) {

                this.getSipLayoutRect();
            }

            ((BaseSliderKeyboard)keyboard).shrinkSlider(rect);
            this.requestLayout();
        }
    };

    /* package */ void exitSipLayout() {

        final BaseAtokKeyboard keyboard = this.getAtokKeyboard();

        if (keyboard instanceof BaseSliderKeyboard) {

            if (this.extractViewShown) {

                this.inputService.setExtractViewShown(true);
                this.extractViewShown = false;
            }

            this.inputLayoutActive = false;
            ((BaseSliderKeyboard)keyboard).expandSlider();
            this.requestLayout();
        }
    };

    public boolean isInputLayoutActive() {

        return this.inputLayoutActive;
    }

    /**
     * While the SIP layout is active, the view's size is the input rect's width and height instead
     * of the keyboard's own measure.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (this.inputLayoutActive) {

            final InputViewManager viewManager = this.inputService.getViewManager();
            final Rect rect = viewManager.getInputRect(false);

            if (rect.height() <= 0) {

                this.getSipLayoutRect();
            }

            this.setMeasuredDimension(rect.width(), rect.height());

        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    };

    /**
     * Trims the rect from getInputRect(true) by the bottom padding for the current orientation and
     * candidate visibility. It changes that Rect in place and returns nothing.
     */
    private void getSipLayoutRect() {

        final int orientation = this.getResources().getConfiguration().orientation;
        final InputViewManager viewManager = this.inputService.getViewManager();
        final int bottomPadding = this.inputService.getSettings().getBottomPadding(orientation
            , viewManager.canShowCandidate());
        final Rect rect = this.inputService.getViewManager().getInputRect(true);
        rect.set(rect.left, rect.top, rect.right, rect.bottom - bottomPadding);
    }

    /**
     * Input blocked by the service also counts as disabled, so onDraw fills the keys in that case
     * too.
     */
    @Override
    public boolean isEnabled() {

        return this.enabled && !this.inputService.isInputBlocked();
    }

    public boolean isLocked() {

        return this.locked;
    }

    /**
     * Redraws only when a popup fill colour is set, since the fill is the only visual effect of
     * the disabled state in onDraw.
     */
    @Override
    public void setEnabled(boolean enabled) {

        if (this.enabled != enabled) {

            LogGuard.checkObjectDebug(this, "setEnable : " + enabled); //$NON-NLS-1$
            this.enabled = enabled;

            if (this.backgroundColor != 0) {

                this.invalidate();
            }
        }
    };

    /**
     * Resets every pointer handler, saves input history and My Collection data, and leaves the SIP
     * layout before the platform closing runs.
     */
    @Override
    public void closing() {

        for (int i = 0, length = this.pointers.size(); i < length; i++) {

            this.pointers.get(i).reset();
        }

        InputHistory.getInstance().save(this.inputService);
        MycolleStore.getInstance().save(this.inputService);

        if(this.inputLayoutActive) {

            this.exitSipLayout();
        }

        super.closing();
    };

    /**
     * Computed before super.handleBack; true when a non-empty keyboard is shown.
     */
    @Override
    public boolean handleBack() {

        final BaseAtokKeyboard keyboard = this.getAtokKeyboard();
        final boolean mustDismiss = keyboard != null
            && keyboard.keyboardType != KeyboardType.EMPTY && this.isShown();

        super.handleBack();

        return mustDismiss;
    };

    @Override
    public boolean isPreviewEnabled() {

        return this.preview != null;
    };

    /**
     * The preview is created on demand; disabling dismisses it and drops the reference, so the
     * next enable builds a new popup.
     */
    @Override
    public void setPreviewEnabled(boolean enabled) {

        if(enabled) {

            if(this.preview == null) {

                this.preview = new KeyPreviewPopup(this.inputService, this);
            }

        } else if(this.preview != null) {

            if(this.preview.isShowing()) {

                this.preview.dismiss();
            }

            this.preview = null;
        }
    };

    /**
     * Does nothing while the enabled field is false; the service's input block is not checked
     * here. While locked, the key is only stored in previewKey.
     */
    void setKeyPreview(FlickKey key) {

        if (this.enabled) {

            if(this.locked) {

                this.previewKey = key;

            } else {

                this.previewKey = null;

                if (!this.suppressPreview) {

                    // The preview exists only for keys that pass shouldShowPreview or while the
                    // service is unavailable; otherwise it is disabled, which also dismisses it.
                    if (this.shouldShowPreview(key)
                        || this.getAtokKeyboard().isServiceUnavailable()) {

                        this.setPreviewEnabled(true);

                    } else {

                        this.setPreviewEnabled(false);
                    }

                    if (this.preview != null) {

                        // A null or disabled key hides a preview that is showing.
                        if (key != null && key.enabled) {

                            this.preview.showKey(this, key);

                        } else {

                            if (this.preview.isShowing()) {

                                this.preview.dismiss();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only for key code -97 whose text differs from the atok_menu string, while the stored
     * menu open count is below 3. For example, a count of 2 shows the preview and 3 hides it.
     */
    boolean shouldShowPreview(FlickKey key) {

        boolean showPreview = false;

        if(key != null && key.getPrimaryCode() == -97) {

            final Resources resources = this.inputService.getResources();
            final String atokKeyLabel = resources.getString(R.string.atok_menu);

            if (!key.text.equals(atokKeyLabel)) {

                showPreview = PreferenceManager.getDefaultSharedPreferences(this.inputService.getApplicationContext())
                    .getInt(resources.getString(R.string.pref_atokmenu_open_count), 0) < 3;
            }
        }

        return showPreview;
    };

    /**
     * Clears previewKey so text replaces any key preview; nothing is shown while locked or with
     * previews off.
     */
    void showPreviewText(int x, int y, String text) {

        if (this.preview != null && !this.locked) {

            this.previewKey = null;
            this.preview.showText(this, x, y, text);
        }
    };

    /**
     * Flick candidates are shown only with a preview popup and the enabled field set.
     */
    void showPreviewCandidates(int x, int y, String[] candidates, int index) {

        if (this.preview == null || !this.enabled) {

        } else {

            this.preview.showFlickMenu(this, x, y, candidates, index);
        }
    };

    void setSuppressPreview(boolean value) {

        this.suppressPreview = value;
    };

    boolean isSuppressPreview() {

        return this.suppressPreview;
    };

    /**
     * Inflated with no parent, so the view is not attached and the root's layout params are not
     * applied.
     */
    protected final View inflateView(int resourceId) {

        final LayoutInflater inflater = this.inputService.getLayoutInflater();
        return inflater.inflate(resourceId, null);
    };

    public void setLocked(boolean value) {

        this.locked = value;
    };

    /**
     * Back on a keyboard whose view type is 5 sends key code -79 to the service. The event is
     * consumed only if that switched the keyboard; otherwise the Back key goes on to the system.
     */
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event){

        final BaseAtokKeyboard keyboard = this.getAtokKeyboard();

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (keyboard != null && this.isShown() ) {

                if(keyboard.keyboardType.viewType == 5){

                    this.inputService.handleKeyCode(-79 , null);
                }

                if(keyboard != this.getAtokKeyboard()) {

                    return true;
                }
            }
        }

        return false;
    };

    @Override    
    public boolean onKeyUp(int keyCode, KeyEvent event){

        return false;
    };

    /**
     * Tells the current keyboard that it was hidden; with no keyboard this does nothing.
     */
    public void refreshKeyboard() {

        final BaseAtokKeyboard board = this.getAtokKeyboard();

        if(board != null) {

            board.onKeyboardHidden();
        }
    };

    public InputHistory.HistoryList getPrimaryPanel(KeyboardType type){

        return InputHistory.getInstance().getHistory(type, this.inputService);
    };

    public MycolleStore.ItemList getMyColllePanel(KeyboardType type){

        return MycolleStore.getInstance().getList(type, this.inputService);
    };

    /**
     * The symbol default-tab setting picks input history or the My Collection list for the type.
     */
    public InputHistory.HistoryItems getPanel(KeyboardType type){

        return this.preferPrimaryStyle
            ? this.getPrimaryPanel(type) : this.getMyColllePanel(type);
    };

    /**
     * Re-derives the preview state from the keyboard, clears the fill colour with a redraw, and
     * sets popupType to 0 so touches are dispatched again.
     */
    @Override
    public void onPopupDismissed(BasePopupWindow popupWindow) {

        final BaseAtokKeyboard keyboard = this.getAtokKeyboard();

        if(keyboard != null) {

            this.setPreviewEnabled(keyboard.isServiceUnavailable());
        }

        if (this.backgroundColor != 0) {

            this.invalidate();
            this.backgroundColor = 0;
        }

        this.popupType = 0;
    };

    /**
     * Anchoring a popup here records its layout type as the fill colour and sets popupType.
     * Previews stay enabled only for key popups.
     */
    @Override
    public View getAnchorView(BasePopupWindow popupWindow) {

        this.backgroundColor = popupWindow.getLayoutType();
        this.setPreviewEnabled(popupWindow instanceof KeyPopup);

        if (this.backgroundColor != 0) {

            this.invalidate();
        }

        if(popupWindow instanceof SuggestionPopup) {

            this.popupType = 1;

        } else if(popupWindow instanceof KeyPopup) {

            this.popupType = 2;
        }

        return this;
    }

    /**
     * Includes CODE_LIST and SENTENCE_INPUT, which updateKeyboard's unchanged-config check does
     * not include.
     */
    public boolean isSymbolKeyboard(){

        final BaseAtokKeyboard keyboard = this.getAtokKeyboard();
        return keyboard != null
            && (keyboard.keyboardType == KeyboardType.SYMBOL_PICTOGRAPH
                || keyboard.keyboardType == KeyboardType.SYMBOL_EMOTICON
                || keyboard.keyboardType == KeyboardType.SYMBOL_GENERAL
                || keyboard.keyboardType == KeyboardType.CODE_LIST
                || keyboard.keyboardType == KeyboardType.SENTENCE_INPUT
                || keyboard.keyboardType == KeyboardType.SYMBOL_UNICODE);
    }

    /**
     * True only when settings and theme exist and the theme has a press animation; onDraw passes
     * the inverse to drawKeys.
     */
    private boolean hasBackgroundTheme() {

        boolean hasTheme = false;
        final KeyboardSettings settings = this.inputService.getSettings();

        if (settings != null) {

            final ThemeBase theme = settings.getTheme();

            if (theme != null && theme.hasPressAnimation()) {

                hasTheme = true;
            }
        }

        return hasTheme;
    };

    /**
     * Loads a class by name and builds it with the context and hookCallback. Any exception leaves
     * the result null, so onTouchEvent skips the hook.
     */
    private Object createTouchHook(Context context) {

        Object hook = null;

        try {

            final String className = "com.taltero.mobile.core.common.k";
            final Class<?> clazz = Class.forName(className);
            final Constructor<?> constructor = clazz.getConstructor(Context.class, ListenerHolder.class);
            hook = constructor.newInstance(context, this.hookCallback);

        } catch (Exception e) {
        }

        return hook;
    }

    /**
     * Looks up onTouchEvent by the event's runtime class on every call; any failure is ignored and
     * dispatch continues.
     */
    private void invokeTouchHook(Object hook, MotionEvent event) {

        try {

            final String className = "com.taltero.mobile.core.common.k";
            final Class<?> clazz = Class.forName(className);
            final Method method = clazz.getMethod("onTouchEvent", event.getClass());
            method.invoke(hook, event);

        } catch (Exception e) {
        }
    }

    public ThemeBase getTheme() {

        final KeyboardSettings settings = this.inputService.getSettings();
        return settings != null ? settings.getTheme() : null;
    }

    @Override
    public void onDetachedFromWindow() {

        // Captured before super runs, so it can be restarted if detaching cleared it.
        final Animation removedAnimation = this.getAnimation();
        super.onDetachedFromWindow();

        if (removedAnimation != null && this.getAnimation() == null) {

            this.startAnimation(removedAnimation); // デタッチで外れたアニメーションを再設定する
        }
    }

    /**
     * Returns UNKNOWN when no keyboard is set, so callers never get null.
     */
    public KeyboardType getCurrentType(){

        final BaseAtokKeyboard atokKeyboard = this.getAtokKeyboard();
        final KeyboardType type = atokKeyboard == null ? KeyboardType.UNKNOWN : atokKeyboard.keyboardType;

        return type;
    };

}
