/*
 * Drives the keyboard service through the ImeDriver rule under Robolectric and checks which screen
 * each start or key opens, read from the application's record of started activities. Focusing a
 * text field is the step that triggers a launch, so each test creates the service, then focuses,
 * then inspects the next started intent. The agreement outcome is read back from the private
 * "eternal" preferences, where the licence screen stores an integer. The licence check only runs
 * once that stored value shows the agreement was accepted.
 */
package com.taltero.mobile.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.common.LicenseActivity;
import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.dialog.AtokDialogActivity;
import com.taltero.mobile.core.dialog.LvlDialogType;
import com.taltero.mobile.core.dictionary.WordRegister;
import com.welralin.atokmobile.service.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The screens the keyboard opens: word registration, the licence agreement and the licence failure. */
@RunWith(RobolectricTestRunner.class)
public class ImeLaunchTest {

    @Rule
    public final ImeDriver ime = new ImeDriver();

    /**
     * Takes the oldest not yet read intent from the application shadow, so successive calls see
     * successive launches; Robolectric returns null when nothing was started.
     */
    private Intent nextStarted() {
        return shadowOf(ime.app).getNextStartedActivity();
    }

    /**
     * Reads the agreement state the licence screen stores. The value is -1 when it was never
     * written; these tests expect 2 after agreeing and 0 after declining.
     */
    private int allowToUse() {
        SharedPreferences eternal = ime.app.getSharedPreferences(ime.app.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
        return eternal.getInt(ime.app.getString(R.string.pref_allowtouse), -1);
    }

    @Test
    public void wordRegisterKeyOpensTheDictionaryRegistration() {
        // The service is created with the agreement already accepted. The test expects code -72 to
        // start the word registration screen.
        ime.create(true).focusText().send(-72);
        assertEquals(WordRegister.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void firstStartShowsTheAgreementThenTheRefusedLicenceHidesTheKeyboard() {
        ime.create(false).focusText();
        Intent eula = nextStarted();
        assertEquals(LicenseActivity.class.getName(), eula.getComponent().getClassName());
        // While the agreement is pending, the keyboard view stays hidden and input is blocked.
        assertFalse(ime.service.isInputViewShown());
        assertTrue(ime.service.isInputBlocked());

        // The screen is built from the very intent the service started, so it sees the extras the
        // service put in.
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class, eula).setup().get();
        assertEquals(StringUtils.loadRawText(ime.app, R.raw.atok_lic),
                ((TextView) screen.findViewById(R.id.LicenceAgreement)).getText().toString());
        screen.findViewById(R.id.Agree).performClick();
        // Agreeing stores 2 before the screen finishes, which lets the next focus pass on to the
        // licence check.
        assertEquals(2, allowToUse());
        assertTrue(screen.isFinishing());

        // Agreed, the next start passes on to the licence check, which the server refuses.
        ime.focusText();
        Intent failure = nextStarted();
        assertEquals(AtokDialogActivity.class.getName(), failure.getComponent().getClassName());
        // The "key_type" extra selects which dialog the dialog activity shows.
        assertEquals(LvlDialogType.LVL, failure.getSerializableExtra("key_type"));
        // Setup creates the dialog, so its message can be read from the latest dialog.
        Robolectric.buildActivity(AtokDialogActivity.class, failure).setup();
        assertEquals(ime.app.getString(R.string.dialog_message_fail_verification),
                Screens.message(ShadowDialog.getLatestDialog()));
        assertFalse(ime.service.isInputViewShown());
        assertTrue(ime.service.isInputBlocked());
    }

    @Test
    public void declinedAgreementSwitchesToAnotherKeyboard() {
        ime.create(false).focusText();
        // Two input methods are enabled, this package's and another. Declining must switch to the
        // one that is not this package's.
        shadowOf((InputMethodManager) ime.app.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(Arrays.asList(
                new InputMethodInfo(ime.app.getPackageName(), "com.welralin.atokmobile.service.AtokInputMethodService", "ours", null),
                new InputMethodInfo("org.example.other", "org.example.other.OtherIme", "other", null)));
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class, nextStarted()).setup().get();
        screen.findViewById(R.id.NotAgree).performClick();
        // The driver records system calls as text, with the component in short "package/.Class"
        // form.
        assertTrue(ime.systemCalls.contains("setInputMethod org.example.other/.OtherIme"));
        assertEquals(0, allowToUse());
        assertTrue(screen.isFinishing());
    }
}
