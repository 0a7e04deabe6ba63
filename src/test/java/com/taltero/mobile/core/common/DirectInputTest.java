package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.service.ImeDriver;
import com.welralin.atokmobile.service.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Direct input (-82): the list of replace apps, the own contact picker, the text coming back. */
@RunWith(RobolectricTestRunner.class)
public class DirectInputTest {

    @Rule
    public final ImeDriver ime = new ImeDriver();

    /** Presses the direct-input key of the next-keyboard list; returns the list screen it opens. */
    private ActivityController<AtokDirect> openDirectInput() {
        // The menu-type setting is stored before the keyboard is created and focused; the -78 tap
        // then opens the popup that holds -82.
        ime.setting(R.string.pref_kbd_menu_type, "1");
        ime.create(true).focusText();
        ime.tapCode(-78).pressPopupKey(-82);
        // The screen is built from the very intent the keyboard started, so it receives whatever
        // extras the keyboard put in it.
        Intent intent = shadowOf(ime.app).getNextStartedActivity();
        assertEquals(AtokDirect.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AtokDirect.class, intent).setup();
    }

    /** The editor gets the focus back and the keyboard shows on it again. */
    private void backToTheEditor() throws Exception {
        ime.refocus();
        // The returned text is committed on a timer 300 ms after the editor comes back.
        Screens.waitFor(() -> ime.text().length() > 0);
    }

    /** Waits for the activity to start one for its result with the action given. */
    private static Intent awaitStarted(Activity activity, String action) throws Exception {
        // A one-element array lets the lambda hand the matching intent back, since it cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        Screens.waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next;
            // Each call takes one queued start off the list, so starts with other actions are
            // dropped; when the list is empty the lambda returns false and waitFor runs the looper
            // and asks again.
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (action.equals(next.intent.getAction())) {
                    started[0] = next.intent;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    private static void click(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        // Idling runs the work the click posted to the main looper before the test reads what it
        // caused.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void replaceAppChosenFromTheListReturnsItsTextIntoTheEditor() throws Exception {
        // A minimal ResolveInfo, with package, class and label, registered for AtokDirect's
        // replace intent so the package manager lists it as a replace app.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.replace";
        app.activityInfo.name = "org.example.replace.Upper";
        app.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = app.activityInfo.packageName;
        app.activityInfo.nonLocalizedLabel = "Upper";
        shadowOf(ime.app.getPackageManager()).addResolveInfoForIntent(AtokDirect.createReplaceIntent(), app);

        ActivityController<AtokDirect> direct = openDirectInput();
        ListView list = direct.get().findViewById(com.welralin.atokmobile.service.R.id.MushroomList);
        // Two rows: row 0 is the contact picker entry, which is also the only row when no replace
        // app is registered, and row 1 is the registered app.
        assertEquals(2, list.getAdapter().getCount());
        click(list, 1);
        Intent request = shadowOf(direct.get()).getNextStartedActivityForResult().intent;
        assertEquals("org.example.replace.Upper", request.getComponent().getClassName());
        // The replace app answers with its text under the replace_key extra, and the direct screen
        // finishes once it has the result.
        shadowOf(direct.get()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("replace_key", "\u4e9c"));
        assertTrue(direct.get().isFinishing());

        backToTheEditor();
        assertEquals("\u4e9c", ime.text());
    }

    @Test
    public void historyLaunchWithAnIndexPastTheHistoryClosesTheScreen() throws Exception {
        // With the history emptied, index 0 lies past its end, so the screen has nothing to launch
        // and must close.
        AtokDirect.history.clear(); // a restarted process: nothing has loaded the history yet
        Intent intent = new Intent(ime.app, AtokDirect.class).putExtra("replace_key", "x").putExtra("index_key", 0);
        ActivityController<AtokDirect> direct = Robolectric.buildActivity(AtokDirect.class, intent).setup();
        Screens.waitFor(() -> direct.get().isFinishing());
        // Nothing was started for a result: the screen finished without opening a replace app.
        assertEquals(null, shadowOf(direct.get()).getNextStartedActivityForResult());
    }

    /** Stand-in for the system's contacts provider: one contact with a phone number. */
    public static final class ContactsStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers by URI path. A contacts query gets one contact, id 1, with HAS_PHONE_NUMBER
            // "1". A phones query gets one number. Any other query gets an empty cursor with
            // address and email columns, so those lookups find nothing.
            String path = uri.getPath();
            if (path.startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[] {1, "\u5c71\u7530\u592a\u90ce", "1"});
                return c;
            }
            if (path.startsWith("/data/phones")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
                c.addRow(new Object[] {"03-1234-5678"});
                return c;
            }
            return new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                    ContactsContract.CommonDataKinds.Email.ADDRESS});
        }

        @Override
        public String getType(Uri uri) {
            // The tests only query this provider; the write methods and getType return empty
            // answers.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactPickerAsksConsentAndReturnsTheChosenContact() throws Exception {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        ActivityController<AtokDirect> direct = openDirectInput();
        ListView list = direct.get().findViewById(com.welralin.atokmobile.service.R.id.MushroomList);
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);

        // The consent dialog is a fragment found by its tag, and the picker is only started once
        // its positive button is pressed.
        DialogFragment consent = (DialogFragment) direct.get().getSupportFragmentManager().findFragmentByTag("ContactPickerConfirmDialogFragment");
        assertNotNull("no consent dialog", consent);
        Screens.press((AlertDialog) consent.getDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent pickerIntent = shadowOf(direct.get()).getNextStartedActivityForResult().intent;
        assertEquals(ContactPickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

        // The permission is granted before the picker is set up, so it can go straight to the
        // system pick.
        shadowOf(ime.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<ContactPickerActivity> picker = Robolectric.buildActivity(ContactPickerActivity.class, pickerIntent).setup();
        Intent pick = awaitStarted(picker.get(), Intent.ACTION_PICK);
        shadowOf(picker.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the choices is selected before OK; the assertion below expects this to be the
        // contact's name.
        choices.getListView().performItemClick(choices.getListView().getChildAt(0), 0, 0);
        Screens.press(choices, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        Intent picked = shadowOf(picker.get()).getResultIntent();
        // The picker's result goes to the direct screen, which forwards it to the editor.
        shadowOf(direct.get()).receiveResult(pickerIntent, Activity.RESULT_OK, picked);

        backToTheEditor();
        assertEquals("\u5c71\u7530\u592a\u90ce", ime.text());
    }

    @Test
    public void contactChoicesStayWhenThePickScreenCoveredThePicker() throws Exception {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(ime.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Built without extras, straight from its class, since this test only checks the picker's
        // own lifecycle.
        ActivityController<ContactPickerActivity> picker = Robolectric.buildActivity(ContactPickerActivity.class).setup();
        Intent pick = awaitStarted(picker.get(), Intent.ACTION_PICK);
        // The full-screen pick screen stops the picker; coming back it restarts, gets the result, then resumes.
        picker.pause().stop().restart();
        shadowOf(picker.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        picker.resume();
        // After the stop, restart and late result, the picker has to stay open with its choices
        // dialog still showing.
        assertFalse(picker.get().isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
