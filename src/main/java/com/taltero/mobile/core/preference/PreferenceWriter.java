/*
 * Writes to the application's default SharedPreferences through one editor held per instance, with
 * keys taken from string resource ids. The put methods only stage changes, and nothing is stored
 * until commitChanges commits synchronously. Each static helper creates a writer, stages one value
 * and commits it, and clearAll removes every key.
 */
package com.taltero.mobile.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public final class PreferenceWriter {
    private final Resources resources;
    private final SharedPreferences.Editor editor;

    public PreferenceWriter(Context context) {
        resources = context.getResources();
        editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
    }

    public void putBoolean(int resId, boolean value) {
        editor.putBoolean(resources.getString(resId), value);
    }

    public void putString(int resId, String value) {
        editor.putString(resources.getString(resId), value);
    }

    public void putInt(int resId, int value) {
        editor.putInt(resources.getString(resId), value);
    }

    /**
     * Values staged after this call go into the same editor and need another commitChanges to be
     * stored.
     */
    public void commitChanges() {
        editor.commit();
    }

    static public void setBoolean(Context context, int resId, boolean value) {
        PreferenceWriter writer = new PreferenceWriter(context);
        writer.putBoolean(resId, value);
        writer.commitChanges();
    }

    static public void setInt(Context context, int resId, int value) {
        PreferenceWriter writer = new PreferenceWriter(context);
        writer.putInt(resId, value);
        writer.commitChanges();
    }

    static public void setString(Context context, int resId, String value) {
        PreferenceWriter writer = new PreferenceWriter(context);
        writer.putString(resId, value);
        writer.commitChanges();
    }

    static public boolean clearAll(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
            context.getApplicationContext());
        // Returns commit()'s result, which is true only when the cleared state was written to
        // storage.
        return prefs.edit().clear().commit();
    }
}
