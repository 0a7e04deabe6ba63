/*
 * Drives the real file chooser as the dictionary screen starts it. Setup makes a words folder
 * holding a subfolder and two files, opens the chooser through the dictionary's import menu and
 * prepares the chooser's managed dialogs with ManagedDialogs. The tests then click its views, read
 * its list through the FileItem rows, and check the files on disk and the result handed back to
 * the dictionary.
 */
package com.taltero.mobile.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.taltero.mobile.core.Screens;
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
    /**
     * Kept from setup, so a test can rebuild the chooser with it or deliver a result to the
     * dictionary against the same request.
     */
    private Intent chooserIntent;

    @Before
    public void storageWithAWordsFolder() throws IOException {
        words = new File(Screens.mountStorage(), "words");
        // mkdirs on sub also creates words; these asserts stop the test at once if storage cannot
        // be written.
        assertTrue(new File(words, "sub").mkdirs());
        assertTrue(new File(words, "a.txt").createNewFile());
        assertTrue(new File(words, "b.csv").createNewFile());

        dictionary = Robolectric.buildActivity(DictionaryUtility.class).setup();
        // Lets the dictionary screen finish what it posted during setup before its toolbar menu is
        // used.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = dictionary.get().findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().performIdentifierAction(5, 0)); // import
        // The import item starts the chooser for a result, and that request's intent is what the
        // chooser is built from.
        chooserIntent = shadowOf(dictionary.get()).getNextStartedActivityForResult().intent;
        chooser = Robolectric.buildActivity(FileChooser.class, chooserIntent).setup().get();
        // Creates dialogs 0 to 3 ahead, so their onPrepareDialog runs after each dialog's onCreate
        // and on every show, which the shadow alone does not do.
        ManagedDialogs.prepare(chooser, 0, 1, 2, 3);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void closeDictionary() {
        // Only the dictionary is taken through pause, stop and destroy here.
        dictionary.pause().stop().destroy();
    }

    private ListView list() {
        ListView list = chooser.findViewById(R.id.FileList);
        // Idles after the lookup, so pending list updates have run before the adapter is read.
        ShadowLooper.idleMainLooper();
        return list;
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds a fresh FileItem row for each position, so
            // every entry is read, not only the rows on screen.
            names.add(((FileItem) list.getAdapter().getView(i, null, list)).getFile().getName());
        }
        // Sorted so that the asserts do not depend on the chooser's listing order.
        Collections.sort(names);
        return names;
    }

    private void click(int id) {
        chooser.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private File shownFolder() {
        Spinner location = chooser.findViewById(R.id.Location);
        // The spinner's selected row is a FileItem whose file is the folder being shown.
        return ((FileItem) location.getSelectedView()).getFile();
    }

    /** Long-presses the row of the file and picks the context menu item with that title. */
    private void contextMenu(String name, int itemTitle) {
        ListView list = list();
        // Only laid-out children are searched, so the file must be among the rows on screen, or
        // the AssertionError below is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((FileItem) child).getFile().getName().equals(name)) {
                assertTrue(list.showContextMenuForChild(child));
                Screens.pickMenuItem(itemTitle);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void navigatesFoldersAndReturnsTheTappedFileToTheDictionary() {
        // The chooser opens on the external storage directory, the folder that holds words.
        assertEquals(Environment.getExternalStorageDirectory(), shownFolder());
        Screens.pickFile(chooser, "words");
        assertEquals(words, shownFolder());
        // The first filter (text files) hides b.csv; folders always show.
        assertEquals(Arrays.asList("a.txt", "sub"), names());

        Screens.pickFile(chooser, "sub");
        assertEquals(new File(words, "sub"), shownFolder());
        click(R.id.Up);
        assertEquals(words, shownFolder());
        click(R.id.Back); // back to sub, then back to words through the history
        assertEquals(new File(words, "sub"), shownFolder());
        click(R.id.Back);
        assertEquals(words, shownFolder());

        // The positive button stays disabled until a file is picked, and picking one fills in the
        // name field.
        assertFalse(chooser.findViewById(R.id.PositiveButton).isEnabled());
        Screens.pickFile(chooser, "a.txt");
        assertEquals("a.txt", Screens.chooserFileName(chooser).getText().toString());
        click(R.id.PositiveButton);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // The result carries the picked file as a URI in its data, which FileUtils turns back into
        // the same path.
        assertEquals(new File(words, "a.txt"), FileUtils.fileFromUri(result.getData()));

        // The dictionary screen takes the file and asks for the import options.
        ManagedDialogs.prepare(dictionary.get(), 15);
        // Delivers the result against the same request that setup recorded; dialog 15, prepared
        // above, then shows the file's full path.
        shadowOf(dictionary.get()).receiveResult(chooserIntent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        android.widget.TextView file = Screens.latestDialog().findViewById(R.id.FileName);
        assertEquals(new File(words, "a.txt").getPath(), file.getText().toString());
    }

    @Test
    public void makesRenamesAndDeletesFoldersAndFiltersByType() {
        Screens.pickFile(chooser, "words");
        // New asks for a folder name, and the positive button makes the folder on disk and adds it
        // to the list.
        click(R.id.New);
        AlertDialog folder = Screens.latestDialog();
        ((EditText) folder.findViewById(R.id.FolderName)).setText("new");
        Screens.press(folder, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(words, "new").isDirectory());
        assertTrue(names().contains("new"));

        // The rename dialog opens with the current name filled in, and confirming renames the file
        // on disk.
        contextMenu("a.txt", R.string.rename);
        AlertDialog rename = Screens.latestDialog();
        EditText name = rename.findViewById(R.id.FileName);
        assertEquals("a.txt", name.getText().toString());
        name.setText("c.txt");
        Screens.press(rename, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(words, "c.txt").exists());
        assertFalse(new File(words, "a.txt").exists());

        contextMenu("new", R.string.delete);
        // Delete asks for confirmation, and the positive button removes the folder.
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(words, "new").exists());
        // b.csv is still hidden, since the file-type filter has not changed yet.
        assertEquals(Arrays.asList("c.txt", "sub"), names());

        Toolbar toolbar = chooser.findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().performIdentifierAction(4, 0)); // file type
        ShadowLooper.idleMainLooper();
        Screens.latestDialog().getListView().performItemClick(null, 1, 1); // all files
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("b.csv", "c.txt", "sub"), names());
    }

    @Test
    public void turnedWhileAskingForStorageItShowsTheStartFolderOnceAllowed() {
        String write = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the storage permission the chooser asks for it; the state is then saved and the
        // instance destroyed, as a rotation during the request would do.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(write);
        ActivityController<FileChooser> asking = Robolectric.buildActivity(FileChooser.class, chooserIntent).setup();
        Bundle saved = new Bundle();
        asking.saveInstanceState(saved).pause().stop().destroy();

        // The replacement instance is built from the saved state and then receives the grant under
        // request code 1.
        chooser = Robolectric.buildActivity(FileChooser.class, chooserIntent).setup(saved).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
        chooser.onRequestPermissionsResult(1, new String[] {write}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Accepting the dialog that the chooser shows after the grant brings up the start folder.
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Environment.getExternalStorageDirectory(), shownFolder());
    }
}
