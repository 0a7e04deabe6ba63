package com.taltero.mobile.core.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welralin.atokmobile.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    /**
     * Robolectric's showDialog only calls onCreateDialog(int), which this screen does not use: the
     * dialog the tap asked for is shown through Android's own showDialog.
     */
    private static void showAskedDialog(Activity activity) {
        reflector(ManagedDialogs.class, activity).showDialog(shadowOf(activity).getLastShownDialogId(), null);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editorListsEditsAndAddsPreferences() {
        prefs.edit().putInt("pref_b_count", 3).putBoolean("pref_a_flag", true).commit();
        DebugActivity activity = Robolectric.setupActivity(DebugActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.List);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("pref_a_flag", row(list, 0, R.id.key));
        assertEquals("Boolean", row(list, 0, R.id.class_name));
        assertEquals("3", row(list, 1, R.id.value));

        // A number is edited as text.
        list.performItemClick(null, 1, 1);
        showAskedDialog(activity);
        assertEquals("3", ((EditText) latest().findViewById(R.id.Title)).getText().toString());
        ((EditText) latest().findViewById(R.id.Title)).setText("12");
        ok(latest());
        assertEquals(12, prefs.getInt("pref_b_count", 0));
        assertEquals("12", row(list, 1, R.id.value));

        // A flag is picked from true/false.
        list.performItemClick(null, 0, 0);
        showAskedDialog(activity);
        latest().getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("pref_a_flag", true));

        // A new string entry, e.g. the server base the stand-in servers answer on; the add
        // command sits in the action bar's menu.
        assertNotNull(activity.getActionBar());
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        showAskedDialog(activity);
        AlertDialog add = latest();
        ((Spinner) add.findViewById(R.id.spinner1)).setSelection(4);
        ((EditText) add.findViewById(R.id.key)).setText("debug_server_base");
        ((EditText) add.findViewById(R.id.value)).setText("http://127.0.0.1:8080");
        ok(add);
        assertEquals("http://127.0.0.1:8080", prefs.getString("debug_server_base", null));
        assertEquals(3, list.getAdapter().getCount());
    }
}
