/*
 * Runs TutorialActivity under Robolectric while faking the enabled input methods through the
 * InputMethodManager shadow and the default one through Settings.Secure. The tests cover the
 * activation-only guide, the full tutorial's confirmation on back, the licence check of the first
 * step, and EnableService reopening the tutorial once the keyboard is enabled. The finished flag
 * is read from the preferences file named prefname_eternal, which the guide's end and the
 * confirmed back both set.
 */
package com.taltero.mobile.core.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.dialog.AtokDialogActivity;
import com.taltero.mobile.core.dialog.LvlDialogType;
import com.welralin.atokmobile.service.AtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void setImeEnabled(boolean enabled) {
        // Enabled means a one-entry list naming this package's AtokInputMethodService; disabled
        // means an empty list.
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(enabled ? Collections.singletonList(new InputMethodInfo(
                        app.getPackageName(), AtokInputMethodService.class.getName(), "ime", null))
                        : Collections.<InputMethodInfo>emptyList());
    }

    private void setDefaultIme(String id) {
        // Takes an id in package/class form, as the one set when the keyboard is picked.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
    }

    private static String stepText(TutorialActivity activity) {
        // Reads the current step's text from the first child of the scroll view's first child, so
        // it depends on that layout's nesting.
        ViewGroup scroll = (ViewGroup) activity.findViewById(R.id.viewHolerScroll);
        return ((TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void activationGuideWalksFromSettingsThroughPickerToDone() {
        setImeEnabled(false);
        // Another input method as default keeps the guide from counting the keyboard as picked.
        setDefaultIme("com.example.other/.Ime");
        // only_activate starts the guide at the open-language step, while the full tutorial starts
        // at the ATOK menu step.
        Intent intent = new Intent(app, TutorialActivity.class).putExtra("only_activate", true);
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        TutorialActivity activity = controller.get();

        // The re-enable notice: "don't show again" turns the notification off.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) notice.findViewById(R.id.checkbox)).setChecked(true);
        // Confirming with the checkbox set is what writes pref_revert_show_notify as false.
        Screens.press(notice, AlertDialog.BUTTON_POSITIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.pref_revert_show_notify), true));

        // Step 1 opens the input method settings and starts the watcher service.
        assertEquals(app.getString(R.string.tutorial_open_language_text), stepText(activity));
        activity.findViewById(R.id.next).performClick();
        // Next both opens the input method settings and starts EnableService.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(EnableService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Back from the settings with the keyboard enabled: step 2 opens the picker.
        setImeEnabled(true);
        // Runs the lifecycle as a return from the settings app; on resume the activity sees the
        // keyboard enabled and moves to the picker step.
        controller.pause().stop().restart().resume();
        assertEquals(app.getString(R.string.tutorial_show_im_text), stepText(activity));
        activity.findViewById(R.id.next).performClick();

        // The keyboard picked as the default: the tutorial ends and records that.
        setDefaultIme(app.getPackageName() + "/" + AtokInputMethodService.class.getName());
        // The picker closing gives focus back; idling then runs the work the focus change posts.
        activity.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertTrue(app.getSharedPreferences(app.getString(R.string.prefname_eternal), Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.pref_tutorial_finish), false));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.press(done, AlertDialog.BUTTON_POSITIVE);
        // The done dialog's positive button finishes the activity.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void fullTutorialStartsAtTheFirstStepAndBackAsksBeforeLeaving() {
        setImeEnabled(false);
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(app, TutorialActivity.class)).setup();
        TutorialActivity activity = controller.get();
        assertEquals(app.getString(R.string.tutorial_atok_menu_text), stepText(activity));

        // Back on the full tutorial asks first; confirming both finishes and marks the tutorial
        // finished.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(app.getSharedPreferences(app.getString(R.string.prefname_eternal), Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.pref_tutorial_finish), false));
        controller.pause().stop().destroy();
    }

    @Test
    public void firstStepRunsTheLicenceCheckAndShowsItsRefusal() {
        setImeEnabled(false);
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(app, TutorialActivity.class)).setup();
        TutorialActivity activity = controller.get();
        activity.findViewById(R.id.next).performClick();
        // Next on the first step shows no dialog of its own; the licence refusal comes as an
        // AtokDialogActivity started with the LVL type, and the step stays put.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent failure = shadowOf(activity).getNextStartedActivity();
        assertEquals(AtokDialogActivity.class.getName(), failure.getComponent().getClassName());
        assertEquals(LvlDialogType.LVL, failure.getSerializableExtra("key_type"));
        assertEquals(app.getString(R.string.tutorial_atok_menu_text), stepText(activity));
        controller.pause().stop().destroy();
    }

    @Test
    public void enableServiceReopensTheTutorialOnceTheKeyboardIsEnabled() throws Exception {
        setImeEnabled(true);
        ServiceController<EnableService> controller = Robolectric.buildService(EnableService.class).create();
        // Waits until the service stops itself, which it does after starting the tutorial because
        // the keyboard is already enabled.
        Screens.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
