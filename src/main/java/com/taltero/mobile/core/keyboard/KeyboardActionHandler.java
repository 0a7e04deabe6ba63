/*
 * Turns touch callbacks from the keyboard view into key codes, text and popups sent to the input
 * method service. onPress, onDrag, onMove and onRelease share state: currentKey, the press anchor,
 * the cursor-drag flags and pressFlags. A cursor key or plain space pressed first is claimed as
 * currentKey, and later drags and the release are read as gestures on that key rather than as
 * ordinary taps. Ordinary taps arrive through onKeyEvent, pass the pressFlags and panel checks,
 * and end in handleKeyClick, which picks text, a popup or a key code. resetState clears all of
 * this state at once.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.CyclicCharSet;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.taltero.mobile.core.view.MenuPopupWindow;
import com.taltero.mobile.core.view.SettingPanelPopup;
import com.welralin.atokmobile.service.R;

public class KeyboardActionHandler implements MenuPopupWindow.ItemSelectedListener {

    protected final BaseAtokInputMethodService service;
    protected final BaseAtokKeyboard keyboardView;

    /**
     * Holds the code of the last special key handled by handleSpecialKey; onPress puts this
     * starting value back at the start of every press.
     */
    private int pressFlags = -268435456;
    protected final PopupController repeatHandler;
    private int pressX, pressY;
    /**
     * Movement threshold in pixels for cursor-key gestures, set to a fifth of an inch on each
     * axis.
     */
    private int slopX, slopY;
    /**
     * Read from getDefaultMenu(); while true, code -78 skips the keyboard-change popup and goes
     * straight to sendKeyCode.
     */
    private boolean useLegacyDispatch;
    private final KeyPreviewPopup previewPopup;
    private com.taltero.mobile.core.keyboard.KeyPreviewPopup spaceHintPopup = null;
    private boolean cursorDragForward = false;
    private boolean cursorDragBackward = false;
    private int dragStartX = -1;
    /**
     * Key that owns the current gesture (a cursor key or plain space). While it is set, ordinary
     * dispatch and text sending are held back.
     */
    protected FlickKey currentKey;

    /**
     * Always false here. It is public and not final, so a subclass may return something else.
     */
    public boolean isHandlingEvents() {
        return false;
    }

    public KeyboardActionHandler(BaseAtokInputMethodService service, BaseAtokKeyboard keyboardView) {
        super();
        this.service = service;
        this.keyboardView = keyboardView;
        this.repeatHandler = new PopupController(service, keyboardView);
        this.pressX = -1;
        this.pressY = -1;
        this.useLegacyDispatch = this.service.getSettings().getDefaultMenu();

        DisplayMetrics m = new DisplayMetrics();
        this.service.getWindow().getWindow().getWindowManager().getDefaultDisplay().getMetrics(m);
        // Example: an xdpi of 320 gives a horizontal slop of 64 pixels.
        this.slopX = (int) (m.xdpi * 0.2f);
        this.slopY = (int) (m.ydpi * 0.2f);

        previewPopup = new KeyPreviewPopup(service);
    }

    protected final boolean isInputEnabled() {
        return keyboardView.view.isEnabled();
    }

    protected final boolean isViewBusy() {
        return keyboardView.view.isLocked();
    }

    public void onKeyEvent(FlickKey key, boolean isRepeating) {
        // ~((1 << 8) - 1) equals -256, so input is ignored whenever pressFlags holds that value.
        if(pressFlags == ~((1 << 8) - 1)) {
            return;
        }
        // After handleSpecialKey records a key's code, the matching key event for that same key is
        // dropped, so the key does not act twice. This lasts until the next onPress resets the
        // flags.
        if(key.getPrimaryCode() == pressFlags) {
            return;
        }
        // A repeatable key with an active panel only acts on repeat events. Otherwise the key acts
        // only when the view is enabled.
        if(key.repeatable && repeatHandler.hasActivePanel()) {
            if(isRepeating) {
                dispatchKey(key, isRepeating);
            }
        } else if(isInputEnabled()) {
            dispatchKey(key, isRepeating);
        }
    }

    protected void dispatchKey(FlickKey key, boolean isRepeating) {
        // A cursor drag swallows every key. Otherwise a key goes through when no gesture key is
        // claimed, or when the claimed key is repeating itself.
        if(cursorDragForward || (cursorDragBackward)) {

        } else if((currentKey == null) || (currentKey == key && isRepeating)) {
            handleKeyClick(key);
        }
    }

    protected final void sendKeyCode(int keyCode) {
        // An active panel gets the first chance at the code. Any code it consumes never reaches
        // the service.
        if(repeatHandler.hasActivePanel() && repeatHandler.onKeyCode(keyCode)) {
            // processed
            return;
        }

        if(keyCode == ' ') {
            // When the service cannot convert, space is sent as -61 in place of the plain space
            // character.
            if(!service.canConvert()) {
                keyCode = -61;
            }
        }

        // On an active hardware keyboard, toggle codes are replayed as a down/up KeyEvent pair
        // through the service's key handlers rather than handleKeyCode.
        if(service.isHardwareKeyboardActive() && service.isToggleKeyCode(keyCode)) {
            service.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            service.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        } else {
            service.handleKeyCode(keyCode, (int[]) null);
        }
    }

    protected final void sendText(CharSequence text) {
        // Text is sent only when no gesture key is claimed and no cursor drag is running. Empty
        // text is sent as CyclicCharSet.EMPTY, not wrapped.
        if(currentKey != null) {

        } else if (cursorDragForward || cursorDragBackward) {

        } else {
            if(text.length() == 0) {
                service.handleCandidate(CyclicCharSet.EMPTY, false);
            } else {
                service.handleCandidate(new CyclicCharSet(text), false);
            }
        }
    }

    protected final void sendCommit(CyclicCharSet text, boolean ignoreRichText) {
        service.handleCandidate(text, ignoreRichText);
    }

    protected void handleKeyClick(FlickKey key) {

        int primaryCode = key.getPrimaryCode();

        // Disabled keys are ignored before any code check.
        if (key.enabled == false) {
            return;
        }

        if(primaryCode == -80) {
            if(key.label != null) {
                boolean isEmoji = false;
                // Text from the three symbol keyboard types is flagged as emoji. Every other
                // keyboard type sends plain text.
                switch(keyboardView.keyboardType) {
                    case SYMBOL_PICTOGRAPH:
                    case SYMBOL_EMOTICON:
                    case SYMBOL_GENERAL:
                        isEmoji = true;
                        break;
                    default:
                        isEmoji = false;
                }

                // The key's text is sent when present; otherwise its label is sent.
                if(key.text != null) {
                    sendTextWithFlag(key.text, isEmoji);
                } else {
                    sendTextWithFlag(key.label, isEmoji);
                }

            }
        } else if(!this.useLegacyDispatch && primaryCode == -78) {
            int q = this.keyboardView.keyboardType.viewType;

            // When isWordRegisterTextRead() is true, the code is sent directly and no popup is
            // shown.
            if(this.service.isWordRegisterTextRead()) {
                sendKeyCode(primaryCode);
            } else if((q == 3) || (q == 1)) {
                int resId;
                ThemeBase theme = service.getSettings().getTheme();
                // Popup layout depends on two theme flags: dark or light, and custom background or
                // not, giving four possible resources.
                if (theme.isDarkTheme())
                    resId = theme.hasCustomBackground() ? R.xml.new_kbd_change_popup_dark : R.xml.new_kbd_change_popup;
                else
                    resId = theme.hasCustomBackground() ? R.xml.kbd_change_popup_dark : R.xml.kbd_change_popup;

                BasePopupWindow popup = new KeyPopup(service, keyboardView.view, keyboardView.keyboardType, resId, key);

                // The popup is offset by the navigation bar height only on devices that are KitKat
                // or later and also before Lollipop MR1. All other devices show it flush at the
                // bottom.
                if (!DeviceUtils.isKitKatOrLater() || !DeviceUtils.isBeforeLollipopMr1()) {
                    popup.showAtLocation(this.keyboardView.view, Gravity.BOTTOM, 0, 0);
                } else {
                    // Offset the popup by the navigation bar height
                    int navBarHeight = DeviceUtils.getNavigationBarHeight(service);
                    popup.showAtLocation(this.keyboardView.view, Gravity.BOTTOM, 0, navBarHeight);
                }
                // Send popup window instance to service
                service.showPopup(popup, true);
            } else {
                sendKeyCode(primaryCode);
            }
        } else {
            sendKeyCode(primaryCode);
        }

    }

    protected final AtokEngine.InputState getEngineMode() {
        return service.getInputState();
    }

    protected final char getCurrentChar() {
        return service.getPreeditTailChar();
    }

    public void handleSpecialKey(FlickKey key) {
        // Menu codes and enter set pressFlags, so the same key's following onKeyEvent is
        // suppressed. Enter acts here only when input has started; in BEFORE_INPUT it falls
        // through to the normal path.
        switch(key.getPrimaryCode()) {
            case -97:
            case -84:
                // Open Menu
                openSettingsMenu();
                setPressFlags(key.getPrimaryCode());
                break;
            case 10:
                if(service.getInputState() != AtokEngine.InputState.BEFORE_INPUT) {

                    sendKeyCode(-60);
                    setPressFlags(key.getPrimaryCode());
                }
                break;
        }
    }

    protected final boolean isSpecialCode(FlickKey key) {
        if(key == null) {
            return false;
        }
        // Matches the characters '#', '*' and '0' by their char values.
        switch (key.getPrimaryCode()) {
            case '#':
            case '*':
            case '0':
                return true;
        }
        return false;
    }

    public void onPress(FlickKey key, int x, int y, TouchEventInfo.TouchEventInfoList eventInfos) {
        LogGuard.checkObjectDebug(this, "onPress");

        // Each new press clears the suppression left by a previous special key.
        pressFlags = -268435456;

        // While a panel is showing, every press moves its selection, even if input is disabled.
        if(repeatHandler.isPanelShowing()) {
            repeatHandler.moveSelection(x, y);
        }

        if (isInputEnabled() == false) {
            return;
        }
        if(key == null || key.enabled == false) {
            return;
        }

        // A cursor key is claimed only when no other key is claimed. Its position becomes the
        // anchor that updateDragPreview and commitReleaseKey measure against, and the view's own
        // preview is suppressed.
        if(currentKey == null && key.isCursorKey()) {
            currentKey = key;
            pressX = x;
            pressY = y;
            this.keyboardView.view.setSuppressPreview(true);
        } else {
            this.keyboardView.view.setSuppressPreview(false);
        }

        // A plain space is claimed the same way, so its drags show space hints and its release
        // goes to commitReleaseAction.
        if(currentKey == null && key.isPlainSpace(service)) {
            if(this.currentKey == null) {
                currentKey = key;
            }
        }

        // Only unclaimed presses reach the repeat handler, so gesture keys never start repeating.
        if(currentKey == null) {
            repeatHandler.onKeyPress(key.getPrimaryCode());
        }

        // Codes -30 and -31 start a cursor drag. The view is locked and shift keys are drawn
        // pressed until onRelease or resetState undoes both.
        if (key.getPrimaryCode() == -30) {
            cursorDragForward = true;
            dragStartX = x;
            this.keyboardView.view.setLocked(true);
            this.keyboardView.setShiftKeysPressed(true);
        } else if (key.getPrimaryCode() == -31) {
            cursorDragBackward = true;
            dragStartX = x;
            this.keyboardView.view.setLocked(true);
            this.keyboardView.setShiftKeysPressed(true);
        }

        if ((key.pressed == false)) {
            key.onPressed();
            keyboardView.invalidateKey(key);
        }

        playPressFeedback(key);
    }

    protected void playPressFeedback(FlickKey key) {
        LogGuard.checkObjectDebug(this, "doOnPressEffect");
        if(key == null) {
            return;
        }
        // Code -100 gives no feedback. Every other key vibrates, if a vibrator is available, and
        // plays a sound.
        if(key.getPrimaryCode() == -100) {
            return;
        }
        KeyboardSettings settings = service.getSettings();
        Vibrator vibrator = settings.getVibrator();

        if (null != vibrator) {
            vibrator.vibrate(settings.getVibrationTime());
        }

        AudioManager audioManager = settings.getAudioManager();
        if(audioManager != null) {
            float sVolume;
            int   iMaxVolume;
            int   iCurrentVolume;
            iMaxVolume     = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            iCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // Sound volume is the ring volume as a fraction of its maximum. Example: volume 5 of 7
            // gives about 0.714.
            sVolume        = (float)iCurrentVolume / (float)iMaxVolume;

            // Codes -13 and -5 play the delete sound, 10 the return sound, 32 the spacebar sound,
            // and any other code the standard click.
            switch(key.getPrimaryCode()) {

                case -13:
                case -5:
                    audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE,sVolume);
                    break;

                case 10:
                    audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN,sVolume);
                    break;

                case 32:
                    audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR,sVolume);
                    break;

                default:
                    audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD,sVolume);
                    break;
            }
        }
    }

    public void onRelease(FlickKey key, int x, int y) {
        LogGuard.checkObjectDebug(this, "onRelease : " + key);
        // The gesture must be committed before releasePressedKey, because that call sets
        // currentKey to null.
        if (currentKey != null) {
            if (currentKey.isCursorKey()) {
                commitReleaseKey(x, y);
            } else if (currentKey.isPlainSpace(service)) {
                commitReleaseAction(x, y);
            }
        }

        releasePressedKey();

        if (cursorDragForward || cursorDragBackward) {
            cursorDragForward = false;
            cursorDragBackward = false;
            dragStartX = -1;
            this.keyboardView.view.setLocked(false);
            this.keyboardView.setShiftKeysPressed(false);
        }

        // handleBack runs on every release, whether or not a panel is active.
        repeatHandler.handleBack();

        if((key != null) && (key.pressed)) {
            key.onReleased(true);
            keyboardView.invalidateKey(key);
        }
    }

    private final void updateDragPreview(int x, int y) {
        final FlickKey key = currentKey;

        // Nothing happens while the finger stays inside the key and no preview is up. Once the
        // finger leaves, the preview appears and follows every later drag.
        if (key.isInside(x, y) == true && previewPopup.isShowing() == false) {

        } else {
            int command = -99;

            if(!previewPopup.isShowing()) {
                previewPopup.setPreviewText(key.text.toString());
            }

            Resources r = service.getResources();

            // Checks go left, right, up, then down, so a diagonal move past both slops counts as
            // horizontal. Example: pressX 100 with slopX 64 and x 30 gives 30 < 36, which sends
            // -17 with the left preview text.
            if(x < (pressX - slopX)) {
                command = -17;
                previewPopup.setPreviewText(r.getString(R.string.key_prev_left));
            } else if(x > (pressX + slopX)) {
                command = -18;
                previewPopup.setPreviewText(r.getString(R.string.key_prev_right));
            } else if(y < (pressY - slopY)) {
                command = -15;
                previewPopup.setPreviewText(r.getString(R.string.key_prev_up));
            } else if(y > (pressY + slopY)) {
                command = -16;
                previewPopup.setPreviewText(r.getString(R.string.key_prev_down));
            }

            previewPopup.showAt(x, y);
            // After each step the anchor moves to the current point, so another full slop distance
            // is needed before the next step.
            if(command != -99) {
                service.handleKeyCode(command, (int[]) null);
                pressX = x;
                pressY = y;

            }
        }
    }

    private enum SpacePressKind {
        SPACE,
        SPACE_UPPER,
    }

    private void showSpaceHint(SpacePressKind kind) {
        if(currentKey != null) {
            // When this is true, the hint is drawn through the view's own preview rather than the
            // separate popup, and the SPACE hint carries the key's text.
            boolean button = keyboardView.isServiceUnavailable();
            Resources r  = service.getResources();
            int hintX = 0, hintY = 0;
            String s = "";
            FlickKey key = currentKey;

            switch(kind) {
                case SPACE:
                    if(button && key.text != null) {
                        s = key.text.toString();
                    } else {
                        s = "";
                    }
                    hintX = key.x + (key.width / 2);
                    hintY = key.y;
                    break;
                case SPACE_UPPER:
                    // The upper hint text depends on whether the first kana character is an ASCII
                    // space.
                    if(service.getFirstKanaChar() == ' ') {
                        s = r.getString(R.string.key_prev_space_full);
                    } else {
                        s = r.getString(R.string.key_prev_space_half);
                    }
                    hintX = key.x + (key.width / 2);
                    // The upper hint sits one key height above the key. The plain hint sits at the
                    // key's top edge.
                    hintY = key.y - key.height;
                    break;
                default:
                    key = null;
                    break;
            }

            if(key != null) {
                if (button == true) {
                    // The view is unlocked only for this call and locked again at once, so the
                    // space gesture keeps the view locked.
                    keyboardView.view.setLocked(false);
                    keyboardView.view.showPreviewText(hintX, hintY, s);
                    keyboardView.view.setLocked(true);
                } else {
                    if (spaceHintPopup == null) {
                        // Fully qualified because the inner KeyPreviewPopup class shadows the
                        // simple name. The popup is created on first use and reused after that.
                        spaceHintPopup = new com.taltero.mobile.core.keyboard.KeyPreviewPopup(service, keyboardView.view);
                    }
                    spaceHintPopup.showText(keyboardView.view, hintX, hintY, s);
                }
            }
        }
    }

    private void dismissHintPopup() {
        if(spaceHintPopup != null && spaceHintPopup.isShowing()) {
            spaceHintPopup.dismiss();
        }
    }

    private void handleSpaceDrag(int x, int y) {
        final FlickKey key = currentKey;
        keyboardView.view.setLocked(true);
        // Inside the key shows the space hint. Above the key, within its horizontal span, shows
        // the upper hint. Anywhere else gives up the claim, so the later release commits nothing.
        if(key.isInside(x, y)) {
            showSpaceHint(SpacePressKind.SPACE);
        } else if(key.x <= x && x <= (key.x + key.width) && y <= key.y) {
            showSpaceHint(SpacePressKind.SPACE_UPPER);
        } else {
            releasePressedKey();
            dismissHintPopup();
            keyboardView.view.setLocked(false);
        }
    }

    private final void commitReleaseKey(int x, int y) {
        final FlickKey key = currentKey;

        int command = -99;

        // Releasing inside the key with no preview showing counts as a tap and sends its first
        // code. Otherwise the direction of the release from the last anchor decides the code, with
        // the same slop and order as updateDragPreview.
        if (key.isInside(x, y) == true && previewPopup.isShowing() == false) {
            command = key.codes[0];
        } else {
            if(x < (pressX - slopX)) {
                command = -17;
            } else if(x > (pressX + slopX)) {
                command = -18;
            } else if(y < (pressY - slopY)) {
                command = -15;
            } else if(y > (pressY + slopY)) {
                command = -16;
            }
        }

        if(command != -99) {
            service.handleKeyCode(command, (int[]) null);
        }

        if(previewPopup.isShowing()) {
            previewPopup.hidePreview();
        }
    }

    private final void commitReleaseAction(int x, int y) {
        final FlickKey key = currentKey;

        // Releasing above the key, within its width, sends -62. Releasing on the key sends -61.
        // Releasing anywhere else sends nothing. In every case the hint is dismissed and the view
        // unlocked.
        if (x >= key.x && x <= key.x + key.width) {
            if (y < key.y) {
                sendKeyCode(-62);
            } else if (key.isInside(x, y)) {
                sendKeyCode(-61);
            }
        } else if (key.isInside(x, y)) {
            sendKeyCode(-61);
        }

        dismissHintPopup();
        keyboardView.view.setLocked(false);
    }

    protected final void pressKey(FlickKey key) {
        // Pressing the key that is already claimed changes nothing. Otherwise the previous key is
        // released first, so only one key is claimed at a time.
        if(key == currentKey) {
            return;
        }

        releasePressedKey();

        if(key != null) {
            key.pressed = true;
            keyboardView.invalidateKey(key);

            currentKey = key;
        }
    }

    protected final void releasePressedKey() {
        // Clears the pressed state, redraws the key and gives up the claim; it does nothing when
        // no key is claimed.
        if (currentKey != null) {
            currentKey.pressed = false;
            keyboardView.invalidateKey(currentKey);

            currentKey = null;
        }
    }

    protected final void sendTextWithFlag(CharSequence text, boolean isEmoji) {
        // Text is dropped while the view is disabled.
        if(isInputEnabled()) {
            service.onText(text, isEmoji, false);
        }
    }

    private final class KeyPreviewView extends View {

        private final boolean alwaysVisible = true;
        private String previewText;
        private final Paint textPaint;

        private KeyPreviewView(Context context) {
            super(context);
            this.previewText = null;
            this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); //Anti-aliased
            this.textPaint.setTextSize(context.getResources().getDimension(R.dimen.key_preview_font_pref));
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            this.textPaint.setFakeBoldText(true);
        }

        float measureTextWidth() {
            return this.previewText == null ? 0 : this.textPaint.measureText(this.previewText);
        }

        float getLineHeight() {
            return this.previewText == null ? 0 : this.textPaint.getFontSpacing();
        }

        @Override
        public void draw(Canvas canvas) {
            // The clip keeps text from drawing outside the view's bounds.
            final Rect viewRect = new Rect(0, 0, getWidth(), getHeight());
            canvas.clipRect(viewRect, Region.Op.INTERSECT);

            if(this.previewText != null) {
                final float textEmOffset = 0.5f;
                // Centers the text vertically: the baseline is (height - ascent - descent) / 2,
                // where ascent is negative. Example: height 60, ascent -30 and descent 8 give a
                // baseline at 41.
                final float textPosY = (0 + (getHeight() - this.textPaint.ascent() - this.textPaint.descent()) * textEmOffset);
                canvas.drawText(this.previewText, viewRect.centerX(), textPosY, textPaint);
            }
        }

    }

    // Non-touchable popup that shows the preview text of the dragged key.
    private final class KeyPreviewPopup extends BasePopupWindow {

        private final KeyPreviewView previewView;
        private final int paddingHorizontal;
        private final int paddingVertical;
        private final int minWidth, prefHeight, offsetY;

        public KeyPreviewPopup(Context context) {
            super(context, BasePopupWindow.LIGHT_SCRIM_COLOR, -1, R.style.AnimationKeyPreview);
            final Resources r = context.getResources();
            final Drawable background = r.getDrawable(R.drawable.preview_back);
            final Rect padding = new Rect();
            background.getPadding(padding);
            // Background padding is summed per axis and added around the measured text when the
            // popup is sized.
            this.paddingHorizontal = padding.left + padding.right;
            this.paddingVertical = padding.top + padding.bottom;
            this.minWidth = r.getDimensionPixelSize(R.dimen.key_preview_min_width);
            this.prefHeight = context.getResources().getDimensionPixelSize(R.dimen.key_preview_pref_height);
            // key_preview_pref_height
            this.offsetY = context.getResources().getDimensionPixelSize(R.dimen.key_preview_offset);
            // key_preview_offset
            setBackgroundDrawable(background);
            // It is neither focusable nor touchable, so touches and keys keep going to the
            // keyboard while it is shown.
            setFocusable(false);
            setTouchable(false);
            setOutsideTouchable(false);
            previewView = new KeyPreviewView(context);
            setContentView(previewView);
        }

        void setPreviewText(String text) {
            previewView.previewText = text;
        }

        void showAt(int x, int y) {
            final int[] parentOffset = new int[2];
            // Touch points are relative to the keyboard view, so its window location is added to
            // position the popup in window coordinates.
            keyboardView.view.getLocationInWindow(parentOffset);

            int width = (int) previewView.measureTextWidth();
            int height = (int) previewView.getLineHeight() + paddingVertical + 1;
            // Centers the popup horizontally on the touch and raises it above the touch by its
            // height, half the vertical padding and offsetY.
            final int locationX = x - (width / 2) - (paddingHorizontal / 2) + parentOffset[0];
            final int locationY = y - height - (paddingVertical / 2) - offsetY + parentOffset[1];

            // Only the first show clamps the size to the minimum width and preferred height. Later
            // calls just redraw the text and move the popup, keeping its current size.
            if (isShowing() == false) {
                width = width < minWidth ? minWidth : width;
                height = height < prefHeight ? prefHeight : height;
                setWidth(width + paddingHorizontal);
                setHeight(height);
                if (previewView.previewText == null) {
                    // With no text set, it falls back to the claimed key's text; this needs
                    // currentKey to be set.
                    setPreviewText(currentKey.text.toString());
                }
                showAtLocation(keyboardView.view, Gravity.NO_GRAVITY, locationX, locationY - height);
                showPopupWindow(this);
            } else {
                getContentView().invalidate();
                update(locationX, locationY - previewPopup.getHeight(), previewPopup.getWidth(), previewPopup.getHeight());
            }
        }

        void hidePreview() {
            dismiss();
        }

        @Override
        public boolean handleKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public boolean consumesKey(int keyCode, KeyEvent event) {
            return false;
        }

    }

    protected final boolean releaseTouches(TouchEventInfo.TouchEventInfoList infos) {
        boolean touchesChanged = false;
        // With one pointer or none there is nothing to release. Otherwise every pointer except the
        // current index is released and reset, and true is returned when any was released.
        if (infos != null && infos.size() > 1) {
            int index = infos.getIndex();
            for (int i = 0; i < infos.size(); ++i) {
                if (i == index)
                    continue;
                TouchEventInfo info = infos.getActiveInfo(i);
                onRelease(info.getHitKey(), info.getX(), info.getY());
                info.reset();
                touchesChanged = true;
            }
        }
        return touchesChanged;
    }

    @Override
    public void onItemSelected(int itemId) {
        // A menu item's id is sent as a key code.
        sendKeyCode(itemId);
    }

    protected final void setPressFlags(int flags) {
        pressFlags = flags;
    }

    private void openSettingsMenu() {
        Resources res = service.getResources();
        LayoutInflater inflater = service.getLayoutInflater();
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.popup_menu_atok, null);

        SettingPanelPopup menu;
        // When the setting panel option is on, its layout is inserted at index 1 of the menu
        // container before the popup is built.
        if(service.getSettings().getShowSettingPanel()) {

            View view = inflater.inflate(R.layout.popup_menu_setting_panel, null);
            container.addView(view, 1);
            menu = new SettingPanelPopup(container, this, R.style.AnimationDefaultPopup);

        } else {

            menu = new SettingPanelPopup(container, this, R.style.AnimationDefaultPopup);
        }

        service.showPopup(menu, true);

        // Each opening adds one to a counter in the default shared preferences, starting from 0
        // when the key is absent. commit() writes it synchronously.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());

        final String key = res.getString(R.string.pref_atokmenu_open_count);
        int openCount = pref.getInt(key, 0);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, openCount + 1);
        editor.commit();
    }

    public void onDrag(int x, int y) {

        // A claimed key turns drags into its own gesture. Without one, drags move an active
        // panel's anchor and step any cursor drag.
        if(currentKey != null) {
            if(currentKey.isCursorKey()) {
                updateDragPreview(x, y);
            } else if(currentKey.isPlainSpace(service)) {
                handleSpaceDrag(x, y);
            }
        } else {
            if (repeatHandler.hasActivePanel()) {
                repeatHandler.moveAnchor(x, y);
            }

            if (cursorDragBackward || cursorDragForward) {
                LogGuard.checkTag("x="+x+" / prev="+dragStartX+" = "+(x - dragStartX));
                // Each step moves by the horizontal distance divided by 5, truncated toward zero.
                // Example: 23 pixels gives 4, and the 3 leftover pixels are lost because
                // dragStartX moves to x.
                int offset = (x - dragStartX) / 5;
                if (cursorDragBackward) {
                    // Backward drags pass the offset as is. Forward drags pass it negated.
                    keyboardView.getKeyOffset(offset);
                } else {
                    keyboardView.getKeyOffset(offset * -1);
                }
                dragStartX = x;
            }
        }
    }

    public void resetState() {
        releasePressedKey();

        if(previewPopup.isShowing()) {
            previewPopup.hidePreview();
        }

        if(repeatHandler.hasActivePanel()) {
            repeatHandler.dismissPanel();
        }

        dismissHintPopup();
        // The view is unlocked on every reset, but shift keys are released only if a cursor drag
        // was running.
        keyboardView.view.setLocked(false);
        if (cursorDragForward || cursorDragBackward) {
            this.keyboardView.setShiftKeysPressed(false);
        }
        cursorDragForward = false;
        cursorDragBackward = false;
        dragStartX = -1;
        // Clears any preview text the view is showing.
        keyboardView.view.showPreviewText(0, 0, "");

        // Every FlickKey is marked not pressed, without a redraw.
        for(Keyboard.Key key : keyboardView.getKeys()) {
            if(key instanceof FlickKey) {
                ((FlickKey) key).pressed = false;
            }
        }
    }

    public void onMove(final FlickKey currentKey, final FlickKey oldKey) {
        LogGuard.checkObjectDebug(this, "onMove");
        // While a gesture key is claimed, finger movement across other keys is ignored.
        if(this.currentKey != null) {

        } else {
            // Deactivate last keys
            if (oldKey != null && oldKey.pressed) {
                // If the key being left belongs to a group, every pressed key in that group is
                // released, not just the key itself.
                if (oldKey.groupName != null) {
                    String lastKeyGroup = oldKey.groupName;
                    int keyCount = keyboardView.keys.size();
                    for (int i = 0; i < keyCount; ++i) {
                        FlickKey key = keyboardView.keys.get(i);
                        if(key.pressed && lastKeyGroup.equals(key.groupName)) {
                            key.onReleased(false);
                        }
                    }
                } else {
                    oldKey.onReleased(false);
                }
                keyboardView.invalidateKey(oldKey);
            }
            // The new key lights up only when no panel is active, the view is not locked and input
            // is enabled.
            if (!repeatHandler.hasActivePanel() && !isViewBusy()) {
                if (currentKey != null && isInputEnabled()) {
                    // Activate current key
                    if (currentKey.pressed == false) {
                        currentKey.onPressed();
                        keyboardView.invalidateKey(currentKey);
                    }
                }
            }
        }
    }

    /**
     * Always false here, as are onScrollGesture and isLongPressable; none of them consumes the
     * gesture or enables long press.
     */
    public boolean onFlingGesture(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        LogGuard.checkObjectDebug(this, "onFling");
        return false;
    }

    public boolean onScrollGesture(MotionEvent me1, MotionEvent me2, float diffX, float diffY) {
        return false;
    }

    protected boolean isLongPressable(final FlickKey key) {
        return false;
    }

    final boolean showPopupWindow(BasePopupWindow popup) {
        return service.showPopup(popup, false);
    }

    /**
     * Squared hit area in pixels, derived from the key's width and height.
     * @param key
     * @return
     */
    protected static final int keyHitArea(FlickKey key) {
        // Example: a 100 by 80 key gives (100 + 80) * 2 = 360, so the method returns 129600.
        int size = (key.width + key.height) * 2;
        return size * size;
    }

    protected boolean isSticky(FlickKey key) {
        // A null key is never sticky; otherwise the key's locked flag decides.
        return key == null ? false : key.locked;
    }

    public void onAttached(){
        repeatHandler.resetLayout();
    }

    public void onDetached(){
        repeatHandler.refreshPainter();
    }
}
