/*
 * Picks the active keyboard theme from saved preferences. One lazily created instance keeps that
 * theme, a cached list of built-in themes and a transparent theme. selectTheme reads the series
 * and index, may swap in a TransparentTheme for floating transparent keyboards, falls back to a
 * SkinTheme when the index is 0, and then initialises the result. The save methods write the
 * preferences that selectTheme later reads. The theme list is built for one series at a time and
 * rebuilt when the other series is requested.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.welralin.atokmobile.service.R;

public final class ThemeManager {
    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static ThemeManager instance = null;
    private ThemeBase currentTheme;
    /**
     * Holds one series at a time. It is rebuilt whenever a caller asks for a series that differs
     * from what its first element reports through isDarkTheme.
     */
    private ThemeBase[] themeCache;

    /**
     * Kept across selectTheme calls, so the transparent theme is reused while the dark flag stays
     * the same.
     */
    private ThemeBase customTheme;

    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    private ThemeManager() {
    }

    public ThemeBase selectTheme(Context context) {
        ThemeBase selectedTheme;
        // Releases the previous theme first. The same object can come back below, from the cache
        // or from customTheme, and is then initialised again at the end.
        releaseCurrent();
        PreferenceReader pref = new PreferenceReader(context);

        int themeIndex = 0;
        boolean darkTheme = false;

        // The theme type defaults to 1 when unset, and any type other than 1 counts as dark. For
        // example, type 2 with pref_new_theme 3 gives index 3 in the dark list.
        if (pref.getIntParsed(R.string.pref_set_theme_type, 1) == 1) {
            themeIndex = pref.getIntParsed(R.string.pref_theme, 1);
        } else {
            themeIndex = pref.getIntParsed(R.string.pref_new_theme, 1);
            darkTheme = true;
        }

        //--縦横それぞれのフローティングキーボード設定と、透過設定を取得
        boolean useTransparentKbdOnlyTheme = false;
        Configuration config = context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The floating keyboard setting counts only for the current orientation, and only when
            // DeviceUtils.isBeforeHoneycomb is false.
            useTransparentKbdOnlyTheme = pref.getBoolean(R.string.pref_sip_floating_kbd_port, false) && !DeviceUtils.isBeforeHoneycomb();
        } else {
            useTransparentKbdOnlyTheme = pref.getBoolean(R.string.pref_sip_floating_kbd_land, false) && !DeviceUtils.isBeforeHoneycomb();
        }

        boolean isTransparentKbd = pref.getBoolean(R.string.pref_sip_transparent_kbd, false);
        boolean isTransparentEntire = pref.getBoolean(R.string.pref_sip_transparent_entire, true);

        // The transparent theme needs all three conditions: floating in this orientation,
        // transparent keyboard on, and whole-screen transparency off (which defaults to true).
        if (useTransparentKbdOnlyTheme && isTransparentKbd && !isTransparentEntire) {
            if (customTheme == null) {
                customTheme = new TransparentTheme(darkTheme);
            } else if(darkTheme != customTheme.isDarkTheme()) {
                customTheme = new TransparentTheme(darkTheme);
            }
            currentTheme = customTheme;
        } else {
            selectedTheme = getThemeByIndex(themeIndex, darkTheme);
            currentTheme = selectedTheme;
        }

        // インデックス0のときは保存されたカスタムテーマ名から読み込む
        if (currentTheme == null) {
            String customThemeName=  pref.getString("custom_theme_name", "");
            currentTheme = new SkinTheme(customThemeName);
        }

        currentTheme.initResources(context);

        return currentTheme;
    }

    public ThemeBase getCurrentTheme() {
        return currentTheme;
    }

    public void releaseCurrent() {
        // The reference is kept, so getCurrentTheme still returns the released theme until
        // selectTheme replaces it.
        if (currentTheme != null) {
            currentTheme.release();
        }
    }

    ThemeBase getThemeByIndex(int index, boolean newTheme) {
        ThemeBase theme = null;

        // Drops the cache when it holds the other series, so loadThemes rebuilds it for newTheme.
        if (themeCache != null && newTheme != themeCache[0].isDarkTheme()) {
            themeCache = null;
        }
        ThemeBase[] list = loadThemes(newTheme);
        // The index is 1-based. With the 8-entry non-night list, 5 gives list[4], which is
        // YellowTheme. 0 leaves null so the caller loads a skin, and 9 or a negative value gives a
        // new GrayImageTheme.
        if (index > 0 && index <= list.length) {
            theme = list[index - 1];
        } else if (index != 0) {
            theme = new GrayImageTheme();
        }
        return theme;
    }

    /**
     * テーマ一覧を取得して、配列で返す。
     * すでに読み込みされていて、別のテーマモードのものを読み込むときは再読み込みする。
     *
     * @param night 新テーマ系列かどうか
     * @return テーマの配列
     */
    ThemeBase[] getThemeList(boolean night, Context context) {
        ThemeBase[] tArray = null;

        if (themeCache != null && night != themeCache[0].isDarkTheme()) {
            themeCache = null;
        }
        ThemeBase[] list = loadThemes(night);
        int len = list.length;
        tArray = new ThemeBase[len];
        // This is a shallow copy: callers may reorder or replace entries without touching the
        // cache, but the theme objects themselves are shared.
        System.arraycopy(list, 0, tArray, 0, len);

        return tArray;
    }

    int getThemeCount(boolean night) {
        // Clears the cache when it holds the other series, so the length matches night.
        if (themeCache != null && night != themeCache[0].isDarkTheme()) {
            themeCache = null;
        }
        return loadThemes(night).length;
    }

    /**
     * 設定されたテーマインデックスを保存する。
     *
     * @param index テーマのインデックス
     */
    void saveThemeIndex(int index, Context context, boolean dark) {
        // The light series is the default, using pref_theme with type 1. Dark switches to
        // pref_new_theme with type 2, matching the test in selectTheme.
        int theme = R.string.pref_theme;
        int themeType = 1;//設定モード値
        if (dark) {
            theme = R.string.pref_new_theme;
            themeType = 2;
        }

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // Values are written as strings. For example, index 4 with dark true stores "4" under
        // pref_new_theme and "2" as the type.
        editor.putString(context.getResources().getString(theme), Integer.toString(index));
        editor.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(themeType));
        // commit writes synchronously, so a selectTheme call right after this sees the new values.
        editor.commit();
    }
	
    void saveCustomTheme(String customThemeName, Context context, boolean dark) {
        int theme = R.string.pref_theme;
        int themeType = 1;//設定モード値
        if (dark) {
            theme = R.string.pref_new_theme;
            themeType = 2;
        }

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // An index of "0" makes getThemeByIndex return null, so selectTheme builds a SkinTheme
        // from custom_theme_name.
        editor.putString(context.getResources().getString(theme), "0");
        editor.putString("custom_theme_name", customThemeName);
        editor.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(themeType));
        
        editor.commit();
    }
	

    /**
     * テーマの配列を読み込む。
     *
     * @param night 新テーマ系列かどうか
     * @return テーマの配列
     */
    private ThemeBase[] loadThemes(boolean night) {
        // Builds the list only when the cache is null, so callers clear it first when the series
        // changes. The night list has 9 entries and the other has 8. Preference index k+1 maps to
        // element k.
        if (themeCache == null) {
            if (night) {
                themeCache = new ThemeBase[]{
                        new LightGreyTheme(),
                        new BlueGreyTheme(),
                        new IndigoTheme(),
                        new PinkTheme2(),
                        new TealTheme(),
                        new AmberTheme(),
                        new GreyTheme(),
                        new Custom1Theme(),
                        new Custom2Theme()
                };
            } else {
                themeCache = new ThemeBase[]{
                        new DefaultTheme(),
                        new NavyTheme(),
                        new PinkTheme(),
                        new GreenTheme(),
                        new YellowTheme(),
                        new DarkTheme(),
                        new CustomTheme1(),
                        new CustomTheme2()
                };
            }
        }
        return themeCache;
    }
}
