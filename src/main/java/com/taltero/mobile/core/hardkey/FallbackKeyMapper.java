/*
 * Mapper for models not named in KeyboardModels whose keyboard is not 12-key. It keeps every
 * reported key code except two cases. The grave key becomes zenkaku/hankaku. A KEYCODE_UNKNOWN
 * event is resolved from its hardware scan code through a fixed table, and scan codes without an
 * entry stay KEYCODE_UNKNOWN. Only the scan-code path passes its result to LogGuard.checkTag.
 */
package com.taltero.mobile.core.hardkey;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogGuard;

public class FallbackKeyMapper extends KeyMapper {

    @Override
    public int mapKey(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();


        // The grave key becomes zenkaku/hankaku, the same result that scan code 41 gives below.
        if (keyCode == KeyEvent.KEYCODE_GRAVE) {
            keyCode = KeyEvent.KEYCODE_ZENKAKU_HANKAKU;
        } else if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // key code unknown to the system: derive it from the scan code
            keyCode = scanCodeToKey(keyEvent.getScanCode());
            LogGuard.checkTag("keycode: " + Integer.toHexString(keyCode));
        }


        // Any code other than grave or unknown is returned as reported, so a key the system
        // already recognises never reaches the scan-code table.
        return keyCode;
    }


    /**
     * Only reached when the reported key code is KEYCODE_UNKNOWN. Scan codes without an entry give
     * KEYCODE_UNKNOWN, so the key stays unknown. For example, scan code 29 gives KEYCODE_CTRL_LEFT.
     */
    private int scanCodeToKey(int scanCode) {
        int keyCode;
        switch (scanCode) {
            case 29:
                keyCode = KeyEvent.KEYCODE_CTRL_LEFT;
                break;
            case 41:
                keyCode = KeyEvent.KEYCODE_ZENKAKU_HANKAKU;
                break;
            // Scan codes 59 and 60 give F1 and F2. Scan codes 61 to 63 have no case and return
            // KEYCODE_UNKNOWN, and 64 to 68 give F6 to F10.
            case 59:
                keyCode = KeyEvent.KEYCODE_F1;
                break;
            case 60:
                keyCode = KeyEvent.KEYCODE_F2;
                break;
            case 64:
                keyCode = KeyEvent.KEYCODE_F6;
                break;
            case 65:
                keyCode = KeyEvent.KEYCODE_F7;
                break;
            case 66:
                keyCode = KeyEvent.KEYCODE_F8;
                break;
            case 67:
                keyCode = KeyEvent.KEYCODE_F9;
                break;
            case 68:
                keyCode = KeyEvent.KEYCODE_F10;
                break;
            case 87:
                keyCode = KeyEvent.KEYCODE_F11;
                break;
            case 88:
                keyCode = KeyEvent.KEYCODE_F12;
                break;
            // Scan codes 92 to 94 give the conversion keys henkan, katakana/hiragana and muhenkan.
            // Further down, 104 and 109 give page up and page down.
            case 92:
                keyCode = KeyEvent.KEYCODE_HENKAN;
                break;
            case 93:
                keyCode = KeyEvent.KEYCODE_KATAKANA_HIRAGANA;
                break;
            case 94:
                keyCode = KeyEvent.KEYCODE_MUHENKAN;
                break;
            case 104:
                keyCode = KeyEvent.KEYCODE_PAGE_UP;
                break;
            case 109:
                keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
                break;
            case 110:
                keyCode = KeyEvent.KEYCODE_INSERT;
                break;
            case 111:
                keyCode = KeyEvent.KEYCODE_FORWARD_DEL;
                break;
            default:
                keyCode = KeyEvent.KEYCODE_UNKNOWN;
                break;
        }
        return keyCode;
    }
}
