/*
 * Loads the keyboard input-method preferences into fields, runs one-time migrations keyed on a
 * stored version code, and serves the values through getters. A few setters write a change back to
 * storage. The constructor first settles the theme-type preference from the version code, then
 * calls loadPreferences, then runs a floating-keyboard migration that needs the fields just
 * loaded. loadPreferences turns raw stored values into ready-to-use forms: -1 for disabled delays,
 * per-mode label arrays, clamped paddings, and keyboard scales decoded from an int step value.
 * savePadding and setKeyboardScale update a field and its stored value together, so the two agree
 * without a reload. The static helpers force or reset margins, clamp values and wipe all settings;
 * they work only on stored preferences, so existing instances keep their old fields until
 * loadPreferences runs again.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.CoreFactory;
import com.taltero.mobile.core.hardkey.KeyboardModels;
import com.taltero.mobile.core.keyboard.KeyRenderer;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.taltero.mobile.core.preference.PreferenceWriter;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.SkinLoader;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.theme.ThemeManager;
import com.welralin.atokmobile.service.R;

import java.io.File;
import java.io.IOException;

public final class KeyboardSettings {

    /**
     * Stored pref_operator values 0 to 3 map to GEN, DCM, KDDI and SBM, both in loadPreferences
     * and in resetAllSettings. Any other value, including the missing-key default -1, falls back
     * to DeviceProfile.detectCarrier(). UNDEF is not among the four mapped values.
     */
    public static enum Operator {
        UNDEF,
        GEN,
        DCM,
        KDDI,
        SBM,
    }

    /**
     * Stored in pref_kbd_gesture_guide_correct_position_type as the ints 0 to 3, in declaration
     * order. The fallback in loadPreferences only ever writes 0 (MODE_AUTO) or 1 (MODE_LARGE).
     */
    public static enum CorrectMode {
        MODE_AUTO,
        MODE_LARGE,
        MODE_SMALL,
        MODE_NONE
    }

    // Tenkey input modes as returned by CoreFactory.getTenkeyInputMode()
    private static final int SATELLITE_KBD = 1;
    private static final int FLICK_KBD = 2;
    private static final int BELL_KBD = 3;

    // Values of KeyboardType.viewType
    private static final int VIEW_TYPE_QWERTY = 1;
    private static final int VIEW_TYPE_TENKEY = 3;
    private static final int VIEW_TYPE_SPECIAL = 5;

    private boolean learningEnabled;
    private boolean predictionEnabled;
    private boolean candidatesNoInput;
    private int predictionDelay;
    private boolean autoSpace;
    /**
     * Back-space flick delay scaled from the stored percentage, or -1 when the flick is switched
     * off; see loadPreferences for the worked value.
     */
    private int bsFlickDelay;
    private boolean backKeyDelete;
    private boolean forceHalfSpace;
    private int candidatesPort;
    private int candidatesLand;
    private boolean keyboardEnabled;
    private boolean simpleDesign;
    private boolean hideTenkeySublabel;
    private boolean sipAnimation;
    private boolean sipAdjuster;
    private int bottomPaddingPort;
    private int bottomPaddingLand;
    private int floatingBottomPaddingPort;
    private int floatingBottomPaddingLand;
    private boolean floatingKbdLand;
    private boolean floatingKbdPort;
    private boolean transparentKbd;
    private boolean transparentEntire;
    private float transparency;
    private float scaleTenkeyPort;
    private float scaleTenkeyLand;
    private float scaleQwertyPort;
    private float scaleQwertyLand;
    private float scaleSpecialPort;
    private float scaleSpecialLand;
    private CandidateStyle candidateStyle;
    /**
     * Tenkey input mode from CoreFactory. It is compared against SATELLITE_KBD, FLICK_KBD and
     * BELL_KBD to choose the cursor preference keys and which label arrays getYaLabels and
     * getTuvLabels return.
     */
    private int multitapMode;
    private boolean multitapRepeat;
    /**
     * Three-way value: 0 when the toggle check is off, -1 when the cursor move is disabled,
     * otherwise the stored float delay truncated to int.
     */
    private int multitapCursorDelay;
    private boolean qwertyAutoAlpha;
    private boolean qwertyDirectAlpha;
    private boolean qwertyShowNumber;
    private boolean fullQwertyShowNumber;
    private boolean savePerOrientation;
    /**
     * Set to null whenever the vibration preference is off, and vibrationTime is then 0.
     */
    private Vibrator vibrator;
    private int vibrationTime;
    /**
     * Null when key sound is off. When sound is on but the service lookup is not an AudioManager,
     * the field is left as it was, which is null on the first load.
     */
    private AudioManager audioManager;
    /**
     * -1 when the flick guide is disabled, otherwise the stored float truncated to int, with 0 as
     * the default.
     */
    private int flickDelayMs;
    private boolean gestureGuideAroundTouch;
    private int gestureSensitivity;
    private boolean gestureGuideShowFaster;
    private boolean gestureGuideHideFaster;
    private CorrectMode correctMode;
    private boolean showFlickGuide;
    private int flickSensitivity;
    private boolean flickSonantFlick;
    /**
     * Concatenation of all entries of the resource array. The label preferences index into it by
     * char position, not by array entry, so an entry longer than one char shifts every later
     * index.
     */
    private final String yaGestureText;
    /**
     * Five slots. Slot 0 is a fixed key face and slots 1 to 4 come from preferences. All four
     * label arrays are allocated once in the constructor and refilled in place on each load, so a
     * reference a caller holds sees later reloads.
     */
    private String[] yaGestureLabels;
    private final String yaFlickText;
    private String[] yaFlickLabels;
    /**
     * Built like yaGestureText, but each entry is lowercased with the default locale before it is
     * appended.
     */
    private final String tuvText;
    private String[] tuvGestureLabels;
    private String[] tuvFlickLabels;
    private int rightFlick1;
    private int rightFlick2;
    private int rightFlick3;
    private int rightFlick4;
    private int rightFlick5;
    private int rightFlick6;
    private int rightFlick8;
    private boolean autoCaps;
    private boolean charDeleteAlt;
    /**
     * Read by isTenkeyShown and isNumberPanelShown. 0 shows both, 1 shows the tenkey without the
     * number panel, and 2 shows the number panel without the tenkey; any other value shows both.
     * -1 is replaced during load and never kept.
     */
    private int availableTenkey;
    private boolean autoFullscreenPort;
    private boolean autoFullscreenLand;
    private boolean multitouchEnabled;
    private boolean popupFocusable;
    private boolean convertKeyRepeatDisable;
    private boolean oldDigitsWorkaround;
    private boolean symbolDefaultTab;
    private boolean hardKeyPref;
    private boolean touchCorrectionEnabled;
    private boolean defaultMenu;
    private boolean showSettingPanel;
    private Operator operator;
    private boolean useEmojiAlways;
    private boolean notUpdateComposing;
    private boolean tenkeyTabletPort;
    private boolean tenkeyTabletLand;
    private boolean qwertyTabletPort;
    private boolean qwertyTabletLand;
    private boolean qwertyTabletShowSeparate;
    private boolean specialOwnMargin;
    private int specialMaxRowsPort;
    private int specialMaxRowsLand;
    /**
     * -1 means no stored value; getRowsHScroll then returns the caller's default.
     */
    private int rowsHScroll;
    private boolean symbolVerticalScroll;
    private int symdragPortZ;
    private int symdragPortX;
    private int symdragPortC;
    private int symdragPortV;
    private int symdragPortB;
    private int symdragPortN;
    private int symdragPortM;
    private int symdragLandH;
    private int symdragLandJ;
    private int symdragLandK;
    private int symdragLandN;
    private int symdragLandM;
    private ThemeManager themeManager;
    /**
     * Resources of the context given to the last loadPreferences; getKeyboardType reads its
     * configuration later.
     */
    private Resources resources;
    /**
     * Orientation captured at the moment loadPreferences ran, returned unchanged by
     * getAppliedKeyboardType.
     */
    private int appliedOrientation;

    public KeyboardSettings(Context context) {
        // The arrays must exist before loadPreferences runs, because it writes into their slots
        // instead of replacing them.
        this.yaGestureLabels = new String[5];
        this.yaFlickLabels = new String[5];
        this.tuvGestureLabels = new String[5];
        this.tuvFlickLabels = new String[5];

        this.themeManager = ThemeManager.getInstance();
        Resources resources = context.getResources();

        String[] sl;
        StringBuilder sb;

        // The three label texts are final and are built before loadPreferences, which indexes into
        // them with substring.
        sl = resources.getStringArray(R.array.setting_kbd_gesture_ya_gesture);
        sb = new StringBuilder();
        for (String string : sl) {
            sb.append(string);
        }
        this.yaGestureText = sb.toString();

        sl = resources.getStringArray(R.array.setting_kbd_flick_ya_flick);
        sb = new StringBuilder();
        for (String string : sl) {
            sb.append(string);
        }
        this.yaFlickText = sb.toString();

        sl = resources.getStringArray(R.array.setting_kbd_flick_tuv_flick);
        sb = new StringBuilder();
        for (String string : sl) {
            sb.append(string.toLowerCase());
        }
        this.tuvText = sb.toString();

        SharedPreferences eternalpref = context.getApplicationContext().getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
        // -1 means the eternal store has no version code yet; it is kept as the sentinel checked
        // by both migrations below.
        int versionCode = eternalpref.getInt(context.getString(R.string.pref_version_code), -1);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The branches are exclusive and tried in order. Devices before Ice Cream Sandwich always
        // get theme type 1. Version codes 1 to 91 also get 1 plus a sip-adjuster fix-up. A missing
        // version code or an unset theme type gets 2. Otherwise, for 92 and above with a theme
        // already set, nothing is written.
        if (DeviceUtils.isBeforeIceCreamSandwich()) {
            editor.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(1));
            editor.commit();
        } else if (versionCode > 0 && versionCode < 92) {
            editor.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(1));
            editor.commit();

            PreferenceReader reader = new PreferenceReader(context);
            PreferenceWriter writer = new PreferenceWriter(context);
            // Writes back the current sip-adjuster value, with true as the default when it is
            // unset. loadPreferences defaults the adjuster to false on Ice Cream Sandwich and
            // later, so without this write an older install with no stored value would flip from
            // on to off.
            writer.putBoolean(R.string.pref_sip_adjuster, reader.getBoolean(R.string.pref_sip_adjuster, true));
            writer.commitChanges();
        } else if (versionCode == -1 || (PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.pref_set_theme_type), null) == null)) {
            editor.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(2));
            editor.commit();
        }

        // Must come after the preference writes above so it reads them, and before the migration
        // below, which tests transparentKbd, the floating flags, the floating paddings and the
        // tablet flags that this call loads.
        loadPreferences(context);

        // Migration for versions before 82: turn the floating keyboard off when both layouts use tablet mode or small margins
        if ((versionCode < 82) && (!transparentKbd) && (!DeviceUtils.isOemEdition())) {
            PreferenceReader reader = new PreferenceReader(context);
            // Each orientation is checked only when its floating keyboard is on, and each reads
            // its own margin keys.
            if (floatingKbdPort) {
                boolean smallPadding = floatingBottomPaddingPort <= 10;
                int tenkeyLeft = reader.getInt(R.string.pref_tenkey_kbd_left_margin, 0);
                int tenkeyRight = reader.getInt(R.string.pref_tenkey_kbd_right_margin, 0);
                // By De Morgan this is true when the tablet layout is on, or when both margins and
                // the floating padding are at most 10. Example: not tablet, left 5, right 12, so
                // right > 10 gives false and the floating keyboard stays on.
                boolean tenkeyFits = !(!tenkeyTabletPort && (tenkeyLeft > 10 || tenkeyRight > 10 || !smallPadding));

                int slideLeft = reader.getInt(R.string.pref_qwerty_kbd_left_margin, 0);
                int slideRight = reader.getInt(R.string.pref_qwerty_kbd_right_margin, 0);
                boolean qwertyFits = !(!qwertyTabletPort && (slideLeft > 10 || slideRight > 10 || !smallPadding));

                // Both layouts must fit. The field is cleared as well as the stored value, so this
                // instance matches storage without another load.
                if (tenkeyFits && qwertyFits) {
                    PreferenceWriter writer = new PreferenceWriter(context);
                    writer.putBoolean(R.string.pref_sip_floating_kbd_port, false);
                    writer.commitChanges();

                    floatingKbdPort = false;
                }
            }
            // Same rule as the portrait block, using the landscape margin keys,
            // floatingBottomPaddingLand and the landscape tablet flags.
            if (floatingKbdLand) {
                boolean smallPadding = floatingBottomPaddingLand <= 10;
                int tenkeyLeft = reader.getInt(R.string.pref_tenkey_kbd_left_margin_land, 0);
                int tenkeyRight = reader.getInt(R.string.pref_tenkey_kbd_right_margin_land, 0);
                boolean tenkeyFits = !(!tenkeyTabletLand && (tenkeyLeft > 10 || tenkeyRight > 10 || !smallPadding));

                int slideLeft = reader.getInt(R.string.pref_qwerty_kbd_left_margin_land, 0);
                int slideRight = reader.getInt(R.string.pref_qwerty_kbd_right_margin_land, 0);
                boolean qwertyFits = !(!qwertyTabletLand && (slideLeft > 10 || slideRight > 10 || !smallPadding));

                if (tenkeyFits && qwertyFits) {
                    PreferenceWriter writer = new PreferenceWriter(context);
                    writer.putBoolean(R.string.pref_sip_floating_kbd_land, false);
                    writer.commitChanges();

                    floatingKbdLand = false;
                }
            }
        }
    }

    public void loadPreferences(Context context) {
        Resources resources = context.getResources();
        PreferenceReader pref = new PreferenceReader(context);
        this.resources = resources;
        // Captured here so getAppliedKeyboardType can report the orientation these values were
        // loaded for.
        this.appliedOrientation = resources.getConfiguration().orientation;

        this.learningEnabled = pref.getBoolean(R.string.pref_learning, true);
        this.predictionEnabled = pref.getBoolean(R.string.pref_prediction, true);
        this.candidatesNoInput = pref.getBoolean(R.string.pref_candidates_noinput, true);
        this.predictionDelay = pref.getIntParsed(R.string.pref_prediction_delay, 0);
        this.autoSpace = pref.getBoolean(R.string.pref_auto_space, false);

        if (pref.getBoolean(R.string.pref_kbd_bs_flick_enable, true)) {
            // The stored value is scaled by 600/100 with integer arithmetic. Example: the default
            // 50 gives 50 * 600 = 30000, then / 100 = 300. A switched-off flick stores -1 instead.
            this.bsFlickDelay = pref.getInt(R.string.pref_kbd_bs_flick_delay, 50) * 600 / 100;
        } else {
            this.bsFlickDelay = -1;
        }
        this.backKeyDelete = pref.getBoolean(R.string.pref_back_key_delete, true);
        this.forceHalfSpace =  pref.getBoolean(R.string.pref_force_half_space, false);
        this.candidatesPort = pref.getIntParsed(R.string.pref_candidates_port, 2);
        this.candidatesLand = pref.getIntParsed(R.string.pref_candidates_land, 1);
        this.keyboardEnabled = pref.getBoolean(R.string.pref_kbd_enabled, true);
        if (pref.getBoolean(R.string.pref_kbd_vibration, false)) {
            this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            this.vibrationTime = pref.getInt(R.string.pref_kbd_vibration_time, 40);
        } else {
            this.vibrator = null;
            this.vibrationTime = 0;
        }
        if (pref.getBoolean(R.string.pref_kbd_sound, false)) {
            // The cast is guarded by instanceof; a non-matching result leaves audioManager as it
            // was.
            Object o = context.getSystemService(Context.AUDIO_SERVICE);
            if (o instanceof AudioManager) {
                this.audioManager = (AudioManager)o;
            }
        } else {
            this.audioManager = null;
        }
        this.autoCaps = pref.getBoolean(R.string.pref_kbd_auto_caps, false);
        this.multitapMode = CoreFactory.getTenkeyInputMode(pref);
        this.multitapRepeat = pref.getBoolean(R.string.pref_kbd_multitap_repeat, false);
        // Only the satellite and flick modes honour this preference. The bell and default cases
        // below force the check on.
        boolean toggle_check = pref.getBoolean(R.string.pref_kbd_multitap_toggle_enable, false);
        int cursor_enable_key, cursor_delay_key, def;
        // Each mode has its own pair of enable and delay keys. The default delay is 500 for the
        // three named modes and 1000 for any other mode value.
        switch (this.multitapMode) {
        case SATELLITE_KBD :
            cursor_enable_key = R.string.pref_kbd_multitap_cursor_satellite;
            cursor_delay_key = R.string.pref_kbd_multitap_cursor_delay_satellite;
            def = 500;
            break;
        case FLICK_KBD :
            cursor_enable_key = R.string.pref_kbd_multitap_cursor_flick;
            cursor_delay_key = R.string.pref_kbd_multitap_cursor_delay_flick;
            def = 500;
            break;
        case BELL_KBD :
            cursor_enable_key = R.string.pref_kbd_multitap_cursor_bell;
            cursor_delay_key = R.string.pref_kbd_multitap_cursor_delay_bell;
            def = 500;
            toggle_check = true;
            break;
        default:
            cursor_enable_key = R.string.pref_kbd_multitap_cursor_repeat;
            cursor_delay_key = R.string.pref_kbd_multitap_cursor_delay_repeat;
            def = 1000;
            toggle_check = true;
            break;
        }
        // Example: flick mode with the toggle off gives 0. With the toggle on, cursor enabled and
        // no stored delay, it gives (int)500.0f = 500. With the cursor disabled it gives -1.
        if (!toggle_check) {
            this.multitapCursorDelay = 0;
        } else if (pref.getBoolean(cursor_enable_key, true)) {
            this.multitapCursorDelay = (int)pref.getFloat(cursor_delay_key, (float)def);
        } else {
            this.multitapCursorDelay = -1;
        }

        this.tenkeyTabletPort = pref.getBoolean(R.string.pref_kbd_tenkey_tablet_port, false);
        this.tenkeyTabletLand = pref.getBoolean(R.string.pref_kbd_tenkey_tablet_land, false);
        this.qwertyAutoAlpha = pref.getBoolean(R.string.pref_kbd_qwerty_auto_alpha, true);
        this.qwertyDirectAlpha = pref.getBoolean(R.string.pref_kbd_qwerty_direct_alpha, false);
        this.qwertyShowNumber = pref.getBoolean(R.string.pref_kbd_qwerty_show_number, true);
        this.fullQwertyShowNumber = pref.getBoolean(R.string.pref_kbd_full_qwerty_show_number, true);
        this.qwertyTabletPort = pref.getBoolean(R.string.pref_kbd_qwerty_tablet_port, false);
        this.qwertyTabletLand = pref.getBoolean(R.string.pref_kbd_qwerty_tablet_land, false);
        this.qwertyTabletShowSeparate = pref.getBoolean(R.string.pref_kbd_qwerty_tablet_show_separate, true);
        this.specialOwnMargin = pref.getBoolean(R.string.pref_special_kbd_have_own_margin, false);
        this.specialMaxRowsPort = pref.getInt(R.string.pref_special_kbd_max_rows_port, resources.getInteger(R.integer.symbol_max_rows_port));
        this.specialMaxRowsLand = pref.getInt(R.string.pref_special_kbd_max_rows_land, resources.getInteger(R.integer.symbol_max_rows_land));
        this.rowsHScroll = pref.getInt(R.string.pref_special_kbd_rows_h_scroll, -1);
        this.symbolVerticalScroll = pref.getBoolean(R.string.pref_symbol_vertical_scroll, false);
        this.multitouchEnabled = pref.getBoolean(R.string.pref_kbd_enable_multitouch, true);
        this.popupFocusable = pref.getBoolean(R.string.pref_popup_window_focusable, false);
        this.convertKeyRepeatDisable = pref.getBoolean(R.string.pref_kbd_convert_key_repeat_disable, false);
        this.oldDigitsWorkaround = pref.getBoolean(R.string.pref_old_digits_workaround, false);
        // A disabled guide is encoded as -1 so a single int carries both the switch and the delay.
        if (pref.getBoolean(R.string.pref_kbd_flick_guide_enabled, true)) {
            this.flickDelayMs = (int)pref.getFloat(R.string.pref_kbd_flick_delay_ms, 0.0f);
        } else {
            this.flickDelayMs = -1;
        }
        this.gestureGuideAroundTouch = pref.getBoolean(R.string.pref_kbd_gesture_guide_arround_touch, true);
        this.gestureSensitivity = pref.getInt(R.string.pref_kbd_gesture_sensitivity, 50);
        this.gestureGuideShowFaster = pref.getBoolean(R.string.pref_kbd_gesture_guide_show_faster, true);
        this.gestureGuideHideFaster = pref.getBoolean(R.string.pref_kbd_gesture_guide_hide_faster, false);
        // An unset or out-of-range value (-1 is the read default) falls to the default case, which
        // derives a mode and stores it.
        switch (pref.getIntParsed(R.string.pref_kbd_gesture_guide_correct_position_type, -1)) {
        case 0:
            this.correctMode = CorrectMode.MODE_AUTO;
            break;
        case 1:
            this.correctMode = CorrectMode.MODE_LARGE;
            break;
        case 2:
            this.correctMode = CorrectMode.MODE_SMALL;
            break;
        case 3:
            this.correctMode = CorrectMode.MODE_NONE;
            break;
        default:
            // Not set yet: derive from the older boolean setting and store it
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && pref.getBoolean(R.string.pref_kbd_gesture_guide_correct_position, false)) {
                this.correctMode = CorrectMode.MODE_LARGE;
            } else {
                this.correctMode = CorrectMode.MODE_AUTO;
            }
            // Storing the derived mode means the next load takes one of the numbered cases and
            // skips this derivation.
            PreferenceWriter.setString(context, R.string.pref_kbd_gesture_guide_correct_position_type, String.valueOf((this.correctMode == CorrectMode.MODE_AUTO) ? 0 : 1));
            break;
        }
        this.showFlickGuide = pref.getBoolean(R.string.pref_kbd_show_flick_guide, true);
        this.flickSensitivity = pref.getInt(R.string.pref_kbd_flick_sensitivity, 50);
        this.flickSonantFlick = pref.getBoolean(R.string.pref_kbd_flick_sonant_flick, true);
        // For each slot, a stored -1 becomes a space, and any other value picks the single char at
        // that index. The index must be from 0 to length - 1 of the text, or substring throws
        // StringIndexOutOfBoundsException. The per-slot defaults differ: here slot 1 defaults to a
        // space, slot 2 to the char at 0 and slot 4 to the char at 1.
        this.yaGestureLabels[0] = "や";
        int sym = pref.getIntParsed(R.string.pref_kbd_gesture_ya_gesture_1, -1);
        this.yaGestureLabels[1] = (sym == -1) ? " " : this.yaGestureText.substring(sym, sym + 1);
        sym = pref.getIntParsed(R.string.pref_kbd_gesture_ya_gesture_2, 0);
        this.yaGestureLabels[2] = (sym == -1) ? " " : this.yaGestureText.substring(sym, sym + 1);
        sym = pref.getIntParsed(R.string.pref_kbd_gesture_ya_gesture_3, -1);
        this.yaGestureLabels[3] = (sym == -1) ? " " : this.yaGestureText.substring(sym, sym + 1);
        sym = pref.getIntParsed(R.string.pref_kbd_gesture_ya_gesture_4, 1);
        this.yaGestureLabels[4] = (sym == -1) ? " " : this.yaGestureText.substring(sym, sym + 1);
        this.yaFlickLabels[0] = "や";
        sym = pref.getIntParsed(R.string.pref_kbd_flick_ya_flick_1, -1);
        this.yaFlickLabels[1] = (sym == -1) ? " " : this.yaFlickText.substring(sym, sym + 1);
        sym = pref.getIntParsed(R.string.pref_kbd_flick_ya_flick_2, 0);
        this.yaFlickLabels[2] = (sym == -1) ? " " : this.yaFlickText.substring(sym, sym + 1);
        sym = pref.getIntParsed(R.string.pref_kbd_flick_ya_flick_3, -1);
        this.yaFlickLabels[3] = (sym == -1) ? " " : this.yaFlickText.substring(sym, sym + 1);
        sym = pref.getIntParsed(R.string.pref_kbd_flick_ya_flick_4, 1);
        this.yaFlickLabels[4] = (sym == -1) ? " " : this.yaFlickText.substring(sym, sym + 1);
        // The tuv labels index the lowercased tuvText. Slot 0 is the fixed "t", and the gesture
        // defaults pick chars 0, 1 and 2 for slots 1, 2 and 4, with slot 3 a space.
        this.tuvGestureLabels[0] = "t";
        sym = pref.getIntParsed(R.string.pref_kbd_gesture_tuv_gesture_1, 0);
        this.tuvGestureLabels[1] = (sym == -1) ? " " : this.tuvText.substring(sym, sym + 1);
        sym = pref.getIntParsed(R.string.pref_kbd_gesture_tuv_gesture_2, 1);
        this.tuvGestureLabels[2] = (sym == -1) ? " " : this.tuvText.substring(sym, sym + 1);
        sym = pref.getIntParsed(R.string.pref_kbd_gesture_tuv_gesture_3, -1);
        this.tuvGestureLabels[3] = (sym == -1) ? " " : this.tuvText.substring(sym, sym + 1);
        sym = pref.getIntParsed(R.string.pref_kbd_gesture_tuv_gesture_4, 2);
        this.tuvGestureLabels[4] = (sym == -1) ? " " : this.tuvText.substring(sym, sym + 1);
        this.tuvFlickLabels[0] = "t";
        // The tuv flick array has no preference for slot 3, so it is always a space; only slots 1,
        // 2 and 4 are read.
        this.tuvFlickLabels[3] = " ";
        sym = pref.getIntParsed(R.string.pref_kbd_flick_tuv_flick_1, 0);
        this.tuvFlickLabels[1] = (sym == -1) ? " " : this.tuvText.substring(sym, sym + 1);
        sym = pref.getIntParsed(R.string.pref_kbd_flick_tuv_flick_2, 1);
        this.tuvFlickLabels[2] = (sym == -1) ? " " : this.tuvText.substring(sym, sym + 1);
        sym = pref.getIntParsed(R.string.pref_kbd_flick_tuv_flick_4, 2);
        this.tuvFlickLabels[4] = (sym == -1) ? " " : this.tuvText.substring(sym, sym + 1);
        // Raw stored ints, returned by getRightFlickKey for the matching key char.
        this.rightFlick1 = pref.getIntParsed(R.string.pref_kbd_flick_rightflick_1, 15);
        this.rightFlick2 = pref.getIntParsed(R.string.pref_kbd_flick_rightflick_2, 2);
        this.rightFlick3 = pref.getIntParsed(R.string.pref_kbd_flick_rightflick_3, 26);
        this.rightFlick4 = pref.getIntParsed(R.string.pref_kbd_flick_rightflick_4, 4);
        this.rightFlick5 = pref.getIntParsed(R.string.pref_kbd_flick_rightflick_5, 5);
        this.rightFlick6 = pref.getIntParsed(R.string.pref_kbd_flick_rightflick_6, 18);
        this.rightFlick8 = pref.getIntParsed(R.string.pref_kbd_flick_rightflick_8, 31);

        // Raw stored ints, returned case-insensitively by getSymdragPortKey and getSymdragLandKey.
        this.symdragPortZ = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_port_z, 15);
        this.symdragPortX = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_port_x, 21);
        this.symdragPortC = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_port_c, 20);
        this.symdragPortV = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_port_v, 2);
        this.symdragPortB = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_port_b, 11);
        this.symdragPortN = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_port_n, 13);
        this.symdragPortM = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_port_m, 14);
        this.symdragLandH = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_land_h, 15);
        this.symdragLandJ = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_land_j, 21);
        this.symdragLandK = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_land_k, 2);
        this.symdragLandN = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_land_n, 14);
        this.symdragLandM = pref.getIntParsed(R.string.pref_kbd_qwerty_symdrag_land_m, 20);

        this.autoFullscreenPort = pref.getBoolean(R.string.pref_sip_auto_fullscreen_port, false);
        this.autoFullscreenLand = pref.getBoolean(R.string.pref_sip_auto_fullscreen_land, false);
        this.savePerOrientation = pref.getBoolean(R.string.pref_kbd_save_per_orientation, false);
        // True only for a stored 1; the default 0 and every other value give false.
        this.charDeleteAlt = (1 == pref.getIntParsed(R.string.pref_kbd_char_delete, 0));
        this.touchCorrectionEnabled = pref.getBoolean(R.string.pref_kbd_touch_correction_enabled, true);
        // True only for a stored 0, which is also the default; any other menu type gives false.
        this.defaultMenu = (pref.getIntParsed(R.string.pref_kbd_menu_type, 0) == 0);
        this.showSettingPanel = pref.getBoolean(R.string.pref_show_setting_panel, true);

        // -1 marks a value never stored. In that case it is derived once from the older
        // number-panel boolean and written back.
        this.availableTenkey = pref.getIntParsed(R.string.pref_kbd_available_tenkey, -1);
        if (availableTenkey == -1) {
            // Not set yet: derive from the older number panel setting and store it
            int n = pref.getBoolean(R.string.pref_kbd_show_number_panel, true) ? 0 : 1;
            PreferenceWriter.setString(context, R.string.pref_kbd_available_tenkey, String.valueOf(n));
            this.availableTenkey = n;
        }

        // True only when the stored value is 0, the default.
        this.symbolDefaultTab = (pref.getIntParsed(R.string.pref_kbd_symbol_default_tab, 0) == 0);

        // Must run before getHardKeyPref, which reads what it prepares.
        KeyboardModels.initHardKeyPref(context);
        this.hardKeyPref = KeyboardModels.getHardKeyPref(context);
        // Must run before the dark-theme test below and before createKeyboardView, because both
        // use getCurrentTheme().
        themeManager.selectTheme(context);
        // A dark theme forces simpleDesign on and reads the sublabel setting. A light theme reads
        // simpleDesign and forces the sublabel shown. The two stored settings are therefore each
        // honoured under only one kind of theme.
        if (themeManager.getCurrentTheme().isDarkTheme()) {
            this.simpleDesign = true;
            this.hideTenkeySublabel = pref.getBoolean(R.string.pref_hide_tenkey_sublabel, false);
        } else {
            this.simpleDesign = pref.getBoolean(R.string.pref_design_simple, false);
            this.hideTenkeySublabel = false;
        }

        this.sipAnimation = pref.getBoolean(R.string.pref_sip_animation, false);
        // The default depends on the platform, true before Ice Cream Sandwich and false after.
        // This is why the constructor pins the value for older installs.
        if (DeviceUtils.isBeforeIceCreamSandwich()) {
            this.sipAdjuster = pref.getBoolean(R.string.pref_sip_adjuster, true);
        } else {
            this.sipAdjuster = pref.getBoolean(R.string.pref_sip_adjuster, false);
        }
        // Only the docked paddings are clamped on load; the floating paddings are taken as stored,
        // matching savePadding, which also clamps only the docked ones.
        this.bottomPaddingPort = clampPadding(pref.getInt(R.string.pref_sip_bottom_padding_port, 0), resources);
        this.bottomPaddingLand = clampPadding(pref.getInt(R.string.pref_sip_bottom_padding_land, 0), resources);
        this.floatingBottomPaddingPort = pref.getInt(R.string.pref_sip_floating_bottom_padding_port, 0);
        this.floatingBottomPaddingLand = pref.getInt(R.string.pref_sip_floating_bottom_padding_land, 0);
        // Before Honeycomb the floating and transparent keyboards are forced off whatever is
        // stored, which also keeps isFloatingTransparent and isTransparentEntire false there.
        this.floatingKbdPort = pref.getBoolean(R.string.pref_sip_floating_kbd_port, false) && !DeviceUtils.isBeforeHoneycomb();
        this.floatingKbdLand = pref.getBoolean(R.string.pref_sip_floating_kbd_land, false) && !DeviceUtils.isBeforeHoneycomb();
        this.transparentKbd = pref.getBoolean(R.string.pref_sip_transparent_kbd, false) && !DeviceUtils.isBeforeHoneycomb();
        this.transparentEntire = pref.getBoolean(R.string.pref_sip_transparent_entire, true);
        // A whole-number percentage turned into a fraction: the default 50 gives 0.5f.
        this.transparency = pref.getInt(R.string.pref_sip_transparency, 50) / 100.0f;

        // Each scale is decoded from the stored step value; the default 67 decodes to exactly 1.0.
        // Stored values are not clamped here, only in setKeyboardScale.
        this.scaleTenkeyPort = fromPrefValue(pref.getInt(R.string.pref_kbd_scale_tenkey_port, TENKEY_DEFAULT_VALUE));
        this.scaleTenkeyLand = fromPrefValue(pref.getInt(R.string.pref_kbd_scale_tenkey_land, TENKEY_DEFAULT_VALUE));
        this.scaleQwertyPort = fromPrefValue(pref.getInt(R.string.pref_kbd_scale_qwerty_port, QWERTY_DEFAULT_VALUE));
        this.scaleQwertyLand = fromPrefValue(pref.getInt(R.string.pref_kbd_scale_qwerty_land, QWERTY_DEFAULT_VALUE));
        this.scaleSpecialPort = fromPrefValue(pref.getInt(R.string.pref_kbd_scale_special_port, SPECIAL_DEFAULT_VALUE));
        this.scaleSpecialLand = fromPrefValue(pref.getInt(R.string.pref_kbd_scale_special_land, SPECIAL_DEFAULT_VALUE));

        // Built with the theme just selected, so it has to stay after selectTheme.
        this.candidateStyle = CoreFactory.createKeyboardView(resources, 1, pref.getIntParsed(R.string.pref_candidates_font_size, 2), themeManager.getCurrentTheme());

        switch (pref.getIntParsed(R.string.pref_operator, -1)) {
        case 0:
            this.operator = Operator.GEN;
            break;
        case 1:
            this.operator = Operator.DCM;
            break;
        case 2:
            this.operator = Operator.KDDI;
            break;
        case 3:
            this.operator = Operator.SBM;
            break;
        default:
            this.operator = DeviceProfile.detectCarrier();
            break;
        }

        this.useEmojiAlways = pref.getBoolean(R.string.pref_use_emoji_always, false);
        // True only when the preference is set and the device is in the Jelly Bean series; on
        // other platforms the stored value is ignored.
        this.notUpdateComposing = pref.getBoolean(R.string.pref_not_update_composing, false) ? DeviceUtils.isJellyBeanSeries() : false;
    }

    public boolean getLearningEnabled() {
        return learningEnabled;
    }

    public boolean getPredictionEnabled() {
        return predictionEnabled;
    }

    public boolean getCandidatesNoInput() {
        return candidatesNoInput;
    }

    public int getPredictionDelay() {
        return predictionDelay;
    }

    public boolean getAutoSpace() {
        return autoSpace;
    }

    public int getBsFlickDelay() {
        return bsFlickDelay;
    }

    public boolean getBackKeyDelete() {
        return backKeyDelete;
    }

    public boolean getForceHalfSpace() {
        return forceHalfSpace;
    }

    /**
     * Defaults are 2 for portrait and 1 for landscape when nothing is stored.
     */
    public int getCandidates(boolean portrait) {
        return portrait ? candidatesPort : candidatesLand;
    }

    public boolean getKeyboardEnabled() {
        return keyboardEnabled;
    }

    public boolean getAutoCaps() {
        return autoCaps;
    }

    public Vibrator getVibrator() {
        return vibrator;
    }

    public int getVibrationTime() {
        return vibrationTime;
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public int getMultitapMode() {
        return multitapMode;
    }

    public int getFlickDelayMs() {
        return flickDelayMs;
    }

    public boolean getGestureGuideAroundTouch() {
        return gestureGuideAroundTouch;
    }

    public int getGestureSensitivity() {
        return gestureSensitivity;
    }

    public boolean getGestureGuideShowFaster() {
        return gestureGuideShowFaster;
    }

    public boolean getGestureGuideHideFaster() {
        return gestureGuideHideFaster;
    }

    public CorrectMode getCorrectMode() {
        return correctMode;
    }

    public boolean getShowFlickGuide() {
        return showFlickGuide;
    }

    public int getFlickSensitivity() {
        return flickSensitivity;
    }

    public boolean getFlickSonantFlick() {
        return flickSonantFlick;
    }

    /**
     * Returns the live array refilled by loadPreferences, not a copy. Only the satellite and flick
     * modes have labels; any other mode trips LogGuard.assertTrue and, if that returns, yields
     * null.
     */
    public String[] getYaLabels() {
        if (multitapMode == SATELLITE_KBD) {
            return yaGestureLabels;
        }
        if (multitapMode == FLICK_KBD) {
            return yaFlickLabels;
        }
        LogGuard.assertTrue(false);
        return null;
    }

    /**
     * Same mode rule as getYaLabels: the satellite and flick arrays are the only results, and
     * other modes give null after the assertion.
     */
    public String[] getTuvLabels() {
        if (multitapMode == SATELLITE_KBD) {
            return tuvGestureLabels;
        }
        if (multitapMode == FLICK_KBD) {
            return tuvFlickLabels;
        }
        LogGuard.assertTrue(false);
        return null;
    }

    /**
     * The key is matched as an exact char value, so an uppercase letter or any unlisted char
     * returns -1.
     */
    public int getRightFlickKey(int key) {
        switch (key) {
        case '.':
            return rightFlick1;
        case 'a':
            return rightFlick2;
        case 'd':
            return rightFlick3;
        case 'g':
            return rightFlick4;
        case 'j':
            return rightFlick5;
        case 'm':
            return rightFlick6;
        case 't':
            return rightFlick8;
        }
        return -1;
    }

    /**
     * Upper- and lowercase letters share one stored value; any other key returns -1.
     */
    public int getSymdragPortKey(int key) {
        switch (key) {
        case 'B':
        case 'b':
            return symdragPortB;
        case 'C':
        case 'c':
            return symdragPortC;
        case 'M':
        case 'm':
            return symdragPortM;
        case 'N':
        case 'n':
            return symdragPortN;
        case 'V':
        case 'v':
            return symdragPortV;
        case 'X':
        case 'x':
            return symdragPortX;
        case 'Z':
        case 'z':
            return symdragPortZ;
        }
        return -1;
    }

    /**
     * The landscape set covers only H, J, K, M and N, case-insensitively; any other key returns
     * -1.
     */
    public int getSymdragLandKey(int key) {
        switch (key) {
        case 'H':
        case 'h':
            return symdragLandH;
        case 'J':
        case 'j':
            return symdragLandJ;
        case 'K':
        case 'k':
            return symdragLandK;
        case 'M':
        case 'm':
            return symdragLandM;
        case 'N':
        case 'n':
            return symdragLandN;
        }
        return -1;
    }

    /**
     * Only ORIENTATION_LANDSCAPE selects the landscape flag. Portrait, undefined and any other
     * value use the portrait flag.
     */
    public boolean getAutoFullscreen(int orientation) {
        return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? autoFullscreenLand : autoFullscreenPort;
    }

    public boolean getMultitapRepeat() {
        return multitapRepeat;
    }

    public int getMultitapCursorDelay() {
        return multitapCursorDelay;
    }

    public boolean getSavePerOrientation() {
        return savePerOrientation;
    }

    public boolean getCharDeleteAlt() {
        return charDeleteAlt;
    }

    /**
     * Example: a stored 2 makes this false, while isNumberPanelShown stays true.
     */
    public boolean isTenkeyShown() {
        return (availableTenkey != 2);
    }

    public boolean isNumberPanelShown() {
        return (availableTenkey != 1);
    }

    public boolean getQwertyAutoAlpha() {
        return qwertyAutoAlpha;
    }
    public boolean getQwertyDirectAlpha() {
        return qwertyDirectAlpha;
    }
    public boolean getQwertyShowNumber() {
        return qwertyShowNumber;
    }
    public boolean getFullQwertyShowNumber() {
        return fullQwertyShowNumber;
    }
    public boolean getMultitouchEnabled() {
        return multitouchEnabled;
    }
    public boolean getPopupFocusable() {
        return popupFocusable;
    }
    public boolean getConvertKeyRepeatDisable() {
        return convertKeyRepeatDisable;
    }
    public boolean getOldDigitsWorkaround() {
        return oldDigitsWorkaround;
    }
    public boolean getSymbolDefaultTab() {
        return symbolDefaultTab;
    }
    /**
     * Returns the value KeyboardModels.getHardKeyPref gave at the last load, not a fresh read.
     */
    public boolean getOperatorReady() {
        return hardKeyPref;
    }

    public CandidateStyle getCandidateFont() {
        return candidateStyle;
    }

    public Operator getOperator() {
        return operator;
    }

    public boolean getUseEmojiAlways() {
        return useEmojiAlways;
    }

    public boolean getNotUpdateComposing() {
        return notUpdateComposing;
    }


    /**
     * Uses the theme current at call time, but the simple-design and sublabel flags fixed by the
     * theme at the last load.
     */
    public KeyRenderer buildLayout(Resources resources) {
        return KeyRenderer.create(resources, themeManager.getCurrentTheme(), isSimpleDesign(), hideTenkeySublabel);
    }
    public ThemeBase getTheme() {
        return themeManager.getCurrentTheme();
    }
    public boolean isSimpleDesign() {
        return simpleDesign;
    }
    public boolean getHideTenkeySublabel() {
        return hideTenkeySublabel;
    }

    public boolean getSipAnimation() {
        return sipAnimation;
    }

    public boolean getSipAdjuster() {
        return sipAdjuster;
    }

    public boolean getFloatingKbdPort() {
        return floatingKbdPort;
    }

    public boolean getFloatingKbdLand() {
        return floatingKbdLand;
    }


    /**
     * Unlike getAutoFullscreen, the default here falls the other way: only ORIENTATION_PORTRAIT
     * selects the portrait flag, and every other value uses landscape.
     */
    public boolean isFloatingTransparent(int orientation) {
        boolean floating = (orientation == Configuration.ORIENTATION_PORTRAIT) ? floatingKbdPort : floatingKbdLand;
        return floating && transparentKbd;
    }

    /**
     * Needs transparentKbd, which loadPreferences forces false before Honeycomb, so this is false
     * there whatever transparentEntire holds.
     */
    public boolean isTransparentEntire() {
        return transparentKbd && transparentEntire;
    }

    /**
     * Returns the transparency fraction, for example 0.5 for a stored 50, when the keyboard for
     * that orientation floats and transparency is on; otherwise it returns 1.0f.
     */
    public float getKeyboardScale(int orientation) {
        boolean floating = (orientation == Configuration.ORIENTATION_PORTRAIT) ? floatingKbdPort : floatingKbdLand;
        return floating && transparentKbd ? transparency : 1.0f;
    }

    /**
     * Landscape picks the landscape paddings; every other orientation value, including undefined,
     * uses the portrait ones.
     */
    public int getBottomPadding(int orientation, boolean floating) {
        int bottomPadding;
        switch (orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
            bottomPadding = floating ? floatingBottomPaddingLand : bottomPaddingLand;
            break;

        default:
            bottomPadding = floating ? floatingBottomPaddingPort : bottomPaddingPort;
            break;
        }
        return bottomPadding;
    }

    /**
     * Limits the padding to 0 up to 48 density-independent pixels in pixels. Example: at density
     * 2.0 the limit is 96, so 120 becomes 96 and -5 becomes 0. A fractional limit is truncated by
     * the cast.
     */
    public static int clampPadding(int bottomPadding, Resources resources) {
        if (bottomPadding < 0) {
            bottomPadding = 0;
        } else if (bottomPadding > resources.getDisplayMetrics().density * 48.0f) {
            bottomPadding = (int)(resources.getDisplayMetrics().density * 48.0f);
        }

        return bottomPadding;
    }

    /**
     * Returns the value actually kept, which for docked padding may be the clamped one. An
     * unchanged value returns early, with no field or storage write.
     */
    public int savePadding(Context context, int bottomPadding, boolean floating) {
        Resources resources = context.getResources();
        if (!floating) {
            bottomPadding = clampPadding(bottomPadding, resources);
        }
        int prefKey = 0;
        // The orientation comes from the given context's configuration now, not from
        // appliedOrientation.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (floating) {
                if (floatingBottomPaddingLand == bottomPadding)
                    return bottomPadding;
                floatingBottomPaddingLand = bottomPadding;
                prefKey = R.string.pref_sip_floating_bottom_padding_land;
            } else {
                if (bottomPaddingLand == bottomPadding)
                    return bottomPadding;
                bottomPaddingLand = bottomPadding;
                prefKey = R.string.pref_sip_bottom_padding_land;
            }
        } else {
            if (floating) {
                if (floatingBottomPaddingPort == bottomPadding)
                    return bottomPadding;
                floatingBottomPaddingPort = bottomPadding;
                prefKey = R.string.pref_sip_floating_bottom_padding_port;
            } else {
                if (bottomPaddingPort == bottomPadding)
                    return bottomPadding;
                bottomPaddingPort = bottomPadding;
                prefKey = R.string.pref_sip_bottom_padding_port;
            }
        }
        // prefKey is always set by one of the four branches above before this write.
        PreferenceWriter.setInt(context, prefKey, bottomPadding);
        return bottomPadding;
    }

    public boolean getSpecialOwnMargin() {
        return specialOwnMargin;
    }

    public int getSpecialMaxRowsPort() {
        return specialMaxRowsPort;
    }

    public int getSpecialMaxRowsLand() {
        return specialMaxRowsLand;
    }

    /**
     * -1 is treated as unset and returns the caller's default; any other stored value, including
     * 0, is returned as is.
     */
    public int getRowsHScroll(int def) {
        return (rowsHScroll != -1) ? rowsHScroll : def;
    }

    public boolean getSymbolVerticalScroll() {
        return symbolVerticalScroll;
    }

    public boolean getTouchCorrectionEnabled() {
        return touchCorrectionEnabled;
    }

    public boolean getDefaultMenu() {
        return defaultMenu;
    }

    public boolean getShowSettingPanel() {
        return showSettingPanel;
    }

    /**
     * Inverse of fromPrefValue: 1.0 maps to 67, and each 0.1 of scale is 33 steps. Example: 1.1f
     * gives 67 + 330 * 0.1 ≈ 100.000008, which the cast truncates toward zero to 100.
     */
    private static int toPrefValue(float scale) {
        return (int)(67 + 330 * (scale - 1.0f));
    }

    /**
     * Example: 100 gives 1 + 33 / 33.0 * 0.1 = 1.1, and the default 67 gives exactly 1.0. No
     * clamping is done here.
     */
    private static float fromPrefValue(int pref) {
        return (1.0f + ((pref - 67) / 33.0f * 0.10f));
    }

    /**
     * The lower bound applies to every orientation; the upper bound depends on landscape versus
     * any other orientation.
     */
    private static final float KEYBOARD_SCALE_MIN = 0.60f;
    private static final float KEYBOARD_SCALE_MAX_PORT = 1.40f;
    private static final float KEYBOARD_SCALE_MAX_LAND = 1.65f;

    /**
     * 67 decodes to a scale of 1.0 through fromPrefValue.
     */
    private static final int TENKEY_DEFAULT_VALUE = 67;
    private static final int QWERTY_DEFAULT_VALUE = 67;
    private static final int SPECIAL_DEFAULT_VALUE = 67;

    /**
     * Example: 1.5 in portrait becomes 1.40, 1.5 in landscape stays 1.5, and 0.5 in either becomes
     * 0.60.
     */
    public static float clampScale(float scale, int orientation) {
        if (scale < KEYBOARD_SCALE_MIN) {
            scale = KEYBOARD_SCALE_MIN;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (scale > KEYBOARD_SCALE_MAX_LAND) {
                scale = KEYBOARD_SCALE_MAX_LAND;
            }
        } else if (scale > KEYBOARD_SCALE_MAX_PORT) {
            scale = KEYBOARD_SCALE_MAX_PORT;
        }
        return scale;

    }

    /**
     * Returns 1.0 while the service reports an active hardware keyboard, and also for any view
     * type other than tenkey, QWERTY or special. Otherwise it returns the stored scale for the
     * current orientation of the given resources.
     */
    public float getKeyboardScale(Resources resources, KeyboardType type) {
        float scale = 1.0f;

        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        // A missing service instance counts as no hardware keyboard, so the stored scales apply.
        if (service == null || !service.isHardwareKeyboardActive()) {

            if (type.viewType == VIEW_TYPE_TENKEY) {
                switch (resources.getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    scale = scaleTenkeyLand;
                    break;
                default:
                    scale = scaleTenkeyPort;
                    break;
                }
            } else if (type.viewType == VIEW_TYPE_QWERTY) {
                switch (resources.getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    scale = scaleQwertyLand;
                    break;
                default:
                    scale = scaleQwertyPort;
                    break;
                }
            } else if (type.viewType == VIEW_TYPE_SPECIAL) {
                switch (resources.getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    scale = scaleSpecialLand;
                    break;
                default:
                    scale = scaleSpecialPort;
                    break;
                }
            }
        }
        return scale;
    }

    /**
     * Clamps first, so both the field and the stored step value hold the clamped scale. The
     * orientation comes from the context, and any other view type leaves every field and
     * preference untouched.
     */
    public void setKeyboardScale(Context context, KeyboardType type, float scale) {
        Resources resources = context.getResources();
        int prefName = 0;
        int defaultValue = 0;
        int orientation = resources.getConfiguration().orientation;
        scale = clampScale(scale, orientation);

        if (type.viewType == VIEW_TYPE_TENKEY) {
            // The clamped scale is encoded into the int step value before being stored.
            defaultValue = toPrefValue(scale);
            switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                this.scaleTenkeyLand = scale;
                prefName = R.string.pref_kbd_scale_tenkey_land;
                break;
            default:
                this.scaleTenkeyPort = scale;
                prefName = R.string.pref_kbd_scale_tenkey_port;
                break;
            }
        } else if (type.viewType == VIEW_TYPE_QWERTY) {
            defaultValue = toPrefValue(scale);
            switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                this.scaleQwertyLand = scale;
                prefName = R.string.pref_kbd_scale_qwerty_land;
                break;
            default:
                this.scaleQwertyPort = scale;
                prefName = R.string.pref_kbd_scale_qwerty_port;
                break;
            }
        } else if (type.viewType == VIEW_TYPE_SPECIAL) {
            defaultValue = toPrefValue(scale);
            switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                this.scaleSpecialLand = scale;
                prefName = R.string.pref_kbd_scale_special_land;
                break;
            default:
                this.scaleSpecialPort = scale;
                prefName = R.string.pref_kbd_scale_special_port;
                break;
            }
        }
        // A prefName of 0 means the view type matched none of the three, so nothing is written.
        if (prefName != 0) {
            PreferenceWriter.setInt(context, prefName, defaultValue);
        }
    }


    /**
     * Returns true when at least one layout's margins were raised; see forcePortMargins.
     */
    public static boolean forceMargins(Context context, boolean portrait) {
        if (portrait) {
            return forcePortMargins(context);
        }
        return forceLandMargins(context);
    }


    /**
     * Raises the tenkey and QWERTY portrait margins to a fixed pixel size when they are all small.
     * The threshold and size come from dimension resources converted to pixels. Only stored
     * preferences change, not the fields of any instance.
     */
    private static boolean forcePortMargins(Context con) {
        boolean result = false;

        int threshold = con.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_threshold);
        int containsMargin = con.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_size);

        PreferenceReader pref = new PreferenceReader(con);
        PreferenceWriter pw = new PreferenceWriter(con);

        int tenkey_left = pref.getInt(R.string.pref_tenkey_kbd_left_margin, 0);
        int tenkey_right = pref.getInt(R.string.pref_tenkey_kbd_right_margin, 0);
        int qwerty_left = pref.getInt(R.string.pref_qwerty_kbd_left_margin, 0);
        int qwerty_right = pref.getInt(R.string.pref_qwerty_kbd_right_margin, 0);
        int floating_port = pref.getInt(R.string.pref_sip_floating_bottom_padding_port, 0);

        // All three of the tenkey left margin, tenkey right margin and floating padding must be
        // below the threshold. A single value at or above it leaves this layout untouched.
        if((tenkey_left < threshold) && (tenkey_right < threshold) && (floating_port < threshold)){
            pw.putInt(R.string.pref_tenkey_kbd_left_margin,containsMargin);
            pw.putInt(R.string.pref_tenkey_kbd_right_margin,containsMargin);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_port,containsMargin);
            pw.commitChanges();
            result = true;
        }

        // Uses floating_port as read before the tenkey write, so both blocks can fire in one call;
        // the shared floating padding is then written twice with the same value.
        if((qwerty_left < threshold) && (qwerty_right < threshold) && (floating_port < threshold)){
            pw.putInt(R.string.pref_qwerty_kbd_left_margin,containsMargin);
            pw.putInt(R.string.pref_qwerty_kbd_right_margin,containsMargin);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_port,containsMargin);
            pw.commitChanges();
            result = true;
        }

        return result;
    }


    /**
     * Same rule as forcePortMargins, applied to the landscape keys and the landscape floating
     * padding.
     */
    private static boolean forceLandMargins(Context con) {
        boolean result = false;

        int threshold = con.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_threshold);
        int containsMargin = con.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_size);

        PreferenceReader pref = new PreferenceReader(con);
        PreferenceWriter pw = new PreferenceWriter(con);

        int tenkey_left = pref.getInt(R.string.pref_tenkey_kbd_left_margin_land, 0);
        int tenkey_right = pref.getInt(R.string.pref_tenkey_kbd_right_margin_land, 0);
        int qwerty_left = pref.getInt(R.string.pref_qwerty_kbd_left_margin_land, 0);
        int qwerty_right = pref.getInt(R.string.pref_qwerty_kbd_right_margin_land, 0);
        int floating_land = pref.getInt(R.string.pref_sip_floating_bottom_padding_land, 0);

        if((tenkey_left < threshold) && (tenkey_right < threshold) && (floating_land < threshold)){
            pw.putInt(R.string.pref_tenkey_kbd_left_margin_land,containsMargin);
            pw.putInt(R.string.pref_tenkey_kbd_right_margin_land,containsMargin);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_land,containsMargin);
            pw.commitChanges();
            result = true;
        }

        if((qwerty_left < threshold) && (qwerty_right < threshold) && (floating_land < threshold)){
            pw.putInt(R.string.pref_qwerty_kbd_left_margin_land,containsMargin);
            pw.putInt(R.string.pref_qwerty_kbd_right_margin_land,containsMargin);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_land,containsMargin);
            pw.commitChanges();
            result = true;
        }

        return result;
    }


    /**
     * Undoes forceMargins for the given orientation; returns true when at least one layout was
     * reset.
     */
    public static boolean resetMargins(Context context, boolean portrait) {
        if (portrait) {
            return resetPortMargins(context);
        }
        return resetLandMargins(context);
    }

    /**
     * Sets margins back to 0 only where they still hold exactly the forced size. A value the user
     * has changed since then blocks the reset for that layout.
     */
    private static boolean resetPortMargins(Context con) {
        boolean result = false;

        int containsMargin = con.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_size);

        PreferenceReader pref = new PreferenceReader(con);
        PreferenceWriter pw = new PreferenceWriter(con);

        int tenkey_left = pref.getInt(R.string.pref_tenkey_kbd_left_margin, 0);
        int tenkey_right = pref.getInt(R.string.pref_tenkey_kbd_right_margin, 0);
        int qwerty_left = pref.getInt(R.string.pref_qwerty_kbd_left_margin, 0);
        int qwerty_right = pref.getInt(R.string.pref_qwerty_kbd_right_margin, 0);
        int floating_port = pref.getInt(R.string.pref_sip_floating_bottom_padding_port, 0);

        if((tenkey_left == containsMargin) && (tenkey_right == containsMargin) && (floating_port == containsMargin)){
            pw.putInt(R.string.pref_tenkey_kbd_left_margin,0);
            pw.putInt(R.string.pref_tenkey_kbd_right_margin,0);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_port,0);
            pw.commitChanges();
            result = true;
        }

        // As in forcePortMargins, floating_port was read before any write, so both layouts can
        // reset in one call.
        if((qwerty_left == containsMargin) && (qwerty_right == containsMargin) && (floating_port == containsMargin)){
            pw.putInt(R.string.pref_qwerty_kbd_left_margin,0);
            pw.putInt(R.string.pref_qwerty_kbd_right_margin,0);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_port,0);
            pw.commitChanges();
            result = true;
        }

        return result;
    }


    /**
     * Landscape counterpart of resetPortMargins, with the same exact-match rule.
     */
    private static boolean resetLandMargins(Context con) {
        boolean result = false;

        int containsMargin = con.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_size);

        PreferenceReader pref = new PreferenceReader(con);
        PreferenceWriter pw = new PreferenceWriter(con);

        int tenkey_left = pref.getInt(R.string.pref_tenkey_kbd_left_margin_land, 0);
        int tenkey_right = pref.getInt(R.string.pref_tenkey_kbd_right_margin_land, 0);
        int qwerty_left = pref.getInt(R.string.pref_qwerty_kbd_left_margin_land, 0);
        int qwerty_right = pref.getInt(R.string.pref_qwerty_kbd_right_margin_land, 0);
        int floating_port = pref.getInt(R.string.pref_sip_floating_bottom_padding_land, 0);

        if((tenkey_left == containsMargin) && (tenkey_right == containsMargin) && (floating_port == containsMargin)){
            pw.putInt(R.string.pref_tenkey_kbd_left_margin_land,0);
            pw.putInt(R.string.pref_tenkey_kbd_right_margin_land,0);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_land,0);
            pw.commitChanges();
            result = true;
        }

        if((qwerty_left == containsMargin) && (qwerty_right == containsMargin) && (floating_port == containsMargin)){
            pw.putInt(R.string.pref_qwerty_kbd_left_margin_land,0);
            pw.putInt(R.string.pref_qwerty_kbd_right_margin_land,0);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_land,0);
            pw.commitChanges();
            result = true;
        }

        return result;
    }


    /**
     * Clears every preference and, only if the clear succeeds, re-initialises the engine profile,
     * dictionaries, hard-key preferences, custom skins, theme type and CoreFactory, in that order.
     * Returns the clear result, so false means none of the follow-up steps ran.
     */
    public static boolean resetAllSettings(Context con) {

        // The stored operator is read first, because clearing removes it.
        final int storedOperator = new PreferenceReader(con).getIntParsed(R.string.pref_operator, -1);
        boolean result = PreferenceWriter.clearAll(con);

        PreferenceReader pref = new PreferenceReader(con);

        if (result) {
            // Detected after the clear, so it reflects the device, while nextOp reflects the
            // operator stored before the clear.
            Operator prevOp = DeviceProfile.detectCarrier();
            Operator nextOp;
            switch (storedOperator) {
            case 0:
                nextOp = Operator.GEN;
                break;
            case 1:
                nextOp = Operator.DCM;
                break;
            case 2:
                nextOp = Operator.KDDI;
                break;
            case 3:
                nextOp = Operator.SBM;
                break;
            default :
                nextOp = DeviceProfile.detectCarrier();
                break;
            }
            int nextProfile = DeviceProfile.toCarrierCode(nextOp);
            int prevProfile = DeviceProfile.toCarrierCode(prevOp);
            // The engine is re-initialised only when the two carrier codes differ.
            if(nextProfile != prevProfile){
                try {
                        DeviceProfile.initEngine(con, nextProfile, prevProfile);
                } catch (IOException e) {
                    LogGuard.checkObjectThrowableDebug("Settings","clearAll",e);
                }

            }

            // Dictionaries sync only when a service instance exists at the moment.
            BaseAtokInputMethodService mageicAtok = BaseAtokInputMethodService.getInstance();
            if (mageicAtok != null) {
                mageicAtok.syncDictionaries();
            }

            KeyboardModels.initHardKeyPref(con);

            // Removes the stored custom skin folders. The Custom1 and Custom2 folders are deleted
            // only on Ice Cream Sandwich and later, while the other three are removed on every
            // platform.
            SkinLoader.deleteRecursive(new File(con.getFilesDir() + File.separator + "skins/カスタム1"));
            SkinLoader.deleteRecursive(new File(con.getFilesDir() + File.separator + "skins/カスタム2"));
            if (!DeviceUtils.isBeforeIceCreamSandwich()) {
                SkinLoader.deleteRecursive(new File(con.getFilesDir() + File.separator + "skins/Custom1"));
                SkinLoader.deleteRecursive(new File(con.getFilesDir() + File.separator + "skins/Custom2"));
            }
            SkinLoader.deleteRecursive(new File(con.getFilesDir() + File.separator + "skins/transparent"));

            // Writes the same theme type the constructor would pick for a fresh install: 1 before
            // Ice Cream Sandwich, 2 otherwise.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(con).edit();
            if (DeviceUtils.isBeforeIceCreamSandwich()) {
                editor.putString(con.getResources().getString(R.string.pref_set_theme_type), Integer.toString(1));
            } else {
                editor.putString(con.getResources().getString(R.string.pref_set_theme_type), Integer.toString(2));
            }
            editor.commit();
            // Runs last, after all stored state has been rewritten.
            CoreFactory.init(con);
        }
        return result;
    }

    public boolean getTenkeyTabletPort() {
        return tenkeyTabletPort;
    }

    public boolean getTenkeyTabletLand() {
        return tenkeyTabletLand;
    }

    public boolean getQwertyTabletPort() {
        return qwertyTabletPort;
    }

    public boolean getQwertyTabletLand() {
        return qwertyTabletLand;
    }

    public boolean getQwertyTabletShowSeparate() {
        return qwertyTabletShowSeparate;
    }

    /**
     * Asks the theme manager at call time, so it can differ from the theme that fixed simpleDesign
     * at the last load if the theme changed without a reload.
     */
    public boolean isDarkMode() {
        return themeManager.getCurrentTheme().isDarkTheme();
    }

    /**
     * A compact QWERTY is the layout without the number row (the *_flick XMLs), chosen by the
     * show-number setting of each orientation.
     */
    public boolean isCompactQwertyPortrait() {
        return !qwertyShowNumber;
    }

    public boolean isCompactQwertyLandscape() {
        return !fullQwertyShowNumber;
    }

    /**
     * Landscape always uses the full QWERTY layout (see KeyboardType.resolveQwertyXml); portrait
     * uses it only with the tablet layout, getQwertyTabletPort.
     */
    public boolean isFullKeyboardLandscape() {
        return true;
    }

    /**
     * Before input the enter key keeps its own face; no setting changes this.
     */
    public boolean isEnterKeyShownBeforeInput() {
        return true;
    }

    /**
     * The composing text is checked against the editor under the same Jelly Bean workaround as
     * getNotUpdateComposing.
     */
    public boolean isComposingVerificationEnabled() {
        return notUpdateComposing;
    }

    /**
     * Keyboard types are kept per orientation only with pref_kbd_save_per_orientation. Otherwise
     * both orientations share them, and a rotation needs no reload.
     */
    public boolean isOrientationFixed() {
        return !savePerOrientation;
    }

    /**
     * The orientation the keyboard type is kept for now, and the one loadPreferences ran in.
     */
    public int getKeyboardType() {
        // Read now from the Resources kept by the last load, while getAppliedKeyboardType returns
        // the value captured during that load; comparing the two shows whether the configuration
        // orientation has changed since then.
        return resources.getConfiguration().orientation;
    }

    public int getAppliedKeyboardType() {
        return appliedOrientation;
    }
}
