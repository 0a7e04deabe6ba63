/*
 * Decides which software keyboard is shown and remembers that choice. Every change path
 * (onModeChange with its packed mode word, onModeToggle, the editor-field handlers, and
 * orientation and focus events) edits the shared KeyboardState and then calls updateKeyboard.
 * updateKeyboard takes the matching keyboard from the cache, installs it when it differs from the
 * current one and persists the state. Password, URI and e-mail fields keep their own saved
 * keyboard type in SharedPreferences, keyed by orientation and text variation, while number-class
 * fields always get TENKEY_NUMBER. setKeyboardView must be called first, because several methods
 * use the view without a null check.
 */
package com.taltero.mobile.core.keyboard;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

public final class KeyboardModeController {
	/**
	 * Keyboards built per type; cleared when the view, orientation, separation or left-side
	 * setting changes, so the next lookup builds afresh.
	 */
	private final KeyboardCache tenkeyCache = new KeyboardCache();

	private final KeyboardState keyboardState = new KeyboardState();

	private final BaseAtokInputMethodService service;
	private AtokKeyboardView keyboardView;

	/**
	 * False for number-class fields and for password, URI and e-mail text fields; it selects the
	 * save path that saveState takes.
	 */
	private boolean alphabetInput = true;
	/**
	 * Last keyboard shown per orientation, indexed by the Configuration orientation value (0 to
	 * 3). Keyboards with viewType 5 are never recorded here, so these entries give the keyboard to
	 * return to.
	 */
	private KeyboardType[] keyboardTypes = {
			KeyboardType.TENKEY_HIRAGANA, KeyboardType.TENKEY_HIRAGANA,
			KeyboardType.QWERTY_HIRAGANA, KeyboardType.TENKEY_HIRAGANA,
	};

	private boolean separated = true;

	private boolean tenkeyLeftSide = true;

	/**
	 * Shift state kept from an explicit shift request; while true, switchBySeparation always
	 * applies shift 2.
	 */
	private boolean symbolToggled;
	/**
	 * While false, updateKeyboard replaces the type with EMPTY.
	 */
	private boolean focused;

	public KeyboardModeController( BaseAtokInputMethodService service ) {
		this.service = service;
	}

	public void setKeyboardView( AtokKeyboardView view ) {
		tenkeyCache.clear();
		keyboardView = view;
	}

	private BaseAtokKeyboard getCurrentKeyboard() {
		return keyboardView == null ? null
				: (BaseAtokKeyboard)keyboardView.getKeyboard();
	}

	/**
	 * No-op without a view or when the type is already current, so an unchanged type never
	 * triggers a rebuild.
	 */
	private void changeKeyboard( KeyboardType type ) {
		LogGuard.checkObjectWarn( this, "changeKeyboard : " + type );
		if ( keyboardView != null ) {
			KeyboardState state = keyboardState;
			if ( state.getType() != type ) {
				LogGuard.checkObjectWarn( this, "changeKeyboard : " + type );
				state.setType( type );
				updateKeyboard();
			}
		}
	}

	/**
	 * 入力フィールドの種類ごとに現在のキーボードを保存する。
	 */
	private void restoreForTextInput() {
		// Only the six password, URI and e-mail variations of the text class are saved; other
		// fields are left alone. Requires a current EditorInfo.
		int inputType = service.getCurrentInputEditorInfo().inputType;
		int variation = inputType & InputType.TYPE_MASK_VARIATION;
		int textClass = inputType & InputType.TYPE_MASK_CLASS;
		if ( textClass == InputType.TYPE_CLASS_TEXT ) {
			switch ( variation ) {
				case InputType.TYPE_TEXT_VARIATION_PASSWORD:
				case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
				case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
				case InputType.TYPE_TEXT_VARIATION_URI:
				case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
				case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
					saveKeyboardType( variation, keyboardState.getType() );
			}
		}
	}

	private void saveKeyboardType( int inputType, KeyboardType type ) {
		// EMPTY is never persisted, so a blank keyboard cannot become a field's saved choice.
		if ( type == KeyboardType.EMPTY ) {
			return;
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( service );
			SharedPreferences.Editor edit = pref.edit();
			// Per-orientation saving writes only the current orientation's key; otherwise both
			// keys get the same value, so either orientation restores it.
			if ( service.getSettings().getSavePerOrientation() ) {
				edit.putInt( buildPrefKey( getOrientation(), inputType ), type.ordinal() );
			} else {
				String port = buildPrefKey( Configuration.ORIENTATION_PORTRAIT, inputType );
				String land = buildPrefKey( Configuration.ORIENTATION_LANDSCAPE, inputType );
				edit.putInt( port, type.ordinal() );
				edit.putInt( land, type.ordinal() );
			}
			edit.commit();
		}
	}

	private KeyboardType loadKeyboardType( int variation ) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( service );
		// Stored as enum ordinals, so reordering KeyboardType changes what saved values mean; a
		// missing or out-of-range ordinal falls back to QWERTY_ALPHABET.
		int ordinal = pref.getInt( buildPrefKey( getOrientation(), variation ), KeyboardType.QWERTY_ALPHABET.ordinal() );
		KeyboardType[] types = KeyboardType.values();
		return types[( ordinal < 0 || ordinal >= types.length ) ? KeyboardType.QWERTY_ALPHABET.ordinal() : ordinal];
	}

	/**
	 * Key is the orientation, a fixed text and the type in hex, e.g. orientation 1 with variation
	 * 0x80 gives "1inputType_80".
	 */
	private String buildPrefKey( int orientation, int type ) {
		StringBuffer buff = new StringBuffer();
		buff.append( Integer.toString( orientation ) );
		buff.append( "inputType_" );
		buff.append( Integer.toHexString( type ) );
		return buff.toString();
	}

	private void updateKeyboard() {
		BaseAtokKeyboard oldKeyboard;
		KeyboardType type;
		KeyboardState state = keyboardState;

		// Losing focus always blanks the keyboard, whatever type was chosen.
		if ( !focused ) {
			state.setType( KeyboardType.EMPTY );
		}
		// Secure fields allow only layout modes 1 and 4; any other mode is forced to 1.
		if ( service.isSecureField() ) {
			int mode = state.getType().layoutMode;
			switch ( mode ) {
			case 1:
			case 4:
				break;
			default:
				state.applyLayoutMode( 1 );
				break;
			}
		}
		oldKeyboard = getCurrentKeyboard();
		// When the keyboard being left has viewType 1 or 3, its scale is copied to SYMBOL_EMOTICON
		// if they differ; this is skipped when the special own-margin setting is on.
		if ( !service.getSettings().getSpecialOwnMargin() ) {
			if ( oldKeyboard != null ) {
				boolean isSymbol = oldKeyboard.keyboardType.viewType == 3
						|| oldKeyboard.keyboardType.viewType == 1;
				if ( isSymbol ) {
					Resources res = service.getResources();
					KeyboardSettings settings = service.getSettings();
					float currentScale = settings.getKeyboardScale(
							res, oldKeyboard.keyboardType );
					float emoticonScale = settings.getKeyboardScale(
							res, KeyboardType.SYMBOL_EMOTICON );
					if ( currentScale != emoticonScale ) {
						// 拡大率が合っていなければ保存。
						settings.setKeyboardScale( service,
								KeyboardType.SYMBOL_EMOTICON, currentScale );
					}
				}
			}
		}
		type = state.getType();
		BaseAtokKeyboard keyboard = tenkeyCache.getKeyboard( keyboardView, type );

		int orientation = getOrientation();

		// Runs on every update, even when the keyboard object is unchanged.
		state.applyToService( service );
		// Everything below runs only when the cache returns a different keyboard object, so
		// repeated updates with the same type do not reinstall, resave or touch the icon.
		if ( oldKeyboard != keyboard ) {
			LogGuard.checkObjectWarn( this, "reset" );
			if ( oldKeyboard != null ) {
				// viewType 5 keyboards are not recorded, so resetKeyboard and a zero layout code
				// go back to the keyboard shown before them.
				if ( oldKeyboard.keyboardType.viewType != 5 ) {
					keyboardTypes[orientation] = oldKeyboard.keyboardType;
				}
				oldKeyboard.onKeyboardShown();
			}
			keyboardView.setKeyboard( keyboard );
			KeyboardSettings settings = service.getSettings();
			boolean disableInput = false;
			// Touch events are hooked for a separated QWERTY when the tablet setting for the
			// current orientation is on.
			if ( isQwertyMode() ) {
				if ( isSeparated() ) {
					if ( ( settings.getQwertyTabletLand()
							&& orientation == Configuration.ORIENTATION_LANDSCAPE )
								|| ( settings.getQwertyTabletPort()
									&& orientation == Configuration.ORIENTATION_PORTRAIT ) ) {
						disableInput = true;
					}
				}
			}
			// Resets the renderer cache before the new keyboard is drawn.
			keyboardView.getPainter().release();
			keyboardView.setHookTouchEvents( disableInput );
			service.updateStatusIcon( state.getIconResId( service ) );
			saveState();
		}
	}

	/**
	 * Decodes mode as three 4-bit fields: category in bits 8 to 11, layout in 12 to 15 and shift
	 * in 16 to 19; other bits are ignored. For example, 0xf0002300 gives category 3, layout 2 and
	 * shift 0. Acts only when there is no keyboard or it allows switching, and returns true when
	 * at least one field is nonzero.
	 */
	public boolean onModeChange( int mode ) {
		boolean changed = false;
		int type;
		int catCode;
		int valCode;
		int shiftCode;
		BaseAtokKeyboard keyboard = getCurrentKeyboard();

		if ( keyboard == null || keyboard.isChangeSipOn() ) {
			type      = keyboardState.getType().viewType;
			catCode   = ( mode & 0x00000F00 ) >> 8;
			valCode   = ( mode & 0x0000F000 ) >> 12;
			shiftCode = ( mode & 0x000F0000 ) >> 16;
			LogGuard.checkObjectWarn( this, "onModeChange : " + catCode + ", " + valCode + ", " + shiftCode );
			if ( catCode != 0 || valCode != 0 || shiftCode != 0 ) {
				// Layout 0 keeps the current layout (the remembered one when viewType is 5), but
				// layout 4 becomes 1 when the category code differs from the current viewType;
				// e.g. mode 0x100 on viewType 3 in layout 4 yields layout 1.
				if ( valCode == 0 ) {
					if ( type == 5 ) {
						int orientation = getOrientation();
						valCode = keyboardTypes[orientation].layoutMode;
					}
					else {
						valCode = keyboardState.getType().layoutMode;
					}
					if ( type != catCode && valCode == 4 ) {
						valCode = 1;
					}
				}
				// Category code 0 leaves the category unchanged.
				if ( catCode != 0 ) {
					keyboardState.selectCategory( catCode );
				}
				keyboardState.applyLayoutMode( valCode );
				// An explicit shift is remembered in symbolToggled; without one, moving to another
				// viewType resets shift to 1.
				if ( shiftCode != 0 ) {
					keyboardState.applyShift( shiftCode );
					symbolToggled = keyboardState.isShifted();
				} else if ( type != keyboardState.getType().viewType ) {
					symbolToggled = false;
					keyboardState.applyShift( 1 );
				}
				updateKeyboard();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Cycles layout modes. For viewType 1, modes 1 and 2 swap. For viewType 3, mode 1 goes to 4
	 * when the number panel is on or the field is number, date-time or phone, and to 2 otherwise;
	 * mode 2 goes to 1 when the tenkey is shown and to 4 otherwise; mode 4 goes to 2. Any other
	 * combination returns false unchanged.
	 */
	public boolean onModeToggle() {
		boolean changed = false;
		int type;
		int stateValue;
		int toggle;
		BaseAtokKeyboard keyboard = getCurrentKeyboard();

		if ( keyboard == null || keyboard.isChangeSipOn() ) {
			type = keyboardState.getType().viewType;
			stateValue = keyboardState.getType().layoutMode;
			switch ( type ) {
				case 1:
					switch ( stateValue ) {
						case 1:
							toggle = 2;
							break;
						case 2:
							toggle = 1;
							break;
						default:
							return changed;
					}
					break;
				case 3:
					switch ( stateValue ) {
						case 1: {
							int inputClass = service.getCurrentInputEditorInfo().inputType & InputType.TYPE_MASK_CLASS;
							boolean numberOnly = inputClass == InputType.TYPE_CLASS_NUMBER
											|| inputClass == InputType.TYPE_CLASS_DATETIME
											|| inputClass == InputType.TYPE_CLASS_PHONE;
							if ( service.getSettings().isNumberPanelShown() || numberOnly ) {
								toggle = 4;
								break;
							}
							toggle = 2;
							break;
						}
						case 2:
							if ( service.getSettings().isTenkeyShown() ) {
								toggle = 1;
								break;
							} else {
								toggle = 4;
							}
							break;
						case 4:
							toggle = 2;
							break;
						default:
							return changed;
					}
					break;
				default:
					return changed;
			}
			LogGuard.checkObjectWarn( this, "onModeChangeToggle : " + toggle );
			keyboardState.applyLayoutMode( toggle );
			updateKeyboard();
			changed = true;
		}
		return changed;
	}

	public void switchToSymbols() {
		if ( keyboardState.getType().layoutMode != 2 ) {
			keyboardState.applyLayoutMode( 2 );
			updateKeyboard();
		}
	}

	/**
	 * Indexes by keyboardState's state, which loadState and onConfigurationChanged set to an
	 * orientation value, so it must lie within 0 to 3.
	 */
	public KeyboardType getLastKeyboardType() {
		int state = keyboardState.getState();
		return keyboardTypes[state];
	}

	/**
	 * Requires a non-null view; restores the keyboard last recorded for the current orientation.
	 */
	public void resetKeyboard() {
		if ( keyboardView.isInputLayoutActive() ) {
			keyboardView.exitSipLayout();
		}
		int orientation = getOrientation();
		keyboardState.setType( keyboardTypes[orientation] );
		updateKeyboard();
	}

	/**
	 * For viewType 1 the request is category 3 in layout 2, dropping to layout 0 (keep current)
	 * when auto-hiragana is off and either the tenkey is shown or the layout is not 1. For
	 * viewType 3 it is category 1, with layout 1 only under auto-hiragana. Other views fall back
	 * to resetKeyboard.
	 */
	public void updateForOrientation() {
		int mode = 0xf0002000;
		int elem;
		BaseAtokKeyboard keyboard;
		keyboard = getCurrentKeyboard();
		if ( keyboard == null || keyboard.isChangeSipOn() ) {
			elem = keyboardState.getType().viewType;
			int baseMode = 0xf0000000;
			KeyboardSettings settings = service.getSettings();
			boolean autoHiragana = settings.getQwertyAutoAlpha();
			boolean tenkey = settings.isTenkeyShown();
			int orientation = service.getResources().getConfiguration().orientation;
			switch ( elem ) {
				case 1: {
					if ( !autoHiragana && ( tenkey || keyboardState.getType().layoutMode != 1 ) ) {
						mode = 0xf0000000;
					}
					// Transient keyboards for this orientation are dropped first, unless the
					// special own-margin setting is on.
					if ( !settings.getSpecialOwnMargin() ) {
						tenkeyCache.clearTransientKeyboards( orientation );
					}
					onModeChange( mode | 0x300 );
					break;
				}
				case 3:
					if ( autoHiragana ) {
						baseMode = 0xf0001000;
					}
					if ( !settings.getSpecialOwnMargin() ) {
						tenkeyCache.clearTransientKeyboards( orientation );
					}
					onModeChange( baseMode | 0x100 );
					break;
				default:
					resetKeyboard();
					break;
			}
		}
	}

	public void showEmoticonMode() {
		boolean auto = service.getSettings().getQwertyAutoAlpha();
		// Requests category 3 with layout 2 when not in tenkey mode and auto-alpha is on;
		// otherwise category 3 keeping the layout.
		onModeChange( ( !isTenkeyMode() && auto ? 0xf0002000 : 0xf0000000 ) | 0x300 );
	}

	public void refreshFromSettings() {
		KeyboardSettings settings = service.getSettings();
		boolean auto = settings.getQwertyAutoAlpha();
		setSymbolFlag( auto );
	}

	public void setSymbolFlag( boolean sym ) {
		// Requests category 1 with layout 1 when not in QWERTY mode and sym is set; otherwise
		// category 1 keeping the layout.
		onModeChange( ( !isQwertyMode() && sym ? 0xf0001000 : 0xf0000000 ) | 0x100 );
	}

	public void toggleSeparated() {
		// Flips the shift: an unshifted keyboard gets shift 2 and a shifted one gets shift 1.
		symbolToggled = !keyboardState.isShifted();
		switchBySeparation( symbolToggled );
	}

	/**
	 * Returns true only when the update installed a different keyboard object; without
	 * symbolToggled, shift 2 requires both flag and layout mode 1.
	 */
	public boolean switchBySeparation( boolean flag ) {
		boolean result = false;
		BaseAtokKeyboard keyboard = getCurrentKeyboard();
		if ( keyboard != null ) {
			if ( symbolToggled ) {
				keyboardState.applyShift( 2 );
			} else {
				boolean newFlag = flag;
				if ( keyboardState.getType().layoutMode != 1 ) {
					newFlag = false;
				}
				keyboardState.applyShift( newFlag ? 2 : 1 );
			}
			updateKeyboard();
			result = keyboard != getCurrentKeyboard();
		}
		return result;
	}

	public void onEditorInfo( EditorInfo editorInfo ) {
		if ( keyboardView == null ) {
			return;
		}
		int textClass = editorInfo.inputType & InputType.TYPE_MASK_CLASS;
		int variation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;

		LogGuard.checkObjectWarn( this, "notifyEditorClass : class=" + textClass + ", variation=" + variation );

		// TYPE_NULL and unlisted classes keep the general saved keyboard with alphabetInput true.
		if ( editorInfo.inputType == InputType.TYPE_NULL ) {
			alphabetInput = true;
			keyboardView.setEnabled( true );
		} else {
			switch ( textClass ) {
				case InputType.TYPE_CLASS_TEXT:
					alphabetInput = true;
					switch ( variation ) {
						case InputType.TYPE_TEXT_VARIATION_URI:
						case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
						case InputType.TYPE_TEXT_VARIATION_PASSWORD:
						case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
						case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
						case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
							// These variations load the type saved under the same variation key
							// that restoreForTextInput writes, so the last choice made in such a
							// field comes back.
							alphabetInput = false;
							changeKeyboard( loadKeyboardType( variation ) );
							break;
						default:
							break;
					}
					keyboardView.setEnabled( true );
					break;
				// Number, phone and date-time fields always switch to TENKEY_NUMBER, and that
				// choice is never saved.
				case InputType.TYPE_CLASS_NUMBER:
				case InputType.TYPE_CLASS_PHONE:
				case InputType.TYPE_CLASS_DATETIME:
					alphabetInput = false;
					changeKeyboard( KeyboardType.TENKEY_NUMBER );
					keyboardView.setEnabled( true );
					break;
				default:
					alphabetInput = true;
					keyboardView.setEnabled( true );
					break;
			}
		}
	}

	private void saveState() {
		LogGuard.checkObjectDebug( this, "saveState" );
		// Alphabet fields save the general state; other fields save only the per-variation type.
		if ( alphabetInput ) {
			keyboardState.saveState( service, service.getSettings().getSavePerOrientation() );
		} else {
			restoreForTextInput();
		}
	}

	public void onFinishInput( boolean useHardware ) {
		saveState();
		// Blanking the type after a non-alphabet field makes setInputFocus call loadState for the
		// next field instead of keeping the numeric or password keyboard.
		if ( !alphabetInput ) {
			keyboardState.setType( KeyboardType.EMPTY );
		}
		BaseAtokKeyboard keyboard = getCurrentKeyboard();
		// viewType 1 keyboards are cast to QwertyKeyboard and their keys reinitialised.
		if ( keyboard != null
				&& keyboard.keyboardType.viewType == 1 ) {
			QwertyKeyboard qwerty = (QwertyKeyboard)keyboard;
			qwerty.initKeys();
		}
	}

	public void loadState() {
		LogGuard.checkObjectWarn( this, "loadState" );
		Resources res = service.getResources();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( service );
		separated = pref.getBoolean( res.getString( R.string.pref_qwerty_kbd_separated ), false );
		tenkeyLeftSide = pref.getBoolean( res.getString( R.string.pref_tenkey_leftside_kbd ), false );
		keyboardState.reset();
		// A zero state is replaced by the current orientation before loading.
		if ( keyboardState.getState() == 0 ) {
			keyboardState.setState( service.getResources().getConfiguration().orientation );
		}
		keyboardState.loadState( service );
		// Editor info is applied after loading, so a field-specific keyboard overrides the general
		// saved one; shift is then cleared.
		onEditorInfo( service.getCurrentInputEditorInfo() );
		symbolToggled = false;
		keyboardState.applyShift( 1 );
		service.updateStatusIcon( keyboardState.getIconResId( service ) );
		updateKeyboard();
	}

	public void onConfigurationChanged( Configuration config ) {
		LogGuard.checkObjectWarn( this, "onConfigurationChanged : orient = " + config.orientation );
		// Saves before the new orientation is recorded, then blanks the cache and type so the next
		// update builds for the new orientation.
		saveState();

		if ( keyboardView != null )
			keyboardView.keyboardLayout.release();

		keyboardState.setState( config.orientation );
		clearState( true );
	}

	public void clearState( boolean clearEditor ) {
		tenkeyCache.clear();
		if ( clearEditor ) {
			keyboardState.setType( KeyboardType.EMPTY );
		}
	}

	public void clearCache() {
		tenkeyCache.clear();
	}

	/**
	 * Returns false when the device has no touchscreen or the display height is below the minimum
	 * dimension, and true otherwise.
	 */
	public static boolean shouldUseSipKeyboard( Resources res, DisplayMetrics metrics ) {
		boolean enabled = true;
		Configuration configuration = res.getConfiguration();
		if ( configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH ) {
			enabled = false;
		} else {
			if ( ( configuration.keyboard != Configuration.KEYBOARD_12KEY
					&& configuration.keyboard != Configuration.KEYBOARD_QWERTY )
					|| configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO ) {
				// ハードキーボードの状態は判定に影響しない
			}
			if ( metrics.heightPixels < res.getDimensionPixelSize( R.dimen.sip_minimum_height ) ) {
				// 高さが小さすぎる場合
				enabled = false;
			}
		}
		return enabled;
	}


	/**
	 * Gaining focus reloads state only when the type is EMPTY; losing focus runs updateKeyboard,
	 * which blanks the keyboard because focused is now false.
	 */
	public void setInputFocus( boolean focused ) {
		if ( focused != this.focused ) {
			this.focused = focused;
			if ( keyboardView != null ) {
				if ( focused ) {
					if ( keyboardState.getType() == KeyboardType.EMPTY ) {
						loadState();
					}
				} else {
					updateKeyboard();
				}
			}
		}
	}

	/**
	 * Always false while a hardware keyboard is active; otherwise true for tenkey layout 4, QWERTY
	 * layout 1 with direct alpha set, or QWERTY in a secure field.
	 */
	public boolean isKeyboardNeeded() {
		boolean enabled = false;
		if ( !service.isHardwareKeyboardActive() ) {
			KeyboardType type = keyboardState.getType();
			if ( type.layoutMode == 4
					&& type.viewType == 3 ) {
				enabled = true;
			} else if ( type.viewType == 1
					 && type.layoutMode == 1
					 && service.getSettings().getQwertyDirectAlpha() ) {
				enabled = true;
			} else if ( type.viewType == 1
					&& service.isSecureField() ) {
				enabled = true;
			}
		}
		return enabled;
	}

	private int getOrientation() {
		return service.getResources().getConfiguration().orientation;
	}

	public boolean isQwertyMode() {
		return keyboardState.getType().viewType == 1;
	}

	public boolean isTenkeyMode() {
		return keyboardState.getType().viewType == 3;
	}

	public boolean isAlphabetMode() {
		return keyboardState.getType().layoutMode == 1;
	}

	public int getIconResource() {
		int ret = keyboardState.getIconResId( service );
		// A hardware keyboard with the IME disabled shows the off icon instead of the mode icon.
		if ( service.hasHardwareKeyboard() && !service.isImeEnabled() ) {
			ret = R.drawable.icon_atokoff;
		}
		return ret;
	}

	/**
	 * The type is read after any symbol-keyboard reset, then clearState sets it to EMPTY, so
	 * changeKeyboard sees a change and rebuilds that type unless it was EMPTY itself.
	 */
	public void refreshKeyboard() {
		if ( keyboardView != null ) {
			if ( keyboardView.isSymbolKeyboard() ) {
				resetKeyboard();
			}
			KeyboardType type = keyboardState.getType();
			clearState( true );
			changeKeyboard( type );
		}
	}

	/**
	 * Installs a freshly built keyboard of the same type directly, bypassing updateKeyboard, so
	 * remembered types, saved state and the status icon stay as they were.
	 */
	public void rebuildKeyboard() {
		if ( keyboardView != null && getCurrentKeyboard() != null ) {
			BaseAtokKeyboard activeKeyboard = keyboardView.getAtokKeyboard();
			if ( keyboardView.isSymbolKeyboard() ) {
				if ( activeKeyboard instanceof BaseSliderKeyboard ) {
					BaseSliderKeyboard sliderKeyboard = (BaseSliderKeyboard)activeKeyboard;
					sliderKeyboard.initKeys();
				}
			}
			tenkeyCache.clear();
			activeKeyboard = tenkeyCache.getKeyboard( keyboardView, getCurrentKeyboard().keyboardType );
			keyboardView.setKeyboard( activeKeyboard );
		}
	}

	public boolean isSeparated() {
		return this.separated;
	}

	public boolean isTenkeyLeftSide() {
		return tenkeyLeftSide;
	}

	/**
	 * QWERTY only; the cache is cleared before refreshFromSettings so that its update builds
	 * keyboards with the new separation, and the flag is then persisted.
	 */
	public void toggleSeparatedMode() {
		if ( isQwertyMode() ) {
			clearCache();
			Resources res = service.getResources();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( service );
			SharedPreferences.Editor editor = pref.edit();
			separated = !separated;
			refreshFromSettings();
			editor.putBoolean( res.getString( R.string.pref_qwerty_kbd_separated ), separated );
			editor.commit();
		}
	}

	/**
	 * Tenkey only; clearing the cache lets showEmoticonMode's update build with the new side,
	 * which is then persisted.
	 */
	public void setTenkeyLeftSide( boolean left ) {
		if ( isTenkeyMode() ) {
			this.tenkeyLeftSide = left;
			// 今あるキーボードのキャッシュを破棄する。
			clearCache();
			showEmoticonMode();
			Resources res = service.getResources();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( service );
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean( res.getString( R.string.pref_tenkey_leftside_kbd ), tenkeyLeftSide );
			editor.commit();
		}
	}
}
