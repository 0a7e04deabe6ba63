package com.taltero.mobile.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.taltero.mobile.core.dictionary.DictionaryUtility;
import com.welralin.atokmobile.service.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The file chooser as the user dictionary's import menu opens it, on Robolectric's storage folder. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    private ActivityController<DictionaryUtility> dictionary;
    private FileChooser chooser;
    private File words;
    private Intent chooserIntent;

    @Before
    public void storageWithAWordsFolder() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        words = new File(Environment.getExternalStorageDirectory(), "words");
        assertTrue(new File(words, "sub").mkdirs());
        assertTrue(new File(words, "a.txt").createNewFile());
        assertTrue(new File(words, "b.csv").createNewFile());

        dictionary = Robolectric.buildActivity(DictionaryUtility.class).setup();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = dictionary.get().findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().performIdentifierAction(5, 0)); // import
        chooserIntent = shadowOf(dictionary.get()).getNextStartedActivityForResult().intent;
        chooser = Robolectric.buildActivity(FileChooser.class, chooserIntent).setup().get();
        ManagedDialogs.prepare(chooser, 0, 1, 2, 3);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void closeDictionary() {
        dictionary.pause().stop().destroy();
    }

    private ListView list() {
        ListView list = chooser.findViewById(R.id.FileList);
        ShadowLooper.idleMainLooper();
        return list;
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getView(i, null, list)).getFile().getName());
        }
        Collections.sort(names);
        return names;
    }

    private void tap(String name) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (((FileItem) item).getFile().getName().equals(name)) {
                list.performItemClick(item, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private void click(int id) {
        chooser.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private File shownFolder() {
        Spinner location = chooser.findViewById(R.id.Location);
        return ((FileItem) location.getSelectedView()).getFile();
    }

    /** Long-presses the row of the file and picks the context menu item. */
    private void contextMenu(String name, int itemId) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((FileItem) child).getFile().getName().equals(name)) {
                assertTrue(list.showContextMenuForChild(child));
                android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
                ListView items = menu.getListView();
                for (int j = 0; j < items.getAdapter().getCount(); j++) {
                    if (((MenuItem) items.getAdapter().getItem(j)).getItemId() == itemId) {
                        items.performItemClick(null, j, j);
                        ShadowLooper.idleMainLooper();
                        return;
                    }
                }
            }
        }
        throw new AssertionError(name + " has no menu item " + itemId);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void navigatesFoldersAndReturnsTheTappedFileToTheDictionary() {
        assertEquals(Environment.getExternalStorageDirectory(), shownFolder());
        tap("words");
        assertEquals(words, shownFolder());
        // The first filter (text files) hides b.csv; folders always show.
        assertEquals(Arrays.asList("a.txt", "sub"), names());

        tap("sub");
        assertEquals(new File(words, "sub"), shownFolder());
        click(R.id.Up);
        assertEquals(words, shownFolder());
        click(R.id.Back); // back to sub, then back to words through the history
        assertEquals(new File(words, "sub"), shownFolder());
        click(R.id.Back);
        assertEquals(words, shownFolder());

        assertFalse(chooser.findViewById(R.id.PositiveButton).isEnabled());
        tap("a.txt");
        // The name field sits beside the OK button (the rows' name views share its id).
        View bottom = (View) chooser.findViewById(R.id.PositiveButton).getParent();
        assertEquals("a.txt", ((EditText) bottom.findViewById(R.id.FileName)).getText().toString());
        click(R.id.PositiveButton);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(new File(words, "a.txt"), FileUtils.fileFromUri(result.getData()));

        // The dictionary screen takes the file and asks for the import options.
        ManagedDialogs.prepare(dictionary.get(), 15);
        shadowOf(dictionary.get()).receiveResult(chooserIntent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        android.widget.TextView file = latestDialog().findViewById(R.id.FileName);
        assertEquals(new File(words, "a.txt").getPath(), file.getText().toString());
    }

    @Test
    public void makesRenamesAndDeletesFoldersAndFiltersByType() {
        tap("words");
        click(R.id.New);
        AlertDialog folder = latestDialog();
        ((EditText) folder.findViewById(R.id.FolderName)).setText("new");
        ok(folder);
        assertTrue(new File(words, "new").isDirectory());
        assertTrue(names().contains("new"));

        contextMenu("a.txt", 2); // rename
        AlertDialog rename = latestDialog();
        EditText name = rename.findViewById(R.id.FileName);
        assertEquals("a.txt", name.getText().toString());
        name.setText("c.txt");
        ok(rename);
        assertTrue(new File(words, "c.txt").exists());
        assertFalse(new File(words, "a.txt").exists());

        contextMenu("new", 1); // delete
        ok(latestDialog());
        assertFalse(new File(words, "new").exists());
        assertEquals(Arrays.asList("c.txt", "sub"), names());

        Toolbar toolbar = chooser.findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().performIdentifierAction(4, 0)); // file type
        ShadowLooper.idleMainLooper();
        latestDialog().getListView().performItemClick(null, 1, 1); // all files
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("b.csv", "c.txt", "sub"), names());
    }
}
