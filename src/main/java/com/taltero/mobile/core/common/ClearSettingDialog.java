/*
 * Provides a preference dialog that runs one of two destructive resets when the user confirms,
 * choosing which by the title resource id read from its XML attributes. Confirming the
 * reset-settings title clears every stored preference through Settings.resetSettings, then
 * restarts the control panel if one was supplied through setControlPanel. Confirming the
 * reset-learn title loads the dictionary from a raw resource, opens the shared AtokEngine, clears
 * learning for Japanese and English, closes the engine and deletes the history file. Each path
 * reports its outcome with a long toast shown on the application context.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.ControlPanelActivityHolder;
import com.taltero.mobile.core.DictionaryData;
import com.taltero.mobile.core.DictionaryLoader;
import com.taltero.mobile.core.Language;
import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.welralin.atokmobile.service.R;

import java.io.IOException;
import java.io.InputStream;

public final class ClearSettingDialog extends DialogPreference
{
    /**
     * The title id doubles as the action selector in onDialogClosed, so it must equal one of the
     * two reset strings for the dialog to do anything.
     */
    private final int titleResId;
    private BaseAtokControlPanel controlPanel;

    public ClearSettingDialog(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // If the title attribute is absent or is not a resource reference, the reset-settings id
        // is used, so the dialog then clears preferences.
        titleResId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android",
                "title",
                R.string.setting_reset_settings);
    }

    public ClearSettingDialog(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        titleResId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android",
                "title",
                R.string.setting_reset_settings);
    }

    /**
     * This is optional. Without it, a settings reset still clears the store and shows its toast,
     * but no panel is restarted.
     */
    public final void setControlPanel(final BaseAtokControlPanel cp)
    {
        controlPanel = cp;
    }

    @Override
    protected final void onDialogClosed(final boolean positiveResult)
    {
        // A cancelled or negative close does nothing at all.
        if (positiveResult)
        {
            final Context context = getContext();
            final Context globalContext = context.getApplicationContext();

            // A title id that matches neither reset string falls through both branches and does
            // nothing.
            if (titleResId == R.string.setting_reset_settings)
            {
                Toast.makeText(
                        globalContext,
                        Settings.resetSettings(context)
                            ? R.string.message_done_reset_settings
                            : R.string.message_failed_reset_settings,
                            Toast.LENGTH_LONG)
                            .show();
                if (controlPanel != null)
                {
                    // Restart the control panel so that it shows the cleared settings
                    final BaseAtokControlPanel panel = controlPanel;
                    panel.finish();
                    final Class<?> activityClass = ControlPanelActivityHolder.controlPanelActivity;
                    final Intent intent = new Intent(panel.getApplicationContext(), activityClass);
                    // CLEAR_TOP clears activities above an existing panel instance in the task, so
                    // the started panel reads the now-empty preferences.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    panel.startActivity(intent);
                }
            }
            else if (titleResId == R.string.setting_reset_learn)
            {
                try
                {
                    DictionaryData data;

                    // The engine can only be opened with dictionary data, so the dictionary is
                    // loaded first. The finally block closes the stream even when loading throws.
                    InputStream inputStream = context.getResources().openRawResource(R.raw.atokengine);
                    try
                    {
                        data = DictionaryLoader.load(inputStream);
                    }
                    finally
                    {
                        inputStream.close();
                    }
                    AtokEngine engine = AtokEngine.getInstance();
                    engine.open(context, data);
                    try
                    {
                        // A null language is treated as Japanese. Learning is cleared once in the
                        // other language and once in the current one, leaving the engine on its
                        // starting language. Example: English switches to Japanese, clears, then
                        // switches back to English and clears.
                        Language lang = engine.getLanguage();
                        if (lang == null)
                        {
                            lang = Language.JAPANESE;
                        }
                        if (Language.ENGLISH == lang)
                        {
                            engine.setLanguage(Language.JAPANESE);
                        }
                        else
                        {
                            engine.setLanguage(Language.ENGLISH);
                        }
                        AtokEngine.clearLearning();
                        engine.setLanguage(lang);
                        AtokEngine.clearLearning();
                    }
                    finally
                    {
                        // Closing in finally releases the engine even if a language switch or
                        // clear throws.
                        engine.close();
                    }
                    // The result of deleteFile is ignored, so the success toast appears whether or
                    // not the history file existed.
                    globalContext.deleteFile("history.dat");
                    Toast.makeText(
                            globalContext,
                            R.string.message_done_reset_learn,
                            Toast.LENGTH_LONG)
                            .show();
                }
                catch (final IOException e)
                {
                    // Only an IOException from loading the dictionary or closing its stream
                    // reaches this branch. Other exceptions propagate out of the dialog callback.
                    Toast.makeText(
                            globalContext,
                            R.string.message_failed_reset_learn,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }
}
