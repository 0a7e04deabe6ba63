/*
 * Enumerates every keyboard layout with its view type, layout mode, shift level and default XML
 * resource. It also supplies the transitions KeyboardState uses to move between layouts:
 * forCategory picks a view type's base layout, withLayoutMode swaps the mode within a view type,
 * and withShift toggles shifted pairs. For ten-key and QWERTY types, getXmlResId resolves the XML
 * on each call from the current settings, orientation, dark theme and split or floating state, and
 * returns a zero-size layout while a hardware keyboard is active. All other types use the resource
 * fixed when the enum was initialised.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Configuration;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.hardkey.KeyboardModels;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

/**
 * KeyboardState persists ordinals, so inserting or reordering constants changes the meaning of
 * saved preferences.
 */
public enum KeyboardType {
	/**
	 * Arguments are view type, layout mode, shift level, light XML and dark-theme XML; UNKNOWN
	 * carries the same values as QWERTY_ALPHABET but has a different default XML.
	 */
	UNKNOWN(1, 1, 1,
			R.xml.kbd_qwerty_alphabet, R.xml.new_kbd_qwerty_alphabet),
	EMPTY(6, 2, 1,
			R.xml.kbd_empty, R.xml.kbd_empty),
	QWERTY_ALPHABET(1, 1, 1,
			R.xml.kbd_qwerty_full_alphabet, R.xml.new_kbd_qwerty_full_alphabet),
	QWERTY_ALPHABET_SHIFT(1, 1, 2,
			R.xml.kbd_qwerty_full_alphabet_shift, R.xml.new_kbd_qwerty_full_alphabet_shift),
	QWERTY_HIRAGANA(1, 2, 1,
			R.xml.kbd_qwerty_full_alphabet, R.xml.new_kbd_qwerty_full_alphabet),
	QWERTY_HIRAGANA_SHIFT(1, 2, 2,
			R.xml.kbd_qwerty_full_alphabet_shift, R.xml.new_kbd_qwerty_full_alphabet_shift),
	/**
	 * Shift level 0 types have no shifted partner, so withShift returns them unchanged.
	 */
	TENKEY_HIRAGANA(3, 2, 0,
			R.xml.kbd_10key_hiragana, R.xml.new_kbd_10key_hiragana),
	TENKEY_ALPABET(3, 1, 1,
			R.xml.kbd_10key_alphabet, R.xml.new_kbd_10key_alphabet),
	TENKEY_ALPABET_SHIFT(3, 1, 2,
			R.xml.kbd_10key_alphabet, R.xml.new_kbd_10key_alphabet),
	TENKEY_NUMBER(3, 4, 0,
			R.xml.kbd_10key_number, R.xml.new_kbd_10key_number),
	SYMBOL_GENERAL(5, 5, 0,
			R.xml.kbd_sym_general, R.xml.new_kbd_sym_general),
	SYMBOL_EMOTICON(5, 6, 0,
			R.xml.kbd_sym_emoticon, R.xml.new_kbd_sym_emoticon),
	/**
	 * The API-level check is evaluated once, when the enum is initialised.
	 */
	SYMBOL_PICTOGRAPH(5, 7, 0,
			DeviceUtils.isBeforeJellyBean() ? R.xml.kbd_sym_pictograph : R.xml.kbd_sym_pictograph_v16,
			DeviceUtils.isBeforeJellyBean() ? R.xml.new_kbd_sym_pictograph : R.xml.new_kbd_sym_pictograph_v16),
	CODE_LIST(5, 8, 0,
			R.xml.kbd_code_list, R.xml.new_kbd_code_list),
	SENTENCE_INPUT(5, 9, 0,
			R.xml.kbd_template, R.xml.new_kbd_template),
	SYMBOL_UNICODE(5, 12, 0,
			DeviceUtils.isKitKatOrLater()
					? R.xml.kbd_sym_unicode_v19
					: R.xml.kbd_sym_unicode,
			DeviceUtils.isKitKatOrLater()
					? R.xml.new_kbd_sym_unicode_v19
					: R.xml.new_kbd_sym_unicode),
	;

	/**
	 * 表示種別。
	 */
	public final int  viewType;

	/**
	 * キーボードの表示モード（ひらがな/アルファベット/数字/etc）
	 */
	final int  layoutMode;

	/**
	 * キーボードのシフトレベル
	 */
	final int  shiftLevel;

	/**
	 * Chosen once in the constructor; later theme changes do not update it, unlike the resolve
	 * methods, which read the theme on every call.
	 */
	private final int  xmlResId;

	KeyboardType(int viewType, int layoutMode, int shiftLevel, int xmlResId, int xmlResId_v14) {
		assert (viewType >= 0 && viewType < 7);
		this.viewType = viewType;
		this.layoutMode = layoutMode;
		this.shiftLevel = shiftLevel;
		// Before Ice Cream Sandwich the light XML is always used; afterwards the dark variant is
		// chosen only if the service instance exists when the enum class is first loaded, and the
		// light one is kept otherwise.
		if(DeviceUtils.isBeforeIceCreamSandwich()){
			this.xmlResId = xmlResId;
		}else{
			BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
			if(service != null){
				this.xmlResId = service.getSettings().getTheme().isDarkTheme() ? xmlResId_v14 : xmlResId;
			}else{
				this.xmlResId = xmlResId;
			}

		}
	}

	/**
	 * Categories 1, 3, 5 and 6 map to the base type of the matching view type; any other category
	 * returns this unchanged.
	 */
	public KeyboardType forCategory(int category) {
		KeyboardType newType = this;
		switch (category) {
		case 1:
			newType = KeyboardType.QWERTY_HIRAGANA;
			break;
		case 3:
			newType = KeyboardType.TENKEY_HIRAGANA;
			break;
		case 5:
			newType = KeyboardType.SYMBOL_GENERAL;
			break;
		case 6:
			newType = KeyboardType.EMPTY;
			break;
		}
		return newType;
	}

	public KeyboardType withLayoutMode(int layoutMode) {
		KeyboardType newType = this;
		// Only view types 1, 3 and 5 have mappings, and an unmatched view type or mode returns
		// this; a matched mode always yields an unshifted constant, so any shift is dropped.
		switch (viewType) {
		case 1:
			switch (layoutMode) {
			case 1:
				newType = KeyboardType.QWERTY_ALPHABET;
				break;
			case 2:
			case 3:
				newType = KeyboardType.QWERTY_HIRAGANA;
				break;
			// Mode 4 on QWERTY leaves view type 1 and yields the ten-key number pad.
			case 4:
				newType = KeyboardType.TENKEY_NUMBER;
				break;
			}
			break;
		case 3:
			switch (layoutMode) {
			case 1:
				newType = KeyboardType.TENKEY_ALPABET;
				break;
			case 2:
				newType = KeyboardType.TENKEY_HIRAGANA;
				break;
			case 3:
				newType = KeyboardType.TENKEY_HIRAGANA;
				break;
			case 4:
				newType = KeyboardType.TENKEY_NUMBER;
				break;
			}
			break;
		case 5:
			switch (layoutMode) {
			case 5:
				newType = KeyboardType.SYMBOL_GENERAL;
				break;
			case 6:
				newType = KeyboardType.SYMBOL_EMOTICON;
				break;
			case 7:
				newType = KeyboardType.SYMBOL_PICTOGRAPH;
				break;
			case 8:
				newType = KeyboardType.CODE_LIST;
				break;
			case 9:
				newType = KeyboardType.SENTENCE_INPUT;
				break;
			case 12:
				newType = KeyboardType.SYMBOL_UNICODE;
				break;
			}
			break;
		}
		return newType;
	}

	public KeyboardType withShift(int shiftLevel) {
		KeyboardType newType = this;
		// Toggles only the three alphabet and hiragana pairs: level 2 selects the shifted member
		// and level 1 the unshifted one, and any other level or type returns this.
		switch (this) {
		case QWERTY_ALPHABET:
			if (shiftLevel == 2) {
				newType = QWERTY_ALPHABET_SHIFT;
			}
			break;
		case QWERTY_ALPHABET_SHIFT:
			if (shiftLevel == 1) {
				newType = QWERTY_ALPHABET;
			}
			break;
		case QWERTY_HIRAGANA:
			if (shiftLevel == 2) {
				newType = QWERTY_HIRAGANA_SHIFT;
			}
			break;
		case QWERTY_HIRAGANA_SHIFT:
			if (shiftLevel == 1) {
				newType = QWERTY_HIRAGANA;
			}
			break;
		case TENKEY_ALPABET:
			if (shiftLevel == 2) {
				newType = TENKEY_ALPABET_SHIFT;
			}
			break;
		case TENKEY_ALPABET_SHIFT:
			if (shiftLevel == 1) {
				newType = TENKEY_ALPABET;
			}
			break;
		}
		return newType;
	}

	/**
     * テンキーキーボードの XML を動的に決定する。
     * 入力方式: 2 = フリック, 1 = サテライト, 3 = ベル, 0 = 通常
     */
    private int resolveTenKeyXml() {
        // Requires a live service instance, since its settings and resources are read without a
        // null check.
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        KeyboardSettings settings = service.getSettings();
        final boolean v14 = settings.getTheme().isDarkTheme();
        final int multiTapMode = settings.getMultitapMode();
        final int orientation = service.getResources().getConfiguration().orientation;
        // The ten-key tablet setting for the current orientation selects the left/right variants;
        // with an undefined orientation this is always false.
        final boolean isLeftLayout = ((settings.getTenkeyTabletLand() && (orientation == Configuration.ORIENTATION_LANDSCAPE))
        		|| (settings.getTenkeyTabletPort() && (orientation == Configuration.ORIENTATION_PORTRAIT)));

        switch (this) {
        case TENKEY_HIRAGANA:
            if (isLeftLayout) {
                // Split keyboards use the left_ files, and unsplit tablet layouts use the right_
                // files.
                if (service.isSplitKeyboard()) {
                    return
                        multiTapMode == 2 ? (v14 ? R.xml.new_kbd_10key_left_hiragana_flick : R.xml.kbd_10key_left_hiragana_flick) :
                        multiTapMode == 1 ? (v14 ? R.xml.new_kbd_10key_left_hiragana_satellite : R.xml.kbd_10key_left_hiragana_satellite) :
                        multiTapMode == 3 ? (v14 ? R.xml.new_kbd_10key_left_hiragana_bell : R.xml.kbd_10key_left_hiragana_bell) :
                                            (v14 ? R.xml.new_kbd_10key_left_hiragana : R.xml.kbd_10key_left_hiragana);
                } else {
                    return
                        multiTapMode == 2 ? (v14 ? R.xml.new_kbd_10key_right_hiragana_flick : R.xml.kbd_10key_right_hiragana_flick) :
                        multiTapMode == 1 ? (v14 ? R.xml.new_kbd_10key_right_hiragana_satellite : R.xml.kbd_10key_right_hiragana_satellite) :
                        multiTapMode == 3 ? (v14 ? R.xml.new_kbd_10key_right_hiragana_bell : R.xml.kbd_10key_right_hiragana_bell) :
                                            (v14 ? R.xml.new_kbd_10key_right_hiragana : R.xml.kbd_10key_right_hiragana);
                }
            } else {
                // Unlike the tablet branches, which treat any unlisted multitap value as plain,
                // this branch maps only 0 to the plain file and returns xmlResId for other values;
                // e.g. multitap 7 gives the XML chosen by the constructor.
                return
                    multiTapMode == 2 ? (v14 ? R.xml.new_kbd_10key_hiragana_flick : R.xml.kbd_10key_hiragana_flick) :
                    multiTapMode == 1 ? (v14 ? R.xml.new_kbd_10key_hiragana_satellite : R.xml.kbd_10key_hiragana_satellite) :
                    multiTapMode == 3 ? (v14 ? R.xml.new_kbd_10key_hiragana_bell : R.xml.kbd_10key_hiragana_bell) :
                    multiTapMode == 0 ? (v14 ? R.xml.new_kbd_10key_hiragana : R.xml.kbd_10key_hiragana) : xmlResId;
            }
        case TENKEY_ALPABET:
        // The shifted alphabet ten-key resolves to the same files as the unshifted one, just as
        // its constructor XML does.
        case TENKEY_ALPABET_SHIFT:
            if (isLeftLayout) {
                if (service.isSplitKeyboard()) {
                    return
                        multiTapMode == 2 ? (v14 ? R.xml.new_kbd_10key_left_alphabet_flick : R.xml.kbd_10key_left_alphabet_flick) :
                        multiTapMode == 1 ? (v14 ? R.xml.new_kbd_10key_left_alphabet_satellite : R.xml.kbd_10key_left_alphabet_satellite) :
                        multiTapMode == 3 ? (v14 ? R.xml.new_kbd_10key_left_alphabet_bell : R.xml.kbd_10key_left_alphabet_bell) :
                                            (v14 ? R.xml.new_kbd_10key_left_alphabet : R.xml.kbd_10key_left_alphabet);
                } else {
                    return
                        multiTapMode == 2 ? (v14 ? R.xml.new_kbd_10key_right_alphabet_flick : R.xml.kbd_10key_right_alphabet_flick) :
                        multiTapMode == 1 ? (v14 ? R.xml.new_kbd_10key_right_alphabet_satellite : R.xml.kbd_10key_right_alphabet_satellite) :
                        multiTapMode == 3 ? (v14 ? R.xml.new_kbd_10key_right_alphabet_bell : R.xml.kbd_10key_right_alphabet_bell) :
                                            (v14 ? R.xml.new_kbd_10key_right_alphabet : R.xml.kbd_10key_right_alphabet);
                }
            } else {
                return
                    multiTapMode == 2 ? (v14 ? R.xml.new_kbd_10key_alphabet_flick : R.xml.kbd_10key_alphabet_flick) :
                    multiTapMode == 1 ? (v14 ? R.xml.new_kbd_10key_alphabet_satellite : R.xml.kbd_10key_alphabet_satellite) :
                    multiTapMode == 3 ? (v14 ? R.xml.new_kbd_10key_alphabet_bell : R.xml.kbd_10key_alphabet_bell) :
                    multiTapMode == 0 ? (v14 ? R.xml.new_kbd_10key_alphabet : R.xml.kbd_10key_alphabet) : xmlResId;
            }
        case TENKEY_NUMBER:
            if (isLeftLayout) {
                // Number layouts have no multitap variants; only the split state and theme choose
                // the file.
                return service.isSplitKeyboard() ? v14 ? R.xml.new_kbd_10key_left_number : R.xml.kbd_10key_left_number : (v14 ? R.xml.new_kbd_10key_right_number : R.xml.kbd_10key_right_number);
            } else {
            	return v14 ? R.xml.new_kbd_10key_number : R.xml.kbd_10key_number;
            }
        default:
            return xmlResId;
        }
    }

    /**
     * QWERTY キーボードの XML を動的に決定する。
     */
    private int resolveQwertyXml() {
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        KeyboardSettings settings = service.getSettings();
        final boolean v14 = settings.getTheme().isDarkTheme();
        final int orientation = service.getResources().getConfiguration().orientation;
        // As for ten-key, the QWERTY tablet setting for the current orientation decides whether
        // the tablet branch is taken.
        final boolean isLeftLayout = ((settings.getQwertyTabletLand() && (orientation == Configuration.ORIENTATION_LANDSCAPE))
        		|| (settings.getQwertyTabletPort() && (orientation == Configuration.ORIENTATION_PORTRAIT)));

        if (isLeftLayout) {
            // Tablet Layout
            if (settings.getQwertyShowNumber() && (orientation == Configuration.ORIENTATION_PORTRAIT)
                    || settings.getFullQwertyShowNumber() && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                // In the tablet branch, the number-row setting for the current orientation picks
                // the non-flick files; floating keyboards use the separated files and docked ones
                // the separatable files.
                if (service.isFloatingKeyboard()) {
                    // Only shift level 2 selects shifted files, so the QWERTY hiragana and
                    // alphabet types share XML and differ only in shift.
                    return this.shiftLevel == 2 ? (v14 ? R.xml.new_kbd_qwerty_full_alphabet_shift_separated : R.xml.kbd_qwerty_full_alphabet_shift_separated)
                    		: v14 ? R.xml.new_kbd_qwerty_full_alphabet_separated : R.xml.kbd_qwerty_full_alphabet_separated;
                } else {
                    return this.shiftLevel == 2 ? (v14 ? R.xml.new_kbd_qwerty_full_alphabet_shift_separatable : R.xml.kbd_qwerty_full_alphabet_shift_separatable)
                    		: v14 ? R.xml.new_kbd_qwerty_full_alphabet_separatable : R.xml.kbd_qwerty_full_alphabet_separatable;
                }
            } else {
                if (service.isFloatingKeyboard()) {
                    return this.shiftLevel == 2 ? (v14 ? R.xml.new_kbd_qwerty_full_alphabet_shift_flick_separated : R.xml.kbd_qwerty_full_alphabet_shift_flick_separated)
                    		: v14 ? R.xml.new_kbd_qwerty_full_alphabet_flick_separated : R.xml.kbd_qwerty_full_alphabet_flick_separated;
                } else {
                    return this.shiftLevel == 2 ? (v14 ? R.xml.new_kbd_qwerty_full_alphabet_shift_flick_separatable : R.xml.kbd_qwerty_full_alphabet_shift_flick_separatable)
                    		: v14 ? R.xml.new_kbd_qwerty_full_alphabet_flick_separatable : R.xml.kbd_qwerty_full_alphabet_flick_separatable;
                }
            }
        } else {
            // Outside the tablet layout, portrait uses the qwerty_alphabet files, and any other
            // orientation, including undefined, uses the full_alphabet files; the number-row
            // setting for that orientation picks non-flick over flick.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (settings.getQwertyShowNumber()) {
                    return this.shiftLevel == 2 ? (v14 ? R.xml.new_kbd_qwerty_alphabet_shift : R.xml.kbd_qwerty_alphabet_shift)
                    		: v14 ? R.xml.new_kbd_qwerty_alphabet : R.xml.kbd_qwerty_alphabet;
                } else {
                    return this.shiftLevel == 2 ? (v14 ? R.xml.new_kbd_qwerty_alphabet_shift_flick : R.xml.kbd_qwerty_alphabet_shift_flick)
                    		: v14 ? R.xml.new_kbd_qwerty_alphabet_flick : R.xml.kbd_qwerty_alphabet_flick;
                }
            } else {
                if (settings.getFullQwertyShowNumber()) {
                    return this.shiftLevel == 2 ? (v14 ? R.xml.new_kbd_qwerty_full_alphabet_shift : R.xml.kbd_qwerty_full_alphabet_shift)
                    		: v14 ? R.xml.new_kbd_qwerty_full_alphabet : R.xml.kbd_qwerty_full_alphabet;
                } else {
                    return this.shiftLevel == 2 ? (v14 ? R.xml.new_kbd_qwerty_full_alphabet_shift_flick : R.xml.kbd_qwerty_full_alphabet_shift_flick)
                    		: v14 ? R.xml.new_kbd_qwerty_full_alphabet_flick : R.xml.kbd_qwerty_full_alphabet_flick;
                }
            }
        }
    }

    /**
     * XML リソースを取得する。
     * テンキー/QWERTY の場合は設定に応じて動的に解決する。
     */
    public int getXmlResId() {
        // Ten-key and QWERTY are resolved on each call, so setting changes take effect without
        // rebuilding the enum; a hardware keyboard replaces either one with the zero-size layout.
        if (viewType == 3) {
        	if(BaseAtokInputMethodService.getInstance().isHardwareKeyboardActive()){
				return KeyboardModels.getZeroSizeXml();
			}else{
				return resolveTenKeyXml();
			}
        } else if (viewType == 1) {
        	if(BaseAtokInputMethodService.getInstance().isHardwareKeyboardActive()){
				return KeyboardModels.getZeroSizeXml();
			}else{
				return resolveQwertyXml();
			}
        } else {
            // Symbol, list and empty types return the resource fixed at construction.
            return xmlResId;
        }
    }
}
