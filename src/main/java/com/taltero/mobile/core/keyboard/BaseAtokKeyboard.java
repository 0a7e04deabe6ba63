/*
 * Builds a soft keyboard from an XML layout in which every parsed key becomes a FlickKey, scaling
 * row heights by a shared static factor and, when landscape screen metrics exist, narrowing key
 * positions and widths. Keys are then indexed by their first code so refreshKeys can find special
 * keys and swap their icons, text and codes according to a KeyInputConfig, the theme flag and the
 * orientation. Each change ends in invalidateKey, which redraws that key, or its whole group, on
 * the view. applyScale must run before construction, since the row hook reads the static scale
 * during the superclass constructor.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAtokKeyboard extends Keyboard {
	/**
	 * Fixed at construction; the template constructor sets it to UNKNOWN, and updateModeKey picks
	 * icons from its viewType and layoutMode.
	 */
	protected final KeyboardType keyboardType;
	/**
	 * First key whose code was -78 when the index was built. It is held directly because
	 * updateChangeSipKey rewrites its code to -95 and back, while keysByCode stays keyed by the
	 * original code.
	 */
	protected FlickKey changeSipKey;
	/**
	 * Only the FlickKey instances from the layout, in layout order; used for hit testing, group
	 * redraws, pressed-state reset and vertical rescaling.
	 */
	protected ArrayList<FlickKey> keys;
	/**
	 * Maps each first code to the keys carrying it, in layout order. It is built once in initKeys,
	 * so later code changes to a key do not move it to another entry.
	 */
	protected SparseArray<ArrayList<FlickKey>> keysByCode;
	protected AtokKeyboardView view;
	/**
	 * Shared by every keyboard instance. createRowFromXml reads it inside the superclass
	 * constructor, so applyScale has to set it beforehand; the default 1.0 leaves row heights as
	 * written in the XML.
	 */
	static protected float scale = 1.0f;
	/**
	 * Mirrors the theme's isDarkTheme flag; selects the new_ drawables and drops the top padding
	 * from redraw rectangles.
	 */
	private boolean newStyle;
	/**
	 * Set by applyScale from the view; initKeys shadows it with a local width read from the
	 * display metrics.
	 */
	static protected int displayWidth;
	
	/**
	 * Template constructor: with no settings, newStyle stays false and both style flags keep their
	 * true defaults.
	 */
	protected BaseAtokKeyboard(Context context, AtokKeyboardView view, int layoutTemplateResId) {
		super(context, layoutTemplateResId);
		keyboardType = KeyboardType.UNKNOWN;
		this.view = view;
		initKeys();
	}

	/**
	 * Instance fields declared further down are initialized after super() returns, so the
	 * assignments here override their defaults, and initKeys then overwrites the lastFlags
	 * default.
	 */
	protected BaseAtokKeyboard(Context context, KeyboardType keyboardType, AtokKeyboardView view, KeyboardSettings settings, int xmlResId) {
		super(context, xmlResId);
		this.keyboardType = keyboardType;
		this.view = view;
		useTenkeyStyle = settings.isTenkeyShown();
		useQwertyStyle = settings.isNumberPanelShown();
		newStyle = settings.getTheme().isDarkTheme();
		initKeys();
	}

	/**
	 * Throws ClassCastException if the view is not an AtokKeyboardView.
	 */
	static void applyScale(KeyboardSettings settings, Resources res, View view, KeyboardType keyboardType) {
		scale = settings.getKeyboardScale(res, keyboardType);
		displayWidth  = ((AtokKeyboardView)view).getDisplayWidth();

	}
	
	/**
	 * Loads the layout named by the keyboard type's own XML resource.
	 */
	protected BaseAtokKeyboard(Context context, KeyboardType keyboardType, AtokKeyboardView view, KeyboardSettings settings) {
		this(context, keyboardType, view, settings, keyboardType.getXmlResId());
	}

	private void initKeys() {
		DisplayMetrics d = BaseAtok.getContext().getResources().getDisplayMetrics();
		int displayWidth = d.widthPixels ;
		ArrayList<FlickKey> keys = new ArrayList<FlickKey>();
		// Walks all keys from the superclass, not just the FlickKeys, so the landscape narrowing
		// below reaches every key.
		for (Key key : getKeys()) {
			if (key instanceof FlickKey) {
				keys.add((FlickKey) key);
			}
			
			DeviceUtils.ScreenMetrics screenMetrics; 
		    screenMetrics = DeviceUtils.getLandscapeMetrics();
			if (screenMetrics != null && !(this instanceof AbstractXmlKeyboard)) {
				int elementWidth = screenMetrics.getWidth();
				// Only ever shrinks. With a display of 1920 and a metrics width of 1200, x 480
				// becomes 480*1200/1920 = 300 and width 192 becomes 120; multiplying before
				// dividing keeps integer precision. Heights and y are left alone.
				if (displayWidth > elementWidth) {
					key.x = (key.x * elementWidth) / displayWidth;
					key.width = (key.width * elementWidth) / displayWidth;
				}
		    }
		}
		this.keys = keys;
		this.keysByCode = new SparseArray<ArrayList<FlickKey>>();
		for (FlickKey key : keys) {
			// A list is created only when a key is added to it, so every stored list is non-empty,
			// which getKeyByCode relies on.
			ArrayList<FlickKey> same = keysByCode.get(key.codes[0]);
			if (same == null) {
				same = new ArrayList<FlickKey>();
				keysByCode.put(key.codes[0], same);
			}
			same.add(key);
		}
		// Null when the layout has no -78 key; every method that touches it checks for that.
		changeSipKey = getKeyByCode(-78) ;
		// The masked imeOptions value in updateActionKey is never negative, so -1 can never match
		// it and the first call always refreshes the action keys.
		lastFlags = -1;
	}

	public final void setView(AtokKeyboardView view) {
		this.view = view;
	}

	/**
	 * Clears the pressed flag without invalidating anything, so the change only shows on the next
	 * redraw of the view.
	 */
	public void releasePressedKeys() {
		for (FlickKey key : keys) {
			key.pressed = false;
		}
	}
	
	public void onKeyboardShown() {}
	
	public void onKeyboardHidden() {}
	
	/**
	 * Runs once per row while the superclass constructor parses the XML, before this class's
	 * fields are initialized. The scaled height is rounded half up: scale 1.2 and height 54 give
	 * 64.8 + 0.5 = 65.3, truncated to 65.
	 */
	@Override
	protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
		Row row = super.createRowFromXml(res, parser);
		LogGuard.checkObjectDebug(this, "createRowFromXml : " + row.defaultWidth);
		row.defaultHeight = (int)(scale * row.defaultHeight+0.5f);
		return row;
	}

	/**
	 * Every key parsed from the XML becomes a FlickKey, which is what the instanceof filter in
	 * initKeys collects.
	 */
	@Override
	protected Key createKeyFromXml(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
		return new FlickKey(res, parent, x, y, parser);
	}

	/**
	 * Last masked imeOptions value applied to the action keys; initKeys resets it to -1.
	 */
	private int lastFlags = 0;

	/**
	 * Overwritten from settings by the settings constructor; both stay true under the template
	 * constructor.
	 */
	private boolean useTenkeyStyle = true;
	private boolean useQwertyStyle = true;
	/**
	 * Orientation in effect at the previous refreshKeys. It starts false, so a first refresh in
	 * portrait leaves the arrow and backspace icons as loaded from the XML.
	 */
	private boolean lastCustomized = false;

	/**
	 * Reapplies key faces for the current config. newStyle is reread from the running service each
	 * time, so a theme switch is picked up without rebuilding the keyboard.
	 */
	void refreshKeys(Resources resources, KeyInputConfig config) {
		newStyle = BaseAtokInputMethodService.getInstance().getSettings().getTheme().isDarkTheme();
		// Arrow and backspace icons depend only on theme and orientation, so they are redone only
		// when the orientation changes.
		if (config.landscape != lastCustomized) {
			updateArrowKeys(resources, config);
			updateBackspaceKey(resources, config);
		}
		updateModeKey(resources, config);
		updateActionKey(resources, config);
		updateChangeSipKey(resources, config);
		updateSpaceKey(resources, config);
		// The open-panel and kana keys are refreshed only while config.suggestions is set;
		// otherwise they keep whatever was last applied.
		if (config.suggestions) {
			updateOpenSipKey(resources, config);
			updateKanaKey(resources, config);
		}
		// Must stay last: updateActionKey compares config.landscape against the previous
		// orientation still held here.
		lastCustomized = config.landscape;
	}
	
	private void updateArrowKeys(Resources resources, KeyInputConfig config) {
		// -17 gets the left-arrow drawable and -18 the right-arrow one, each picked from four
		// variants by theme and orientation.
		FlickKey arrow = getKeyByCode(-17);
		if (arrow != null) {
			arrow.icon = resources.getDrawable(newStyle ?
					(config.landscape ? R.drawable.new_key_leftarrow_custom : R.drawable.new_key_leftarrow) :
					(config.landscape ? R.drawable.key_leftarrow_custom : R.drawable.key_leftarrow));
			invalidateKey(arrow);
		}
		arrow = getKeyByCode(-18);
		if (arrow != null) {
			arrow.icon = resources.getDrawable(newStyle ?
					(config.landscape ? R.drawable.new_key_rightarrow_custom : R.drawable.new_key_rightarrow) :
					(config.landscape ? R.drawable.key_rightarrow_custom : R.drawable.key_rightarrow));
			invalidateKey(arrow);
		}
	}

	private void updateBackspaceKey(Resources resources, KeyInputConfig config) {
		FlickKey bs = getKeyByCode(Keyboard.KEYCODE_DELETE);
		if (bs != null) {
			// Besides being indexed under KEYCODE_DELETE, the key's getPrimaryCode must also
			// report it before its icon is replaced.
			if (bs.getPrimaryCode() == Keyboard.KEYCODE_DELETE) {
				bs.icon = resources.getDrawable(newStyle ?
						(config.landscape ? R.drawable.new_key_backspace_custom : R.drawable.new_key_backspace) :
						(config.landscape ? R.drawable.key_backspace_custom : R.drawable.key_backspace));
				invalidateKey(bs);
			}
		}
	}

	/**
	 * Resets the key found under -97 to an enabled special key with code -97, no label and the
	 * change-mode text, then picks its icon from viewType and layoutMode. For viewType 1 or 3 with
	 * a layoutMode the inner switches do not list, the icon stays as it was.
	 */
	private void updateModeKey(Resources resources, KeyInputConfig config) {
		FlickKey mode = getKeyByCode(-97);
		if (mode != null) {
			mode.style = KeyRole.SPECIAL;
			mode.codes[0] = -97;
			mode.label = null;
			mode.text = resources.getString(R.string.key_prev_change_mode);
			mode.enabled = true;
			if (newStyle) {
				// Any viewType other than 1 or 3 gets the menu icon and menu text instead.
				switch (keyboardType.viewType) {
				case 1:
					// QWERTY
					switch (keyboardType.layoutMode) {
					case 1:
						mode.icon = config.landscape ?
								resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji_custom) :
								resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji);
						break;
					case 2:
						mode.icon = config.landscape ?
								resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana_custom) :
								resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana);
						break;
					}
					break;
				case 3:
					// tenkey
					int inputClass = config.getInputClass();
					// Number, phone and datetime fields force the tenkey-style icon whatever
					// useQwertyStyle says. For example, viewType 3, layoutMode 2, useQwertyStyle
					// false and a phone field give the tenkey kana icon, or tenkey2 kana when
					// useTenkeyStyle is false.
					boolean isForcedNumber =
							(inputClass == EditorInfo.TYPE_CLASS_NUMBER || inputClass == EditorInfo.TYPE_CLASS_PHONE
									|| inputClass == EditorInfo.TYPE_CLASS_DATETIME);
					switch (keyboardType.layoutMode) {
					case 1:
						if (useQwertyStyle || isForcedNumber) {
							mode.icon = config.landscape ?
									resources.getDrawable(R.drawable.new_key_moji_tenkey_eiji_custom) :
									resources.getDrawable(R.drawable.new_key_moji_tenkey_eiji);
						} else {
							mode.icon = config.landscape ?
									resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji_custom) :
									resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji);
						}
						break;
					case 2:
						if (useQwertyStyle || isForcedNumber) {
							if (useTenkeyStyle) {
								mode.icon = config.landscape ?
										resources.getDrawable(R.drawable.new_key_moji_tenkey_kana_custom) :
										resources.getDrawable(R.drawable.new_key_moji_tenkey_kana);
							} else {
								mode.icon = config.landscape ?
										resources.getDrawable(R.drawable.new_key_moji_tenkey2_kana_custom) :
										resources.getDrawable(R.drawable.new_key_moji_tenkey2_kana);
							}
						} else {
							mode.icon = config.landscape ?
									resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana_custom) :
									resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana);
						}
						break;
					case 4:
						if (useTenkeyStyle) {
							mode.icon = config.landscape ?
									resources.getDrawable(R.drawable.new_key_moji_tenkey_suji_custom) :
									resources.getDrawable(R.drawable.new_key_moji_tenkey_suji);
						} else {
							mode.icon = config.landscape ?
									resources.getDrawable(R.drawable.new_key_moji_tenkey2_suji_custom) :
									resources.getDrawable(R.drawable.new_key_moji_tenkey2_suji);
						}
						break;
					}
					break;
				default:
					// 特殊
					mode.icon = resources.getDrawable(R.drawable.new_key_atok);
					mode.text = resources.getString(R.string.atok_menu);
					break;
				}
			} else {
				// Same decision tree as the branch above, using the older drawables.
				switch (keyboardType.viewType) {
				case 1:
					// QWERTY
					switch (keyboardType.layoutMode) {
					case 1:
						mode.icon = config.landscape ?
								resources.getDrawable(R.drawable.key_moji_qwerty_jp_eiji_custom) :
								resources.getDrawable(R.drawable.key_moji_qwerty_jp_eiji);
						break;
					case 2:
						mode.icon = config.landscape ?
								resources.getDrawable(R.drawable.key_moji_qwerty_jp_kana_custom) :
								resources.getDrawable(R.drawable.key_moji_qwerty_jp_kana);
						break;
					}
					break;
				case 3:
					// tenkey
					int inputClass = config.getInputClass();
					boolean isForcedNumber =
							(inputClass == EditorInfo.TYPE_CLASS_NUMBER || inputClass == EditorInfo.TYPE_CLASS_PHONE
									|| inputClass == EditorInfo.TYPE_CLASS_DATETIME);
					switch (keyboardType.layoutMode) {
					case 1:
						if (useQwertyStyle || isForcedNumber) {
							mode.icon = config.landscape ?
									resources.getDrawable(R.drawable.key_moji_tenkey_eiji_custom) :
									resources.getDrawable(R.drawable.key_moji_tenkey_eiji);
						} else {
							mode.icon = config.landscape ?
									resources.getDrawable(R.drawable.key_moji_qwerty_jp_eiji_custom) :
									resources.getDrawable(R.drawable.key_moji_qwerty_jp_eiji);
						}
						break;
					case 2:
						if (useQwertyStyle || isForcedNumber) {
							if (useTenkeyStyle) {
								mode.icon = config.landscape ?
										resources.getDrawable(R.drawable.key_moji_tenkey_kana_custom) :
										resources.getDrawable(R.drawable.key_moji_tenkey_kana);
							} else {
								mode.icon = config.landscape ?
										resources.getDrawable(R.drawable.key_moji_tenkey2_kana_custom) :
										resources.getDrawable(R.drawable.key_moji_tenkey2_kana);
							}
						} else {
							mode.icon = config.landscape ?
									resources.getDrawable(R.drawable.key_moji_qwerty_jp_kana_custom) :
									resources.getDrawable(R.drawable.key_moji_qwerty_jp_kana);
						}
						break;
					case 4:
						if (useTenkeyStyle) {
							mode.icon = config.landscape ?
									resources.getDrawable(R.drawable.key_moji_tenkey_suji_custom) :
									resources.getDrawable(R.drawable.key_moji_tenkey_suji);
						} else {
							mode.icon = config.landscape ?
									resources.getDrawable(R.drawable.key_moji_tenkey2_suji_custom) :
									resources.getDrawable(R.drawable.key_moji_tenkey2_suji);
						}
						break;
					}
					break;
				default:
					// 特殊
					mode.icon = resources.getDrawable(R.drawable.key_atok);
					mode.text = resources.getString(R.string.atok_menu);
					break;
				}
			}
			invalidateKey(mode);
		}
	}
	
	
	private void updateActionKey(Resources resources, KeyInputConfig config) {
		// Keeps only the action bits and the no-enter flag, so other imeOptions flags never
		// trigger a refresh. IME_ACTION_SEARCH with IME_FLAG_NO_EXTRACT_UI gives 3 and the search
		// face; adding IME_FLAG_NO_ENTER_ACTION makes the value match no case, so it falls through
		// to the return face.
		int flags = config.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		// Faces are rebuilt only when those flags or the orientation have changed since the last
		// call.
		if (flags != lastFlags || config.landscape != lastCustomized) {
			lastFlags = flags;
			// Every key with code 10 is updated, not only the first.
			List<FlickKey> actions = getKeysByCode(10);
			if (actions != null) {
				for (int i = 0, size = actions.size(); i < size; i++) {
					FlickKey action = actions.get(i);
					if (action != null) {
						switch (flags) {
						case EditorInfo.IME_ACTION_GO:
							action.iconPreview = null;
							action.icon = resources.getDrawable(newStyle ? R.drawable.new_key_go : R.drawable.key_go);
							action.setLabel(null);
							action.text = resources.getString(R.string.key_label_go);
							break;
						case EditorInfo.IME_ACTION_NEXT:
							action.iconPreview = null;
							action.icon = resources.getDrawable(newStyle ? R.drawable.new_key_next : R.drawable.key_next);
							action.setLabel(null);
							action.text = resources.getString(R.string.key_label_next);
							break;
						case EditorInfo.IME_ACTION_SEARCH:
							action.iconPreview = null;
							action.icon = resources.getDrawable(newStyle ? R.drawable.new_key_search : R.drawable.key_search);
							action.setLabel(null);
							action.text = resources.getString(R.string.key_label_search);
							break;
						case EditorInfo.IME_ACTION_DONE:
							action.iconPreview = null;
							action.icon = resources.getDrawable(newStyle ? R.drawable.new_key_done : R.drawable.key_done);
							action.setLabel(null);
							action.text = resources.getString(R.string.key_label_done);
							break;
						case EditorInfo.IME_ACTION_SEND:
							action.iconPreview = null;
							action.icon = resources.getDrawable(newStyle ? R.drawable.new_key_send : R.drawable.key_send);
							action.setLabel(null);
							action.text = resources.getString(R.string.key_label_send);
							break;
						// Covers unspecified, none, previous and any value carrying the no-enter
						// flag; only this face varies with orientation.
						default:
							action.iconPreview = null;
							action.icon = newStyle ?
									(config.landscape ? resources.getDrawable(R.drawable.new_key_enter_custom) : resources.getDrawable(R.drawable.new_key_enter)) :
									(config.landscape ? resources.getDrawable(R.drawable.key_enter_custom) : resources.getDrawable(R.drawable.key_enter));
							action.setLabel(null);
							action.text = resources.getString(R.string.key_label_return);
							break;
						}
						invalidateKey(action);
					}
				}
			}
		}
	}

	/**
	 * Switches the key between two roles by rewriting codes[0]: -95 with the post-convert face
	 * while config.afterInput is set, otherwise -78 with the change-panel face. The afterInput
	 * branch leaves enabled as it was, and isChangeSipOn reads that flag.
	 */
	protected void updateChangeSipKey(Resources resources, KeyInputConfig config) {
		FlickKey key = changeSipKey;
		if (key != null) {
			key.style = KeyRole.SPECIAL;
			if (config.afterInput ) {
				key.codes[0] = -95;
				key.iconPreview = null;
				key.icon = resources.getDrawable(newStyle ? R.drawable.new_key_postconvert : R.drawable.key_postconvert);
				key.setLabel(null);
				key.text = resources.getString(R.string.key_label_after_convert);
			} else {
				key.codes[0] = -78;
				key.iconPreview = null;
				// Only the newer theme has a landscape variant; the older one uses key_change_sip
				// in both orientations.
				if (config.landscape) {
					key.icon = newStyle ?
							resources.getDrawable(R.drawable.new_key_change_sip_custom) :
							resources.getDrawable(R.drawable.key_change_sip);
				} else {
					key.icon = newStyle ?
							resources.getDrawable(R.drawable.new_key_change_sip) :
							resources.getDrawable(R.drawable.key_change_sip);
				}
				key.setLabel(null);
				key.text = resources.getString(R.string.key_prev_change_panel);
				key.enabled = true;
			}
			invalidateKey(key);
		}
	}

	private void updateSpaceKey(Resources resources, KeyInputConfig config) {
		// All keys with code 32 are updated. multiLine turns them into convert keys; otherwise
		// they show the space face for the current theme and orientation.
		ArrayList<FlickKey> spaceKeys = getKeysByCode(32);
		if (spaceKeys != null) {
			for (FlickKey key : spaceKeys) {
				if (config.multiLine) {
					key.iconPreview = null;
					key.icon = resources.getDrawable(newStyle ? R.drawable.new_key_convert : R.drawable.key_convert);
					key.setLabel(null);
					key.text = resources.getString(R.string.key_label_convert);
				} else {
					key.iconPreview = null;
					key.icon = newStyle ?
							(config.landscape ? resources.getDrawable(R.drawable.new_key_space_custom) :resources.getDrawable(R.drawable.new_key_space)) :
							(config.landscape ? resources.getDrawable(R.drawable.key_space_custom) : resources.getDrawable(R.drawable.key_space));
					key.setLabel(null);
					key.text = resources.getString(R.string.key_label_space);
				}
				invalidateKey(key);
			}
		}
	}
	
	/**
	 * Shifted takes priority over locked: shifted gives undo, locked alone gives revert, and
	 * neither leaves the undo icon with null text and the key disabled.
	 */
	protected void updateUndoKey(Resources resources, KeyInputConfig config) {
		FlickKey undo = getKeyByCode(-19);
		if (undo != null) {
			undo.iconPreview = null;
			undo.setLabel(null);
			if (config.shifted) {
				undo.icon = newStyle ? 
						(config.landscape ? resources.getDrawable(R.drawable.new_key_undo_custom) : resources.getDrawable(R.drawable.new_key_undo)) :
						(config.landscape ? resources.getDrawable(R.drawable.key_undo_custom) : resources.getDrawable(R.drawable.key_undo));
				undo.text = resources.getString(R.string.key_prev_undo);
				undo.enabled = true;
			} else if (config.locked) {
				undo.icon = newStyle ?
						(config.landscape ? resources.getDrawable(R.drawable.new_key_revert_custom) : resources.getDrawable(R.drawable.new_key_revert)) :
						(config.landscape ? resources.getDrawable(R.drawable.key_revert_custom) : resources.getDrawable(R.drawable.key_revert));
				undo.text = resources.getString(R.string.key_prev_revert);
				undo.enabled = true;
			} else {
				undo.icon = newStyle ?
						(config.landscape ? resources.getDrawable(R.drawable.new_key_undo_custom) : resources.getDrawable(R.drawable.new_key_undo)) :
						(config.landscape ? resources.getDrawable(R.drawable.key_undo_custom) : resources.getDrawable(R.drawable.key_undo));
				undo.text = null;
				undo.enabled = false;
			}
			invalidateKey(undo);
		}
	}
	
	private void updateOpenSipKey(Resources resources, KeyInputConfig config) {
		FlickKey open = getKeyByCode(-83);
		if (open != null) {
			// Switches on config.width rather than a key code: -26 gives the convert face and any
			// other value the open-panel face, and the key is enabled in both cases.
			switch (config.width) {
			case -26:
				open.icon = resources.getDrawable(newStyle ? R.drawable.new_key_convert : R.drawable.key_convert);
				open.text = resources.getString(R.string.key_label_convert);
				open.enabled = true;
				break;
			default:
				open.icon = resources.getDrawable(newStyle ? R.drawable.new_key_open_sip_p : R.drawable.key_open_sip_p);
				open.text = resources.getString(R.string.key_prev_open_panel);
				open.enabled = true;
				break;
			}
			invalidateKey(open);
		}
	}
	
	private void updateKanaKey(Resources resources, KeyInputConfig config) {
		FlickKey kana = getKeyByCode(-84);
		if (kana != null) {
			// Switches on config.height: -98 gives the kana-eisu face, -95 the post-convert face,
			// and any other value the change-mode face, whose icon follows hardKeyboard and
			// orientation.
			switch (config.height) {
			case -98:
				kana.icon = resources.getDrawable(newStyle ? R.drawable.new_key_kanaseisu : R.drawable.key_kanaseisu);
				kana.text = resources.getString(R.string.key_prev_kanaeisu);
				kana.enabled = true;
				break;
			case -95:
				kana.icon = resources.getDrawable(newStyle ? R.drawable.new_key_postconvert : R.drawable.key_postconvert);
				kana.text = resources.getString(R.string.key_label_after_convert);
				kana.enabled = true;
				break;
			default:
				if (config.landscape) {
					kana.icon = newStyle ?
							(config.hardKeyboard ?
							resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana_custom) :
							resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji_custom)) :
							(config.hardKeyboard ?
							resources.getDrawable(R.drawable.key_moji_qwerty_jp_kana_custom) :
							resources.getDrawable(R.drawable.key_moji_qwerty_jp_eiji_custom));
				} else {
					kana.icon = newStyle ?
							(config.hardKeyboard ?
							resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_kana) :
							resources.getDrawable(R.drawable.new_key_moji_qwerty_jp_eiji)) :
							(config.hardKeyboard ?
							resources.getDrawable(R.drawable.key_moji_qwerty_jp_kana) :
							resources.getDrawable(R.drawable.key_moji_qwerty_jp_eiji));
				}
				kana.text = resources.getString(R.string.key_prev_change_mode);
				kana.enabled = true;
				break;
			}
			invalidateKey(kana);
		}
	}

	void onLayoutUpdated() {
		//do nothing.
	}

	/**
	 * Paints every key in the superclass list with the view's painter, and paints the background
	 * first only when asked.
	 */
	void drawKeys(Canvas canvas, boolean drawBackground) {
		KeyboardPainter painter = view.getPainter();
		if (drawBackground)
			painter.drawBackground(canvas);
		painter.drawKeys(canvas, super.getKeys(), null);
	}
	
	/**
	 * True when no service instance exists or when the service reports no active hardware
	 * keyboard.
	 */
	public boolean isServiceUnavailable() {
		BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		return service == null || !service.isHardwareKeyboardActive();
	}

	/**
	 * Returns the first key in layout order registered under that code, or null; codes are the
	 * ones the keys had when initKeys ran.
	 */
	final FlickKey getKeyByCode(int code) {
		ArrayList<FlickKey> list = keysByCode.get(code);
		return list == null ? null : list.get(0);
	}

	final ArrayList<FlickKey> getKeysByCode(int code) {
		return keysByCode.get(code);
	}

	/**
	 * Redraws in view coordinates: x is shifted by the left padding, and y by the top padding only
	 * under the older theme. For example, with the older theme, padding 8 left and 4 top, a key at
	 * (100, 50) sized 60x40 gives invalidate(108, 54, 168, 94).
	 */
	void invalidateKey(Key key) {
		if (key != null) {
			int py;
			if (newStyle) {
				py = 0;
			} else {
				py = view.getPaddingTop();
			}
			// keys sharing a group name are redrawn together
			if ((key instanceof FlickKey) && ((FlickKey)key).groupName != null) {
				String groupName = ((FlickKey)key).groupName;
				for (int i = 0, size = keys.size(); i < size; i++) {
					FlickKey key2 = keys.get(i);
					// A key from this keyboard also matches its own group name, so it is redrawn
					// along with the rest of the group.
					if (groupName.equals(key2.groupName)) {
						int px = key2.x + view.getPaddingLeft();
						int py2 = key2.y + py;
						view.invalidate(px, py2, px + key2.width, py2 + key2.height);
					}
				}
			} else {
				int px = key.x + view.getPaddingLeft();
				int py2 = key.y + py;
				view.invalidate(px, py2, px + key.width, py2 + key.height);
			}
		}
	}
	
	final void invalidateRect(int x, int y, int width, int height) {
		int px = view.getPaddingLeft();
		int py = view.getPaddingTop();
		view.invalidate(x + px, y + py, px + width, py + height);
	}

	public boolean isTouchDisabled() {
		return false;
	}

	/**
	 * Linear scan in layout order: where keys overlap, the earliest one in the list wins, and null
	 * means no key contains the point.
	 */
	protected FlickKey getKeyAt(int x, int y) {
		for (int j = 0, size = keys.size(); j < size; j++) {
			if (keys.get(j).isInside(x, y))
				return keys.get(j);
		}
		return null;
	}

	/**
	 * False when the layout has no -78 key or when that key is disabled.
	 */
	boolean isChangeSipOn() {
		return changeSipKey != null && changeSipKey.enabled;
	}

	protected boolean isSplit() {
		return false;
	}

	/**
	 * Works from baseY and baseHeight rather than the current values, truncating toward zero;
	 * baseY 120 at 0.85 gives 102. The parameter shadows the static scale, and x and width are
	 * left as they are.
	 */
	void scaleKeys(float scale) {
		for (FlickKey key : keys) {
			key.height = (int) (key.baseHeight * scale);
			key.y = (int) (key.baseY * scale);
		}
	}

	public int getKeyOffset(int rowIndex) {
		return 0;
	}

	/**
	 * -30 and -31 are each set and redrawn on their own, so either may be missing from the layout.
	 */
	void setShiftKeysPressed(boolean pressed) {
		FlickKey shift = getKeyByCode(-30);
		FlickKey shift2 = getKeyByCode(-31);
		if (shift != null) {
			shift.pressed = pressed;
			invalidateKey(shift);
		}
		if (shift2 != null) {
			shift2.pressed = pressed;
			invalidateKey(shift2);
		}
	}

	public boolean isFloating() {
		return false;
	}

	public boolean isCompact() {
		return false;
	}

	/**
	 * Each concrete keyboard supplies the action handler bound to the given service.
	 */
	abstract KeyboardActionHandler createKeyboardBuilder(BaseAtokInputMethodService service);
}
