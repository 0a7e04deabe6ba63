package com.taltero.mobile.core.hardkey;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogGuard;

/**
 * Alt plus 45 gives 61, and alt plus 62 gives 4237, which HardKeyboardState's key map turns into
 * -69.
 */
public class ScanCodeKeyMapper extends KeyMapper {
	@Override
	public int mapKey(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		int scanCode = keyEvent.getScanCode();
		if (keyEvent.isAltPressed()) {
			int altCode = altMapping(keyCode);
			if (altCode != -268435456)
				return altCode;
		}


		// Scan code 148 overrides whatever key code the system reported.
		if (scanCode == 148) {
			keyCode = 95;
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
			case 62:
				result = 4237;
				break;
			default:
				break;
		}
		return result;
	}
}
