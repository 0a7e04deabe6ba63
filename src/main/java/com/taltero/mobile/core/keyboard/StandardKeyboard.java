/*
 * Keyboard that uses the default KeyboardActionHandler, created on the first request and reused
 * after that.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

/**
 * 標準のハンドラを使用するキーボードです.
 */
public final class StandardKeyboard extends BaseAtokKeyboard {
	private KeyboardActionHandler popupKeyboard;

	StandardKeyboard(Context context, KeyboardType keyboardType, AtokKeyboardView parent, KeyboardSettings settings) {
		super(context, keyboardType, parent, settings);
	}

	@Override
	KeyboardActionHandler createKeyboardBuilder(BaseAtokInputMethodService service) {
		// Later calls return the same handler, so any state it holds carries across calls.
		if (popupKeyboard == null) {
			popupKeyboard = new KeyboardActionHandler(service, this);
		}
		return popupKeyboard;
	}
}
