/*
 * Key mapper that first checks a one-entry Alt table and otherwise returns the event's key code,
 * passing the hex text of the result to LogGuard.checkTag.
 */
package com.taltero.mobile.core.hardkey;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogGuard;

public class AltKeyMapper extends KeyMapper {
	@Override
	public int mapKey(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();

		if (keyEvent.isAltPressed()) {
			int altCode = altMapping(keyCode);
			// With Alt held, key 54 becomes -19. Every other key, or any key pressed without Alt,
			// goes on to the plain path.
			if (altCode != -268435456) {
				return altCode;
			}
		}


		switch (keyCode) {
			case 94:
				keyCode = 94;
				break;
			case 95:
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
			case 54:
				result = -19;
				break;
			default:
				break;
		}
		return result;
	}
}
