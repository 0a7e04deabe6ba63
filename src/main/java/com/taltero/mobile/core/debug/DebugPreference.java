/*
 * Holds one SharedPreferences entry in memory, with a kind fixed from its first value, and writes
 * edits back to the default SharedPreferences. setFromText parses text according to that kind,
 * updates the cached value and commits only when parsing succeeds. Boolean text is handed to
 * setBoolean, which writes and commits without any checks.
 */
package com.taltero.mobile.core.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class DebugPreference {
    final String key;
    Object value;
    final PreferenceType type;

    public DebugPreference(String key, Object value) {
        this.key = key;
        // The kind comes from the runtime class of the first value, so a null value makes
        // fromValue throw a NullPointerException. Later edits keep this kind even though the value
        // itself is replaced.
        this.type = PreferenceType.fromValue(value);
        this.value = value;
    }

    /**
     * Returns true only when the text was parsed and committed. If parsing fails, both the cached
     * value and the stored preference stay unchanged and the method returns false.
     */
    boolean setFromText(Context context, String string) {
        boolean isSaved = false;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        switch (this.type) {
            case INTEGER:
                try {
                    int i = Integer.parseInt(string);
                    this.value = i;
                    editor.putInt(this.key, i);
                    isSaved = true;
                } catch (NumberFormatException ignore) {
                }
                break;
            case LONG:
                try {
                    long i = Long.parseLong(string);
                    this.value = i;
                    editor.putLong(this.key, i);
                    isSaved = true;
                } catch (NumberFormatException ignore) {
                }
                break;
            case FLOAT:
                try {
                    float i = Float.parseFloat(string);
                    this.value = i;
                    editor.putFloat(this.key, i);
                    isSaved = true;
                } catch (NumberFormatException ignore) {
                }
                break;
            case BOOLEAN:
                // Only "true" or "false", in any letter case, is accepted. Boolean.parseBoolean
                // would otherwise turn any other text, such as "yes", into false.
                if ("true".equalsIgnoreCase(string) || "false".equalsIgnoreCase(string)) {
                    return setBoolean(context, Boolean.parseBoolean(string));
                }
                break;
            case STRING:
                this.value = string;
                editor.putString(this.key, string);
                isSaved = true;
                break;
            // An OBJECT entry cannot be set from text, so the method falls through and returns
            // false.
            default:
                /* do nothing */
                break;
        }

        // An editor is opened on every call but committed only when a case above staged a value.
        // commit writes synchronously before returning.
        if (isSaved) {
            editor.commit();
            return true;
        }
        return false;
    }

    boolean setBoolean(Context context, boolean selected) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        this.value = selected;
        editor.putBoolean(this.key, selected);
        editor.commit();
        return true;
    }
}
