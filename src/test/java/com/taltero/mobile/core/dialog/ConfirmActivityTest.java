/*
 * Checks that ConfirmActivity shows a ConfirmDialogFragment whose kind comes from the
 * "confirm_type" extra. Pressing positive on a WEB confirmation starts an activity whose data is
 * the "confirm_url" extra. Pressing negative on an APP confirmation starts nothing. The activity
 * finishes in both cases.
 */
package com.taltero.mobile.core.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.taltero.mobile.core.Screens;
import com.welralin.atokmobile.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfirmActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Finds the fragment by its tag and casts its dialog to the support AlertDialog; the cast
     * fails if the fragment shows any other kind of dialog.
     */
    private AlertDialog dialogOf(ConfirmActivity activity) {
        return (AlertDialog) ((ConfirmDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ConfirmDialogFragment")).getDialog();
    }

    @Test
    public void confirmingAWebPageOpensIt() {
        Intent intent = new Intent(app, ConfirmActivity.class)
                .putExtra("confirm_type", ConfirmDialogFragment.ConfirmType.WEB)
                .putExtra("confirm_url", "https://example.com/help");
        ConfirmActivity activity = Robolectric.buildActivity(ConfirmActivity.class, intent).setup().get();
        AlertDialog dialog = dialogOf(activity);
        // The title is read from appcompat's alertTitle view, where the support AlertDialog puts
        // its title.
        assertEquals(app.getString(R.string.confirm_dialog_external_web_title),
                ((android.widget.TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        Screens.press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The started intent's data string must equal the URL extra exactly.
        assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decliningAnAppLaunchOpensNothing() {
        Intent intent = new Intent(app, ConfirmActivity.class)
                .putExtra("confirm_type", ConfirmDialogFragment.ConfirmType.APP);
        ConfirmActivity activity = Robolectric.buildActivity(ConfirmActivity.class, intent).setup().get();
        Screens.press(dialogOf(activity), AlertDialog.BUTTON_NEGATIVE);
        // A null here means no activity start of any kind was recorded, not only that no browser
        // was opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
