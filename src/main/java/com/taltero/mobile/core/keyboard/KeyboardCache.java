/*
 * Caches built keyboards per screen orientation and keyboard type, so returning to a layout reuses
 * the existing object instead of building it again. getKeyboard indexes the array by the
 * Configuration orientation value and creates that orientation's map the first time it is needed.
 * On a miss it builds the keyboard through createKeyboard, which picks the class from the type's
 * view type. clear drops every cached keyboard, while clearTransientKeyboards drops only the list
 * and symbol types of one orientation, so they are rebuilt on the next request.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Configuration;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.util.HashMap;
import java.util.Map;

/**
 * キーボードレイアウトのキャッシュを管理する。
 */
final class KeyboardCache {

	/**
	 * Indexed by Configuration orientation value (0 to 3); each slot stays null until getKeyboard
	 * first needs it.
	 */
	private final Map<KeyboardType, BaseAtokKeyboard> keyboardsByOrientation[] = new Map[4];

	/**
	 * view 上にキーボードをセットする。
	 */
	BaseAtokKeyboard getKeyboard(AtokKeyboardView view, KeyboardType newType) {
		final int orientation = view.getResources().getConfiguration().orientation;
		int newOrientation = orientation;

		// キャッシュ配列の範囲外の値は縦向きとして扱う
		if (newOrientation < 0 || newOrientation >= keyboardsByOrientation.length) {
			// With assertions disabled, an out-of-range orientation falls back to the portrait
			// slot instead of throwing.
			assert false : "unknown orientation : " + orientation;
			newOrientation = Configuration.ORIENTATION_PORTRAIT;
		}

		LogGuard.checkObjectWarn(this, "setKeyboard : " + newType.name() + ", orientation : " + newOrientation);
		Map<KeyboardType, BaseAtokKeyboard> keyboards = keyboardsByOrientation[newOrientation];
		if (keyboards == null) {
			keyboards = new HashMap<KeyboardType, BaseAtokKeyboard>();
			keyboardsByOrientation[newOrientation] = keyboards;
		}
		BaseAtokKeyboard keyboard = keyboards.get(newType);
		if (keyboard == null) {
			keyboard = createKeyboard(newType, view, newOrientation);
			keyboards.put(newType, keyboard);
		} else {
			// A cache hit is rebound to the view passed in rather than rebuilt.
			keyboard.setView(view);
		}
		return keyboard;
	}

	/**
	 * 全キャッシュをクリアする。
	 */
	void clear() {
		for (int i = 0; i < keyboardsByOrientation.length; i++) {
			keyboardsByOrientation[i] = null;
		}
	}

	/**
	 * 指定方向の記号・リスト系キーボードをキャッシュから除去する。
	 */
	void clearTransientKeyboards(int orientation) {
		// The orientation is not range-checked here, so it must lie in 0 to 3 or the array access
		// throws.
		Map<KeyboardType, BaseAtokKeyboard> keyboards = keyboardsByOrientation[orientation];
		if (keyboards != null) {
			keyboards.remove(KeyboardType.CODE_LIST);
			keyboards.remove(KeyboardType.SENTENCE_INPUT);
			keyboards.remove(KeyboardType.SYMBOL_PICTOGRAPH);
			keyboards.remove(KeyboardType.SYMBOL_EMOTICON);
			keyboards.remove(KeyboardType.SYMBOL_GENERAL);
		}
	}

	/**
	 * キーボードを作成する。
	 */
	private static BaseAtokKeyboard createKeyboard(KeyboardType type, AtokKeyboardView view, int orientation) {
		final Context context = view.getContext();
		final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		KeyboardSettings settings = service.getSettings();
		BaseAtokKeyboard.applyScale(settings, context.getResources(), view, type);
		BaseAtokKeyboard keyboard;
		LogGuard.checkDebugTag("createKeyboard : " + type.name() + ", orientation : " + orientation);
		switch (type.viewType) {
		case 1:
			keyboard = new QwertyKeyboard(context, type, view, settings, orientation);
			break;
		case 3:
			keyboard = new TenKeyKeyboard(context, type, view, settings);
			break;
		case 6:
			keyboard = new StandardKeyboard(context, type, view, settings);
			break;
		case 5:
			// View type 5 is split further: CODE_LIST and SENTENCE_INPUT get their own classes,
			// and every other view-type-5 constant, such as SYMBOL_GENERAL or SYMBOL_UNICODE, gets
			// HalfWidthChecker.
			switch (type) {
			case CODE_LIST:
				keyboard = new CharacterCategoryKeyboard(context, type, view, settings);
				break;
			case SENTENCE_INPUT:
				keyboard = new CategoryKeyboard(context, type, view, settings);
				break;
			default:
				keyboard = new HalfWidthChecker(context, type, view, settings);
				break;
			}
			break;
		default:
			assert false : "unkown view type : " + type;
			keyboard = new QwertyKeyboard(context, type, view, settings, orientation);
			break;
		}
		return keyboard;
	}
}
