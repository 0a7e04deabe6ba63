/*
 * Hosts the settings screens of the input method in a themed activity with a toolbar, swapping
 * AtokControlPanelFragment instances in one content frame. Nested preference screens and other
 * fragments replace the current one and add back-stack entries. A new intent resets the back
 * stack. Leaving the activity asks a running input method service to reload its settings, and
 * returning with a different theme rebuilds the activity.
 */
package com.taltero.mobile.core.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.taltero.mobile.core.apptheme.ThemedPreferenceActivityAppCompat;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.CoreFactory;
import com.welralin.atokmobile.service.R;

public class BaseAtokControlPanel extends ThemedPreferenceActivityAppCompat implements
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.base_atok_control_panel);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // On a fresh start only; after recreation the fragment manager restores the fragment it
        // already held.
        if (state == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("BaseAtokControlPanelFragment");

            if (fragment == null) {
                fragment = new AtokControlPanelFragment();
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment, "BaseAtokControlPanelFragment");
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Theme objects are compared by reference, and any difference from ThemeStyle.current
        // rebuilds the activity so the new theme applies.
        if (isThemeChanged()) {
            recreate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running service rereads settings the user may have changed; with no service instance
        // nothing is refreshed.
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        if (service != null) {
            LogGuard.checkObjectWarn(this, "save");
            service.refreshSettings();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogGuard.checkObjectWarn("ControlPanel", "onNewIntent");
        super.onNewIntent(intent);
        // Flag 1 is POP_BACK_STACK_INCLUSIVE; with a null name it clears every entry, so the panel
        // starts again at its root screen.
        getSupportFragmentManager().popBackStack(null, 1);

        Fragment fragment = new AtokControlPanelFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, "BaseAtokControlPanelFragment");
        transaction.commit();

        // Any non-null atcf extra finishes this activity and starts CoreFactory.controlPanelClass
        // afresh.
        String startPrefsBase = intent.getStringExtra("atcf");
        if (startPrefsBase != null) {
            finishAndLaunch();
        }
    }

    private boolean isThemeChanged() {
        return getThemeHelper() != ThemeStyle.current(this);
    }

    /**
     * finishして設定画面を起動し直す
     */
    public void finishAndLaunch() {
        finish();
        startActivityWithFlags(CoreFactory.controlPanelClass);
    }

    /**
     * Activityを起動する。
     *
     * @param cls 起動するActivityのClass
     */
    private void startActivityWithFlags(final Class<?> cls) {
        Intent intent = new Intent(getApplicationContext(), cls);
        // CLEAR_TOP removes activities above an existing instance of the target in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * A new fragment receives the tapped screen's key under the library's preference-root
     * argument, so its onCreatePreferences builds only that subtree. The back-stack entry named by
     * the key lets Back return to the parent screen, and returning true marks the navigation done.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
            PreferenceScreen preferenceScreen) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new AtokControlPanelFragment();
        Bundle args = new Bundle();
        args.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT",
                preferenceScreen.getKey());
        fragment.setArguments(args);
        transaction.replace(R.id.content_frame, fragment, preferenceScreen.getKey());
        transaction.addToBackStack(preferenceScreen.getKey());
        transaction.commit();
        return true;
    }

    /**
     * Uses an unnamed back-stack entry, so popBackStack or Back brings back the previous screen.
     */
    public void showFragment(final Fragment fragment, String key) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, key);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }

}
