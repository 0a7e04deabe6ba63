/*
 * Keyboard that sends input on press: a key with popup characters sends them with sendText and
 * starts a DelayedKeyAction, while other keys go to the parent dispatch. A static flag shared by
 * all instances keeps code -52 on the popup path once set, and isHandlingEvents reports it.
 */
package com.taltero.mobile.core.keyboard;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

/**
 * pressイベントで入力するキーボード
 */
public class KeyPressKeyboard extends LongPressSymbolKeyboard {
	private final DelayedKeyAction pressTracker;
	private final boolean popupEnabled;

	private static boolean shiftLocked;

	public KeyPressKeyboard(BaseAtokInputMethodService ime, BaseAtokKeyboard keyboard) {
		super(ime, keyboard);

		KeyboardSettings settings = ime.getSettings();
		popupEnabled = settings.getMultitapRepeat();
		pressTracker = new DelayedKeyAction(this, settings.getMultitapCursorDelay());
	}

	@Override
	protected void dispatchKey(FlickKey key, boolean repeat) {
		final int code = key.getPrimaryCode();
		boolean isPopupable = code > 0;

		// Code -52 sets the flag while it is set or in BEFORE_INPUT; codes -19 and -18 leave it,
		// any other code clears it.
		if (code == -52) {
			if (shiftLocked || getEngineMode() == AtokEngine.InputState.BEFORE_INPUT) {
				shiftLocked = true;
				isPopupable = true;
			}
		} else if (code != -19 && code != -18) {
			shiftLocked = false;
		}

		if (!isPopupable) {
			pressTracker.cancelPending();

			super.dispatchKey(key, repeat);

			// After codes -19 and -52 the tracker restarts even though the key took the normal
			// path.
			if (code == -19 || code == -52) {
				pressTracker.start();
			}
			return;
		}

		CharSequence popup = key.popupCharacters;

		if (popup == null || popup.length() == 0) {
			pressTracker.cancelPending();
			super.dispatchKey(key, repeat);
		} else if (!repeat || popupEnabled) {
			pressTracker.cancelPending();
			sendText(popup);
			pressTracker.start();
		}
	}

	@Override
	public final boolean isHandlingEvents() {
		return shiftLocked;
	}
}
