/*
 * Shows the license text and records the user's answer in the prefname_eternal shared preferences
 * under the pref_allowtouse key. Agreeing stores 2, closes the screen and asks the running input
 * method service to show its input view. Refusing stores 0 only when an input method is enabled
 * and a service instance exists, after switching to a default input method. Otherwise it just
 * closes.
 */
package com.taltero.mobile.core.common;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.util.List;

/**
 * a {@link android.app.Activity} to show ATOK License.
 */
public class LicenseActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Keeps the soft keyboard hidden while the license is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        TextView text_view = (TextView) findViewById(R.id.LicenceAgreement);
        String license = StringUtils.loadRawText(getApplicationContext(), R.raw.atok_lic);
        text_view.setText(license);
        // Clearing ellipsize stops long license text from being cut off with an ellipsis.
        text_view.setEllipsize(null);


        Button Agree_button = (Button) findViewById(R.id.Agree);
        Agree_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                        getString(R.string.prefname_eternal), MODE_PRIVATE);

                Editor editor = prefs.edit();
                editor.putInt(getString(R.string.pref_allowtouse), 2);
                // commit writes synchronously, so the value is stored before finish and before the
                // service call below.
                editor.commit();

                finish();

                BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
                service.showSoftInputIfNeeded();
            }
        });

        Button Not_Agree_button = (Button) findViewById(R.id.NotAgree);
        Not_Agree_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager)getSystemService(
                        INPUT_METHOD_SERVICE);
                List<InputMethodInfo> ime_list = imm.getEnabledInputMethodList();

                // Both the list check and the null check must pass for the switch and the write of
                // 0. If either fails, the stored value is left unchanged and the screen only
                // closes.
                if (ime_list.size() > 0)
                {
                    BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();

                    if (service != null)
                    {
                        DeviceUtils.switchToDefaultInputMethod(ime_list, service);

                        // The refusal writes 0 under the same key that agreement sets to 2.
                        String prefKey = getString(R.string.pref_allowtouse);

                        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                                getString(R.string.prefname_eternal), MODE_PRIVATE);
                        Editor editor = prefs.edit();
                        editor.putInt(prefKey, 0);
                        editor.commit();
                    }
                }
                finish();
            }
        });
    }
}
