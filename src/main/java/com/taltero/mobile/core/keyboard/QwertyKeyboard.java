/*
 * Implements a QWERTY soft keyboard whose keys are set up in the constructor from the orientation,
 * compact-layout settings and theme, then relabelled on every refreshKeys pass. Shift state (0
 * off, 1 set, 2 held) and symbol state (0 off, 1 single symbol, 2 symbol lock, plus a temporary
 * mode while the -50 key is held) live in static fields, so every instance sees and changes the
 * same modes. The nested FlickKeyListener turns touches into key codes: press records a flick
 * start or engages shift early, drag moves the flick preview, and release or click sends the
 * chosen code. After each key it updates the shift and symbol state and calls the static refresh
 * helpers again to redraw labels and icons.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Key geometry, labels and enter/space grouping live here; touch handling goes through the
 * FlickKeyListener created by createKeyboardBuilder.
 */
public final class QwertyKeyboard extends AbstractScrollKeyboard {

    /**
     * Created on the first createKeyboardBuilder call and reused; isSplit reads it and treats a
     * null listener as not split.
     */
    private FlickKeyListener flickListener;
    /**
     * 0 = off, 1 = set until the next key is released (updateShiftAfterRelease drops it to 0), 2 =
     * stays on and draws the shift key as on. Static, so it outlives this instance.
     */
    private static int shiftMode = 0;
    /**
     * Copied from shiftMode when a shift key is pressed; toggleShift restores it if shiftPending
     * is set, and releasePressedKeys compares against it.
     */
    private static int savedShiftMode = 0;
    /**
     * Set when another key is released while a shift key is still held, so the next toggleShift
     * restores savedShiftMode instead of moving to the next mode.
     */
    private static boolean shiftPending = false;
    /**
     * Held true while the listener handles a click or sends an early shift, so releasePressedKeys
     * does not reset shiftMode during those calls.
     */
    private static boolean updatingKeys = false;
    /**
     * Set when pressing shift sent KEYCODE_SHIFT at once; the next updateShiftIcons draws the
     * matching shift key as pressed and then clears it.
     */
    private static boolean shiftFlickActive = false;
    /**
     * Records whether the pressed shift key had the EDGE_LEFT flag, so updateShiftIcons marks only
     * shift keys on that same side.
     */
    private static boolean flickLeftEdge = true;

    /**
     * Enter text and code as built from the layout, kept so updateEnterKey can restore them after
     * lending the enter key the space key's values.
     */
    private String enterKeyText;
    private int enterKeyCode;

    public QwertyKeyboard(Context context, KeyboardType keyboardType, AtokKeyboardView view, KeyboardSettings inputService, int orientation) {
        super(context, keyboardType, view, inputService);
        // -90 is the enter key's code, as updateEnterKey also uses it.
        FlickKey enter = getKeyByCode(-90);
        if (enter != null) {
            enterKeyText = new String(enter.text.toString());
            enterKeyCode = enter.getPrimaryCode();
        }

        // Only the plain alphabet type starts with shift and symbol modes cleared; other types
        // keep the shared static state from the previous keyboard.
        if (keyboardType == KeyboardType.QWERTY_ALPHABET) {
            shiftMode = 0;
            savedShiftMode = 0;
            shiftPending = false;
            symbolMode = 0;
        }

        // The theme's dark flag picks which resource set (new_ prefixed or not) identifies the
        // layout below.
        boolean isseparated = inputService.getTheme().isDarkTheme();
        final int id = keyboardType.getXmlResId();
        if (isseparated) {
            // The four separated full-alphabet layouts get singleColumn, the eight others listed
            // get multiRow; a layout in neither list leaves both fields as the superclass set
            // them.
            if (id == R.xml.new_kbd_qwerty_full_alphabet_shift_flick_separated ||
                id == R.xml.new_kbd_qwerty_full_alphabet_flick_separated ||
                id == R.xml.new_kbd_qwerty_full_alphabet_shift_separated ||
                id == R.xml.new_kbd_qwerty_full_alphabet_separated) {
                singleColumn = true;
                multiRow = false;
            } else if (id == R.xml.new_kbd_qwerty_alphabet ||
                id == R.xml.new_kbd_qwerty_alphabet_flick ||
                id == R.xml.new_kbd_qwerty_alphabet_shift ||
                id == R.xml.new_kbd_qwerty_alphabet_shift_flick ||
                id == R.xml.new_kbd_qwerty_full_alphabet ||
                id == R.xml.new_kbd_qwerty_full_alphabet_flick ||
                id == R.xml.new_kbd_qwerty_full_alphabet_shift ||
                id == R.xml.new_kbd_qwerty_full_alphabet_shift_flick) {
                singleColumn = false;
                multiRow = true;
            }
        } else {
            if (id == R.xml.kbd_qwerty_full_alphabet_shift_flick_separated ||
                id == R.xml.kbd_qwerty_full_alphabet_flick_separated ||
                id == R.xml.kbd_qwerty_full_alphabet_shift_separated ||
                id == R.xml.kbd_qwerty_full_alphabet_separated) {
                singleColumn = true;
                multiRow = false;
            } else if (id == R.xml.kbd_qwerty_alphabet ||
                id == R.xml.kbd_qwerty_alphabet_flick ||
                id == R.xml.kbd_qwerty_alphabet_shift ||
                id == R.xml.kbd_qwerty_alphabet_shift_flick ||
                id == R.xml.kbd_qwerty_full_alphabet ||
                id == R.xml.kbd_qwerty_full_alphabet_flick ||
                id == R.xml.kbd_qwerty_full_alphabet_shift ||
                id == R.xml.kbd_qwerty_full_alphabet_shift_flick) {
                singleColumn = false;
                multiRow = true;
            }
        }
        List<Keyboard.Key> keys = getKeys();
        if (keys != null) {
            int count = keys.size();
            for (int i = 0; i < count; i++) {
                FlickKey k = (FlickKey) (keys.get(i));
                // flickMode per key: portrait compact 2, portrait full 4, landscape compact 3,
                // landscape full 5.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (inputService.isCompactQwertyPortrait()) {
                        k.flickMode = 2;
                    } else {
                        k.flickMode = 4;
                    }
                } else {
                    if (inputService.isCompactQwertyLandscape()) {
                        k.flickMode = 3;
                    } else {
                        k.flickMode = 5;
                    }
                }

                // On full (mode 4 or 5) layouts with layoutMode other than 1, the down-flick label
                // of five keys is replaced with a halfwidth form; for example key 98 ('b') gets
                // U+FF64, the halfwidth ideographic comma, and 'n' gets U+FF61, the halfwidth full
                // stop. Keys without a subLabel3 are left as they are.
                if ((k.flickMode == 4 || k.flickMode == 5) &&
                    this.keyboardType.layoutMode != 1 &&
                    k.subLabel3 != null) {
                    switch (k.getPrimaryCode()) {
                        case 88:
                            k.subLabel3 = "\uff63";
                            break;
                        case 90:
                            k.subLabel3 = "\uff62";
                            break;
                        case 98:
                            k.subLabel3 = "\uff64";
                            break;
                        case 109:
                            k.subLabel3 = "\uff65";
                            break;
                        case 110:
                            k.subLabel3 = "\uff61";
                            break;
                        default:
                            break;
                    }
                }

                // The -100 key stays in the layout but cannot be pressed and shows no preview.
                if (k.getPrimaryCode() == -100) {
                    k.enabled = false;
                    k.showPreview = false;
                }

                markPrintableKey(k);
            }
        }
        // The delete key becomes a clear key only if the service instance exists, supports it and
        // the delete-alternative setting is on. Its first code is changed to -13, so pressing it
        // sends -13 instead of KEYCODE_DELETE.
        BaseAtokInputMethodService s = BaseAtokInputMethodService.getInstance();
        if (s != null && s.isClearKeySupported() && inputService.getCharDeleteAlt()) {
            FlickKey clr = getKeyByCode(Keyboard.KEYCODE_DELETE);
            if (clr != null) {
                Resources r = s.getResources();
                clr.iconPreview = null;
                clr.setLabel(null);
                clr.icon = r.getDrawable(
                    isseparated ? R.drawable.new_key_clear : R.drawable.key_clear);
                clr.text = r.getString(R.string.key_prev_clr);
                clr.setLabel("CLR");
                clr.codes[0] = -13;
            }
        }
        // Runs after the key loop so the shift keys are locked as well as the printable ones.
        markAllFlickable();
    }

    /**
     * Locks keys whose code is printable ASCII other than space (0x21 to 0x7e); for example 'a'
     * (97) is locked, while space (32) and negative function codes are not.
     */
    private void markPrintableKey(FlickKey k) {
        int code = k.getPrimaryCode();
        if (code >= 0x21 && code <= 0x7e) {
            k.locked = true;
        }
    }

    /**
     * Sets locked on every shift key; a layout without shift keys is a no-op.
     */
    private void markAllFlickable() {
        ArrayList<FlickKey> keys = getKeysByCode(Keyboard.KEYCODE_SHIFT);
        if (keys != null) {
            for (FlickKey key : keys) {
                if (key != null) {
                    key.locked = true;
                }
            }
        }
    }

    /**
     * 0 = off, 1 = the next key sends one symbol and returns to 0, 2 = symbols until the -50 key
     * cycles back to 0. The same values drive isTouchDisabled and the enter key's enabled state.
     */
    private static int symbolMode = 0;
    /**
     * True only while the -50 key is held down from symbolMode 0; onRelease clears it.
     */
    private static boolean tempSymbolActive = false;

    /**
     * The -19 key, looked up again on each releasePressedKeys; updateUndoKey turns it into a
     * second space key while input is in progress.
     */
    FlickKey languageKey;
    @Override
    public void releasePressedKeys() {
        super.releasePressedKeys();
        if (!updatingKeys) {
            if (keyboardType == KeyboardType.QWERTY_ALPHABET || keyboardType == KeyboardType.QWERTY_HIRAGANA) {
                if ((shiftMode == 2 &&
                    (savedShiftMode == 1 || savedShiftMode == 2)) ||
                    (shiftMode == 1 && savedShiftMode == 0)) {
                    shiftMode = 0;
                    shiftFlickActive = false;
                }
            }
        }
        symbolMode = 0;
        tempSymbolActive = false;
        languageKey = getKeyByCode(-19);
    }

    @Override
    void refreshKeys(Resources r, KeyInputConfig kc) {
        updateUndoKey(r, kc);
        super.refreshKeys(r, kc);
        ArrayList<FlickKey> keys = getKeysByCode(Keyboard.KEYCODE_SHIFT);
        updateShiftIcons(keys);
        updateHyphenKey(this);
        updatePunctuationKeys(this);
        updateKeyStates(this);
        updateEnterKey(kc);
    }

    @Override
    protected final void updateUndoKey(Resources r, KeyInputConfig cfg) {
        if (languageKey != null) {
            if (cfg.mode == AtokEngine.InputState.BEFORE_INPUT) {
                languageKey.setGroupName(null);
                languageKey.codes[0] = -19;
                languageKey.text = null;
                super.updateUndoKey(r, cfg);
            } else {
                // A count of two or more space keys identifies a layout with a split space bar;
                // with fewer, the language key is left unchanged.
                ArrayList<FlickKey> keys = getKeysByCode(32);
                if (keys != null && keys.size() >= 2) {
                    languageKey.setGroupName("spacebar");
                    languageKey.codes[0] = 32;
                    FlickKey space = getKeyByCode(32);
                    if (space != null) {
                        languageKey.text = space.text;
                    }
                }
            }
        }
    }

    /**
     * Only for layouts with two or more space keys. The enter key joins the first and last space
     * keys in the "spacebar" group and copies the first one's text and code whenever input is in
     * progress or the setting hides enter before input. Otherwise it gets back its saved text and
     * code and is enabled only when symbolMode is 0.
     */
    void updateEnterKey(KeyInputConfig kc) {
            ArrayList<FlickKey> keys = getKeysByCode(32);
            if (keys != null && keys.size() >= 2) {
                FlickKey enter = getKeyByCode(-90);
                if (enter != null) {
                    String groupName = null;
                    if (kc.mode != AtokEngine.InputState.BEFORE_INPUT ||
                        !BaseAtokInputMethodService.getInstance().getSettings().isEnterKeyShownBeforeInput()) {
                        groupName = "spacebar";
                    }
                    keys.get(0).setGroupName(groupName);
                    keys.get(keys.size()-1).setGroupName(groupName);
                    // Both ends of the space bar are redrawn because their group name may have
                    // changed.
                    invalidateKey(keys.get(0));
                    invalidateKey(keys.get(keys.size()-1));
                    if (groupName != null) {
                        enter.text = keys.get(0).text;
                        enter.codes[0] = keys.get(0).getPrimaryCode();
                    } else {
                        enter.text = enterKeyText;
                        enter.codes[0] = enterKeyCode;
                        enter.enabled = (symbolMode == 0);
                    }
                    enter.setGroupName(groupName);
                    invalidateKey(enter);
                }
            }
    }

    // A pressed key gets a wider hit area; if two widened keys overlap the point, fall back to the default lookup.
    @Override
    protected FlickKey getKeyAt(int x, int y) {
        // Each pressed key that is not SPECIAL is widened by 20% of its width on each side, or by
        // 50% on a side whose margin flag is set. For example, width 100 at x 200 with no flags
        // tests 180 to 320. A point inside two widened keys is ambiguous, so the loop stops and
        // the superclass lookup decides.
        int count = keys.size();
        FlickKey nearestKey = null;
        for (int i = 0; i < count; i++) {
            FlickKey k = keys.get(i);
            if (k.pressed && k.style != KeyRole.SPECIAL) {
                int width = k.width;
                int x0 = k.x;
                int rightMargin = (int) (width * 0.2F);
                int leftMargin = k.leftMargin ? (int) (width * 0.5F) : rightMargin;
                if (k.rightMargin) {
                    rightMargin = (int) (width * 0.5F);
                }
                // The key's x and width are changed only for the isInside test and restored before
                // the result is used, so the break below never leaves a key widened.
                k.x = x0 - leftMargin;
                k.width = leftMargin + rightMargin + width;
                boolean inside = k.isInside(x, y);
                k.width = width;
                k.x = x0;
                if (inside) {
                    if (nearestKey != null) {
                        nearestKey = null;
                        break;
                    }
                    nearestKey = k;
                }
            }
        }

        return (nearestKey != null) ? nearestKey : super.getKeyAt(x, y);
    }

    /**
     * Icon per shiftMode: 0 uses the off icon, 1 the on icon without the on flag, and 2 the on
     * icon with on set. A pending shiftFlickActive presses only the shift keys on the same edge as
     * the one touched, then is cleared so it applies to one refresh.
     */
    private static void updateShiftIcons(ArrayList<FlickKey> shiftKeys) {
        if (shiftKeys != null) {
            BaseAtokInputMethodService inputService = BaseAtokInputMethodService.getInstance();
            Resources r = inputService.getResources();
            boolean isseparated = inputService.getSettings().getTheme().isDarkTheme();
            for (FlickKey k : shiftKeys) {
                if (k != null) {
                    if (shiftMode == 0) {
                        k.icon = r.getDrawable(isseparated ? R.drawable.new_key_qwerty_shift_off : R.drawable.key_qwerty_shift_off);
                        k.on = false;
                    } else if (shiftMode == 1) {
                        k.icon = r.getDrawable(isseparated ? R.drawable.new_key_qwerty_shift_on : R.drawable.key_qwerty_shift_on);
                        k.on = false;
                    } else {
                        k.icon = r.getDrawable(isseparated ? R.drawable.new_key_qwerty_shift_on : R.drawable.key_qwerty_shift_on);
                        k.on = true;
                    }

                    if (shiftFlickActive && (flickLeftEdge == ((k.edgeFlags & Keyboard.EDGE_LEFT) != 0))) {
                        k.pressed = true;
                    }
                }
            }
            if (shiftFlickActive) {
                shiftFlickActive = false;
            }
        }
    }

    /**
     * Portrait uses the compact-portrait setting; any other orientation value falls to the
     * landscape setting.
     */
    static boolean isCompactLayout(){
        BaseAtokInputMethodService s = BaseAtokInputMethodService.getInstance();
        int ori = s.getResources().getConfiguration().orientation ;
        KeyboardSettings ism = s.getSettings();
        return (ori == Configuration.ORIENTATION_PORTRAIT
                   ? ism.isCompactQwertyPortrait()
                   : ism.isCompactQwertyLandscape());
    }

    /**
     * Returns the symbol assigned to a key code by the drag settings, or 0 if there is none
     * (settings index -1). The landscape table is used for a full landscape keyboard or a tablet
     * portrait layout; otherwise the portrait table is used. A null keyboard counts as layoutMode
     * 1 and keeps ASCII.
     */
    private static int getSymbolChar(BaseAtokKeyboard kv, int code) {
        int r = 0;
        int lowercaseChar = code;
        boolean fullwidthsymbol = (kv != null)
            ? (kv.keyboardType.layoutMode == 1)
            : true;
        BaseAtokInputMethodService s = BaseAtokInputMethodService.getInstance();
        final Configuration ori = s.getResources().getConfiguration();
        // The 32 printable ASCII punctuation marks in code order; the settings value is an index
        // here. For example, 11 is ',' and 14 is '/'.
        String symbols = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
        int pos =
            (ori.orientation == Configuration.ORIENTATION_LANDSCAPE &&
             s.getSettings().isFullKeyboardLandscape()
             ||
             ori.orientation == Configuration.ORIENTATION_PORTRAIT &&
             s.getSettings().getQwertyTabletPort()
            )
            ? s.getSettings().getSymdragLandKey(lowercaseChar)
            : s.getSettings().getSymdragPortKey(lowercaseChar);
        // The settings value must be -1 or within 0 to 31, or charAt throws.
        if (pos != -1) {
            r = symbols.charAt(pos);
            // When layoutMode is not 1, five ASCII marks become halfwidth forms; for example,
            // index 11 gives ',' and then U+FF64.
            if (!fullwidthsymbol) {
                switch(r){
                case ',': r = '\uff64'; break;
                case '.': r = '\uff61'; break;
                case '/': r = '\uff65'; break;
                case '[': r = '\uff62'; break;
                case ']': r = '\uff63'; break;
                }
            }
        }
        return r;
    }

    /**
     * Does nothing unless the layout is compact and has a -50 key. That key shows as on only in
     * symbol lock (mode 2).
     */
    private static void updateKeyStates(BaseAtokKeyboard kb) {
        if(isCompactLayout()){
            FlickKey k = kb.getKeyByCode(-50);
            if (k != null) {
                if (symbolMode != 0 && symbolMode != 1) {
                    k.on = true;
                } else {
                    k.on = false;
                }
                List<Keyboard.Key> keys = kb.getKeys();
                if (keys != null) {
                    // In a symbol mode, each key with a mapKeyToChar symbol is enabled and
                    // relabelled, and every other key is disabled. The exceptions are the -50 key
                    // and, in mode 2 only, delete, -16, -17, -18, space and newline, which stay
                    // enabled. For example, 'a' maps to 0x1d and is labelled with the yen sign
                    // U+FFE5, while 'e' has no mapping and is disabled.
                    if (symbolMode != 0) {
                        for (Keyboard.Key key : keys) {
                            FlickKey fk = (FlickKey) key;
                            int code = key.codes[0];
                            if (code == -50) {
                                fk.enabled = true;
                                continue;
                            } else {
                                int symbolChar = mapKeyToChar(kb, code);
                                if (symbolMode == 2 && (
                                    key.codes[0] == -5 ||
                                    key.codes[0] == -17 ||
                                    key.codes[0] == -18 ||
                                    key.codes[0] == -16 ||
                                    key.codes[0] == 32 ||
                                    key.codes[0] == 10)) {
                                    fk.enabled = true;
                                } else if (symbolChar != -268435456) {
                                    fk.enabled = true;
                                    String str =
                                        symbolChar == 0x1d
                                        ? "\uffe5"
                                        : new String(new int[]{symbolChar}, 0, 1);
                                    fk.setLabel(str);
                                } else {
                                    fk.enabled = false;
                                }
                                // Keys that also have a drag symbol are drawn NORMAL while a
                                // symbol mode is on.
                                if(getSymbolChar(kb,code)!= 0) {
                                    fk.style = KeyRole.NORMAL;
                                }
                            }
                        }
                    }else{ // compact && symbol_off
                        // With symbol mode off, mapped keys get their own character back as label,
                        // keys with a drag symbol show that symbol in SYMBOL style only while -50
                        // is held, and every key except -100 and -19 is re-enabled.
                        for (Keyboard.Key key : keys) {
                            FlickKey fk = (FlickKey) key;
                            int code = key.codes[0];
                            if (hasCharMapping(kb, code)) {
                                String str = new String(new int[]{code}, 0, 1);
                                fk.setLabel(str);
                            }
                            int sc = getSymbolChar(kb, code);
                            if (sc != 0) {
                                if (tempSymbolActive) {
                                    String str = new String(new int[]{sc}, 0, 1);
                                    fk.setLabel(str);
                                    fk.style = KeyRole.SYMBOL;
                                } else {
                                    fk.style = KeyRole.NORMAL;
                                }
                            }
                            // Re-read from the key rather than reusing the loop's earlier code.
                            code = fk.getPrimaryCode();
                            if (code != -100 &&
                                code != -19) {
                                fk.enabled = true;
                            }
                        }
                        // Runs last so the hyphen key's portrait label overrides the generic
                        // relabel above.
                        updateHyphenKey(kb);
                    }
                }
            }
        }
    }

     /**
      * Only in phone portrait (portrait without the tablet setting) is key 45 relabelled: "." for
      * layoutMode 1, "-" otherwise. This matches handleKeyClick, which sends '.' for that key in
      * the same case.
      */
     private static void updateHyphenKey(BaseAtokKeyboard kb) {
            FlickKey h = kb.getKeyByCode(45);
            if (h != null) {
                BaseAtokInputMethodService s = BaseAtokInputMethodService.getInstance();
                if (s.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                    !s.getSettings().getQwertyTabletPort()) {
                    if (kb.keyboardType.layoutMode == 1) {
                        h.setLabel(".");
                    } else {
                        h.setLabel("-");
                    }
                }
            }
    }

    /**
     * Applies outside phone portrait and only when both comma and period keys exist. layoutMode 1
     * gets ASCII labels, other modes get halfwidth forms; slash and bracket keys are relabelled
     * only if present.
     */
    private static void updatePunctuationKeys(BaseAtokKeyboard kb) {
               BaseAtokInputMethodService s = BaseAtokInputMethodService.getInstance();
               if (s.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ||
                   s.getSettings().getQwertyTabletPort()) {
                   FlickKey qComma = kb.getKeyByCode(44);
                   FlickKey qPeriod = kb.getKeyByCode(46);
                   FlickKey slash = kb.getKeyByCode(47);
                   FlickKey lparen = kb.getKeyByCode(91);
                   FlickKey rparen = kb.getKeyByCode(93);
                   if (qComma != null && qPeriod != null) {
                       if (kb.keyboardType.layoutMode == 1) {
                           qComma.setLabel(",");
                           qPeriod.setLabel(".");
                           if (slash != null) {
                               slash.setLabel("/");
                           }
                           if (lparen != null) {
                               lparen.setLabel("[");
                           }
                           if (rparen != null) {
                               rparen.setLabel("]");
                           }
                       } else {
                           qComma.setLabel("\uff64");
                           qPeriod.setLabel("\uff61");
                           if (slash != null) {
                               slash.setLabel("\uff65");
                           }
                           if (lparen != null) {
                               lparen.setLabel("\uff62");
                           }
                           if (rparen != null) {
                               rparen.setLabel("\uff63");
                           }
                       }
                   }
               }
     }

    @Override
    KeyboardActionHandler createKeyboardBuilder(BaseAtokInputMethodService inputService) {
        if (flickListener == null) {
            flickListener = new FlickKeyListener(inputService, this);
        }

        return flickListener;
    }

    @Override
    public boolean isTouchDisabled() {
        return (symbolMode == 1 ||
                symbolMode == 2);
    }

    @Override
    protected String prefKey(Resources resource, int orientation, int pos) {
        int labelId = getLabelResId(orientation, pos);
        return (labelId == 0) ? null : resource.getString(labelId);
    }

    /**
     * Positions 0 to 2 map to separation-indicator, left-margin and right-margin preference keys.
     * Portrait uses the _port/plain set, every other orientation the _land set, and any other
     * position gives 0.
     */
    static final int getLabelResId(int orientation, int pos) {
        int resId = 0;

        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            switch (pos) {
                case 0: resId = R.string.pref_qwerty_kbd_separation_indicator_port; break;
                case 1: resId = R.string.pref_qwerty_kbd_left_margin; break;
                case 2: resId = R.string.pref_qwerty_kbd_right_margin; break;
                default: resId = 0; break;
            }
            break;
        default:
            switch (pos) {
                case 0: resId = R.string.pref_qwerty_kbd_separation_indicator_land; break;
                case 1: resId = R.string.pref_qwerty_kbd_left_margin_land; break;
                case 2: resId = R.string.pref_qwerty_kbd_right_margin_land; break;
                default: resId = 0; break;
            }
            break;
        }

        return resId;
    }

    /**
     * Returns the symbol a key types in symbol mode, or the sentinel -268435456 when it has none
     * (hasCharMapping tests for it). A digit and its symbol map to the same result, e.g. '1'
     * (0x31) and '!' give '!'. E, Q, R and W are absent and get the sentinel.
     */
    private static int mapKeyToChar(BaseAtokKeyboard kb, int code) {
        boolean fullwidthsymbol = true;
        if (kb != null && kb.keyboardType.layoutMode != 1) {
            fullwidthsymbol = false;
        }
        int c;
        switch(code) {
        case -5:
        case 0x0a:
        case 0x20:
            // Delete, newline and space pass through unchanged only in symbol lock; in mode 1 they
            // count as unmapped.
            c = symbolMode != 2 ? -268435456 : code;
            break;
        case 0x21:case 0x31: c = 0x21; break;//1,!
        case 0x22:case 0x32: c = 0x22; break;//2,"
        case 0x23:case 0x33: c = 0x23; break;//3,#
        case 0x24:case 0x34: c = 0x24; break;//4,$
        case 0x25:case 0x35: c = 0x25; break;//5,%
        case 0x26:case 0x36: c = 0x26; break;//6,&
        case 0x27:case 0x37: c = 0x27; break;//7,'
        case 0x28:case 0x38: c = 0x28; break;//8,(
        case 0x29:case 0x39: c = 0x29; break;//9,)
        case 0x2d:case 0x40: c = 0x40; break;//-,@
        case 0x30:case 0x3d: c = 0x3d; break;//0,=
        case 0x41:case 0x61: c = 0x1d; break;//A, shown as yen sign
        case 0x42:case 0x62: c = fullwidthsymbol ? 0x2c : 0xff64; break;//B,,
        case 0x43:case 0x63: c = 0x3f; break;//C,?
        case 0x44:case 0x64: c = 0x2a; break;//D,*
        case 0x46:case 0x66: c = 0x7b; break;//F,{
        case 0x47:case 0x67: c = 0x7d; break;//G,}
        case 0x48:case 0x68: c = 0x3b; break;//H,;
        case 0x49:case 0x69: c = 0x5e; break;//I,^
        case 0x4a:case 0x6a: c = 0x3a; break;//J,:
        case 0x4b:case 0x6b: c = fullwidthsymbol ? 0x5b : 0xff62; break;//K,[
        case 0x4c:case 0x6c: c = fullwidthsymbol ? 0x5d : 0xff63; break;//L,]
        case 0x4d:case 0x6d: c = fullwidthsymbol ? 0x2f : 0xff65; break;//M,/
        case 0x4e:case 0x6e: c = fullwidthsymbol ? 0x2e : 0xff61; break;//N,.
        case 0x4f:case 0x6f: c = 0x5c; break;//O, backslash
        case 0x50:case 0x70: c = 0x2d; break;//P,-
        case 0x53:case 0x73: c = 0x2b; break;//S,+
        case 0x54:case 0x74: c = 0x7e; break;//T,~
        case 0x55:case 0x75: c = 0x60; break;//U,`
        case 0x56:case 0x76: c = 0x5f; break;//V,_
        case 0x58:case 0x78: c = 0x3e; break;//X,>
        case 0x59:case 0x79: c = 0x7c; break;//Y,|
        case 0x5a:case 0x7a: c = 0x3c; break;//Z,<
        default:
            c = -268435456;
            break;
        }
        return c;
    }

    @Override
    protected boolean isSplit() {
        return (flickListener != null &&
                !flickListener.isFlickActive() &&
                !flickListener.repeatHandler.hasActivePanel() &&
                !view.isSuppressPreview());
    }

    private static boolean hasCharMapping(BaseAtokKeyboard kb, int code) {
        return mapKeyToChar(kb, code) != -268435456;
    }

    /**
     * Clears symbol mode and redraws only if it was on; otherwise nothing is redrawn.
     */
    void initKeys() {
        if (symbolMode != 0) {
            symbolMode = 0;
            updateKeyStates(this);
            view.invalidate();
        }
    }

    /**
     * Touch handler that adds flicks, shift cycling and symbol modes on top of
     * KeyboardActionHandler. flickKey is non-null from a flickable press until release or until
     * the finger leaves the key horizontally.
     */
    private static final class FlickKeyListener extends KeyboardActionHandler {
        private int flickStartY;
        private FlickKey flickKey = null;
        private boolean flickEnabled;
        private final int flickThreshold;

        public FlickKeyListener(BaseAtokInputMethodService inputService, BaseAtokKeyboard baseKb) {
            super(inputService, baseKb);
            // Flicks are on only for non-compact layouts; for any other keyboard class
            // flickEnabled keeps its default false.
            if (baseKb instanceof QwertyKeyboard) {
                if (QwertyKeyboard.isCompactLayout()) {
                    flickEnabled = false;
                } else {
                    flickEnabled = true;
                }
            }
            // The vertical distance in pixels a drag must exceed to count as an up or down flick.
            flickThreshold = service.getResources().getDimensionPixelSize(R.dimen.flick_qwerty_length);
        }

        @Override
        public void resetState() {
            flickKey = null;
            keyboardView.view.setLocked(false);
            super.resetState();
        }

        @Override
        protected void handleKeyClick(FlickKey key) {
            int keyCode = key.getPrimaryCode();
            if (keyCode == -100) {
                if(key != null){
                    // openSettingsMenu returns the shift keys; the one-shot shift is released as
                    // after any other key.
                    ArrayList<FlickKey> shiftKeys = openSettingsMenu();
                    if (shiftKeys != null) {
                        updateShiftAfterRelease(shiftKeys);
                    }
                }
            } else if (keyCode == -50) {
                cycleSymbolMode();
            } else if (symbolMode == 1) {
                // Single-symbol mode: one mapped symbol is sent (unmapped keys send nothing), and
                // the mode drops back to 0 either way.
                int symbolChar = mapKeyToChar(keyboardView, keyCode);
                symbolMode = 0;
                if (symbolChar != -268435456) {
                    sendKeyCode(symbolChar);
                }
                updateKeyStates(keyboardView);
                keyboardView.view.invalidate();
            } else if (symbolMode == 2) {
                // Symbol lock stays on; -5, newline and space map to themselves here, so they are
                // sent too, while -16, -17 and -18 go to normal handling.
                int symbolChar = mapKeyToChar(keyboardView, keyCode);
                if (symbolChar != -268435456) {
                    sendKeyCode(symbolChar);
                } else if (keyCode == -16 || keyCode == -17 || keyCode == -18) {
                    super.handleKeyClick(key);
                }
                keyboardView.view.invalidate();
            } else {
                boolean normalbehavior = true;
                if (tempSymbolActive) {
                    int sc = getSymbolChar(keyboardView, keyCode);
                    if (sc != 0) {
                        super.sendKeyCode(sc);
                        normalbehavior = false;
                    }
                } else {
                    if (flickEnabled && flickKey != null) {
                        normalbehavior = false;
                    } else if (key.getPrimaryCode() == -90) {
                        // Enter clears shift mode before normal handling.
                        shiftMode = 0;
                        super.handleKeyClick(key);
                        normalbehavior = false;
                    }
                }
                if (normalbehavior) {
                    // Blocks releasePressedKeys from resetting shift while this click runs.
                    updatingKeys = true;
                    if (keyCode == Keyboard.KEYCODE_SHIFT) {
                        toggleShift(key);
                    } else {
                        // Read before the click so the shift update depends on the key's state at
                        // the time it was tapped.
                        boolean toUpdateShift = key.enabled;
                        BaseAtokInputMethodService s = BaseAtokInputMethodService.getInstance();
                        final Configuration ori = s.getResources().getConfiguration();
                        // In phone portrait with layoutMode 1, the hyphen key types '.', matching
                        // the label updateHyphenKey gives it.
                        if (key.getPrimaryCode() == 45 &&
                            ori.orientation == Configuration.ORIENTATION_PORTRAIT && // vertical
                            !s.getSettings().getQwertyTabletPort() &&
                            keyboardView.keyboardType.layoutMode == 1) {
                            super.sendKeyCode('.');
                        } else if (key.getPrimaryCode() == -97 &&
                                   shiftMode != 0 ) {
                            super.handleKeyClick(key);
                            dismissHintPopup();
                        } else {
                            super.handleKeyClick(key);
                        }
                        if (toUpdateShift) {
                            updateShiftAfterRelease(openSettingsMenu());
                        }
                    }
                    updatingKeys = false;
                }
            }
        }

        /**
         * Forces shift off and clicks the first shift key through the base handler; there must be
         * at least one shift key, or get(0) throws.
         */
        void dismissHintPopup() {
            shiftMode = 0;
            super.handleKeyClick(openSettingsMenu().get(0));
            updateShiftIcons(openSettingsMenu());
            keyboardView.view.invalidate();
        }

        /**
         * Cycles shift 0 to 1 to 2 to 0. The base click is forwarded only when the keyboard type's
         * shifted state disagrees with the new mode. For example, 0 to 1 on an unshifted type
         * forwards, while 0 to 1 on a type already shifted does not. A pending chord restores
         * savedShiftMode instead and forwards only from mode 0 or 2.
         */
        private void toggleShift(FlickKey key) {
            boolean handleShift = true;
            if (shiftPending) {
                if (shiftMode == 0 ||
                    shiftMode == 2) {
                    handleShift = true;
                } else {
                    handleShift = false;
                }
                shiftMode = savedShiftMode;
            } else if (shiftMode == 0) {
                shiftMode = 1;
                if (!isShiftActive()) {
                    handleShift = true;
                } else {
                    handleShift = false;
                }
            } else if (shiftMode == 1) {
                shiftMode = 2;
                if (!isShiftActive()) {
                    handleShift = true;
                } else {
                    handleShift = false;
                }
            } else {
                shiftMode = 0;
                if (isShiftActive()) {
                    handleShift = true;
                } else {
                    handleShift = false;
                }
            }

            if (handleShift) {
                super.handleKeyClick(key);
            }
            shiftPending = false;
            updateShiftIcons(openSettingsMenu());
            keyboardView.view.invalidate();
        }

        /**
         * If any shift key is still held, this is a shift-plus-key chord, so only shiftPending is
         * set. Otherwise mode 1 drops to 0. The base shift click is forwarded when the keyboard
         * type disagrees with the mode: a shifted type in mode 0 gets unshifted, and an unshifted
         * type in mode 2 gets shifted.
         */
        private void updateShiftAfterRelease(ArrayList<FlickKey> shiftKeys) {
            if (shiftKeys != null && shiftKeys.size() > 0) {
                boolean compactSymbolKeyPressed = false;
                for(FlickKey k : shiftKeys) {
                    if (k.pressed) {
                        compactSymbolKeyPressed = true;
                        break;
                    }
                }
                if (compactSymbolKeyPressed) {
                    shiftPending = true;
                } else {
                    boolean handleShift = false;
                    if (shiftMode == 0) {
                        handleShift = isShiftActive();
                    } else if (shiftMode == 1) {
                        shiftMode = 0;
                        handleShift = isShiftActive();
                    } else if (shiftMode == 2) {
                        handleShift = !isShiftActive();
                    }

                    if (handleShift) {
                        super.handleKeyClick(shiftKeys.get(0));
                    }
                    updateShiftIcons(shiftKeys);
                    keyboardView.view.invalidate();
                }
            }
        }

        /**
         * Cycles symbol mode 0 to 1 to 2 to 0 and relabels the keys for the new mode.
         */
        private void cycleSymbolMode() {
            if (symbolMode == 0) {
                symbolMode = 1;
            } else if (symbolMode == 1) {
                symbolMode = 2;
            } else {
                symbolMode = 0;
            }
            updateKeyStates(keyboardView);
            keyboardView.view.invalidate();
        }

        @Override
        public void onPress(FlickKey key, int x, int y, TouchEventInfo.TouchEventInfoList multiTouchInfo) {
            if (repeatHandler.isPanelShowing()) {
                super.onPress(key, x, y, multiTouchInfo);
            } else {
                if (key != null) {
                    if (key.getPrimaryCode() == -50 &&
                        symbolMode == 0) {
                        tempSymbolActive = true;
                        updateKeyStates(keyboardView);
                        keyboardView.view.invalidate();
                    } else if (flickEnabled && key.subLabel3 != null) {
                        if (multiTouchInfo != null && multiTouchInfo.size() > 1) {
                            flickKey = null;
                        } else {
                            flickKey = key;
                            flickStartY = y;
                        }
                        showFlickPreview(1, true);
                    }
                    // Pressing an enabled shift key saves the mode; when the mode is 0 on an
                    // unshifted type or 2 on a shifted type, KEYCODE_SHIFT is sent right away and
                    // shiftFlickActive asks updateShiftIcons to show this key pressed.
                    if (key.getPrimaryCode() == Keyboard.KEYCODE_SHIFT && key.enabled) {
                        savedShiftMode = shiftMode;
                        if ((shiftMode == 0 && !isShiftActive()) ||
                            (shiftMode == 2 && isShiftActive())) {
                            shiftFlickActive = true;
                            flickLeftEdge = ((key.edgeFlags & Keyboard.EDGE_LEFT) != 0);
                            updatingKeys = true;
                            sendKeyCode(Keyboard.KEYCODE_SHIFT);
                            updatingKeys = false;
                        }
                    }
                }
                // Every key with code '\n' is drawn pressed together; onRelease clears them.
                if ((key != null) && key.getPrimaryCode() == '\n') {
                    List<FlickKey> keys = keyboardView.getKeysByCode(key.getPrimaryCode());
                    if (keys != null) {
                        for (FlickKey k : keys) {
                            k.pressed = true;
                            keyboardView.invalidateKey(k);
                        }
                    }
                }
                super.onPress(key, x, y, multiTouchInfo);
            }
        }

        @Override
        public void onDrag(int x, int y) {
            if (flickEnabled && flickKey != null) {
                int x1 = flickKey.x;
                int width = flickKey.width;
                int margin = (int) (0.2f * width);
                if (x >= x1 - margin && x <= x1 + width + margin) {
                    int threshhold = flickThreshold;
                    if (Math.abs(y - flickStartY) > threshhold) {
                        showFlickPreview((y < flickStartY) ? 0 : 2, false);
                    } else {
                        showFlickPreview(1, false);
                    }
                } else {
                    flickKey = null;
                    showFlickPreview(-1, false);
                    FlickKey preview = keyboardView.view.previewKey;
                    if (preview != null) {
                        keyboardView.view.setKeyPreview(preview);
                        super.onMove(preview, null);
                    }
                }
            }
            super.onDrag(x, y);
        }

        @Override
        public void onRelease(FlickKey key, int x, int y) {
            if (tempSymbolActive) {
                tempSymbolActive = false;
                updateKeyStates(keyboardView);
                keyboardView.view.invalidate();
            }
            showFlickPreview(-1, false);

            if (flickEnabled && flickKey != null) {
                int threshhold = flickThreshold;
                if (Math.abs(y - flickStartY) > threshhold) {
                    if (y < flickStartY) {
                        super.sendKeyCode(toggleCase(flickKey.getPrimaryCode()));
                    } else {
                        super.sendKeyCode(flickKey.flickCode);
                    }
                } else if (key != null) {
                    super.sendKeyCode(key.getPrimaryCode());
                }
                keyboardView.invalidateKey(flickKey);
                flickKey = null;
                if (key != null) {
                    if (key.pressed) {
                        key.pressed = false;
                        keyboardView.invalidateKey(key);
                    }
                    if (key.enabled) {
                        updateShiftAfterRelease(openSettingsMenu());
                    }
                }
                keyboardView.view.invalidate();
            } else {
                // On the non-flick path, shift is updated here only for a null key or space; other
                // keys update it in handleKeyClick.
                boolean toUpdateShift = (key == null || key.getPrimaryCode() == 32);
                if (toUpdateShift) {
                    updateShiftAfterRelease(openSettingsMenu());
                }

                super.onRelease(key, x, y);
                if ((key != null) && key.getPrimaryCode() == '\n') {
                    List<FlickKey> keys = keyboardView.getKeysByCode('\n');
                    if (keys != null) {
                        for (FlickKey k : keys) {
                            k.pressed = false;
                            keyboardView.invalidateKey(k);
                        }
                    }
                }
            }
        }

        /**
         * A non-negative position with a live flick shows candidates centred over the key and
         * locks the view; otherwise the view is unlocked. Only the first call (isDown) builds the
         * list; its entries 0, 1 and 2 match the up, rest and down positions that onDrag selects.
         */
        private void showFlickPreview(int position, boolean isDown) {
            FlickKey key = flickKey;
            if (key != null && position >= 0) {
                String[] flickList = null;
                if (isDown) {
                    flickList = new String[]{
                        new String(new int[]{toggleCase(key.getPrimaryCode())}, 0, 1),
                        new String(new int[]{toFullWidthPunct(key.getPrimaryCode())}, 0, 1),
                        key.subLabel3
                    };
                }
                keyboardView.view.showPreviewCandidates(key.x + key.width / 2,
                                                        key.y,
                                                        flickList,
                                                        position);
                keyboardView.view.setLocked(true);
            } else {
                keyboardView.view.setLocked(false);
            }
        }

        /**
         * Works on flickKey's primary code, which must be non-null: 'a' to 'z' lose 32 ('q' 113
         * becomes 'Q' 81), 'A' to 'Z' gain 32, and anything else goes through toFullWidthPunct.
         */
        private int toggleCase(int code) {
            int c = flickKey.getPrimaryCode();
            if (122 >= c && c >= 97) {
                c -= 32;
            } else if (90 >= c && c >= 65) {
                c += 32;
            } else {
                c = toFullWidthPunct(c);
            }
            return c;
        }

        /**
         * Only layoutMode 2 converts: comma to U+3001, period to U+3002, hyphen to U+30FC; other
         * codes and modes pass through.
         */
        private int toFullWidthPunct(int code) {
            if(keyboardView.keyboardType.layoutMode == 2) {
                if (code == 44) {
                    code = 0x3001;
                } else if (code == 46) {
                    code = 0x3002;
                } else if (code == 45) {
                    code = 0x30fc;
                }
            }
            return code;
        }

        /**
         * Returns the keyboard's shift keys (possibly null).
         */
        ArrayList<FlickKey> openSettingsMenu() {
            return keyboardView.getKeysByCode(Keyboard.KEYCODE_SHIFT);
        }
        /**
         * True when the keyboard type is one of the two shifted QWERTY types.
         */
        private boolean isShiftActive() {
            return (keyboardView.keyboardType == KeyboardType.QWERTY_ALPHABET_SHIFT ||
                    keyboardView.keyboardType == KeyboardType.QWERTY_HIRAGANA_SHIFT);
        }
        /**
         * Any symbol state counts as active. A flick counts only when flicks are enabled, the view
         * is locked, and there is a flick key, an active panel or a current key.
         */
        private boolean isFlickActive() {
            return (tempSymbolActive ||
                    symbolMode != 0 ||
                    (flickEnabled &&
                     ((flickKey != null || repeatHandler.hasActivePanel() || currentKey != null) &&
                      keyboardView.view.isLocked())));
        }
    }

    @Override
    protected boolean fitsWidth(FlickKey key, int diffWidth) {
        if (key.getPrimaryCode() == -30 ||
            key.getPrimaryCode() == -31 ||
            key.getPrimaryCode() == 'q' ||
            key.getPrimaryCode() == 'Q') {
            BaseAtokInputMethodService s = BaseAtokInputMethodService.getInstance();
            FlickKey enter = getKeyByCode(-90);
            DisplayMetrics dsp =  s.getResources().getDisplayMetrics() ;
            float leftPanelWeight = 1.0f;
            if (dsp.widthPixels > dsp.heightPixels) {
                leftPanelWeight = (float)dsp.heightPixels / dsp.widthPixels;
            }
            if (diffWidth < 0 &&
                key.width + diffWidth < leftPanelWeight * enter.width / 2.0F) {
                return false;
            }
        }
        return true;
    }

}
