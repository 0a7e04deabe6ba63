/*
 * Tracks whether a hardware keyboard is attached and, once one is, translates its key codes and
 * command codes. Attachment is read from the Configuration in updateKeyboardState; on the systems
 * picked in the constructor it is also inferred from printable key events in onKeyEvent. Both
 * paths build the key map and the model mapper on first detection through initMaps. The enabled
 * flag gates every query: reset clears it along with the detection state, and update turns it back
 * on and re-reads the configuration. While nothing is connected, translateKeyCode returns the raw
 * code and getCommandCode returns 0.
 */
package com.taltero.mobile.core.hardkey;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.common.KeyboardSettings;

public final class HardKeyboardState {
	/**
	 * Starts true, so the first updateKeyboardState call reads the configuration without needing
	 * update first.
	 */
	private boolean enabled = true;

	private boolean hardKeyboardShown = false;
	/**
	 * Set only when a key event, not the configuration, revealed the keyboard; cleared by
	 * clearAutoHidden and reset.
	 */
	private boolean hardKeyPressed = false;
	private final boolean needsKeyFix;
	private KeyMapper mapper;
	private SparseIntArray keyMap;

	public HardKeyboardState() {
		// on these systems a hardware keyboard is detected from key events instead of the configuration
		needsKeyFix = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || isKnownBrokenDevice();
	}

	private boolean isKnownBrokenDevice() {
		String brand = Build.BRAND;
		String product = Build.PRODUCT;

		// Matches one listed brand above API 15, or another listed brand on two listed products
		// above API 15. Because && binds tighter than ||, the version check applies to each branch
		// separately.
		return "samsung".equalsIgnoreCase(brand) && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
			|| "KDDI".equalsIgnoreCase(brand)
			&& ("SCL21".equalsIgnoreCase(product) || "SCL22".equalsIgnoreCase(product))
			&& Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	public boolean isMetaTracking() {
		return enabled;
	}

	public boolean isConnected() {
		return enabled && hardKeyboardShown;
	}

	public boolean isAutoHidden() {
		return enabled && hardKeyPressed;
	}

	/**
	 * Does nothing while already enabled. After reset it re-enables tracking and re-reads the
	 * configuration.
	 */
	public void update(KeyboardSettings prefs, Configuration configuration) {
		if (!enabled) {
			enabled = true;
			updateKeyboardState(prefs, configuration);
		}
	}

	public void reset() {
		enabled = false;
		hardKeyboardShown = false;
		hardKeyPressed = false;
	}

	public void clearAutoHidden() {
		hardKeyPressed = false;
	}

	public boolean updateKeyboardState(KeyboardSettings prefs, Configuration configuration) {
		boolean changed = false;

		if (enabled) {
			boolean wasHardKeyboardShown = hardKeyboardShown;

			boolean fullKeyboardActive;
			if (KeyboardModels.isLegacyModel()) {
				// On listed legacy models, attachment follows the slide state in
				// hardKeyboardHidden. On other models, any keyboard type except KEYBOARD_NOKEYS
				// counts as attached.
				fullKeyboardActive = configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
			} else {
				fullKeyboardActive = configuration.keyboard != Configuration.KEYBOARD_NOKEYS;
			}
			hardKeyboardShown = fullKeyboardActive;

			// Equals fullKeyboardActive != wasHardKeyboardShown, so it is true only on a change.
			// For example, going from not shown to shown returns true and builds the maps, while
			// shown to shown returns false.
			changed = fullKeyboardActive && !wasHardKeyboardShown
				|| !fullKeyboardActive && wasHardKeyboardShown;
			if (changed && fullKeyboardActive) {
				initMaps(configuration);
			}
		}

		return changed;
	}

	public void onKeyEvent(KeyEvent keyEvent, Context context) {
		if (needsKeyFix) {
			// a printable key from a device other than id 0 counts as a hardware keyboard
			boolean looksLikeHardKeypress = keyEvent.getUnicodeChar() != 0
				&& keyEvent.getDeviceId() != 0;

			// Only the first qualifying key, while enabled and not yet shown, sets both flags.
			// Later keys skip this block, so the maps are built once.
			if (enabled && !hardKeyboardShown && looksLikeHardKeypress) {
				hardKeyPressed = looksLikeHardKeypress;
				hardKeyboardShown = looksLikeHardKeypress;
				initMaps(context.getResources().getConfiguration());
			}
		}
	}

	private void initMaps(Configuration configuration) {
		if (keyMap == null) {
			keyMap = createKeyMap();
		}

		if (mapper == null) {
			mapper = KeyboardModels.createKeyMapper(configuration);
		}
	}

	public int translateKeyCode(int keyCode, KeyEvent event) {
		// Every path that sets hardKeyboardShown to true runs initMaps first, so whenever
		// isConnected is true a mapper exists.
		return isConnected() ? mapper.mapKey(event) : keyCode;
	}

	public int getCommandCode(int keyCode) {
		// Returns 0 when nothing is connected or when the code has no entry, since
		// SparseIntArray.get defaults to 0. For example, 67 gives -5.
		return !isConnected() ? 0 : keyMap.get(keyCode);
	}

	public CharSequence getKeyText(int keyCode, Context context) {
		// Labels come from the model mapper; a key with no label entry gives null.
		return (enabled && hardKeyboardShown) ? mapper.getLabels(context).get(keyCode) : null;
	}

	public boolean isImeEnabledFor(EditorInfo info) {
		boolean allowsPrediction;
		// Password text variations, and the number, phone and date/time classes, return false.
		// Every other text variation and class returns true.
		switch (info.inputType & EditorInfo.TYPE_MASK_CLASS) {
			case EditorInfo.TYPE_CLASS_TEXT:
				switch (info.inputType & EditorInfo.TYPE_MASK_VARIATION) {
					case EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
					case EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD:
					case EditorInfo.TYPE_TEXT_VARIATION_PASSWORD:
						allowsPrediction = false;
						break;
					default:
						allowsPrediction = true;
				}
				break;
			case EditorInfo.TYPE_CLASS_NUMBER:
			case EditorInfo.TYPE_CLASS_PHONE:
			case EditorInfo.TYPE_CLASS_DATETIME:
				allowsPrediction = false;
				break;
			default:
				allowsPrediction = true;
		}
		return allowsPrediction;
	}

	// hardware key codes (some combined with meta-state bits) mapped to the keyboard's own codes
	private SparseIntArray createKeyMap() {
		SparseIntArray map = new SparseIntArray();

		map.put(4137, -60);
		map.put(4138, -20);
		map.put(4168, -14);
		map.put(111, -14);
		map.put(4131, -11);
		map.put(112, -11);
		map.put(4132, -5);
		map.put(136, -54);
		map.put(4145, -54);
		map.put(137, -55);
		map.put(4133, -55);
		map.put(138, -56);
		map.put(4139, -56);
		map.put(139, -57);
		map.put(4140, -57);
		map.put(140, -58);
		map.put(4167, -58);
		map.put(67, -5);
		map.put(8258, -12);
		map.put(4162, -12);
		map.put(124, -21);
		map.put(21, -17);
		map.put(4135, -17);
		map.put(4117, -22);
		map.put(22, -18);
		map.put(4136, -18);
		map.put(4118, -23);
		map.put(4237, -69);

		return map;

	}
}
