package com.taltero.mobile.core.hardkey;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogGuard;

/**
 * Used for unlisted models whose configuration is not a 12-key keyboard.
 */
public class FallbackKeyMapper extends KeyMapper {

    @Override
    public int mapKey(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();


        // Key code 68 becomes 211, the same result that scan code 41 gives below.
        if (keyCode == 68) {
            keyCode = 211;
        } else if (keyCode == 0) {
            // key code unknown to the system: derive it from the scan code
            keyCode = scanCodeToKey(keyEvent.getScanCode());
            LogGuard.checkTag("keycode: " + Integer.toHexString(keyCode));
        }


        return keyCode;
    }


    /**
     * Only reached when the reported key code is 0. Scan codes without an entry give 0, so the key
     * stays unknown. For example, scan code 29 gives 113.
     */
    private int scanCodeToKey(int scanCode) {
        int keyCode;
        switch (scanCode) {
            case 29:
                keyCode = 113;
                break;
            case 41:
                keyCode = 211;
                break;
            case 59:
                keyCode = 131;
                break;
            case 60:
                keyCode = 132;
                break;
            case 64:
                keyCode = 136;
                break;
            case 65:
                keyCode = 137;
                break;
            case 66:
                keyCode = 138;
                break;
            case 67:
                keyCode = 139;
                break;
            case 68:
                keyCode = 140;
                break;
            case 87:
                keyCode = 141;
                break;
            case 88:
                keyCode = 142;
                break;
            case 92:
                keyCode = 214;
                break;
            case 93:
                keyCode = 215;
                break;
            case 94:
                keyCode = 213;
                break;
            case 104:
                keyCode = 92;
                break;
            case 109:
                keyCode = 93;
                break;
            case 110:
                keyCode = 124;
                break;
            case 111:
                keyCode = 112;
                break;
            default:
                keyCode = 0;
                break;
        }
        return keyCode;
    }
}
