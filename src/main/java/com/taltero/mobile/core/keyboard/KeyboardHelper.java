/*
 * Decides from the Android version, the IME's emoji permission and a stored preference whether the
 * emoji key, the emoji keyboard mode or the pictograph window is used. The label and color of the
 * change-window key follow from these checks. On KitKat and later the emoji key and emoji mode are
 * always on and the pictograph window is never used. On Jelly Bean the
 * "kbd_show_emoji_preferentially" preference, which defaults to true, decides the outcome together
 * with the permission; setEmojiPreferred writes that same key.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

public final class KeyboardHelper {

	/**
	 * Return true if the emoji key should be shown in the keyboard currently.
	 */
	public static boolean shouldShowEmojiKey(BaseAtokInputMethodService ime) {
		// On KitKat and later, and on Jelly Bean, the key is shown regardless of the permission;
		// on older versions the permission alone decides.
		if (DeviceUtils.isKitKatOrLater() || DeviceUtils.isJellyBeanSeries()) {
			return true;
		}
		return ime.isEmojiAllowed();
	}

	/**
	 * Returns if the pictograph window should be shown.
	 */
	public static boolean shouldShowPictographWindow(BaseAtokInputMethodService ime) {
		if (DeviceUtils.isKitKatOrLater()) {
			return false;
		}
		// Shown on Jelly Bean when emoji is not preferred or not allowed.
		return (DeviceUtils.isJellyBeanSeries()
				&& (!isEmojiPreferred(ime.getApplicationContext()) || !ime.isEmojiAllowed()));
	}

	public static String getChangeWindowLabel(BaseAtokInputMethodService ime) {
		// The unicode label is used when the pictograph window is the one shown, and the
		// pictograph label otherwise.
		return shouldShowPictographWindow(ime) ? ime
				.getString(R.string.keyboard_change_window_unicode) : ime
				.getString(R.string.keyboard_change_window_pictgraph);
	}

	/**
	 * Return true if the emoji keyboard mode is enabled.
	 */
	public static boolean isEmojiModeEnabled(BaseAtokInputMethodService ime) {
		if (DeviceUtils.isKitKatOrLater()) {
			return true;
		} else if (DeviceUtils.isJellyBeanSeries()) {
			// On Jelly Bean, emoji mode is enabled unless emoji is both preferred and allowed, so
			// it is the reverse of the emoji-preferred case.
			return !(isEmojiPreferred(ime.getApplicationContext()) && ime.isEmojiAllowed());
		}
		return false;
	}

	public static int getChangeWindowColor(BaseAtokInputMethodService ime) {
		if (isEmojiModeEnabled(ime)) {
			return 0xf000c500;
		} else {
			return 0xf0007500;
		}
	}

	private static boolean isEmojiPreferred(Context context) {
		// Only Jelly Bean reads the stored preference; older versions always count as preferred
		// and KitKat and later never do.
		if (DeviceUtils.isBeforeJellyBean()) {
			return true;
		} else if (DeviceUtils.isKitKatOrLater()) {
			return false;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context
				.getApplicationContext());
		return pref.getBoolean("kbd_show_emoji_preferentially", true);
	}

	static void setEmojiPreferred(Context context, boolean isEnabled) {
		// commit writes synchronously, so a read right after this call sees the new value.
		PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).edit().putBoolean(
				"kbd_show_emoji_preferentially", isEnabled).commit();
	}
}
