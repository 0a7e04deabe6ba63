/*
 * Runs the long-press symbol column on the number ten-key and shares three fields: the held key,
 * the column keys it relabels, and a one-shot timer handler. onPress starts a hold, shows symbol
 * hints on the column at once, and schedules a message 500 ms later that puts the symbols on the
 * keys as their main labels. onDrag passes through handleLongPressDrag, which can switch the held
 * key, cancel the timer and show the symbols early, and highlight the symbol key under the finger.
 * onRelease passes through handleLongPressRelease, which sends either the held key or the touched
 * symbol, restores the digit labels and clears the hold. resetPopupKeys and updatePopupKeys switch
 * on longPressKey, so it must be set before either runs.
 */
package com.taltero.mobile.core.keyboard;

import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

/**
 * Holding '*', '0' or '#' on the number ten-key in a text or phone field puts three symbols on the
 * keys in the column above. A hold is in progress while longPressKey is non-null. During a hold,
 * ordinary key events are dropped and release goes through handleLongPressRelease.
 */
public abstract class LongPressSymbolKeyboard extends KeyboardActionHandler {

    /** Key that was pushed and held. */
    private FlickKey longPressKey;
    /** Symbol keys that appear by holding the key. */
    private FlickKey popupKeys[];
    /** Handler for long-pressed items. */
    private Handler longPressHandler;

    /**
     * Constructor.
     *
     * @param service Input method service.
     * @param keyboard Parent keyboard.
     */
    public LongPressSymbolKeyboard(BaseAtokInputMethodService service, BaseAtokKeyboard keyboard) {
        super(service, keyboard);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Key events are ignored while a key is long-pressed.
     */
    @Override
    public void onKeyEvent(FlickKey key, boolean multiTapping) {

        // used for long pressed key
        if (longPressKey == null) {
            // While a hold is active the event is dropped, so the held key produces input only
            // through handleKeyClick in handleLongPressRelease.
            super.onKeyEvent(key, multiTapping);
        }
    }

    @Override
    public void onPress(FlickKey key, int x, int y, TouchEventInfo.TouchEventInfoList pressInfo) {
        // The base handler sees every press first, including the press that starts a hold.
        super.onPress(key, x, y, pressInfo);

        // long press handler for number key.
        if (isInputEnabled() && key != null && key.enabled && 
                keyboardView.keyboardType == KeyboardType.TENKEY_NUMBER &&
                longPressKey == null &&
                TenKeyKeyboard.isPhoneMode(service.getCurrentInputEditorInfo().inputType) &&
                isSpecialCode(key)) {
            // A hold starts only if input is enabled, the key exists and is enabled, the layout is
            // TENKEY_NUMBER, no hold is active, the editor class is text or phone, and the key
            // passes isSpecialCode.
            releaseTouches(pressInfo);
            // This must be set before resetPopupKeys runs below, because that method switches on
            // longPressKey's primary code.
            this.longPressKey = key;
            // A no-argument Handler delivers on the looper of the thread calling onPress; the
            // single delayed message turns the column hints into full symbol labels.
            this.longPressHandler = new Handler() {
                @Override
                public final void handleMessage(Message msg) {
                    updatePopupKeys(true);
                }
            };
            Message msg = new Message();
            // The value 1 must match removeMessages(1) in handleLongPressDrag and
            // handleLongPressRelease, or a cancelled hold could still relabel the keys.
            msg.what = 1;

            // The symbols take over the main labels only if the finger is still held after 500 ms
            // and nothing has removed the message.
            longPressHandler.sendMessageDelayed(msg, 500);
            // Hints appear at once as second sub-labels; holding '*', for example, shows "/", "-"
            // and "+" on 7, 4 and 1.
            resetPopupKeys(true);
        }
    }

    @Override
    public void onDrag(int x, int y) {
        // The drag goes to the hold logic first and then always reaches the base handler.
        if (longPressKey != null) {
            handleLongPressDrag(x, y);
        }
        super.onDrag(x, y);
    }

    @Override
    public void onRelease(FlickKey key, int x, int y) {
        // handleLongPressRelease returns true whenever a hold is active, so the base release runs
        // only when no hold exists.
        if (longPressKey == null || !handleLongPressRelease(x, y)) {
            super.onRelease(key, x, y);
        }
    }

    /**
     * Fills popupKeys with the three keys in the held key's column, from top to bottom, and writes
     * each symbol as a second sub-label. With flag false, the loop then overwrites each sub-label
     * with " ", which clears the hints. If the held key is not '*', '0' or '#', popupKeys stays
     * null and nothing is redrawn.
     */
    protected void resetPopupKeys(boolean flag) {
        popupKeys = null;
        switch(longPressKey.getPrimaryCode()) {

        case TenKeyKeyboard.VK_JIS_ASTERISK:
            popupKeys = new FlickKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_7);
            popupKeys[0].setSubLabel2("/");
            popupKeys[1] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_4);
            popupKeys[1].setSubLabel2("-");
            popupKeys[2] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_1);
            popupKeys[2].setSubLabel2("+");
            break;

        case TenKeyKeyboard.VK_JIS_0:
            popupKeys = new FlickKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_8);
            popupKeys[0].setSubLabel2(",");
            popupKeys[1] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_5);
            popupKeys[1].setSubLabel2("=");
            popupKeys[2] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_2);
            popupKeys[2].setSubLabel2("(");
            break;

        case TenKeyKeyboard.VK_JIS_HASH:
            popupKeys = new FlickKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_9);
            popupKeys[0].setSubLabel2(".");
            popupKeys[1] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_6);
            popupKeys[1].setSubLabel2(":");
            popupKeys[2] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_3);
            popupKeys[2].setSubLabel2(")");
            break;
        }
        if (popupKeys != null) {
            for (int i = 0; i < popupKeys.length; i++) {
                FlickKey key = popupKeys[i];
                key.pressed = false;
                if (flag) {
                    // nothing to do
                } else {
                    key.setSubLabel2(" ");
                }
                keyboardView.invalidateKey(popupKeys[i]);
            }
        }
    }

    /**
     * resetPopupKeys(false) runs first and clears the hints. The symbols then become main labels.
     * With flag true the keys take SYMBOL style and keep the symbols. With flag false each label
     * returns to the key's own character, so '7' shows "7" again, and the style returns to NORMAL.
     */
    private void updatePopupKeys(boolean flag) {
        popupKeys = null;
        resetPopupKeys(false);
        switch(longPressKey.getPrimaryCode()) {

        case TenKeyKeyboard.VK_JIS_ASTERISK:
            popupKeys = new FlickKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_7);
            popupKeys[0].setLabel("/");
            popupKeys[1] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_4);
            popupKeys[1].setLabel("-");
            popupKeys[2] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_1);
            popupKeys[2].setLabel("+");
            break;

        case TenKeyKeyboard.VK_JIS_0:
            popupKeys = new FlickKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_8);
            popupKeys[0].setLabel(",");
            popupKeys[1] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_5);
            popupKeys[1].setLabel("=");
            popupKeys[2] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_2);
            popupKeys[2].setLabel("(");
            break;

        case TenKeyKeyboard.VK_JIS_HASH:
            popupKeys = new FlickKey[3];
            popupKeys[0] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_9);
            popupKeys[0].setLabel(".");
            popupKeys[1] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_6);
            popupKeys[1].setLabel(":");
            popupKeys[2] = keyboardView.getKeyByCode(TenKeyKeyboard.VK_JIS_3);
            popupKeys[2].setLabel(")");
            break;
        }
        if (popupKeys != null) {
            for (int i = 0; i < popupKeys.length; i++) {
                FlickKey key = popupKeys[i];
                key.pressed = false;
                if (flag) {
                    key.style = KeyRole.SYMBOL;
                } else {
                    // Builds a one-character string from the primary code as a code point.
                    key.setLabel(new String(new int[]{key.getPrimaryCode()}, 0, 1));
                    key.style = KeyRole.NORMAL;
                }
                keyboardView.invalidateKey(popupKeys[i]);
            }
        }
    }

    /**
     * The view stays locked for the whole hold and is unlocked only in handleLongPressRelease.
     */
    private final void handleLongPressDrag(int x, int y) {
        // The view is locked on every drag event of a hold, not only on the first.
        keyboardView.view.setLocked(true);
        if (this.longPressKey == null) {
            return;
        }
        // Leaving the held key clears its pressed state. Entering another special key moves the
        // hold to that key. Entering any other key ends the wait early.
        if (!longPressKey.isInside(x, y)) {
            FlickKey dragKey = keyboardView.getKeyAt(x, y);
            this.longPressKey.pressed = false;
            keyboardView.invalidateKey(this.longPressKey);
            // Dragging from '*' to '0', for example, returns 7, 4 and 1 to their digits and shows
            // ",", "=" and "(" on 8, 5 and 2 immediately.
            if (isSpecialCode(dragKey)) {
                if (dragKey != longPressKey) {
                	updatePopupKeys(false);
                	longPressKey = dragKey;
                	updatePopupKeys(true);
                }
            } else {
                // The pending message is removed and the symbols are shown now. Setting the
                // handler to null lets this branch run only once per hold.
                if (longPressHandler != null) {
                    longPressHandler.removeMessages(1);
                    longPressHandler = null;
                    updatePopupKeys(true);
                }
            }
        } else {
            // Returning onto the held key marks it pressed again and redraws it only on that
            // change.
            if (!longPressKey.pressed) {
                longPressKey.pressed = true;
                keyboardView.invalidateKey(this.longPressKey);
            }
        }

        // The pressed highlight follows whichever column key contains the adjusted finger position
        // and is cleared on the others, with a redraw only when a key's state changes.
        if (popupKeys != null) {
        	int adjustx = adjustXForPopup(x);
            int adjusty = adjustYForPopup(y);
            for (int i = 0; i < popupKeys.length; i++) {
                if (popupKeys[i].isInside(adjustx, adjusty)) {
                    if (!popupKeys[i].pressed) {
                        popupKeys[i].pressed = true;
                        keyboardView.invalidateKey(popupKeys[i]);
                    }
                } else if (popupKeys[i].pressed) {
                    popupKeys[i].pressed = false;
                    keyboardView.invalidateKey(popupKeys[i]);
                }
            }
        }
    }

    /**
     * The timer is cancelled first so no late message relabels the keys after the hold ends. A
     * release on the held key sends that key as a normal click. A release elsewhere sends the
     * first character of the label of any column key that contains the adjusted point.
     */
    private final boolean handleLongPressRelease(int x, int y) {
        if (longPressHandler != null) {
            longPressHandler.removeMessages(1);
            longPressHandler = null;
        }

        if (this.longPressKey == null) {
            return false;
        }

        if (longPressKey.isInside(x, y)) {
            handleKeyClick(longPressKey);
        } else if (popupKeys != null) {
        	int adjustx = adjustXForPopup(x);
            int adjusty = adjustYForPopup(y);
            for (int i = 0; i < popupKeys.length; i++) {
                if (popupKeys[i].isInside(adjustx, adjusty)) {
                    // After updatePopupKeys(true) the label is the symbol, for example "/" on the
                    // 7 key for a '*' hold.
                    sendKeyCode(popupKeys[i].label.charAt(0));
                }
            }
        }
        longPressKey.pressed = false;
        keyboardView.invalidateKey(longPressKey);
        // This must run before longPressKey is cleared, because updatePopupKeys switches on it; it
        // returns the column to digit labels.
        updatePopupKeys(false);
        longPressKey = null;

        // Unlocks the view that handleLongPressDrag locked.
        keyboardView.view.setLocked(false);
        return true;
    }

    /**
     * A finger left or right of the held key is pulled half a key width toward its column.
     * Example: key x=100, width 80: x=70 gives 110, x=200 gives 160, and x=150 stays 150.
     */
    private int adjustXForPopup(int x) {
    	int widthadj = (int)(longPressKey.width * 0.5f);

    	if (x < longPressKey.x) {
    		x += widthadj;
    	} else if (x > longPressKey.x + longPressKey.width) {
    		x -= widthadj;
    	}
        return x;
    }

    /**
     * popupKeys ends with the lowest column key. Points above that key's top are pushed down by
     * half the held key's height. Example: height 60 and a lowest key at y=300: y=250 becomes 280,
     * and y=320 stays 320.
     */
    private int adjustYForPopup(int y) {
    	if (popupKeys == null || popupKeys.length == 0) {
    		return y;
    	}

    	int heightadj = (int)(longPressKey.height * 0.5f);
        int yadj = popupKeys[popupKeys.length - 1].y;

        if (y < yadj) {
        	y += heightadj;
        }
        return y;
    }

    /**
     * True only when repeatHandler has no active panel and no hold is in progress;
     * TenKeyKeyboard.isSplit returns this value.
     */
    boolean openSettingsMenu() {
        return (repeatHandler.hasActivePanel() ? false : (longPressKey == null));
    }
}
