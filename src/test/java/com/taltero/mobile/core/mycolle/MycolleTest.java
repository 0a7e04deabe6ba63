/*
 * Exercises the Mycolle lists through the real MycolleUtility screen and through MycolleStore and
 * MycolleFile directly. Job tests seed mycolle.dat, open the screen from the control panel, switch
 * tabs, drive the option menu, dialogs and context menu, and read back what the selected tab's
 * ListView shows. mycolle.dat holds four blocks in a fixed order: symbol, emoticon, pictograph and
 * Unicode. Each block is a count followed by that many lines, e.g. "0\n1\n(^_^)\n0\n0\n" is one
 * emoticon and nothing else. Rule tests check that format, the import checks and the limits. The
 * store is a process singleton, so it is reset around every test.
 */
package com.taltero.mobile.core.mycolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.Singletons;
import com.taltero.mobile.core.io.FileChooser;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.welralin.atokmobile.service.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mycolle: MycolleUtility (opened from the control panel) with its tabs, and MycolleStore's
 * mycolle.dat. From KitKat on the tabs hold the Unicode (0), emoticon (1) and symbol (2) lists.
 */
@RunWith(RobolectricTestRunner.class)
public class MycolleTest {

    /**
     * Set by open(); the export and import tests hand it to Screens so the file chooser's result
     * comes back to this activity.
     */
    private ActivityController<MycolleUtility> screen;
    private MycolleUtility utility;

    @Before
    @After
    public void freshStore() {
        // The store is a process-wide singleton; each test (here or elsewhere) starts from its own
        // files.
        Singletons.forgetEarlierTests();
    }

    // ---- jobs ----

    @Test
    public void addedItemIsListedAndSavedToMycolleDat() throws IOException {
        // Tab 1 is the emoticon list, and menu id 2 opens the add dialog with its Title field.
        open(1);
        menu(2);
        EditText text = (EditText) Screens.latestDialog().findViewById(R.id.Title);
        text.setText("(^_^)");
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("(^_^)"), shown());
        // mycolle.dat is read only after pause(), the point at which this test expects the new
        // item to be saved.
        screen.pause();
        // Only the emoticon block is non-empty; the symbol, pictograph and Unicode blocks are each
        // written as a bare "0".
        assertEquals("0\n1\n(^_^)\n0\n0\n", Screens.read(new File(app().getFilesDir(), "mycolle.dat")));
    }

    @Test
    public void tappedItemIsEdited() throws IOException {
        store("0\n2\n(^^)\n(--)\n0\n0\n");
        open(1);
        // Position 1 is the second seeded emoticon, "(--)"; the edit dialog must show it and then
        // replace it in place.
        page().performItemClick(null, 1, 1);
        EditText text = (EditText) Screens.latestDialog().findViewById(R.id.Title);
        assertEquals("(--)", text.getText().toString());
        text.setText("(;_;)");
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("(^^)", "(;_;)"), shown());
    }

    @Test
    public void contextMenuDeletesItem() throws IOException {
        // Three symbols and empty emoticon, pictograph and Unicode blocks; tab 2 is the symbol
        // list.
        store("3\n☆\n★\n♪\n0\n0\n0\n");
        open(2);
        contextItem(1, R.string.delete);
        assertEquals(Arrays.asList("☆", "♪"), shown());
    }

    @Test
    public void contextMenuMovesItems() throws IOException {
        store("4\n1\n2\n3\n4\n0\n0\n0\n");
        open(2);
        // Traced from 1,2,3,4: row 1 moved down gives 1,3,2,4; row 2 moved up restores the order;
        // row 0 moved last gives 2,3,4,1; row 2 moved first brings 4 to the front.
        contextItem(1, R.string.move_down);
        assertEquals(Arrays.asList("1", "3", "2", "4"), shown());
        contextItem(2, R.string.move_up);
        assertEquals(Arrays.asList("1", "2", "3", "4"), shown());
        contextItem(0, R.string.move_last);
        assertEquals(Arrays.asList("2", "3", "4", "1"), shown());
        contextItem(2, R.string.move_first);
        assertEquals(Arrays.asList("4", "2", "3", "1"), shown());
    }

    @Test
    public void deleteAllEmptiesOnlyTheShownTab() throws IOException {
        store("1\n☆\n2\n(^^)\n(--)\n0\n0\n");
        open(1);
        // Menu id 3 asks for confirmation with the emoticon-specific message, because tab 1 is
        // shown.
        menu(3);
        assertEquals(app().getString(R.string.mycolle_alert_delete_all_emotion), Screens.message(Screens.latestDialog()));
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, shown().size());
        // The symbol block's single item survives, so delete-all clears only the shown tab's list.
        assertEquals(1, MycolleStore.getInstance().getList(KeyboardType.SYMBOL_GENERAL, app()).size());
    }

    @Test
    public void exportWritesTheFileNamedInTheFileChooser() throws IOException {
        Screens.mountStorage();
        // Exported as written: the output file must equal these four counted blocks byte for byte.
        store("1\n☆\n1\n(^^)\n0\n1\nΩ\n");
        open(0);
        menu(9);
        ActivityController<FileChooser> chooser = Screens.next(utility, FileChooser.class);
        EditText name = Screens.chooserFileName(chooser.get());
        // The chooser proposes mycolle.txt; the name typed as "mine" comes out as mine.txt, so the
        // extension is added.
        assertEquals("mycolle.txt", name.getText().toString());
        name.setText("mine");
        chooser.get().findViewById(R.id.PositiveButton).performClick();
        Screens.returnResult(utility, chooser);
        File file = new File(Environment.getExternalStorageDirectory(), "mine.txt");
        // The confirmation message ends with the target path, and the completion message repeats
        // that path after the done text.
        assertTrue(Screens.message(Screens.latestDialog()).endsWith("\n" + file.getPath()));
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("1\n☆\n1\n(^^)\n0\n1\nΩ\n", Screens.read(file));
        assertEquals(app().getString(R.string.mycolle_done_export) + "\n" + file.getPath(), Screens.message(Screens.latestDialog()));
    }

    @Test
    public void importAddsTheItemsOfTheFilePickedInTheFileChooser() throws IOException {
        Screens.mountStorage();
        store("1\n☆\n0\n0\n0\n");
        // The file brings two symbols, one emoticon, no pictograph and one Unicode item; ☆ is
        // already in the store.
        Screens.write(new File(Environment.getExternalStorageDirectory(), "mine.txt"), "2\n☆\n♪\n1\n(^^)\n0\n1\nΩ\n");
        open(2);
        menu(10);
        ActivityController<FileChooser> chooser = Screens.next(utility, FileChooser.class);
        Screens.pickFile(chooser.get(), "mine.txt");
        chooser.get().findViewById(R.id.PositiveButton).performClick();
        Screens.returnResult(utility, chooser);
        // The positive button confirms the import; the dialog that follows is the count report.
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        AlertDialog report = Screens.latestDialog();
        assertEquals("1", text(report, R.id.SuccessPict));
        assertEquals("1", text(report, R.id.SuccessEmotion));
        assertEquals("1", text(report, R.id.SuccessSymbol));
        // ☆ is the one skip because it is a duplicate, so the symbol tab ends as ☆, ♪ and the
        // other counts are one each.
        assertEquals("1", text(report, R.id.Skip));
        assertEquals(Arrays.asList("☆", "♪"), shown());
    }

    @Test
    public void addKeepsToTheLengthAndCountLimitsWithTheirMessages() throws IOException {
        StringBuilder full = new StringBuilder("500\n");
        for (int i = 0; i < 500; i++) {
            full.append(i).append('\n');
        }
        // One symbol, 500 emoticons named 0 to 499, and empty pictograph and Unicode blocks, so
        // the emoticon list is full.
        store("1\n☆\n" + full + "0\n0\n");
        open(2);
        menu(2);
        EditText text = (EditText) Screens.latestDialog().findViewById(R.id.Title);
        text.setText("12345678901");
        // The symbol field clips input to 10 characters; the emoticon field clips it to 100 (see
        // the 101 x's below).
        assertEquals("1234567890", text.getText().toString());
        text.setText("☆");
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // ☆ is already in the symbol list, so adding it again shows the duplicate error.
        assertEquals(app().getString(R.string.mycolle_err_same_mycolle), Screens.message(Screens.latestDialog()));
        menu(2);
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Pressing OK with the field left empty shows the minimum-length error.
        assertEquals(app().getString(R.string.mycolle_err_length_min), Screens.message(Screens.latestDialog()));

        selectTab(1);
        page().performItemClick(null, 0, 0);
        text = (EditText) Screens.latestDialog().findViewById(R.id.Title);
        text.setText(repeat('x', 101));
        assertEquals(100, text.length());
        // The emoticon list already holds 500 items, so choosing add shows the list-full error at
        // once.
        menu(2);
        assertEquals(app().getString(R.string.mycolle_err_mycolle_max), Screens.message(Screens.latestDialog()));
    }

    // ---- rules ----

    @Test
    public void mycolleDatHoldsFourCountedBlocksInOrder() throws IOException {
        // The symbol block counts 2 but its second line is empty, and only ☆ is read back.
        store("2\n☆\n\n1\n(^^)\n0\n1\nΩ\n");
        MycolleStore store = MycolleStore.getInstance();
        assertEquals(Arrays.asList("☆"), items(store.getList(KeyboardType.SYMBOL_GENERAL, app())));
        assertEquals(Arrays.asList("(^^)"), items(store.getList(KeyboardType.SYMBOL_EMOTICON, app())));
        assertEquals(0, store.getList(KeyboardType.SYMBOL_PICTOGRAPH, app()).size());
        assertEquals(Arrays.asList("Ω"), items(store.getList(KeyboardType.SYMBOL_UNICODE, app())));

        // Nothing is written until a list changes; then all four blocks are.
        File file = new File(app().getFilesDir(), "mycolle.dat");
        // Saving with no change leaves the file as it was, empty line included.
        store.save(app());
        assertEquals("2\n☆\n\n1\n(^^)\n0\n1\nΩ\n", Screens.read(file));
        store.getList(KeyboardType.SYMBOL_PICTOGRAPH, app()).addItem("\ue001");
        store.save(app());
        // After a change all four blocks are rewritten from the lists, so the symbol block shrinks
        // to 1 and drops the empty line.
        assertEquals("1\n☆\n1\n(^^)\n1\n\ue001\n1\nΩ\n", Screens.read(file));
    }

    @Test
    public void importChecksEachSectionAndReportsWhatItSkipped() {
        MycolleFile file = new MycolleFile();
        MycolleStore.getInstance().getList(KeyboardType.SYMBOL_GENERAL, app()).addItem("☆");
        file.importFromText("[symbol]\n4\n☆\n12345678901\n\ue001\n♪\n"
                + "[emoticon]\n2\n" + repeat('x', 101) + "\n(^^)\n"
                + "[pictograph]\n1\n\ue001\n"
                + "[unicode]\n1\nΩ\n", app());

        assertEquals(1, file.getGeneralCount());
        assertEquals(1, file.getEmoticonCount());
        assertEquals(0, file.getPictographCount());
        assertEquals(1, file.getUnicodeCount());
        assertEquals(1, file.getSkippedCount());
        // Errors are kept in the order met, each as its message, a newline and the offending item;
        // the duplicate counts as a skip, not as an error.
        assertEquals(app().getString(R.string.mycolle_err_symbol_length_max, 10) + "\n12345678901", file.getError(0));
        assertEquals(app().getString(R.string.mycolle_err_invalid_mycolle) + "\n\ue001", file.getError(1));
        assertEquals(app().getString(R.string.mycolle_err_emotion_length_max, 100) + "\n" + repeat('x', 101), file.getError(2));
        assertEquals(3, file.getErrorCount());
        assertEquals(Arrays.asList("☆", "♪"), items(MycolleStore.getInstance().getList(KeyboardType.SYMBOL_GENERAL, app())));
    }

    @Test
    public void importStopsAtFiveHundredItems() {
        // Counted blocks without section headers are accepted as well; here 0 symbols and then 501
        // emoticons, e0 to e500.
        StringBuilder text = new StringBuilder("0\n501\n");
        for (int i = 0; i < 501; i++) {
            text.append("e").append(i).append('\n');
        }
        MycolleFile file = new MycolleFile();
        file.importFromText(text + "0\n0\n", app());

        // The first 500 emoticons are taken; e500, the 501st, is reported with the list-full
        // message.
        assertEquals(500, file.getEmoticonCount());
        assertEquals(app().getString(R.string.mycolle_err_mycolle_max) + "\ne500", file.getError(0));
    }

    // ---- helpers ----

    private void open(int tab) {
        // Taps the Mycolle entry in the control panel and takes the MycolleUtility activity it
        // starts.
        screen = Screens.next(Screens.tapInControlPanel(R.string.setting_key_mycolle), MycolleUtility.class);
        utility = screen.get();
        selectTab(tab);
    }

    private void selectTab(int tab) {
        ((TabLayout) utility.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // The tab change reaches the pager through posted work, so the main looper is drained
        // before any page is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        // Numeric menu ids as the tests use them: 2 add, 3 delete all, 9 export, 10 import.
        shadowOf(utility).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView page() {
        shadowOf(Looper.getMainLooper()).idle();
        MycollePagerAdapter adapter = (MycollePagerAdapter) ((android.support.v4.view.ViewPager)
                utility.findViewById(R.id.viewPager)).getAdapter();
        // Takes the page view at the selected tab's position, so pageViews must be indexed in the
        // same order as the tabs.
        return adapter.pageViews.get(((TabLayout) utility.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    /** What the shown tab's list displays. */
    private List<String> shown() {
        ListView page = page();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            shown.add(page.getAdapter().getItem(i).toString());
        }
        return shown;
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private void contextItem(int position, int itemTitle) {
        ListView page = page();
        // Turns the adapter position into a child index, since getChildAt counts only visible
        // rows.
        View row = page.getChildAt(position - page.getFirstVisiblePosition());
        // The long-click listener is called directly before the context menu opens, so the screen
        // records which row the menu is for.
        page.getOnItemLongClickListener().onItemLongClick(page, row, position, position);
        utility.openContextMenu(row);
        Screens.pickMenuItem(itemTitle);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void store(String text) throws IOException {
        // Overwrites mycolle.dat in the app's files dir; the store reads it the next time it
        // loads, after the reset.
        Screens.write(new File(app().getFilesDir(), "mycolle.dat"), text);
    }

    private static List<String> items(MycolleStore.ItemList list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.get(i).toString());
        }
        return items;
    }

    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}
