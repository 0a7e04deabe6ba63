/*
 * Builds the ten-key keyboard from its XML layout. The constructor sets the layout flags from the
 * layout id and theme. It then marks keys disabled, locked or repeatable from their codes and
 * settings, and can turn the -5 key into a clear key. createKeyFromXml rewrites labels for the
 * 0x3084 key, the 't' key and keys with a custom right flick, using settings. refreshKeys adjusts
 * the -0x34 key label and, in layoutMode 4, reconfigures '*', '#' and several function keys for
 * the editor's input class. createKeyboardBuilder creates the action handler for the multitap mode
 * once and caches it in keyHandler; onKeyboardHidden, updateChangeSipKey and isSplit all check
 * that cached handler.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.InputType;
import android.util.DisplayMetrics;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

/* 10key */
public final class TenKeyKeyboard extends AbstractScrollKeyboard {

    /** Virtual Key Code of Num,'#'. */
    public final static int VK_JIS_HASH        = '#';
    /** Virtual Key Code of Number,'*'. */
    public final static int VK_JIS_ASTERISK    = '*';
    /** Virtual Key Code of Number,'0'. */
    public final static int VK_JIS_0           = '0';
    /** Virtual Key Code of Number,'1'. */
    public final static int VK_JIS_1           = '1';
    /** Virtual Key Code of Number,'2'. */
    public final static int VK_JIS_2           = '2';
    /** Virtual Key Code of Number,'3'. */
    public final static int VK_JIS_3           = '3';
    /** Virtual Key Code of Number,'4'. */
    public final static int VK_JIS_4           = '4';
    /** Virtual Key Code of Number,'5'. */
    public final static int VK_JIS_5           = '5';
    /** Virtual Key Code of Number,'6'. */
    public final static int VK_JIS_6           = '6';
    /** Virtual Key Code of Number,'7'. */
    public final static int VK_JIS_7           = '7';
    /** Virtual Key Code of Number,'8'. */
    public final static int VK_JIS_8           = '8';
    /** Virtual Key Code of Number,'9'. */
    public final static int VK_JIS_9           = '9';

    /** Keyboard handler. */
    private KeyboardActionHandler keyHandler;

    /**
     * True only in multitap mode 0 when the repeat setting is on; the constructor then marks some
     * keys repeatable.
     */
    final private boolean hasRepeatKeys;

    /**
     * The multitap mode from settings; createKeyboardBuilder maps 0 to 3 to a handler class.
     */
    private final int keyboardMode;

    /**
     * The -0x34 key's label as loaded from the layout; refreshKeys restores it whenever the key is
     * not showing "( )".
     */
    private CharSequence savedLabel = null;

    /**
     * Constructor.
     *
     * @param context Context.
     * @param type Keyboard type.
     * @param view Keyboard view.
     * @param settings Keyboard settings.
     */
    public TenKeyKeyboard(Context context, KeyboardType type, AtokKeyboardView view, KeyboardSettings settings) {
        super(context, type, view, settings);
        
        int keyboardId = type.getXmlResId();
        // The dark theme uses the new_ layout ids, and the other theme uses the kbd_ ids. In both
        // sets the nine listed layouts are multi-row, and every other layout is single-column.
        boolean newStyle = settings.getTheme().isDarkTheme();
        if (newStyle) {
            if (keyboardId == R.xml.new_kbd_10key_alphabet_flick || keyboardId == R.xml.new_kbd_10key_alphabet_satellite ||
                keyboardId == R.xml.new_kbd_10key_alphabet || keyboardId == R.xml.new_kbd_10key_alphabet_bell ||
                keyboardId == R.xml.new_kbd_10key_hiragana_flick || keyboardId == R.xml.new_kbd_10key_hiragana_satellite ||
                keyboardId == R.xml.new_kbd_10key_hiragana || keyboardId == R.xml.new_kbd_10key_hiragana_bell ||
                keyboardId == R.xml.new_kbd_10key_number) {
                singleColumn = false;
                multiRow = true;
            } else {
                singleColumn = true;
                multiRow = false;
            }
        } else {
            if (keyboardId == R.xml.kbd_10key_alphabet_flick || keyboardId == R.xml.kbd_10key_alphabet_satellite ||
                keyboardId == R.xml.kbd_10key_alphabet || keyboardId == R.xml.kbd_10key_alphabet_bell ||
                keyboardId == R.xml.kbd_10key_hiragana_flick || keyboardId == R.xml.kbd_10key_hiragana_satellite ||
                keyboardId == R.xml.kbd_10key_hiragana || keyboardId == R.xml.kbd_10key_hiragana_bell ||
                keyboardId == R.xml.kbd_10key_number) {
                singleColumn = false;
                multiRow = true;
            } else {
                singleColumn = true;
                multiRow = false;
            }
        }

        // Every key gets flickMode 1. Code -100 marks a disabled key without a preview. Codes from
        // 0x20 upward, plus 10, -52 and -19, are locked.
        for (Key k : getKeys()) {
            FlickKey key = (FlickKey) k;
            key.flickMode = 1;

            int code = key.getPrimaryCode();
            if (code == -100) {
                key.enabled = false;
                key.showPreview = false;
            } else if (code >= 0x20 || code == 10 || code == -52 || code == -19) {
                key.locked = true;
            }
        }
        // 入力モードの設定
        keyboardMode = settings.getMultitapMode();

        // 同じキーの連続入力モードの設定（キープレスモードのみ対応）
        hasRepeatKeys = (keyboardMode == 0 && settings.getMultitapRepeat());

        // Codes at most 32, other than -52, become repeatable only when the code is -19. Every
        // other code, including -52, becomes repeatable only when the key has popupCharacters.
        if (hasRepeatKeys) {
            for (Key k : getKeys()) {
                int code = k.codes[0];
                if ((code <= 32 || code == -0x34) && code != -52) {
                    if (code == -19) {  /* Pause */
                        k.repeatable = true;
                    }
                } else {
                    if (k.popupCharacters != null) {
                        k.repeatable = true;
                    }
                }
            }
        }
        // With this setting the -5 key gets the clear icon, preview text and "CLR" label, and its
        // code becomes -13.
        if (settings.getCharDeleteAlt()) {
            FlickKey key = getKeyByCode(-5);
            // この機能を有効にするとバックスペースキーがクリアキーに変わる
            if (key != null) {
                Resources res = BaseAtokInputMethodService.getInstance().getResources();
                key.iconPreview = null;
                key.setLabel(null);
                key.icon = res.getDrawable(newStyle ? R.drawable.new_key_clear : R.drawable.key_clear);
                key.text = res.getString(R.string.key_prev_clr);
                key.setLabel("CLR");
                key.codes[0] = -13;
            }
        }

        // initialization
        FlickKey main_return = getKeyByCode(- 0x34);
        // Captured at construction, before refreshKeys can replace the label with "( )".
        if (main_return != null) {
            savedLabel = main_return.label;
        }

    }

    @Override
    public void onKeyboardHidden() {

        // Only a NumberPopupKeyboard handler has a hint popup to dismiss before the base class
        // hides the keyboard.
        if (keyHandler != null) {
            if (keyHandler instanceof NumberPopupKeyboard) {
                ((NumberPopupKeyboard) keyHandler).dismissHintPopup();
            }
        }

        super.onKeyboardHidden();
    }

    /**
     * Refreshes the keys for the current input state.
     */
    @Override
    void refreshKeys(Resources res, KeyInputConfig conf) {
        // The undo key is updated before the base refresh, and the -0x34 label is set after it.
        super.updateUndoKey(res, conf);
        super.refreshKeys(res, conf);

        final FlickKey main_return = getKeyByCode(- 0x34);
        // The key shows "( )" before input starts or in full-screen mode. In other states it gets
        // back the label saved at construction.
        if (main_return != null) {
            // setText
            if (conf.mode == AtokEngine.InputState.BEFORE_INPUT || conf.fullScreen) {
                main_return.setLabel("( )");
            } else {
                main_return.setLabel(savedLabel);
            }
        }

        // The symbol and arrow rewrite runs only for layoutMode 4. It is skipped when a hardware
        // keyboard is active, but it still runs when no service instance exists.
        if (keyboardType.layoutMode == 4) {
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service == null || !service.isHardwareKeyboardActive()) {
                updateArrowKeys(res, conf);
            }
        }

    }

    @Override
    protected void updateChangeSipKey(Resources res, KeyInputConfig conf) {
        // When autoCorrect is on and the handler is not a NumberPopupKeyboard, the key becomes
        // -0x62 with the kana/alphanumeric icon. The code check means a later refresh does not
        // reload the drawable. In every other case the base class decides.
        if (changeSipKey == null) {
            return;
        }

        if (conf.autoCorrect && !(keyHandler instanceof NumberPopupKeyboard)) {
            if (changeSipKey.getPrimaryCode() != -0x62) {
                KeyboardSettings keyboardSettings = BaseAtokInputMethodService.getInstance().getSettings();
                boolean newStyle = keyboardSettings.getTheme().isDarkTheme();

                changeSipKey.codes[0] = -0x62;
                changeSipKey.iconPreview = null;
                changeSipKey.icon = res.getDrawable(newStyle ? R.drawable.new_key_kanaseisu : R.drawable.key_kanaseisu);
                changeSipKey.setLabel(null);
                changeSipKey.text = res.getString(R.string.menu_eisukana);
                invalidateKey(changeSipKey);
            }
        } else {
            super.updateChangeSipKey(res, conf);
        }

    }


    /**
     * Returns whether the input class is text or phone.
     *
     * @param inputType inputtype
     * @return text or phone class or not
     */
    public static boolean isPhoneMode(int inputType) {
        // Only the class bits count. Text and phone classes return true, while number and datetime
        // classes return false.
        int cls = inputType & InputType.TYPE_MASK_CLASS;
        return (cls == InputType.TYPE_CLASS_TEXT) || (cls == InputType.TYPE_CLASS_PHONE);
    }

    /**
     * Every pass first returns '*' and '#' to plain "*" and "#", makes the -19 key a special key
     * and restores the left arrow. The input class then overrides them. For example, a signed
     * number field without the decimal flag turns '*' into '-' and disables '#'. A phone field
     * turns -19 into ',' ("Pause"), -17 into ';' ("Wait"), -97 into '+' and -78 into '-'.
     */
    private void updateArrowKeys(Resources res, KeyInputConfig conf) {

        FlickKey asteriskKey = getKeyByCode(VK_JIS_ASTERISK);
        FlickKey k0Key = getKeyByCode(VK_JIS_0);
        FlickKey aroundKey = getKeyByCode(VK_JIS_HASH);
        FlickKey pauseKey = getKeyByCode(-19);
        FlickKey leftKey = getKeyByCode(-17);
        FlickKey plusKey = getKeyByCode(-97);
        FlickKey minusKey = getKeyByCode(-78);        

        int inputType = conf.inputType;
        configureKey(asteriskKey, VK_JIS_ASTERISK, "*");
        configureKey(aroundKey, VK_JIS_HASH, "#");

        setSpecialKey(pauseKey);
        setLeftArrowKey(res, leftKey, conf.landscape);

        switch (inputType & InputType.TYPE_MASK_CLASS) {
          case InputType.TYPE_CLASS_NUMBER:
              int typeMode = InputType.TYPE_MASK_FLAGS & inputType;
              if ((typeMode & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0) {
                  configureKey(asteriskKey, '-', "-");
              } else {
                  configureKey(asteriskKey, 0, null);
              }
              if ((typeMode & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
                  configureKey(aroundKey, '.', ".");
              } else {
                  configureKey(aroundKey, 0, null);
              }
              break;

          case InputType.TYPE_CLASS_PHONE:
              configureKey(pauseKey, ',', " Pause ");
              configureKey(leftKey, ';', "   Wait   ");
              configureKey(plusKey, '+', "+");
              configureKey(minusKey, '-', "-");
              break;

          case InputType.TYPE_CLASS_DATETIME:
              switch (inputType & InputType.TYPE_MASK_VARIATION) {
                  case InputType.TYPE_DATETIME_VARIATION_DATE:
                      configureKey(asteriskKey, '/', "/");                    
                      configureKey(aroundKey, '.', ".");
                      configureKey(minusKey, '-', "-");
                      break;
                  case InputType.TYPE_DATETIME_VARIATION_TIME:
                      configureKey(asteriskKey, ':', ":");
                      configureKey(aroundKey, 0, null);
                      break;
                  default:
                      configureKey(asteriskKey, '/', "/");
                      configureKey(aroundKey, '-', "-");
                      configureKey(minusKey, ':', ":");
              }
              break;

            default:
                // switch
                break;
        }
        // The "..." sub-label appears on '*', '0' and '#' exactly in the text and phone classes,
        // where LongPressSymbolKeyboard can start a hold.
        setKeyLabels(isPhoneMode(inputType), asteriskKey, k0Key, aroundKey);

        // redraw the updated keys
        invalidateKey(asteriskKey);
        invalidateKey(k0Key);
        invalidateKey(aroundKey);

        invalidateKey(plusKey);
        invalidateKey(minusKey);
    }

    /**
     * Clears the icon, text, flick and popup data so nothing from an earlier configuration
     * survives. A null label disables the key, so configureKey(key, 0, null) hides the key's
     * function. A null key is ignored.
     */
    private static void configureKey(FlickKey key, int code, String label) {
        if (key != null) {
            key.setLabel(label);
            key.icon = null;
            key.text = null;
            key.flickCodes = null;
            key.flickLabels = null;
            key.popupCharacters = null;
            key.codes[0] = code;
            key.repeatable = false;
            key.enabled = (label != null);
            key.style = KeyRole.NORMAL;
        }
    }

    /**
     * label2 is "..." for the phone and text classes and " " otherwise; null keys are skipped.
     */
    private static void setKeyLabels(boolean showPhoneSymbols, FlickKey... keys) {
        int k = keys.length;
        String label2 = showPhoneSymbols ? "..." : " ";

        for (int i = 0; i < k; i++) {
            if (keys[i] != null) {
                keys[i].setSubLabel2(label2);
            }
        }
    }

    /**
     * Only the code and style change here; the label and icon are left as they are.
     */
    private void setSpecialKey(FlickKey key) {
        if (key != null) {
            key.codes[0] = -19;
            key.style = KeyRole.SPECIAL;
        }
    }

    /**
     * The icon is chosen from four drawables by theme and orientation. The key is re-enabled, made
     * repeatable and given code -17 in every case.
     */
    private void setLeftArrowKey(Resources res, FlickKey leftKey, boolean landscape) {
        if (leftKey != null) {
            KeyboardSettings keyboardSettings = BaseAtokInputMethodService.getInstance().getSettings();
            boolean newStyle = keyboardSettings.getTheme().isDarkTheme();

            leftKey.setLabel(null);
            leftKey.icon = res.getDrawable(newStyle ? (landscape ? R.drawable.new_key_leftarrow_custom : R.drawable.new_key_leftarrow) : (landscape ? R.drawable.key_leftarrow_custom : R.drawable.key_leftarrow));
            leftKey.text = res.getString(R.string.key_prev_left);
            leftKey.flickCodes = null;
            leftKey.flickLabels = null;
            leftKey.popupCharacters = null;
            leftKey.codes[0] = -17;
            leftKey.repeatable = true;
            leftKey.enabled = true;

            leftKey.style = KeyRole.SPECIAL;
        }
    }

    /**
     * Returns status of service.
     *
     * @return always false.
     */
    @Override
    public boolean isServiceUnavailable() {
        return false;
    }

    /**
     * Returns builder.
     *
     * @param service InputMethodService
     * @return key action class that complies with multi-tap mode
     * <code>KeyboardActionHandler</code>.
     */
    @Override
    KeyboardActionHandler createKeyboardBuilder(BaseAtokInputMethodService service) {
        // The handler is built on the first call and reused afterwards. Because keyboardMode is
        // final, the cached type always matches it. In case 2 the last argument is always true.
        if (keyHandler == null) {
            switch(keyboardMode) {
            case 0:
                keyHandler = new KeyPressKeyboard(service, this);
                break;
            case 1:
                keyHandler = new SatellitePopup(service, this);
                break;
            case 2:
            	keyHandler = new FlickGuidePopup(service, this, (this.keyboardMode == 2));
                break;
            case 3:
                keyHandler = new NumberPopupKeyboard(service, this);
                break;
            default:
                // The assert fires only when assertions are enabled. Otherwise an unknown mode
                // falls back to the key-press handler.
                assert(false) : "not supported : " + keyboardMode;
                keyHandler = new KeyPressKeyboard(service, this);
                break;
            }
        }

        return keyHandler;
    }



    /**
     * A settings index of -1 selects the built-in default for 'a', 'd', 'g', 'j', 'm', 't' and
     * '.'. For any other code the default is '\0', which callers treat as no symbol. Any other
     * index picks from the 32-character punctuation table, so the index must be between 0 and 31;
     * for example, 0 gives '!' and 2 gives '#'.
     */
    private char getSymbolForCode(int code) {
        KeyboardSettings keySettings = BaseAtokInputMethodService.getInstance().getSettings();

        int index = keySettings.getRightFlickKey(code);
        char sym = '\0';
        if (index == -1) {
            switch(code) {
            case 'a':
                sym = '#';
                break;
            case 'd':
                sym = '_';
                break;
            case 'g':
                sym = '%';
                break;
            case 'j':
                sym = '&';
                break;
            case 'm':
                sym = '=';
                break;
            case 't':
                sym = '~';
                break;
            case '.':
                sym = ':';
                break;
            default:
            }
        } else {
            sym = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".charAt(index);
        }

        return sym;
    }


    /**
     * Mode 2 rebuilds the popup string and trims the toggle groups. Mode 1 edits the flick labels,
     * the sub-labels and key.toggleGroups in place, and writes each slot's back-side character 15
     * positions later. In mode 1, toggleGroups needs at least 20 entries and the label string must
     * reach index 19. Other modes leave the key unchanged.
     */
    private void setupKanaLabels(FlickKey key) {

        KeyboardSettings keySettings = BaseAtokInputMethodService.getInstance().getSettings();
        int YAYUYO = keySettings.getMultitapMode();

        // In flick mode, characters 1 and 2 of the popup string are removed, then each non-blank
        // label from slots 1 to 4 is inserted after the first character. Toggle group 1 marks
        // yu and yo. The group array is cut to 4 plus the number inserted; with
        // three labels its length is 7.
        if (YAYUYO == 2) { // Flick
            StringBuilder builder = new StringBuilder();
            builder.append(key.popupCharacters);
            builder.replace(1, 3, "");
            int [] toggleGroup2 = new int [8];
            
            int index = 0;
            String[] yayayo = keySettings.getYaLabels();
            for (int i = 1; i < 5; i++) {
                String label = yayayo[i];
                if (!" ".equals(label)) {
                    // Blank slots are skipped, so later labels move up; with labels only in slots
                    // 2 and 4, they go to positions 1 and 2.
                    builder.insert(++index, label);
                    if ("\u3086".equals(label) || "\u3088".equals(label)) { // yu or yo
                        toggleGroup2[index] = 1;
                    }
                }
            }

            int [] toggleGroup3;
            if (index == 4) {
                toggleGroup3 = toggleGroup2;
            } else {
                // The length is 4 plus the number of inserted labels.
                toggleGroup3 = new int [8 - (4 - index)];
                System.arraycopy(toggleGroup2, 0, toggleGroup3, 0, toggleGroup3.length);
            }
            key.popupCharacters = builder.toString();
            key.toggleGroups = toggleGroup3;

            // Unlike the popup string, the flick labels keep all four slots, blanks included,
            // after the first flick label.
            StringBuilder b = new StringBuilder();
            b.append(key.flickLabels[0]);
            for (int i = 1; i < 5; i++) {
                b.append(yayayo[i]);
            }
            key.setFlickLabels(b);
        } else if (YAYUYO == 1) {
            StringBuilder builder = new StringBuilder();
            CharSequence labels[] = key.flickLabels;
            int[] toggleGroup = key.toggleGroups;
            for (int i = 0; i < labels.length; i++) {
                if (labels[i] == null) {
                    builder.append(" ");
                } else {
                    builder.append(labels[i]);
                }
            }
            StringBuilder builder2 = new StringBuilder();
            CharSequence subLabels[] = key.subLabels;
            for (int i = 0; i < subLabels.length; i++) {
                if (subLabels[i] == null) {
                    builder2.append(" ");
                } else {
                    builder2.append(subLabels[i]);
                }
            }

            String[] yayayo = keySettings.getYaLabels();
            // Yu and yo get toggle group 1, their small forms on the back with group 2, and
            // sub-labels "U" or "V". Any other label resets both groups to 0. Its back gets a
            // matching character for the three listed marks, or " " otherwise.
            for (int i = 1; i < 5; i++) {
                String label = yayayo[i];

                String subLabel;
                builder.replace(i, i + 1, label);
                if ("\u3086".equals(label)) { // yu
                    toggleGroup[i] = 1;

                    builder.replace(i + 15, i + 16, "\u3085");
                    toggleGroup[i + 15] = 2;
                    subLabel = "U";
                    builder2.replace(i, i + 1, subLabel);
                } else if ("\u3088".equals(label)) { // yo
                    toggleGroup[i] = 1;

                    builder.replace(i + 15, i + 16, "\u3087");
                    toggleGroup[i + 15] = 2;
                    subLabel = "V";
                    builder2.replace(i, i + 1, subLabel);
                } else {
                    toggleGroup[i] = 0;
                    toggleGroup[i + 15] = 0;
                    if ("\u300c".equals(label)) {  /* "「" */
                        builder.replace(i + 15, i + 16, "\uFF08"); /* 裏は"（" */
                    } else if ("\u300D".equals(label)) { /* "」" */
                        builder.replace(i + 15, i + 16, "\uFF09"); /* 裏は"）" */
                    } else if ("\u2026".equals(label)) { /* "…" */
                        builder.replace(i + 15, i + 16, "\u30FB"); /* 裏は"・" */
                    } else {
                        builder.replace(i + 15, i + 16, " ");
                    }

                    subLabel = " ";
                    builder2.replace(i, i + 1, subLabel);
                }
            }
            key.setFlickLabels(builder);
            key.setFlickSubLabels(builder2);
        }

    }

    /**
     * Mode 2 builds the flick labels from the key's first label plus slots 1 to 4 of the settings
     * labels. In mode 1, each slot's label replaces positions 1 to 4, and a companion is written
     * five positions later: "u" gives "U", "v" gives "V", "8" stays "8", and anything else gives "
     * ". The label string must reach index 9.
     */
    private void setupAlphaLabels(FlickKey key) {
        KeyboardSettings keySettings = BaseAtokInputMethodService.getInstance().getSettings();
        int YAYUYO = keySettings.getMultitapMode();

        if (YAYUYO == 2) { // Flick
            StringBuilder builder = new StringBuilder();
            builder.append(key.flickLabels[0]);

            String[] yayayo = keySettings.getTuvLabels();
            for (int i = 1; i < 5; i++) {
                builder.append(yayayo[i]);
            }
            key.setFlickLabels(builder);

        } else if (YAYUYO == 1) {
            StringBuilder builder = new StringBuilder();
            CharSequence labels[] = key.flickLabels;

            for (int i = 0; i < labels.length; i++) {
                if (labels[i] == null) {
                    builder.append(" ");
                } else {
                    builder.append(labels[i]);
                }
            }

            String[] tvb = keySettings.getTuvLabels();

            for (int i = 1; i < 5; i++) {

                String label = tvb[i];
                builder.replace(i, i + 1, label);

                if ("u".equals(label)) {
                    builder.replace(i + 5, i + 6, "U");
                } else if ("v".equals(label)) {
                    builder.replace(i + 5, i + 6, "V");
                } else  if ("8".equals(label)) {
                    builder.replace(i + 5, i + 6, "8");                    
                } else {
                    builder.replace(i + 5, i + 6, " ");
                }
            }
            key.setFlickLabels(builder);
        }
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
            XmlResourceParser parser) {
        // Each key is adjusted as it is parsed, so the settings in effect at load time decide its
        // labels.
        FlickKey key = new FlickKey(res, parent, x, y, parser);
        if (key.getPrimaryCode() == 12420 /* "\u3084" key */) {
            setupKanaLabels(key);
        } else if (key.getPrimaryCode() == 116 /* 't' key */) {
            setupAlphaLabels(key);
        }
        // A custom right flick inserts the symbol into the popup string at position 3 for '.' and
        // at 6 for other keys. It also shows the symbol as the second sub-label and puts it in
        // flick slot 3, keeping slots 0 to 2 and 4. For example, 'a' with no setting gets '#' in
        // all three places.
        if (key.customRightFlick) {
            int code = key.getPrimaryCode();
            char sym = getSymbolForCode(code);
            if (sym != '\0') {
                StringBuilder builder = new StringBuilder();
                builder.append(key.popupCharacters);
                int inspos = code == '.' ? 3 : 6;
                builder.insert(inspos, sym);
                key.popupCharacters = builder;

                char[] c = {sym};
                String subLabel = new String(c);
                key.subLabel2 = subLabel;
                
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 3; i++) {
                    CharSequence label = key.flickLabels[i];
                    if (label == null) {
                        label = " ";
                    }
                    b.append(label);
                }
                b.append(c);

                CharSequence label = key.flickLabels[4];
                if (label == null) {
                    label = " ";
                }
                b.append(label);
                key.setFlickLabels(b);
            }
        }
        return key;
    }

    /**
     * Returns the key of the preference value for the given screen and margin position.
     *
     * @param res Resources.
     * @param type Screen type.
     * @param postion Padding position.
     * @return preference key, or null if there is none.
     */
    @Override
    protected String prefKey(Resources res,int type, int postion) {
        // A resource id of 0 means no preference applies, so the result is null.
        int id = getMarginStringId(type, postion);
        return (id == 0 ? null : res.getString(id));
    }
    /**
     * Layout type 1 uses the portrait preferences for positions 0 to 2. Every other type, and type
     * 1 with any other position, uses the landscape switch. Positions other than 0 to 2 return 0.
     */
    static final int getMarginStringId(int layoutType, int position) {
        int id = 0;

        switch(layoutType) {
        case 1:
            switch(position) {
            case 0:
                return R.string.pref_tenkey_kbd_separation_indicator_port;
            case 1:
                return R.string.pref_tenkey_kbd_left_margin;
            case 2:
                return R.string.pref_tenkey_kbd_right_margin;
            default:
                break;
            }
            break;

        default:
            break;
        }

        // every other screen type uses the landscape preferences
        switch(position) {
        case 0:
            id = R.string.pref_tenkey_kbd_separation_indicator_land;
            break;
        case 1:
            id = R.string.pref_tenkey_kbd_left_margin_land;
            break;
        case 2:
            id = R.string.pref_tenkey_kbd_right_margin_land;
            break;
        default:
            break;
        }
        return id;
    }

    @Override
    protected boolean isSplit() {
        // With a LongPressSymbolKeyboard handler, the result is true only when no panel is active
        // and no hold is in progress. Any other handler, or a suppressed preview, gives false.
        if (view.isSuppressPreview()) {
            return false;
        }
        if (keyHandler instanceof LongPressSymbolKeyboard) {
            LongPressSymbolKeyboard longPress = (LongPressSymbolKeyboard) keyHandler;
            return longPress.openSettingsMenu();
        }
        return false;
    }

    @Override
    protected boolean fitsWidth (FlickKey key, int combo) {
        // Only keys -30, -31 and 10 are checked, and only when combo is negative. In landscape the
        // minimum is height/width times the -93 key's width. Example: 1920×1080 gives 0.5625, and
        // a -93 width of 100 gives 56.25; a width-80 key with combo -30 reaches 50 and is refused.
        // In portrait the ratio is 1.
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        
        if (key.getPrimaryCode() == -30 || key.getPrimaryCode() == -31 || key.getPrimaryCode() == 10) {
            FlickKey key_HW_or_HX = getKeyByCode(-93);
            
            DisplayMetrics dm = service.getResources().getDisplayMetrics();            
            float ratio = (dm.widthPixels > dm.heightPixels) ? (float) dm.heightPixels / dm.widthPixels : 1f;

            if (combo < 0 && key.width + combo < ratio * key_HW_or_HX.width) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected FlickKey getKeyAt(int x, int y) {
        // The first pressed key in the list decides. If it is not repeatable, or it is the space
        // key, its hit box grows by 20% of its width on each side and by 20% of its height above
        // and below (none for space), so a finger that slides slightly off keeps that key.
        // Example: x=100, width 80 gives a range of 84 to 195. In every other case the base lookup
        // decides.
        int keyCount = keys.size();
        for (int i = 0; i < keyCount; i++) {
            FlickKey key = keys.get(i);
            if (key.pressed) {
                if (!key.repeatable || key.getPrimaryCode() == 32 /* CODE_SPACE */) {
                    int ex = (int) (key.width * 0.2f);
                    int ey = key.getPrimaryCode() == 32 /* CODE_SPACE */ ? 0 : (int) (key.height * 0.2f);
                    int sx = key.x - ex;
                    int sy = key.y - ey;

                    int ax = sx + key.width + ex * 2;
                    int ay = sy + key.height + ey * 2;
                    if  (sx <= x && x < ax && sy <= y && y < ay) {
                        return key;
                    }
                }
                // The search stops at the first pressed key whether or not the point hit its
                // enlarged box.
                break;
            }
        }
        return super.getKeyAt(x, y);
    }
    

}
