/*
 * Turns a digit key tap into a hint mode: the tapped key's long-press characters are written onto
 * the digit keys, and the next digit tap types the character shown on it. While a hint is shown
 * (popupSource set), the -52, 、 and comma keys are disabled. Other non-digit keys then give only
 * press feedback, their release ends the hint, and their special-key handling and dispatch are
 * skipped. dismissHintPopup puts back the labels saved by the constructor. Non-digit taps go
 * through dispatchSpecialKey, which may send a key's long-press characters in place of its normal
 * action.
 */
package com.taltero.mobile.core.keyboard;

import android.inputmethodservice.Keyboard;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.util.ArrayList;
import java.util.List;

/**
 * 数字キーを押すと、その長押し文字を数字キーへ割り当てて選択入力させるハンドラです.
 */
public final class NumberPopupKeyboard extends LongPressSymbolKeyboard {
	private final FlickKey convertKey;			// コード -52 のキー
	private final FlickKey symbolKey;			// 、キー
	private final FlickKey commaKey;			// ,キー
	private FlickKey popupSource;				// 長押し文字を表示中の起点のキー
	/**
	 * Digit keys in keyboard order; in showPopup the i-th one gets the i-th long-press character
	 * of the tapped key.
	 */
	private final FlickKey[] popupKeys2; 		// ポップアップを表示するキー一式
	private final CharSequence[] popupLabels;	// 元のラベル
	private final String[] popupValues;			// 元の子ラベル
	private final DelayedKeyAction popupHelper;	// ポップアップを行うためのヘルパ
	/**
	 * Static, so it is shared by all instances; the -52 key sets it, and a digit tap during a hint
	 * or most other keys clear it.
	 */
	private static boolean popupActive;			// isHandlingEvents で返すフラグ

	/**
	 * ハンドラを生成します.
	 * @param service 親サービス
	 * @param keyboard 親キーボード
	 */
	public NumberPopupKeyboard(BaseAtokInputMethodService service, BaseAtokKeyboard keyboard) {
		super(service, keyboard);
		// キーを列挙する
		List<FlickKey> popupKeys = new ArrayList<FlickKey>();
		// Every key is cast to FlickKey; with layoutMode 4 no key counts as a digit, so the list
		// stays empty.
		for (Keyboard.Key key : keyboard.getKeys()) {
			final FlickKey flickKey = (FlickKey) key;
			if (isDigitKey(flickKey)) {
				popupKeys.add(flickKey);
			}
		}
		// 1- 複製するキー一式を用意
		popupKeys2 = popupKeys.toArray(new FlickKey[popupKeys.size()]);
		// 2- 対象を用意
		convertKey = keyboard.getKeyByCode(-52);
		symbolKey  = keyboard.getKeyByCode(12289);
		commaKey   = keyboard.getKeyByCode(44);
		// 3- 元のラベルを保存
		popupLabels = new CharSequence[popupKeys2.length];
		popupValues = new String[popupKeys2.length];
		for (int i = 0; i < popupKeys2.length; ++i) {
			final FlickKey flickKey = popupKeys2[i];
			popupLabels[i] = flickKey.label;
			popupValues[i] = flickKey.subLabel2;
		}
		final KeyboardSettings settings = service.getSettings();
		// The helper is built with this handler and the multitap cursor delay from settings.
		popupHelper = new DelayedKeyAction(this, settings.getMultitapCursorDelay());
	}
	
	@Override
	protected final void handleKeyClick(FlickKey flickKey) {
		// Null or disabled keys get default handling and always end any hint; this includes digit
		// keys disabled for a full-width space.
		if (flickKey == null || !flickKey.enabled) {
			super.handleKeyClick(flickKey);
			dismissHintPopup();
			return;
		}
		if (popupSource != null) {
			// ヒント状態
			if (isDigitKey(flickKey)) {
				popupActive = false;
				super.sendKeyCode(flickKey.label.charAt(0));				// 先頭文字を入力
			} else {
				dispatchSpecialKey(flickKey);
			}
			// ヒントのポップアップは閉じる
			dismissHintPopup();
			return;
		} 
		if (isDigitKey(flickKey)) {
			// showPopup itself types nothing; the character is sent on the next digit tap.
			showPopup(flickKey);
			popupHelper.cancelPending();
			popupHelper.onFire();
		} else {
			dispatchSpecialKey(flickKey);
		}
	}

	/**
	 * 数字以外のキーを処理します.
	 * 長押し文字を持つキーでは、その値を入力します.
	 * 
	 * @param flickKey 押下されたキー
	 */
	private void dispatchSpecialKey(final FlickKey flickKey) {
		final CharSequence popupCharacters = flickKey.popupCharacters;
		final int primaryCode = flickKey.getPrimaryCode();
		boolean popup = primaryCode > 0;
		switch (primaryCode) {
		case -52:
			// -52 takes the long-press path only when popupActive is already set or the engine is
			// before input, and it then sets popupActive; otherwise its normal action runs.
			if (popupActive ||
				getEngineMode() == AtokEngine.InputState.BEFORE_INPUT) {
				popupActive = true;
				popup = true;
			}
			break;
		// -19 and -18 leave popupActive as it is; every other code clears it.
		case -19:
		case -18:
			break;
		default:
			popupActive = false;
			break;
		}
		if (!popup) {
			popupHelper.cancelPending();
			super.handleKeyClick(flickKey);
			switch (primaryCode) {
			case -19:
			case -52:
				popupHelper.start();
				break;
			}			
		} else if (popupCharacters == null || popupCharacters.length() == 0) {
			popupHelper.cancelPending();
			super.handleKeyClick(flickKey);
		} else {
			popupHelper.cancelPending();
			// Example: the -52 key pressed before input, if it has long-press characters, sends
			// them instead of its normal action.
			sendText(popupCharacters);	// 長押し文字を送る
			popupHelper.start();
		}
	}

	@Override
	public void onPress(FlickKey flickKey, int x, int y, TouchEventInfo.TouchEventInfoList touchInfo) {
		if (flickKey == null || !flickKey.enabled) {
			super.onPress(flickKey, x, y, touchInfo);
			return;
		}
		// During a hint a non-digit key is only marked pressed and gives feedback; the default
		// press processing is skipped.
		if (popupSource != null && !isDigitKey(flickKey)) {
			if (!flickKey.pressed) {
				flickKey.onPressed();
				keyboardView.invalidateKey(flickKey);
			}
			playPressFeedback(flickKey);
			return;
		} else {
			super.onPress(flickKey, x, y, touchInfo);
		}
	}
	
	@Override
	public void onRelease(FlickKey flickKey, int x, int y) {
		if (flickKey == null || !flickKey.enabled) {
			super.onRelease(flickKey, x, y);
			return;
		}
		// Releasing such a key ends the hint before the default release runs.
		if (popupSource != null && !isDigitKey(flickKey)) {
			dismissHintPopup();
		}
		super.onRelease(flickKey, x, y);
	}
	
	@Override
	public void handleSpecialKey(FlickKey flickKey) {
		if (flickKey == null || !flickKey.enabled) {
			super.handleSpecialKey(flickKey);
			return;
		}
		// During a hint, special-key handling runs only for digit keys.
		if (popupSource == null || isDigitKey(flickKey)) {
			super.handleSpecialKey(flickKey);
		}
	}

	@Override
	protected void dispatchKey(FlickKey flickKey, boolean repeatable) {
		if (flickKey == null || !flickKey.enabled) {
			super.dispatchKey(flickKey, repeatable);
			return;
		}
		if (popupSource == null || isDigitKey(flickKey)) {
			super.dispatchKey(flickKey, repeatable);
		}
	}

	/**
	 * 数字系のキーかどうかチェックします.
	 * 
	 * @param key チェックするキー
	 * @return 数字系のキーの場合は true
	 */
	private boolean isDigitKey(final Keyboard.Key key) {
		// The test uses the first code, '0' to '9'; in layoutMode 4 it always returns false, which
		// turns the hint feature off.
		if (key != null && keyboardView.keyboardType.layoutMode != 4) {
			final int primaryCode = key.codes[0];
			return '0' <= primaryCode && primaryCode <= '9';
		}
		return false;
	}

	// ================================================================
	// 長押し関連
	// ================================================================

	/**
	 * ヒントのポップアップを表示します.
	 * 起点のキーの長押し文字を数字キーへ割り当てます.
	 * 
	 * @param source 長押しが有効な起点のキー
	 */
	private void showPopup(final FlickKey source) {
		// ヒントを印刷する
		popupSource = source;
		// popupCharacters must be non-null and hold at least as many chars as there are digit
		// keys, or charAt throws.
		final CharSequence popupCharacters = source.popupCharacters;
		for (int i = 0; i < popupKeys2.length; ++i) {
			final FlickKey flickKey = popupKeys2[i];
			final String character = Character.toString(popupCharacters.charAt(i));
			flickKey.setLabel(character);
			flickKey.subLabel2 = "";
			// A full-width space marks an empty slot, so that digit key stays disabled until
			// dismissHintPopup.
			if ("\u3000".equals(character)) {
				flickKey.enabled = false;
			}
		}
		// 他のキーは無効化する
		if (convertKey != null) {
			convertKey.enabled = false;
		}
		if (symbolKey != null) {
			symbolKey.enabled = false;
		}
		if (commaKey != null) {
			commaKey.enabled = false;
		}
		keyboardView.view.invalidate();
	}
	
	/**
	 * 長押しのポップアップを消します.
	 * これは、通常の状態へ戻すことを意味します.
	 */
	void dismissHintPopup() {
		// Returns at once when no hint is shown, so repeated calls do nothing.
		if (popupSource == null) {
			return;
		}
		// 元に戻す
		for (int i = 0; i < popupKeys2.length; ++i) {
			final FlickKey flickKey = popupKeys2[i];
			flickKey.setLabel(popupLabels[i]);
			flickKey.subLabel2 = popupValues[i];
			// All digit keys are enabled again, including those disabled for full-width spaces;
			// the three other keys below are also set enabled, whatever their state was before the
			// hint.
			flickKey.enabled = true;
		}
		// 状態を元に戻す
		if (convertKey != null) {
			convertKey.enabled = true;
		}
		if (symbolKey != null) {
			symbolKey.enabled = true;
		}
		if (commaKey != null) {
			commaKey.enabled = true;
		}
		keyboardView.view.invalidate();
		// Clearing popupSource last ends hint mode for the other overridden handlers.
		popupSource = null;
	}

	/**
	 * このキーボードがイベントを処理中かどうかチェックします.
	 * 
	 * @return 処理中の場合は true
	 */
	@Override
	public final boolean isHandlingEvents() {
		return popupActive;
	}
}
