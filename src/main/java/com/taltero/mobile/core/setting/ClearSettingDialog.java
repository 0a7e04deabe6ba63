/*
 * Confirmation preference that either resets all keyboard settings or clears AtokEngine's learning
 * data, chosen by the android:title resource it is declared with. ClearSettingDialogFragment calls
 * performReset when the dialog closes, and only a positive result acts. Each path reports success
 * or failure in a long toast on the application context. The settings reset also asks the control
 * panel, when one has been set, to finish and relaunch.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.CoreFactory;
import com.taltero.mobile.core.EngineConfig;
import com.taltero.mobile.core.PropertiesEngineConfig;
import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.welralin.atokmobile.service.R;

import java.io.IOException;
import java.io.InputStream;

/*
 * Clear setting dialog
 */
public final class ClearSettingDialog extends DialogPreference
{
    /**
     * Holds the declared title's resource id, or setting_reset_settings when the attribute is
     * absent. performReset compares it against the two reset titles, and any other id makes the
     * dialog do nothing.
     */
    private final int titleResId;

    private BaseAtokControlPanel controlPanel;

    public ClearSettingDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        titleResId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "title",
                R.string.setting_reset_settings
        );
    }
    public ClearSettingDialog(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        titleResId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "title",
                R.string.setting_reset_settings
        );
    }

    /**
     * Optional; if it stays null, the settings reset still runs but nothing is relaunched.
     */
    public void setControlPanel(BaseAtokControlPanel panel) {
        controlPanel = panel;
    }



    public void performReset(boolean positive)
    {
        if (positive)
        {
            final Context context = getContext();
            final Context appContext = context.getApplicationContext();
            if (titleResId == R.string.setting_reset_settings)
            {
                final int resultMessageId;
                if (KeyboardSettings.resetAllSettings(context))
                {
                    // CoreFactory.setUp runs only after a successful reset.
                    CoreFactory.setUp();
                    resultMessageId = R.string.message_done_reset_settings;
                }
                else
                {
                    resultMessageId = R.string.message_failed_reset_settings;
                }
                final Toast toast = Toast
                        .makeText(appContext, resultMessageId, Toast.LENGTH_LONG);
                toast.show();
                if (controlPanel != null) {
                    controlPanel.finishAndLaunch();
                }
            }
            else if (titleResId == R.string.setting_reset_learn)
            {
                int resultMessageId;
                try
                {
                    final EngineConfig engineConfig;
                    {
                        // The engine configuration is parsed from the raw atokengine resource. The
                        // stream is closed in finally whether or not parsing succeeds, and an
                        // IOException from parsing or closing leads to the failure toast.
                        final InputStream stream = context.getResources().openRawResource(R.raw.atokengine);
                        try
                        {
                            engineConfig = PropertiesEngineConfig.create(stream);
                        }
                        finally
                        {
                            stream.close();
                        }
                    }
                    final AtokEngine atokEngine = AtokEngine.getInstance();
                    atokEngine.open(context,engineConfig, AtokEngine.getCarrierType());
                    // close runs in finally, so the engine is closed even if clearing fails.
                    try
                    {
                        // clear learning data for each language
                        {
                            final AtokEngine.InputLanguage lang = atokEngine.getLanguage();
                            // A null language is treated as Japanese. The engine is switched to
                            // the other language and cleared, then switched back and cleared, so
                            // the data for both languages is removed and the engine ends on the
                            // language it started with; for example, starting in English clears
                            // Japanese first, then English.
                            final AtokEngine.InputLanguage currentLang = lang == null ? AtokEngine.InputLanguage.JAPANESE : lang;
                            if (AtokEngine.InputLanguage.ENGLISH == currentLang)
                            {
                                atokEngine.setLanguage(AtokEngine.InputLanguage.JAPANESE);
                            }
                            else
                            {
                                atokEngine.setLanguage(AtokEngine.InputLanguage.ENGLISH);
                            }
                            atokEngine.clearLearningData();
                            atokEngine.setLanguage(currentLang);
                            atokEngine.clearLearningData();
                        }
                    }
                    finally
                    {
                        atokEngine.close();
                    }
                    // Any IOException before this line skips the history delete and shows the
                    // failure message.
                    InputHistory.delete(appContext);

                    resultMessageId = R.string.message_done_reset_learn;
                }
                catch (IOException e)
                {
                    resultMessageId = R.string.message_failed_reset_learn;
                }
                final Toast toast = Toast
                        .makeText(appContext, resultMessageId, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
