/*
 * Holds per-model knowledge for hardware keyboard handling, keyed on Build.MODEL compared
 * case-insensitively. It picks the zero-size keyboard XML, seeds and reads a preference linked to
 * hard-key models, decides whether the hardware keyboard counts as visible, and builds the
 * KeyMapper that HardKeyboardState uses to translate key events. The model lists overlap: every
 * legacy model is also a hard-key model.
 */
package com.taltero.mobile.core.hardkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.welralin.atokmobile.service.R;

public final class KeyboardModels {

	public static int getZeroSizeXml() {
		// One listed model gets its own zero-size XML; every other model uses kbd_size_zero.
		int res = R.xml.kbd_size_zero;
		String model = android.os.Build.MODEL;
		if (model.equalsIgnoreCase("INFOBAR C01")) {
			res = R.xml.kbd_size_zero_c01;
		}
		return res;
	}


	public static void initHardKeyPref(Context context) {
		Resources resources = context.getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = resources.getString(R.string.pref_sip_link_hw_key_con);
		// The default is written only when the key is absent, so an existing value, including one
		// the user changed, is kept. The default is true on hard-key models, and commit() writes
		// it synchronously.
		if (!prefs.contains(key)) {
			boolean value = isHardKeyModel();
			prefs.edit().putBoolean(key, value).commit();
		}
	}

	public static boolean getHardKeyPref(Context context) {
		Resources resources = context.getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads false when initHardKeyPref has not stored a value yet.
		return prefs.getBoolean(resources.getString(R.string.pref_sip_link_hw_key_con), false);
	}


	public static boolean isHardKeyboardVisible(KeyboardSettings prefs, Configuration configuration) {
		boolean visible = false;
		// Nothing is visible until the operator is ready. Non-legacy models start visible; legacy
		// models start visible only when hardKeyboardHidden is NO. A hard-key, non-legacy model
		// with a 12-key keyboard is hidden in landscape, and any model with KEYBOARD_NOKEYS is
		// hidden. For example, an unlisted model in landscape with a QWERTY keyboard returns true.
		if (prefs.getOperatorReady()) {
			if (!isLegacyModel() || configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
				visible = true;
				if (isHardKeyModel() && !isLegacyModel()
					&& configuration.keyboard == Configuration.KEYBOARD_12KEY) {
					if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						visible = false;
					}
				}
				if (configuration.keyboard == Configuration.KEYBOARD_NOKEYS) {
					visible = false;
				}
			}
		}
		return visible;
	}

	public static boolean isLegacyModel() {
		String model = android.os.Build.MODEL;
		return model.equalsIgnoreCase("SBM005SH")
			|| model.equalsIgnoreCase("L-04C")
			|| model.equalsIgnoreCase("SBM007SH")
			|| model.equalsIgnoreCase("SBM007SHK")
			|| model.equalsIgnoreCase("SBM007SHJ")
			|| model.equalsIgnoreCase("IS11T")
			|| model.equalsIgnoreCase("IS11SH")
			|| model.equalsIgnoreCase("IS14SH")
			|| model.equalsIgnoreCase("IS15SH")
			|| model.equalsIgnoreCase("MK16i")
			|| model.equalsIgnoreCase("MK16a")
			|| model.equalsIgnoreCase("SK17i")
			|| model.equalsIgnoreCase("SK17a");
	}

	public static boolean isHardKeyModel() {
		String model = android.os.Build.MODEL;
		return model.equalsIgnoreCase("IS01")
			|| model.equalsIgnoreCase("SH-10B")
			|| model.equalsIgnoreCase("SBM005SH")
			|| model.equalsIgnoreCase("L-04C")
			|| model.equalsIgnoreCase("SBM007SH")
			|| model.equalsIgnoreCase("SBM007SHK")
			|| model.equalsIgnoreCase("SBM007SHJ")
			|| model.equalsIgnoreCase("S42HW")
			|| model.equalsIgnoreCase("IS11T")
			|| model.equalsIgnoreCase("IS11SH")
			|| model.equalsIgnoreCase("IS14SH")
			|| model.equalsIgnoreCase("IS15SH")
			|| model.equalsIgnoreCase("INFOBAR C01")
			|| model.equalsIgnoreCase("MK16i")
			|| model.equalsIgnoreCase("MK16a")
			|| model.equalsIgnoreCase("SK17i")
			|| model.equalsIgnoreCase("SK17a");
	}

	/**
	 * Package-private entry point, so HardKeyboardState can get a mapper without seeing the
	 * factory class.
	 */
	static KeyMapper createKeyMapper(Configuration configuration) {
		return KeyMapperFactory.createFor(configuration);
	}

	private static final class KeyMapperFactory {

		public static KeyMapper createFor(Configuration configuration) {
			String model = android.os.Build.MODEL;
			KeyMapper mapper;

			// Branches are tried in order and the first matching model wins; models not listed
			// fall through to the keyboard-type check at the end.
			if (model.equalsIgnoreCase("IS01") ||
				model.equalsIgnoreCase("SH-10B")) {
				mapper = new DefaultKeyMapper();
			}
			else if (model.equalsIgnoreCase("SBM005SH")) {
				mapper = new AltKeyMapper();
			}
			else if (model.equalsIgnoreCase("L-04C")) {
				mapper = new ScanCodeKeyMapper();
			}
			else if (model.equalsIgnoreCase("SBM007SH")) {
				mapper = new ToggleKeyMapper();
			} else if (model.equalsIgnoreCase("SBM007SHK")) {
				mapper = new ToggleKeyMapper();
			} else if (model.equalsIgnoreCase("SBM007SHJ")) {
				mapper = new ToggleKeyMapper();
			} else if (model.equalsIgnoreCase("IS11SH") || model.equalsIgnoreCase("IS14SH")) {

				mapper = new PlainKeyMapper();
			} else if (model.equalsIgnoreCase("S42HW")) {
				mapper = new S42hwKeyMapper();
			}
			else if (model.equalsIgnoreCase("Transformer TF101") ||
				model.equalsIgnoreCase("TF101") ||
				model.equalsIgnoreCase("Slider SL101") ||
				model.equalsIgnoreCase("TF201") ||
				model.equalsIgnoreCase("ASUS Pad TF300T") || model.equalsIgnoreCase("ASUS Pad TF700T")) {
				mapper = new TabletKeyMapper();
			}
			else if (model.equalsIgnoreCase("MK16i") || model.equalsIgnoreCase("MK16a")
				|| model.equalsIgnoreCase("SK17i") || model.equalsIgnoreCase("SK17a")) {
				mapper = new MkKeyMapper();
			}else {

				// Unlisted models get BaseKeyMapper for a 12-key keyboard and FallbackKeyMapper
				// for any other keyboard.
				mapper = isTwelveKeyLayout(configuration) ? new BaseKeyMapper() : new FallbackKeyMapper();
			}
			return mapper;
		}

		private static boolean isTwelveKeyLayout(Configuration configuration) {
			return configuration.keyboard == Configuration.KEYBOARD_12KEY;
		}
	}
}
