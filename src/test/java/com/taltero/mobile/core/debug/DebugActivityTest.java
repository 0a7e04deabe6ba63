/*
 * Drives DebugActivity as an editor of the default shared preferences. Each entry is a row showing
 * its key, its type name and its value. Tapping a row opens an editor suited to the value's type,
 * and the action bar menu opens a dialog for adding an entry. After each click the test calls
 * ManagedDialogs.showAsked and then works on Screens.latestDialog().
 */
package com.taltero.mobile.core.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.io.ManagedDialogs;
import com.welralin.atokmobile.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Builds the adapter's view for one row and reads a single TextView from it, so rows are
     * checked as the adapter renders them, without laying out the list.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void editorListsEditsAndAddsPreferences() {
        prefs.edit().putInt("pref_b_count", 3).putBoolean("pref_a_flag", true).commit();
        DebugActivity activity = Robolectric.setupActivity(DebugActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.List);
        // Two stored entries give two rows. The test expects pref_a_flag at row 0, although it was
        // put second.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("pref_a_flag", row(list, 0, R.id.key));
        assertEquals("Boolean", row(list, 0, R.id.class_name));
        assertEquals("3", row(list, 1, R.id.value));

        // A number is edited as text.
        list.performItemClick(null, 1, 1);
        ManagedDialogs.showAsked(activity);
        // The text field starts out holding the current value, 3. Typing 12 and pressing the
        // positive button stores the int 12, and the row shows the new value.
        assertEquals("3", ((EditText) Screens.latestDialog().findViewById(R.id.Title)).getText().toString());
        ((EditText) Screens.latestDialog().findViewById(R.id.Title)).setText("12");
        Screens.press(Screens.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(12, prefs.getInt("pref_b_count", 0));
        assertEquals("12", row(list, 1, R.id.value));

        // A flag is picked from true/false.
        list.performItemClick(null, 0, 0);
        ManagedDialogs.showAsked(activity);
        // Position 1 of the choice list is false.
        Screens.latestDialog().getListView().performItemClick(null, 1, 1);
        // Lets the work posted by the item click run before the stored flag is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("pref_a_flag", true));

        // A new string entry, e.g. the server base the stand-in servers answer on; the add
        // command sits in the action bar's menu.
        assertNotNull(activity.getActionBar());
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        ManagedDialogs.showAsked(activity);
        AlertDialog add = Screens.latestDialog();
        ((Spinner) add.findViewById(R.id.spinner1)).setSelection(4);
        ((EditText) add.findViewById(R.id.key)).setText("debug_server_base");
        ((EditText) add.findViewById(R.id.value)).setText("http://127.0.0.1:8080");
        Screens.press(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:8080", prefs.getString("debug_server_base", null));
        // The count grows from 2 to 3, so the list refreshes once the new entry is added.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void aNumberThatDoesNotParseIsNotAdded() {
        DebugActivity activity = Robolectric.setupActivity(DebugActivity.class);
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        ManagedDialogs.showAsked(activity);
        AlertDialog add = Screens.latestDialog();
        ((EditText) add.findViewById(R.id.key)).setText("pref_c_count"); // an INTEGER entry
        ((EditText) add.findViewById(R.id.value)).setText("-");
        Screens.press(add, AlertDialog.BUTTON_POSITIVE);
        // A value that does not parse as an integer leaves the key out entirely; nothing is stored
        // under it.
        assertFalse(prefs.contains("pref_c_count"));
    }
}
