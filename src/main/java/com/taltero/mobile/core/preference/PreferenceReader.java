/*
 * Reads values from the application's default SharedPreferences, looking up keys by string
 * resource id so callers pass R.string ids instead of literal keys. getString is the one method
 * that takes a raw key. getIntParsed handles integers stored as text, and readIntSetting wraps it
 * for one-off reads.
 */
package com.taltero.mobile.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.LogGuard;

public class PreferenceReader {
    private final Resources resources;
    private final SharedPreferences prefs;

    public PreferenceReader(Context context) {
        resources = context.getResources();
        // Preferences come from the application context, while key strings are resolved through
        // the given context's resources.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public boolean getBoolean(int resId, boolean defaultValue) {
        return prefs.getBoolean(resources.getString(resId), defaultValue);
    }

    public int getInt(int resId, int defaultValue) {
        return prefs.getInt(resources.getString(resId), defaultValue);
    }

    public long getLong(int resId, long defaultValue) {
        return prefs.getLong(resources.getString(resId), defaultValue);
    }

    public float getFloat(int resId, float defaultValue) {
        return prefs.getFloat(resources.getString(resId), defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * For example, a stored "12" returns 12. An empty string or a missing key keeps the default.
     * "1x" fails to parse, is reported to LogGuard and returns the default. A value that is not a
     * string makes getString throw ClassCastException, which also yields the default.
     */
    public int getIntParsed(int resId, int defaultValue) {
        try {
            String stringValue = prefs.getString(resources.getString(resId), "");
            try {
                if (stringValue.length() > 0) {
                    defaultValue = Integer.parseInt(stringValue);
                }
            } catch (NumberFormatException e) {
                LogGuard.checkObjectThrowableDebug(this, "parseAsInt : " + stringValue, e);
            }
        } catch (ClassCastException e) {
            // the stored value is not a string; the default is used
        }

        return defaultValue;
    }

    static public int readIntSetting(Context context, int resId,
                                     int defaultValue) {
        PreferenceReader reader = new PreferenceReader(context);
        return reader.getIntParsed(resId, defaultValue);
    }
}
