/*
 * Drives the fixed-form sentence screens end to end under Robolectric and checks the stored result
 * by querying BaseSentenceProvider directly. The job tests open SentenceList from the control
 * panel and use it to start SentenceEditor, FileChooser and CategoryList from its options and
 * context menus. The rule tests call the provider, FixedFormLoader and FixedFormUtil without any
 * screen. List helpers idle the main looper before reading the expandable list, so that pending
 * list updates have run and the rows exist. Options items are addressed as offsets from
 * Menu.FIRST: add at 0, initialize at 5, categories at 6, export at 7 and import at 8.
 */
package com.taltero.mobile.core.fixedform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.io.FileChooser;
import com.taltero.mobile.core.io.ManagedDialogs;
import com.welralin.atokmobile.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fixed-form sentences: SentenceList (opened from the control panel), SentenceEditor, CategoryList
 * and SentenceProvider over atok.db, as the program joins them. The database starts from raw/ffs:
 * 未分類 (1), あいさつ (2), 連絡 (3), ビジネス (4), 記号 (5).
 */
@RunWith(RobolectricTestRunner.class)
public class FixedFormTest {

    /**
     * The SentenceList opened by openList. Every UI test calls openList first, and the row helpers
     * read this field.
     */
    private SentenceList list;

    // ---- jobs ----

    @Test
    public void addedSentenceIsStoredUnderItsFirstLineAndListed() {
        openList();
        // On SentenceList, Menu.FIRST is the add item, and the editor it starts is taken as the
        // next started activity.
        shadowOf(list).clickMenuItem(Menu.FIRST);
        ActivityController<SentenceEditor> editor = Screens.next(list, SentenceEditor.class);
        ((EditText) editor.get().findViewById(R.id.Editor)).setText("\n  明日は休みです\nよろしく");
        editor.get().findViewById(R.id.ok).performClick();
        // The editor is driven through pause, stop and destroy before the provider is queried, so
        // that the test reads what the editor left behind.
        editor.pause().stop().destroy();

        // The leading blank line and the indentation are dropped from the title, and the title
        // gets a trailing tab; the content keeps both. The new row is second in category 1, after
        // the bundled よろしく.
        assertEquals("明日は休みです\t|\n  明日は休みです\nよろしく", rows(1).get(1));
        assertTrue(visibleTitles().contains("明日は休みです\t"));
    }

    @Test
    public void tappedSentenceOpensInTheEditorAndKeepsTheEdit() {
        openList();
        // Tapping a sentence row opens the editor on that sentence's content, not on its title.
        clickRow("よろしく");
        ActivityController<SentenceEditor> editor = Screens.next(list, SentenceEditor.class);
        EditText text = (EditText) editor.get().findViewById(R.id.Editor);
        assertEquals("よろしくお願いします。", text.getText().toString());
        text.setText("どうぞよろしく。");
        editor.get().findViewById(R.id.ok).performClick();
        editor.pause().stop().destroy();

        // Only the content changes, and the title よろしく is kept.
        assertEquals(Arrays.asList("よろしく|どうぞよろしく。"), rows(1));
    }

    @Test
    public void contextMenuRenamesSentenceWithinThirtyCharacters() {
        openList();
        // Dialog id 2 is the managed rename dialog; getting it first lets the test read its Title
        // field once the menu item fills it.
        AlertDialog dialog = ManagedDialogs.prepare(list, 2);
        contextItem("おはよう", R.string.ffs_edit_title);
        EditText title = (EditText) dialog.findViewById(R.id.Title);
        assertEquals("おはよう", title.getText().toString());

        // The input is 35 characters, five copies of a seven-character phrase, and the stored
        // title keeps only the first 30.
        title.setText("朝のあいさつ、朝のあいさつ、朝のあいさつ、朝のあいさつ、朝のあいさつ");
        Screens.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("朝のあいさつ、朝のあいさつ、朝のあいさつ、朝のあいさつ、朝のあいさつ".substring(0, 30) + "|おはようございます。",
                rows(2).get(0));
    }

    @Test
    public void contextMenuMovesSentenceDownAndUp() {
        openList();
        // Move down swaps a sentence with the one after it, and move up swaps it with the one
        // before. Here おはよう first passes こんにちは, then ありがとう passes おはよう.
        contextItem("おはよう", R.string.move_down);
        assertEquals(Arrays.asList("こんにちは", "おはよう", "ありがとう"), titles(2).subList(0, 3));
        contextItem("ありがとう", R.string.move_up);
        assertEquals(Arrays.asList("こんにちは", "ありがとう", "おはよう"), titles(2).subList(0, 3));
    }

    @Test
    public void contextMenuMovesSentenceToAnotherCategory() {
        openList();
        contextItem("おはよう", R.string.ffs_change_category_title);
        // The dialog lists the other four categories. Item 0 is 未分類 (1), so the sentence is
        // appended there after よろしく.
        ListView categories = Screens.latestDialog().getListView();
        // Every category but the sentence's own.
        assertEquals(4, categories.getAdapter().getCount());
        categories.performItemClick(null, 0, 0);

        assertEquals(Arrays.asList("よろしく", "おはよう"), titles(1));
        assertFalse(titles(2).contains("おはよう"));
    }

    @Test
    public void contextMenuDeletesSentence() {
        openList();
        contextItem("おはよう", R.string.delete);
        // Deletion happens only when the confirmation dialog's positive button is pressed.
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("こんにちは", "ありがとう", "お疲れさま", "おやすみ"), titles(2));
        assertFalse(visibleTitles().contains("おはよう"));
    }

    @Test
    public void initializeBringsBackTheBundledSentencesOfRawFfs() {
        openList();
        // Removing あいさつ and adding 旅行 gives the reset one category to bring back and one to drop.
        resolver().delete(Uri.withAppendedPath(BaseSentenceProvider.CATEGORIES_URI, "2"), null, null);
        resolver().insert(BaseSentenceProvider.CATEGORIES_URI, title("旅行"));

        // After confirming, the categories and the あいさつ sentences match raw/ffs again, 旅行 is gone,
        // the list shows 5 groups, and a done toast appears.
        shadowOf(list).clickMenuItem(Menu.FIRST + 5);
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("未分類", "あいさつ", "連絡", "ビジネス", "記号"), categoryTitles());
        assertEquals(Arrays.asList("おはよう", "こんにちは", "ありがとう", "お疲れさま", "おやすみ"), titles(2));
        // The third sentence of ビジネス (4) has a two-line content, which checks that line breaks are
        // restored too.
        assertEquals("署名|よろしくお願いいたします。\n山田", rows(4).get(2));
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        assertEquals(list.getString(R.string.ffs_done_init), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWritesTheFileNamedInTheFileChooser() throws Exception {
        // The export runs as an AsyncTask, so the tasks must run inline for the file to exist when
        // it is read.
        storageAndTasksReady();
        openList();
        shadowOf(list).clickMenuItem(Menu.FIRST + 7);
        ActivityController<FileChooser> chooser = Screens.next(list, FileChooser.class);
        EditText name = Screens.chooserFileName(chooser.get());
        // The chooser proposes fixed_form.txt. Typing memo yields memo.txt, so the extension is
        // added when it is missing.
        assertEquals("fixed_form.txt", name.getText().toString());
        name.setText("memo");
        chooser.get().findViewById(R.id.PositiveButton).performClick();
        // Hands the chooser's result back to the list, which then asks for confirmation before it
        // writes.
        Screens.returnResult(list, chooser);
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        String text = Screens.read(new File(Environment.getExternalStorageDirectory(), "memo.txt"));
        // The text starts with a header line. Each category then appears as !!name and each
        // sentence as ?title#n, where n is the number of content lines that follow.
        assertTrue(text.startsWith("//ATOK_FIXED_FORM_TEXT_HEADER_1\n"));
        assertTrue(text.endsWith("!!記号\n?矢印#1\n→←↑↓\n?かっこ#1\n「」『』【】（）\n"));
        assertEquals(list.getString(R.string.ffs_done_export), Screens.message(Screens.latestDialog()));
    }

    @Test
    public void importAddsTheSentencesOfTheFilePickedInTheFileChooser() throws Exception {
        storageAndTasksReady();
        // The file holds a comment line, a new category 旅行 with one two-line sentence, and あいさつ
        // with a copy of its existing おはよう.
        Screens.write(new File(Environment.getExternalStorageDirectory(), "mine.txt"),
                "//メモ\n!!旅行\n?持ち物#2\nパスポート\n財布\n!!あいさつ\n?おはよう#1\nおはようございます。\n");
        openList();
        // Dialogs 7 (confirm) and 21 (result) are got ahead of time so that the result counts can
        // be read from their views after the import.
        AlertDialog confirm = ManagedDialogs.prepare(list, 7);
        AlertDialog done = ManagedDialogs.prepare(list, 21);
        shadowOf(list).clickMenuItem(Menu.FIRST + 8);
        ActivityController<FileChooser> chooser = Screens.next(list, FileChooser.class);
        Screens.pickFile(chooser.get(), "mine.txt");
        chooser.get().findViewById(R.id.PositiveButton).performClick();
        Screens.returnResult(list, chooser);
        Screens.press(confirm, DialogInterface.BUTTON_POSITIVE);

        // One category and one sentence are added, and one sentence is skipped as a duplicate of
        // the existing おはよう. 旅行 becomes category 6.
        assertEquals("1", ((TextView) done.findViewById(R.id.SuccessCategory)).getText().toString());
        assertEquals("1", ((TextView) done.findViewById(R.id.SuccessFFS)).getText().toString());
        assertEquals("1", ((TextView) done.findViewById(R.id.Skip)).getText().toString());
        assertEquals(Arrays.asList("未分類", "あいさつ", "連絡", "ビジネス", "記号", "旅行"), categoryTitles());
        assertEquals(Arrays.asList("持ち物|パスポート\n財布"), rows(6));
        assertEquals(6, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void categoryAddedInTheCategoryListIsStored() {
        CategoryList categories = openCategories();
        AlertDialog dialog = ManagedDialogs.prepare(categories, 1);
        // On CategoryList, Menu.FIRST is add. Idling lets dialog 1 show before its Title field is
        // filled.
        shadowOf(categories).clickMenuItem(Menu.FIRST);
        ShadowLooper.idleMainLooper();
        ((EditText) dialog.findViewById(R.id.Title)).setText("旅行");
        Screens.press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("旅行", categoryTitles().get(5));
        ListView shown = (ListView) categories.findViewById(R.id.List);
        // 旅行 is the sixth stored category but item 4 on screen: the shown list leaves out 未分類, so
        // item 0 is あいさつ.
        assertEquals("旅行", shown.getAdapter().getItem(4));
    }

    @Test
    public void categoryTappedInTheCategoryListIsRenamed() {
        CategoryList categories = openCategories();
        AlertDialog dialog = ManagedDialogs.prepare(categories, 2);
        ((ListView) categories.findViewById(R.id.List)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        EditText title = (EditText) dialog.findViewById(R.id.Title);
        assertEquals("あいさつ", title.getText().toString());
        title.setText("挨拶");
        Screens.press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("挨拶", categoryTitles().get(1));
    }

    @Test
    public void deletedCategoryHandsItsSentencesToTheUncategorizedOne() {
        CategoryList categories = openCategories();
        ListView shown = (ListView) categories.findViewById(R.id.List);
        shadowOf(Looper.getMainLooper()).idle();
        View row = shown.getChildAt(0);
        // The long-click listener is called directly with row 0 (あいさつ) before the context menu is
        // opened on the same row.
        shown.getOnItemLongClickListener().onItemLongClick(shown, row, 0, 0);
        categories.openContextMenu(row);
        Screens.pickMenuItem(R.string.delete);
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("未分類", "連絡", "ビジネス", "記号"), categoryTitles());
        // The five あいさつ sentences are appended to 未分類 after よろしく, in their old order.
        assertEquals(Arrays.asList("よろしく", "おはよう", "こんにちは", "ありがとう", "お疲れさま", "おやすみ"), titles(1));
        assertEquals("連絡", shown.getAdapter().getItem(0));
    }

    // ---- rules ----

    @Test
    public void providerAnswersItsUrisAndNothingElse() {
        ContentResolver resolver = resolver();
        // Categories and a category's sentences are dir types, while a single sentence id is an
        // item type.
        assertEquals("vnd.android.cursor.dir/vnd.atok.fixedform-category",
                resolver.getType(BaseSentenceProvider.CATEGORIES_URI));
        assertEquals("vnd.android.cursor.dir/vnd.atok.fixedform-sentence",
                resolver.getType(BaseSentenceProvider.getSentencesUri(2)));
        assertEquals("vnd.android.cursor.item/vnd.atok.fixedform-sentence",
                resolver.getType(Uri.withAppendedPath(BaseSentenceProvider.SENTENCES_URI, "3")));
        // An id segment that is not a number gets no type, no cursor and no deleted rows.
        // Inserting into the plain sentences URI, which names no category, returns null.
        Uri notNumeric = Uri.withAppendedPath(BaseSentenceProvider.CATEGORIES_URI, "2 or 1=1");
        assertNull(resolver.getType(notNumeric));
        assertNull(resolver.query(notNumeric, null, null, null, null));
        assertNull(resolver.insert(BaseSentenceProvider.SENTENCES_URI, title("x")));
        assertEquals(0, resolver.delete(notNumeric, null, null));

        // A new sentence goes after the last of its category, untitled when no title is given.
        Uri added = resolver.insert(BaseSentenceProvider.getSentencesUri(3), null);
        Cursor c = resolver.query(added, new String[] {"title", "content", "category", "sort_index"}, null, null, null);
        c.moveToFirst();
        // Category 3 already holds four sentences, so the new one gets sort_index 5. With no
        // values given, the title is the system untitled string plus the tab and the content is
        // empty.
        assertEquals(Resources.getSystem().getString(android.R.string.untitled) + "\t", c.getString(0));
        assertEquals("", c.getString(1));
        assertEquals(3, c.getInt(2));
        assertEquals(5, c.getInt(3));
        c.close();

        // An update through one category's sentences stays inside it.
        ContentValues values = new ContentValues();
        values.put("content", "-");
        // Only the single sentence of category 1 is updated, although other categories hold titled
        // sentences too.
        assertEquals(1, resolver.update(BaseSentenceProvider.getSentencesUri(1), values, "title <> ''", null));
        // Deleting a category deletes its sentences with it.
        assertEquals(5 + 1, resolver.delete(Uri.withAppendedPath(BaseSentenceProvider.CATEGORIES_URI, "2"), null, null));
        assertEquals(Arrays.asList("未分類", "連絡", "ビジネス", "記号"), categoryTitles());
    }

    @Test
    public void templateKeyboardQueriesReturnTheStoredSentences() {
        ContentResolver resolver = resolver();
        // The title-only insert gets empty content, so the length(content)>0 filter drops it,
        // while the content-only ♪ is kept.
        resolver.insert(BaseSentenceProvider.getSentencesUri(5), title("空"));
        resolver.insert(BaseSentenceProvider.getSentencesUri(5), content("♪"));

        Cursor categories = resolver.query(BaseSentenceProvider.CATEGORIES_URI, new String[] {"_id", "title"}, null, null, null);
        // The last of the five categories is 記号, and its _id builds the sentences URI.
        assertEquals(5, categories.getCount());
        categories.moveToLast();
        assertEquals("記号", categories.getString(1));
        Cursor sentences = resolver.query(BaseSentenceProvider.getSentencesUri(categories.getLong(0)),
                new String[] {"_id", "title", "content"}, "length(content)>0", null, null);
        List<String> contents = new ArrayList<String>();
        while (sentences.moveToNext()) {
            contents.add(sentences.getString(2));
        }
        assertEquals(Arrays.asList("→←↑↓", "「」『』【】（）", "♪"), contents);
        categories.close();
        sentences.close();
    }

    @Test
    public void importSkipsBadLinesAndDuplicatesAndKeepsTheRest() throws IOException {
        // This title is 33 characters long, so its import is cut to 30.
        String longTitle = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむ";
        FixedFormLoader loader = new FixedFormLoader();
        loader.importSentences(stream("//コメント\n?前#1\n迷子\n!!\n?#1\n本文\n?番号#x\n?区切りなし\n?零#0\n"
                + "?空#1\n \n?" + longTitle + "#1\n長い\n?重複#1\nA\n?重複#1\nA\nごみ\n"), app(), false);

        // The sentence before the first !! line is neither stored nor reported. The empty !! line
        // sends the following sentences to category 1 without counting a category. For ?空#1, the
        // blank content line is replaced by the title. The second ?重複 counts as a duplicate.
        assertEquals(Arrays.asList("よろしく|よろしくお願いします。", "空|空", longTitle.substring(0, 30) + "|長い", "重複|A"),
                rows(1));
        assertEquals(0, loader.getCategoryCount());
        assertEquals(3, loader.getSentenceCount());
        assertEquals(1, loader.getDuplicateCount());
        List<String> errors = new ArrayList<String>();
        for (int i = 0; i < loader.getErrorCount(); i++) {
            errors.add(loader.getError(i));
        }
        // Each error is the message, a newline and the offending line. The text after ?#1 is
        // reported as a stray line, and so is the trailing ごみ. A non-numeric count and a count of
        // 0 get different messages.
        assertEquals(Arrays.asList(
                app().getString(R.string.err_title_length_min) + "\n?#1",
                app().getString(R.string.err_pass_sentence) + "\n本文",
                app().getString(R.string.err_ffs_number_incorrect) + "\n?番号#x",
                app().getString(R.string.err_ffs_incorrect) + "\n?区切りなし",
                app().getString(R.string.err_ffs_incorrect) + "\n?零#0",
                app().getString(R.string.err_pass_sentence) + "\nごみ"), errors);
    }

    @Test
    public void importStopsAtOneHundredCategoriesAndOneThousandSentences() throws IOException {
        // Writes 100 categories c1 to c100, with 990 one-line sentences in c1 only.
        StringBuilder file = new StringBuilder();
        for (int i = 1; i <= 100; i++) {
            file.append("!!c").append(i).append('\n');
            for (int j = 1; i == 1 && j <= 990; j++) {
                file.append("?s").append(j).append("#1\n-\n");
            }
        }
        FixedFormLoader loader = new FixedFormLoader();
        loader.importSentences(stream(file.toString()), app(), false);

        List<String> titles = categoryTitles();
        assertEquals(100, titles.size());
        // The five bundled categories plus c1 to c95 reach 100, so c96 is the first one refused.
        assertEquals("c95", titles.get(99));
        assertEquals(app().getString(R.string.err_category_max) + app().getString(R.string.err_category_max_desc) + "\nc96",
                loader.getError(0));
        // c1 is stored as category 6. Its 985 sentences plus the 15 bundled ones reach 1000, so
        // s986 is the first one refused.
        assertEquals(985, rows(6).size());
        assertEquals(app().getString(R.string.err_sentence_max) + app().getString(R.string.err_sentence_max_desc) + "\ns986",
                loader.getError(1));
    }

    @Test
    public void exportedTextReadsBackWhole() throws IOException {
        // The trailing newline in the content checks that the round trip keeps it.
        ContentValues values = content("a\nb\n");
        values.put("title", "ab");
        resolver().insert(BaseSentenceProvider.getSentencesUri(3), values);
        String text = FixedFormUtil.exportText(app());
        resolver().insert(BaseSentenceProvider.CATEGORIES_URI, title("消える"));

        // Passing true replaces the current data. The category 消える added after the export is gone,
        // because the second export equals the first.
        new FixedFormLoader().importSentences(stream(text), app(), true);
        assertEquals(text, FixedFormUtil.exportText(app()));
        assertEquals("ab|a\nb\n", rows(3).get(4));
    }

    @Test
    public void listStopsAddingAtOneThousandSentencesAndCategoriesAtNinetyNine() {
        // 985 sentences plus the 15 bundled ones make 1000, and 95 categories plus the 5 bundled
        // ones make 99. At these counts the add items show errors instead of opening anything,
        // whereas an import still accepted a 100th category.
        ContentValues[] sentences = new ContentValues[1000 - 15];
        for (int i = 0; i < sentences.length; i++) {
            sentences[i] = content("-");
            sentences[i].put("title", "-");
            sentences[i].put("category", 1);
            sentences[i].put("sort_index", i + 1);
        }
        // The URI ends in 0, so category and sort_index come from each value set.
        resolver().bulkInsert(Uri.withAppendedPath(BaseSentenceProvider.SENTENCES_URI, "0"), sentences);
        ContentValues[] categories = new ContentValues[99 - 4];
        for (int i = 0; i < categories.length; i++) {
            categories[i] = title("c" + i);
        }
        resolver().bulkInsert(BaseSentenceProvider.CATEGORIES_URI, categories);

        openList();
        shadowOf(list).clickMenuItem(Menu.FIRST);
        assertNull(shadowOf(list).peekNextStartedActivity());
        assertEquals(list.getString(R.string.err_sentence_max), Screens.message(Screens.latestDialog()));

        shadowOf(list).clickMenuItem(Menu.FIRST + 6);
        CategoryList categoryList = Screens.next(list, CategoryList.class).get();
        shadowOf(categoryList).clickMenuItem(Menu.FIRST);
        assertEquals(list.getString(R.string.err_category_max), Screens.message(Screens.latestDialog()));
    }

    @Test
    public void cancelledOrEmptyEditLeavesTheSentencesAsTheyWere() {
        openList();
        clickRow("よろしく");
        ActivityController<SentenceEditor> editor = Screens.next(list, SentenceEditor.class);
        ((EditText) editor.get().findViewById(R.id.Editor)).setText("変更");
        // Cancel discards the typed text, so よろしく keeps its content.
        editor.get().findViewById(R.id.cancel).performClick();
        editor.pause().stop().destroy();

        shadowOf(list).clickMenuItem(Menu.FIRST);
        editor = Screens.next(list, SentenceEditor.class);
        // Confirming an empty new sentence shows err_sentence_length_min and stores nothing.
        editor.get().findViewById(R.id.ok).performClick();
        assertEquals(list.getString(R.string.err_sentence_length_min), Screens.message(Screens.latestDialog()));
        editor.pause().stop().destroy();

        assertEquals(Arrays.asList("よろしく|よろしくお願いします。"), rows(1));
    }

    // ---- helpers ----

    private void openList() {
        // Taps the fixed-form entry in the control panel and takes the SentenceList it starts.
        list = Screens.next(Screens.tapInControlPanel(R.string.setting_key_fixed_form), SentenceList.class).get();
    }

    private CategoryList openCategories() {
        openList();
        shadowOf(list).clickMenuItem(Menu.FIRST + 6);
        return Screens.next(list, CategoryList.class).get();
    }

    private View row(String title) {
        // Only rows currently laid out as children are searched, after pending main-looper work
        // has run. A title that is not on screen fails with AssertionError.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView view = list.getExpandableListView();
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = (TextView) view.getChildAt(i).findViewById(android.R.id.text1);
            if (text != null && text.getText().toString().equals(title)) {
                return view.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void clickRow(String title) {
        View row = row(title);
        ExpandableListView view = list.getExpandableListView();
        // The position and id are taken from the list itself, so the click reaches the listener
        // with the values a real tap would give.
        int position = view.getPositionForView(row);
        view.performItemClick(row, position, view.getItemIdAtPosition(position));
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private void contextItem(String title, int itemTitle) {
        list.openContextMenu(row(title));
        Screens.pickMenuItem(itemTitle);
    }

    /**
     * Collects both group and child rows, since any row with a text1 view counts.
     */
    private List<String> visibleTitles() {
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView view = list.getExpandableListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = (TextView) view.getChildAt(i).findViewById(android.R.id.text1);
            if (text != null) {
                titles.add(text.getText().toString());
            }
        }
        return titles;
    }

    private static void storageAndTasksReady() {
        Screens.mountStorage();
        // Runs every AsyncTask on the calling thread at once, so the import and export work
        // finishes before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static InputStream stream(String text) throws IOException {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ContentResolver resolver() {
        return app().getContentResolver();
    }

    private static ContentValues title(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        return values;
    }

    private static ContentValues content(String content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        return values;
    }

    /**
     * Returns the category titles in the provider's order, which the tests compare against id
     * order.
     */
    private static List<String> categoryTitles() {
        Cursor c = resolver().query(BaseSentenceProvider.CATEGORIES_URI, new String[] {"title"}, null, null, null);
        List<String> titles = new ArrayList<String>();
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    /** "title|content" of each sentence of the category, in the provider's order. */
    private static List<String> rows(long categoryId) {
        Cursor c = resolver().query(BaseSentenceProvider.getSentencesUri(categoryId),
                new String[] {"title", "content"}, null, null, null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "|" + c.getString(1));
        }
        c.close();
        return rows;
    }

    private static List<String> titles(long categoryId) {
        List<String> titles = new ArrayList<String>();
        for (String row : rows(categoryId)) {
            // Splits at the first '|', so the title part ends there.
            titles.add(row.substring(0, row.indexOf('|')));
        }
        return titles;
    }
}
