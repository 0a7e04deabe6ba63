/*
 * Mapper that turns KEYCODE_CALL into command code -85, keeps the pound key as it is, and sends
 * every other key to BaseKeyMapper. It also supplies hiragana labels for the digit, star and pound
 * keys, built once and cached.
 */
package com.taltero.mobile.core.hardkey;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

public class ToggleKeyMapper extends BaseKeyMapper {

	@Override
	public int mapKey(KeyEvent keyEvent) {
		final int keyCode = keyEvent.getKeyCode();
		int result;
		switch (keyCode) {
			case KeyEvent.KEYCODE_CALL:
				result = -85;
				break;
			// Pound is returned as reported instead of going through BaseKeyMapper.mapKey. Every
			// result, from any branch, is passed to LogGuard.checkTag in hex.
			case KeyEvent.KEYCODE_POUND:
				result = keyCode;
				break;
			default:
				result = super.mapKey(keyEvent);
				break;
		}
		LogGuard.checkTag("keycode: " + Integer.toHexString(result));
		return result;

	}

	@Override
	public SparseArray<CharSequence> getLabels(Context context) {
		// The array is cached in the inherited labels field; later calls return the same array
		// without reading the context they are given.
		if (labels != null) {
			return labels;
		}
		labels = new SparseArray<CharSequence>();
		labels.put(KeyEvent.KEYCODE_1, context.getString(R.string.toggle_hiragana_1));
		labels.put(KeyEvent.KEYCODE_2, context.getString(R.string.toggle_hiragana_2));
		labels.put(KeyEvent.KEYCODE_3, context.getString(R.string.toggle_hiragana_3));
		labels.put(KeyEvent.KEYCODE_4, context.getString(R.string.toggle_hiragana_4));
		labels.put(KeyEvent.KEYCODE_5, context.getString(R.string.toggle_hiragana_5));
		labels.put(KeyEvent.KEYCODE_6, context.getString(R.string.toggle_hiragana_6));
		labels.put(KeyEvent.KEYCODE_7, context.getString(R.string.toggle_hiragana_7));
		labels.put(KeyEvent.KEYCODE_8, context.getString(R.string.toggle_hiragana_8));
		labels.put(KeyEvent.KEYCODE_9, context.getString(R.string.toggle_hiragana_9));
		labels.put(KeyEvent.KEYCODE_0, context.getString(R.string.toggle_hiragana_0));
		labels.put(KeyEvent.KEYCODE_STAR, context.getString(R.string.toggle_hiragana_star));
		labels.put(KeyEvent.KEYCODE_POUND, context.getString(R.string.toggle_hiragana_pound));
		return labels;
	}
}
