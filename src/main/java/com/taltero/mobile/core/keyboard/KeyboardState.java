/*
 * Tracks the current KeyboardType plus the last layout mode chosen for each view type, and moves
 * between types through KeyboardType's forCategory, withLayoutMode and withShift. applyLayoutMode
 * records the mode under the new type's view type, so selectCategory can restore it when the user
 * returns to that view type. saveState and loadState persist the type ordinal and the modes in the
 * default SharedPreferences, under keys prefixed by the orientation number. loadState does nothing
 * unless the type is EMPTY, so it only takes effect after reset or on a fresh instance.
 */
package com.taltero.mobile.core.keyboard;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.util.Locale;

/**
 * キーボードの状態（選択中のカテゴリ・モード・シフトレベル）を管理する。
 */
public final class KeyboardState {

	private int state = 0;
	private KeyboardType type = KeyboardType.EMPTY;
	/**
	 * Indexed by view type; reset zeroes it, and zero has no match in withLayoutMode, which leaves
	 * the category's base type.
	 */
	private final int modes[] = new int[7];

	void reset() {
		type = KeyboardType.EMPTY;
		for (int i = 0; i < modes.length; i++) {
			modes[i] = 0;
		}
	}

	int getState() {
		return state;
	}

	void setState(int newState) {
		state = newState;
	}

	KeyboardType getType() {
		return type;
	}

	void setType(KeyboardType newType) {
		type = newType;
	}

	/**
	 * カテゴリを選択する。
	 */
	void selectCategory(int category) {
		type = type.forCategory(category);
		// Example: from TENKEY_HIRAGANA, category 1 gives QWERTY_HIRAGANA; if modes[1] is 1 the
		// result is QWERTY_ALPHABET, and if it is 0 the result stays QWERTY_HIRAGANA.
		type = type.withLayoutMode(modes[type.viewType]);
	}

	/**
	 * 現在のカテゴリのレイアウトモード（ひらがな/アルファベット/数字/記号）を設定する。
	 */
	void applyLayoutMode(int layoutMode) {
		type = type.withLayoutMode(layoutMode);
		// Stores the resulting type's mode under that type's own view type: QWERTY with mode 4
		// becomes TENKEY_NUMBER, so modes[3] becomes 4 and modes[1] is left untouched.
		modes[type.viewType] = type.layoutMode;
	}

	/**
	 * シフトレベルを設定する。
	 */
	void applyShift(int shiftLevel) {
		type = type.withShift(shiftLevel);
	}

	/**
	 * カテゴリー選択中の状態を SharedPreferences へ退避する。
	 */
	public void saveState(BaseAtokInputMethodService service, boolean isLandAsLand) {
		if (type == KeyboardType.EMPTY
				|| type == KeyboardType.SYMBOL_GENERAL
				|| type == KeyboardType.SYMBOL_EMOTICON
				|| type == KeyboardType.SYMBOL_PICTOGRAPH
				|| type == KeyboardType.CODE_LIST
				|| type == KeyboardType.SENTENCE_INPUT
				|| type == KeyboardType.SYMBOL_UNICODE) {
			return;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service).edit();
		int currentOrientation = service.getResources().getConfiguration().orientation;

		writeState(editor, currentOrientation);

		// Unless landscape is kept separate, the same state is also written for the other
		// orientation; an orientation that is neither portrait nor landscape is written only for
		// itself.
		if (!isLandAsLand) {
			if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				writeState(editor, Configuration.ORIENTATION_PORTRAIT);
			} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				writeState(editor, Configuration.ORIENTATION_LANDSCAPE);
			}
		}
		editor.commit();
	}

	private void writeState(SharedPreferences.Editor editor, int orientation) {
		// Keys are the orientation number followed by a suffix, e.g. portrait (1) writes "1type",
		// "1mode1" and "1mode3".
		String key = Integer.toString(orientation);
		editor.putInt(key + "type", type.ordinal());

		// テンキーと QWERTY のモードのみ保存する
		for (int i = 0; i < modes.length; i++) {
			if (i == 3 || i == 1) {
				editor.putInt(key + "mode" + i, modes[i]);
			}
		}
	}

	/**
	 * カテゴリー選択中の状態を SharedPreferences から読み込む。
	 */
	public void loadState(BaseAtokInputMethodService service) {
		if (type != KeyboardType.EMPTY) {
			return;
		}
		String key = Integer.toString(service.getResources().getConfiguration().orientation);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
		KeyboardType[] types = KeyboardType.values();

		int defaultType;
		Locale locale = Locale.getDefault();
		if (Locale.JAPAN.equals(locale)) {
			defaultType = KeyboardType.TENKEY_HIRAGANA.ordinal();
		} else {
			defaultType = KeyboardType.QWERTY_ALPHABET.ordinal();
		}

		int index = pref.getInt(key + "type", defaultType);
		// A stored ordinal outside the enum falls back to index 0, which is UNKNOWN.
		if (index < 0 || index >= types.length) {
			index = 0;
		}
		type = types[index];
		// Normalises to the mode's base type and drops the shift: QWERTY_HIRAGANA_SHIFT becomes
		// QWERTY_HIRAGANA, and UNKNOWN becomes QWERTY_ALPHABET.
		type = type.withLayoutMode(type.layoutMode);

		for (int i = 0; i < modes.length; i++) {
			// Only modes 1 and 3 are ever written, so every other index keeps its current value as
			// the default.
			modes[i] = pref.getInt(key + "mode" + i, modes[i]);
		}
	}

	/**
	 * このステートをサービス全体に適用する。
	 */
	public void applyToService(BaseAtokInputMethodService service) {
		service.setKanjiMode(type.viewType, type.layoutMode);
		service.setInputMode(type.viewType, type.layoutMode);
	}

	public boolean isShifted() {
		return type.shiftLevel == 2;
	}

	int getIconResId(BaseAtokInputMethodService service) {
		int iconId = R.drawable.icon_hiragana;
		// With a hardware keyboard the icon depends only on whether the IME is enabled; otherwise
		// layout mode 1 shows the alphabet icon, 2 keeps hiragana, 4 shows the number icon and any
		// other mode shows the base icon.
		if (service.isHardwareKeyboardActive()) {
			if (!service.isImeEnabled()) {
				iconId = R.drawable.icon_atokoff;
			}
		} else {
			switch (type.layoutMode) {
			case 1:
				iconId = R.drawable.icon_alphabet;
				break;
			case 2:
				break;
			case 4:
				iconId = service.isHardwareKeyboardActive()
						? R.drawable.icon_alphabet
						: R.drawable.icon_number;
				break;
			default:
				iconId = R.drawable.icon_base;
				break;
			}
		}
		return iconId;
	}

}
