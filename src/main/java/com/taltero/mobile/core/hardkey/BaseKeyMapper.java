package com.taltero.mobile.core.hardkey;

import android.util.SparseArray;
import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogGuard;

/**
 * Mapper for 12-key keypads. The pound key becomes -86, which sends Return with nothing composed
 * and otherwise acts as the dakuten key; every other key passes through unchanged. Offers no
 * labels itself: labels is the cache for subclasses that build them.
 */
public class BaseKeyMapper extends KeyMapper {

	protected SparseArray<CharSequence> labels;

	@Override
	public int mapKey(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_POUND) {
			keyCode = -86;
		}
		LogGuard.checkTag("keycode: " + Integer.toHexString(keyCode));
		return keyCode;
	}
}
