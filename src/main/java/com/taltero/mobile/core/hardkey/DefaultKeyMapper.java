/*
 * Key mapper that returns an Alt-combination code when one exists and otherwise rewrites two key
 * codes, passing the hex text of the result to LogGuard.checkTag.
 */
package com.taltero.mobile.core.hardkey;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogGuard;

public class DefaultKeyMapper extends KeyMapper {

	@Override
	public int mapKey(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		if (keyEvent.isAltPressed()) {
			int altCode = altMapping(keyCode);
			if (altCode != -268435456)
				return altCode;
		}

		// Without an Alt mapping, 92 becomes 63 and 93 becomes 95, and every other code passes
		// through unchanged. With Alt held, 45 instead gives 61.
		switch (keyCode) {
			case 92:
				keyCode = 63;
				break;

			case 93:
				keyCode = 95;
				break;

			default:
				break;
		}

		LogGuard.checkTag("keycode: " + Integer.toHexString(keyCode));

		return keyCode;
	}

	// returns -268435456 when the key has no alt mapping
	private int altMapping(int keyCode) {
		int result = -268435456;
		switch (keyCode) {
			case 45:
				result = 61;
				break;
			default:
				break;
		}
		return result;
	}

}
