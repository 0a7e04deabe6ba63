/*
 * Reads the input method's preferences from the default SharedPreferences into plain fields in one
 * pass, then serves them through getters. loadPreferences runs from the constructor and can be
 * called again to refresh every field. Many values are converted while loading: sliders become
 * scale factors or delays, disabled features become -1 or 0 sentinels, a theme index becomes a
 * KeyboardTheme object, and an operator index becomes an OperatorType. Preference keys come from
 * string resources, and list-style preferences are stored as strings and parsed by getIntPref. The
 * static resetSettings applies any operator change implied by the stored operator choice, then
 * wipes the whole store.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.keyboard.DefaultKeyboardTheme;
import com.taltero.mobile.core.keyboard.KeyboardKeyInfo;
import com.taltero.mobile.core.keyboard.KeyboardLayout;
import com.taltero.mobile.core.keyboard.KeyboardLayoutBase;
import com.taltero.mobile.core.keyboard.KeyboardTheme;
import com.taltero.mobile.core.keyboard.KeyboardThemeFifth;
import com.taltero.mobile.core.keyboard.KeyboardThemeFourth;
import com.taltero.mobile.core.keyboard.KeyboardThemeSecond;
import com.taltero.mobile.core.keyboard.KeyboardThemeSixth;
import com.taltero.mobile.core.keyboard.KeyboardThemeThird;
import com.welralin.atokmobile.service.R;

import java.io.IOException;

public final class Settings
{
    private boolean learning;
    private boolean prediction;
    private boolean candidatesNoInput;
    private int candidatesPort;
    private int candidatesLand;
    private CandidateStyle candidateStyle;
    private boolean kbdEnabled;
    /**
     * This is null unless vibration is enabled, so callers must check for null before using it.
     */
    private Vibrator vibrator;
    /**
     * This is null when sound is disabled.
     */
    private AudioManager audioManager;
    private boolean autoCaps;
    private int tenkeyInput;
    private boolean multitapRepeat;
    /**
     * Holds 0 when multitap cursor toggling is off and -1 when the current input mode's cursor
     * option is off. Otherwise it holds the stored delay.
     */
    private int multitapCursorDelay;
    /**
     * Holds -1 when the flick guide is disabled. Otherwise it holds the stored delay, truncated to
     * an int.
     */
    private int flickDelayMs;
    private boolean flickGuideShown;
    private int flickSensitivity;
    private boolean flickSonant;
    /**
     * These fields are read per key through getRightFlick.
     */
    private int rightFlick1;
    private int rightFlick2;
    private int rightFlick3;
    private int rightFlick4;
    private int rightFlick5;
    private int rightFlick6;
    private int rightFlick8;
    private boolean autoFullscreenPort;
    private boolean autoFullscreenLand;
    private boolean savePerOrientation;
    private boolean charDeleteEnabled;
    private int themeId;
    /**
     * This is rebuilt on every load from themeId, and both candidateStyle and createLayout depend
     * on it.
     */
    private KeyboardTheme theme;
    private boolean designSimple;
    private float scaleTenkeyPort;
    private float scaleTenkeyLand;
    private float scaleQwertyPort;
    private float scaleQwertyLand;
    private boolean autoSpace;
    /**
     * Holds -1 when backspace flick is disabled. Otherwise it holds the slider value scaled by
     * six.
     */
    private int bsFlickDelay;
    private boolean backKeyDelete;
    private boolean forceHalfSpace;
    private boolean symbolDefaultTab;
    private boolean numberPanelShown;
    private boolean qwertyAutoAlpha;
    private boolean qwertyDirectAlpha;
    private boolean qwertyShowNumber;
    private boolean fullQwertyShowNumber;
    private boolean multitouchEnabled;
    private OperatorType operator;

    public Settings(final Context context)
    {
        loadPreferences(context);
    }

    /**
     * List preferences store numbers as strings, so this parses them. A missing key, an empty
     * string or unparsable text all return defValue. Example: "3" gives 3, while "" or "x" gives
     * defValue.
     */
    public static int getIntPref(
            final SharedPreferences sharedPref,
            final Resources resources,
            final int stringResId,
            final int defValue)
    {
        final String defKey = resources.getString(stringResId);
        final String valueText = sharedPref.getString(defKey, "");
        int value = defValue;
        try
        {
            if (0 < valueText.length())
            {
                value = Integer.parseInt(valueText);
            }
        }
        catch (final NumberFormatException e)
        {
            final String message = "parseInt : " + valueText;
        }
        return value;
    }

    /**
     * Builds the operator choice the same way loadPreferences does, then compares its operator
     * code with the code of the detected operator. When the codes differ, applyOperatorChange is
     * called with the stored code first and the detected code second. After the store is cleared,
     * the operator key is absent, so a later load falls back to detection.
     */
    public static boolean resetSettings(final Context context)
    {
        final Resources resources = context.getResources();
        final Context globalContext = context.getApplicationContext();
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(globalContext);

        final OperatorType oldOp = OperatorDetector.detectOperator();
        final OperatorType newOp;
        // Indexes 0 to 3 select a fixed operator. A missing key (-1) or any other value uses
        // detection, so this mapping must match the one in loadPreferences.
        switch (getIntPref(sharedPref, resources, R.string.pref_operator, -1))
        {
        case 0:
            newOp = OperatorType.GEN;
            break;
        case 1:
            newOp = OperatorType.DCM;
            break;
        case 2:
            newOp = OperatorType.KDDI;
            break;
        case 3:
            newOp = OperatorType.SBM;
            break;
        case -1:
        default:
            newOp = OperatorDetector.detectOperator();
            break;
        }

        final int oldVer = OperatorDetector.getOperatorCode(oldOp);
        final int newVer = OperatorDetector.getOperatorCode(newOp);
        if (newVer != oldVer)
        {
            // An IOException is swallowed so that the preferences are still cleared.
            try
            {
                OperatorDetector.applyOperatorChange(context, newVer, oldVer);
            }
            catch (IOException e)
            {
            }
        }

        // Returns the result of the synchronous commit, true when the cleared store was written.
        return sharedPref.edit().clear().commit();
    }

    public final boolean isSymbolDefaultTab()
    {
        return symbolDefaultTab;
    }

    public final CandidateStyle getCandidateStyle()
    {
        return candidateStyle;
    }

    public final OperatorType getOperator()
    {
        return operator;
    }

    public final KeyboardTheme getTheme()
    {
        return theme;
    }

    public final boolean isDesignSimple()
    {
        return designSimple;
    }

    /**
     * Keyboard type 3 uses the tenkey scales and type 1 the qwerty scales. Landscape picks the
     * landscape value, and portrait, square or undefined pick the portrait value. Any other
     * keyboard type or orientation returns 1, meaning unscaled.
     */
    public final float getScale(final Resources res, final KeyboardKeyInfo key)
    {
        final Configuration conf = res.getConfiguration();
        if (key.keyboardType == 3)
        {
            switch (conf.orientation)
            {
            case Configuration.ORIENTATION_LANDSCAPE:
                return scaleTenkeyLand;
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_SQUARE:
            case Configuration.ORIENTATION_UNDEFINED:
                return scaleTenkeyPort;
            }
        }
        else if (key.keyboardType == 1)
        {
            switch (conf.orientation)
            {
            case Configuration.ORIENTATION_LANDSCAPE:
                return scaleQwertyLand;
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_SQUARE:
            case Configuration.ORIENTATION_UNDEFINED:
                return scaleQwertyPort;
            }
        }
        return 1;
    }

    /**
     * Maps seven specific key codes to their stored right-flick values. Any other code returns -1.
     */
    public final int getRightFlick(final int keyCode)
    {
        switch (keyCode)
        {
        case 46:
            return rightFlick1;
        case 97:
            return rightFlick2;
        case 100:
            return rightFlick3;
        case 103:
            return rightFlick4;
        case 106:
            return rightFlick5;
        case 109:
            return rightFlick6;
        case 116:
            return rightFlick8;
        }
        return -1;
    }

    public final int getCandidatesCount(final boolean isPortrait)
    {
        // The defaults are 2 rows in portrait and 1 in landscape, as read in loadPreferences.
        return isPortrait ? candidatesPort : candidatesLand;
    }

    public final KeyboardLayoutBase createLayout(final Resources res)
    {
        // Uses the theme and the simple-design flag from the latest load, so call loadPreferences
        // first when settings may have changed.
        return new KeyboardLayout(res, theme, designSimple);
    }

    public final void loadPreferences(Context context)
    {
        int value;
        final Resources resources = context.getResources();
        final Context globalContext = context.getApplicationContext();
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(globalContext);
        String defKey;

        defKey = resources.getString(R.string.pref_learning);
        learning = sharedPref.getBoolean(defKey, true);
        defKey = resources.getString(R.string.pref_prediction);
        prediction = sharedPref.getBoolean(defKey, true);
        defKey = resources.getString(R.string.pref_candidates_noinput);
        candidatesNoInput = sharedPref.getBoolean(defKey, true);
        defKey = resources.getString(R.string.pref_auto_space);
        autoSpace = sharedPref.getBoolean(defKey, false);
        defKey = resources.getString(R.string.pref_kbd_bs_flick_enable);
        // The delay slider value is multiplied before dividing, so integer division loses nothing
        // early. Example: the default 50 gives 50*600/100 = 300. A disabled flick stores -1
        // instead.
        if (sharedPref.getBoolean(defKey, true))
        {
            defKey = resources.getString(R.string.pref_kbd_bs_flick_delay);
            bsFlickDelay = sharedPref.getInt(defKey, 50) * 600 / 100;
        }
        else
        {
            bsFlickDelay = -1;
        }
        defKey = resources.getString(R.string.pref_back_key_delete);
        backKeyDelete = sharedPref.getBoolean(defKey, true);
        defKey = resources.getString(R.string.pref_force_half_space);
        forceHalfSpace = sharedPref.getBoolean(defKey, false);

        // Candidate row counts are list preferences stored as strings, hence getIntPref rather
        // than getInt.
        candidatesPort = getIntPref(sharedPref, resources, R.string.pref_candidates_port, 2);
        candidatesLand = getIntPref(sharedPref, resources, R.string.pref_candidates_land, 1);

        defKey = resources.getString(R.string.pref_kbd_enabled);
        kbdEnabled = sharedPref.getBoolean(defKey, true);
        defKey = resources.getString(R.string.pref_kbd_vibration);
        if (sharedPref.getBoolean(defKey, false))
        {
            // The service is fetched only when vibration is on, and cleared otherwise.
            vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        else
        {
            vibrator = null;
        }
        defKey = resources.getString(R.string.pref_kbd_sound);
        if (sharedPref.getBoolean(defKey, false))
        {
            final Object service = context.getSystemService(Context.AUDIO_SERVICE);
            // If sound is on but the service is not an AudioManager, the field keeps its previous
            // value, which is null on the first load.
            if (service instanceof AudioManager)
            {
                audioManager = (AudioManager)service;
            }
        }
        else
        {
            audioManager = null;
        }
        defKey = resources.getString(R.string.pref_kbd_auto_caps);
        autoCaps = sharedPref.getBoolean(defKey, false);
        tenkeyInput = getIntPref(sharedPref, resources, R.string.pref_kbd_tenkey_input, 1);
        defKey = resources.getString(R.string.pref_kbd_multitap_repeat);
        multitapRepeat = sharedPref.getBoolean(defKey, false);
        defKey = resources.getString(R.string.pref_kbd_multitap_toggle_enable);
        // This toggle is read before the mode switch because the bell mode and the default mode
        // override it to true.
        boolean multitapCursorEnabled = sharedPref.getBoolean(defKey, false);

        int cursorDelayDefaultValue = 1000;
        int cursorDelayResId = R.string.pref_kbd_multitap_cursor_delay_repeat;
        int cursorEnableResId = R.string.pref_kbd_multitap_cursor_repeat;
        // Each tenkey input mode has its own enable key and delay key. The default branch keeps
        // the repeat keys and a 1000 default, while modes 1 to 3 use 500.
        switch (tenkeyInput)
        {
        case 1: // satellite
            cursorDelayDefaultValue = 500;
            cursorDelayResId = R.string.pref_kbd_multitap_cursor_delay_satellite;
            cursorEnableResId = R.string.pref_kbd_multitap_cursor_satellite;
            break;
        case 2: // flick
            cursorDelayDefaultValue = 500;
            cursorDelayResId = R.string.pref_kbd_multitap_cursor_delay_flick;
            cursorEnableResId = R.string.pref_kbd_multitap_cursor_flick;
            break;
        case 3: // bell
            cursorDelayDefaultValue = 500;
            multitapCursorEnabled = true;
            cursorDelayResId = R.string.pref_kbd_multitap_cursor_delay_bell;
            cursorEnableResId = R.string.pref_kbd_multitap_cursor_bell;
            break;
        default: // repeat
            multitapCursorEnabled = true;
            break;
        }
        // Example: with mode 2, the toggle on and nothing stored for the mode's keys, the enable
        // key defaults to true and the delay becomes 500.
        if (!multitapCursorEnabled)
        {
            multitapCursorDelay = 0;
        }
        else
        {
            defKey = resources.getString(cursorEnableResId);
            if (sharedPref.getBoolean(defKey, true))
            {
                defKey = resources.getString(cursorDelayResId);
                // The delay is stored as a float and truncated by the cast, so 750.9 becomes 750.
                multitapCursorDelay = (int)sharedPref.getFloat(defKey, cursorDelayDefaultValue);
            }
            else
            {
                multitapCursorDelay = -1;
            }
        }

        defKey = resources.getString(R.string.pref_kbd_qwerty_auto_alpha);
        qwertyAutoAlpha = sharedPref.getBoolean(defKey, true);
        defKey = resources.getString(R.string.pref_kbd_qwerty_direct_alpha);
        qwertyDirectAlpha = sharedPref.getBoolean(defKey, false);
        defKey = resources.getString(R.string.pref_kbd_qwerty_show_number);
        qwertyShowNumber = sharedPref.getBoolean(defKey, true);
        defKey = resources.getString(R.string.pref_kbd_full_qwerty_show_number);
        fullQwertyShowNumber = sharedPref.getBoolean(defKey, true);
        defKey = resources.getString(R.string.pref_kbd_enable_multitouch);
        multitouchEnabled = sharedPref.getBoolean(defKey, true);

        defKey = resources.getString(R.string.pref_kbd_flick_guide_enabled);
        if (sharedPref.getBoolean(defKey, true))
        {
            defKey = resources.getString(R.string.pref_kbd_flick_delay_ms);
            // The guide delay is a float preference with a default of 0, truncated to an int.
            flickDelayMs = (int)sharedPref.getFloat(defKey, 0);
        }
        else
        {
            flickDelayMs = -1;
        }
        defKey = resources.getString(R.string.pref_kbd_show_flick_guide);
        flickGuideShown = sharedPref.getBoolean(defKey, true);

        defKey = resources.getString(R.string.pref_kbd_flick_sensitivity);
        // This is read with getInt, so the key must hold an int. SharedPreferences throws
        // ClassCastException if the key holds a string.
        flickSensitivity = sharedPref.getInt(defKey, 70);
        defKey = resources.getString(R.string.pref_kbd_flick_sonant_flick);
        flickSonant = sharedPref.getBoolean(defKey, true);

        // Each right-flick key has its own default when nothing is stored.
        rightFlick1 = getIntPref(sharedPref, resources, R.string.pref_kbd_flick_rightflick_1, 15);
        rightFlick2 = getIntPref(sharedPref, resources, R.string.pref_kbd_flick_rightflick_2, 2);
        rightFlick3 = getIntPref(sharedPref, resources, R.string.pref_kbd_flick_rightflick_3, 26);
        rightFlick4 = getIntPref(sharedPref, resources, R.string.pref_kbd_flick_rightflick_4, 4);
        rightFlick5 = getIntPref(sharedPref, resources, R.string.pref_kbd_flick_rightflick_5, 5);
        rightFlick6 = getIntPref(sharedPref, resources, R.string.pref_kbd_flick_rightflick_6, 18);
        rightFlick8 = getIntPref(sharedPref, resources, R.string.pref_kbd_flick_rightflick_8, 31);

        defKey = resources.getString(R.string.pref_sip_auto_fullscreen_port);
        autoFullscreenPort = sharedPref.getBoolean(defKey, false);
        defKey = resources.getString(R.string.pref_sip_auto_fullscreen_land);
        autoFullscreenLand = sharedPref.getBoolean(defKey, false);
        defKey = resources.getString(R.string.pref_kbd_save_per_orientation);
        savePerOrientation = sharedPref.getBoolean(defKey, false);

        // This is true only when the stored list value is exactly 1. A missing key, 0 or any other
        // value gives false.
        charDeleteEnabled = 1 == getIntPref(sharedPref, resources, R.string.pref_kbd_char_delete, 0);
        defKey = resources.getString(R.string.pref_kbd_show_number_panel);
        numberPanelShown = sharedPref.getBoolean(defKey, true);

        final int symbolTabIndex = getIntPref(sharedPref, resources, R.string.pref_kbd_symbol_default_tab, 0);
        // Index 0, also the default, means the symbol default tab is selected. Any other index
        // clears it.
        symbolDefaultTab = symbolTabIndex == 0;

        themeId = getIntPref(sharedPref, resources, R.string.pref_theme, 1);
        // An unknown id falls back to the default theme, but themeId keeps the raw stored number.
        switch (themeId)
        {
        case 1:
            theme = new DefaultKeyboardTheme();
            break;
        case 2:
            theme = new KeyboardThemeSecond();
            break;
        case 3:
            theme = new KeyboardThemeThird();
            break;
        case 4:
            theme = new KeyboardThemeFourth();
            break;
        case 5:
            theme = new KeyboardThemeFifth();
            break;
        case 6:
            theme = new KeyboardThemeSixth();
            break;
        default:
            theme = new DefaultKeyboardTheme();
            break;
        }

        defKey = resources.getString(R.string.pref_design_simple);
        designSimple = sharedPref.getBoolean(defKey, false);

        // Slider value 67 means scale 1.0; each 33 steps change the scale by 0.1
        float scale;
        defKey = resources.getString(R.string.pref_kbd_scale_tenkey_port);
        value = sharedPref.getInt(defKey, 67);
        // The same formula is applied to all four sliders. Examples: 100 gives 1.1, 34 gives 0.9,
        // and 0 gives about 0.797.
        scale = (value - 67) / 33.0F * 0.1F + 1.0F;
        this.scaleTenkeyPort = scale;
        defKey = resources.getString(R.string.pref_kbd_scale_tenkey_land);
        value = sharedPref.getInt(defKey, 67);
        scale = (value - 67) / 33.0F * 0.1F + 1.0F;
        this.scaleTenkeyLand = scale;
        defKey = resources.getString(R.string.pref_kbd_scale_qwerty_port);
        value = sharedPref.getInt(defKey, 67);
        scale = (value - 67) / 33.0F * 0.1F + 1.0F;
        this.scaleQwertyPort = scale;
        defKey = resources.getString(R.string.pref_kbd_scale_qwerty_land);
        value = sharedPref.getInt(defKey, 67);
        scale = (value - 67) / 33.0F * 0.1F + 1.0F;
        this.scaleQwertyLand = scale;

        value = getIntPref(sharedPref, resources, R.string.pref_candidates_font_size, 2);
        // This must stay after the theme switch because the style is built from the freshly chosen
        // theme. The font-size index defaults to 2.
        this.candidateStyle = new CandidateStyle(resources, value, this.theme);

        // This uses the same index-to-operator mapping as resetSettings. A missing key triggers
        // detection on every load.
        switch (getIntPref(sharedPref, resources, R.string.pref_operator, -1))
        {
        case 0:
            this.operator = OperatorType.GEN;
            break;
        case 1:
            this.operator = OperatorType.DCM;
            break;
        case 2:
            this.operator = OperatorType.KDDI;
            break;
        case 3:
            this.operator = OperatorType.SBM;
            break;
        case -1:
        default:
            this.operator = OperatorDetector.detectOperator();
            break;
        }
    }

    public final boolean isLearning()
    {
        return learning;
    }

    public final boolean isPrediction()
    {
        return prediction;
    }

    public final boolean isFullscreen(final int orientation)
    {
        // Only landscape uses the landscape flag. Portrait, square and undefined all use the
        // portrait flag.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? autoFullscreenLand : autoFullscreenPort;
    }

    public final boolean isCandidatesNoInput()
    {
        return candidatesNoInput;
    }

    public final boolean isAutoSpace()
    {
        return autoSpace;
    }

    public final int getBsFlickDelay()
    {
        // Returns -1 when backspace flick is disabled.
        return bsFlickDelay;
    }

    public final boolean isBackKeyDelete()
    {
        return backKeyDelete;
    }

    public final boolean isForceHalfSpace()
    {
        return forceHalfSpace;
    }

    public final boolean isKbdEnabled()
    {
        return kbdEnabled;
    }

    public final boolean isAutoCaps()
    {
        return autoCaps;
    }

    public final Vibrator getVibrator()
    {
        return vibrator;
    }

    public final AudioManager getAudioManager()
    {
        return audioManager;
    }

    public final int getTenkeyInput()
    {
        return tenkeyInput;
    }

    public final int getFlickDelayMs()
    {
        // Returns -1 when the flick guide is disabled.
        return flickDelayMs;
    }

    public final boolean isFlickGuideShown()
    {
        return flickGuideShown;
    }

    public final int getFlickSensitivity()
    {
        return flickSensitivity;
    }

    public final boolean isSonantFlick()
    {
        return flickSonant;
    }

    public final boolean isMultitapRepeat()
    {
        return multitapRepeat;
    }

    public final int getMultitapCursorDelay()
    {
        // Returns 0 when toggling is off, -1 when the mode's cursor option is off, or otherwise
        // the delay.
        return multitapCursorDelay;
    }

    public final boolean isSavePerOrientation()
    {
        return savePerOrientation;
    }

    public final boolean isCharDeleteEnabled()
    {
        return charDeleteEnabled;
    }

    public final boolean isNumberPanelShown()
    {
        return numberPanelShown;
    }

    public final boolean isQwertyAutoAlpha()
    {
        return qwertyAutoAlpha;
    }

    public final boolean isQwertyDirectAlpha()
    {
        return qwertyDirectAlpha;
    }

    public final boolean isQwertyShowNumber()
    {
        return qwertyShowNumber;
    }

    public final boolean isFullQwertyShowNumber()
    {
        return fullQwertyShowNumber;
    }

    public final boolean isMultitouchEnabled()
    {
        return multitouchEnabled;
    }
}
