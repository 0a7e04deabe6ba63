/*
 * Exercises exporting and importing user dictionary word files. The menu-driven tests go from the
 * dictionary screen to FileChooser, then a confirmation dialog, then Exporter or Importer. The
 * screen is paused while another activity is on top, and the finished activity's result is handed
 * back before the screen resumes. Other tests start Importer or Exporter directly with a
 * target_file extra. The expectations cover the UTF-16LE export layout, reading UTF-8, UTF-16 and
 * Shift_JIS input, the header check, which lines are counted or skipped, the success, skip and
 * fail counts, and how part-of-speech names map to ids.
 */
package com.taltero.mobile.core.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.io.FileChooser;
import com.taltero.mobile.core.io.ManagedDialogs;
import com.welralin.atokmobile.service.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Word files: export and import from the dictionary screen's menu, and the rules of both formats. */
@RunWith(RobolectricTestRunner.class)
public class WordFileTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each activity started through start is recorded here, so closeAll pauses, stops and destroys
     * it after the test, even a failed one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private File storage;
    private ActivityController<DictionaryUtility> screen;

    @Before
    public void storage() {
        // Each test gets its directory from Screens.mountStorage before it runs; all files the
        // tests write or expect sit in it.
        storage = Screens.mountStorage();
    }

    @After
    public void closeAll() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Lets the work the activity posted while starting up run before the caller looks at it.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Waits for the import or export task to show its end message. */
    private static void waitForEnd(Activity task, int message) throws Exception {
        TextView view = task.findViewById(R.id.Message);
        String expected = task.getString(message);
        // The end message can appear only after the task has run, so the text is polled with
        // Screens.waitFor until it matches. contentEquals compares the view's CharSequence without
        // converting it first.
        Screens.waitFor(() -> expected.contentEquals(view.getText()));
        assertEquals(expected, view.getText().toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DictionaryUtility openScreen() {
        screen = Robolectric.buildActivity(DictionaryUtility.class).setup();
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** Another activity comes on top of the dictionary screen, which pauses (and closes its dictionary). */
    private <T extends Activity> T startOnTop(Class<T> type, Intent intent) {
        screen.pause();
        return start(type, intent);
    }

    /** The activity on top has finished: the screen gets its result, then resumes. */
    private void backWith(Intent request, Activity finished) {
        assertTrue(finished.isFinishing());
        // The result code and result intent are taken from the finished activity and delivered
        // with the original request intent before resume, which is the order the platform uses
        // when returning to an activity.
        shadowOf(screen.get()).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        screen.resume();
        ShadowLooper.idleMainLooper();
    }

    /** The dictionary screen's menu item opens the chooser; its answer is handed back. */
    private Intent choose(int menuItem, String fileName) {
        Toolbar toolbar = screen.get().findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().performIdentifierAction(menuItem, 0));
        ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        FileChooser chooser = startOnTop(FileChooser.class, request.intent);
        if (request.requestCode == 0) { // open: tap the file
            Screens.pickFile(chooser, fileName);
        } else { // save: type the name
            Screens.chooserFileName(chooser).setText(fileName);
        }
        chooser.findViewById(R.id.PositiveButton).performClick();
        backWith(request.intent, chooser);
        // Returns the chooser's request intent so the caller can check its extras.
        return request.intent;
    }

    @Test
    public void exportWritesTheChosenFileInUtf16WithItsHeader() throws Exception {
        UserWords.add(app, new Word("やま", "山", 1), new Word("とうきょう", "東京", 8));
        ManagedDialogs.prepare(openScreen(), 16, 17);
        Intent chooserIntent = choose(4, "mywords");
        // The default passed is true, so the check fails both when the extra is true and when it
        // is missing.
        assertFalse(chooserIntent.getBooleanExtra("action", true));
        File file = new File(storage, "mywords.txt"); // the screen adds the extension
        assertEquals(file.getPath(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.FileName)).getText().toString());
        // Confirming the dialog that shows the full file path makes the screen start the Exporter.
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        Activity exporter = startOnTop(Exporter.class, shadowOf(screen.get()).getNextStartedActivity());
        waitForEnd(exporter, R.string.msg_end_export);
        assertEquals("2", text(exporter, R.id.Success));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The first two bytes must be the UTF-16LE byte order mark. The rest is decoded as
        // UTF-16LE and split on CRLF with limit -1, which keeps the empty string after the last
        // CRLF; that is why the expected list ends with "".
        assertEquals((byte) 0xff, bytes[0]);
        assertEquals((byte) 0xfe, bytes[1]);
        String[] lines = new String(bytes, 2, bytes.length - 2, Charset.forName("UTF-16LE")).split("\r\n", -1);
        assertEquals(Arrays.asList("!!ATOK_TANGO_TEXT_HEADER_1", "!!一覧出力", "!!単語種類;登録単語(*)"),
                Arrays.asList(lines).subList(0, 3));
        // The export time changes on every run, so only its shape is checked: two digits each for
        // the three date parts, then hours and minutes.
        assertTrue(lines[3], lines[3].matches("!!出力日時;\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        // A blank line follows the header, then one line per word: reading, tab, word, tab, PC
        // part-of-speech name with "*" appended. Id 1 becomes 名詞 and id 8 becomes 地名.
        assertEquals(Arrays.asList("", "やま\t山\t名詞*", "とうきょう\t東京\t地名*", ""),
                Arrays.asList(lines).subList(4, lines.length));

        exporter.findViewById(R.id.dlgButton).performClick();
        assertTrue(exporter.isFinishing());
    }

    @Test
    public void importAddsTheWordsOfTheChosenFileAndCountsThem() throws Exception {
        UserWords.add(app, new Word("やま", "山", 1));
        Files.write(new File(storage, "in.txt").toPath(), ("\ufeff!!ATOK_TANGO_TEXT_HEADER_1\n"
                + "やま\t山\t名詞\n" // already there: skipped
                + "かわ\t川\t名詞サ変\n"
                + "うみ\t海\t不明\n" // unknown part of speech: failed
                + "たに\t谷\t名詞*\n").getBytes("UTF-8"));
        ManagedDialogs.prepare(openScreen(), 15);
        choose(5, "in.txt");
        Screens.press(Screens.latestDialog(), DialogInterface.BUTTON_POSITIVE); // "register"

        ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        Activity importer = startOnTop(Importer.class, request.intent);
        waitForEnd(importer, R.string.msg_end_import);
        // The counts come out as 2 successes (かわ and たに), 1 skip (やま, already registered) and 1
        // failure (うみ, unknown part of speech).
        assertEquals("2", text(importer, R.id.Success));
        assertEquals("1", text(importer, R.id.Skip));
        assertEquals("1", text(importer, R.id.Fail));
        // The error report is the bad part-of-speech message, a colon and a line break, then the
        // failed line's reading, word and part of speech, each on its own line.
        assertEquals(app.getString(R.string.err_user_dic_bad_hinshi) + ":\nうみ\n海\n不明", text(importer, R.id.ErrorReport));
        importer.findViewById(R.id.dlgButton).performClick();
        backWith(request.intent, importer);
        // The count of 3 after resuming shows that the screen reloads the dictionary when it comes
        // back.
        assertEquals("3" + app.getString(R.string.user_dic_word_count_post), text(screen.get(), R.id.UserWordsCount));
        // The existing word comes first and the new words follow in file order; 名詞サ変 is stored as
        // id 2, and 名詞* as id 1.
        assertEquals(Arrays.asList(new Word("やま", "山", 1), new Word("かわ", "川", 2), new Word("たに", "谷", 1)), UserWords.list(app));
    }

    /** Runs the importer on a file as the dictionary screen starts it. */
    private Activity importFile(File file) throws Exception {
        Intent intent = new Intent(app, Importer.class)
                .putExtra("ignore_auto", true).putExtra("register", true).putExtra("target_file", file.getPath());
        Activity importer = start(Importer.class, intent);
        waitForEnd(importer, R.string.msg_end_import);
        return importer;
    }

    private File write(String name, byte[] bom, String text, String charset) throws IOException {
        byte[] body = text.getBytes(charset);
        // copyOf pads the BOM out to the full length, and arraycopy then puts the encoded body
        // after it; an empty BOM leaves just the body.
        byte[] all = Arrays.copyOf(bom, bom.length + body.length);
        System.arraycopy(body, 0, all, bom.length, body.length);
        File file = new File(storage, name);
        Files.write(file.toPath(), all);
        return file;
    }

    @Test
    public void importReadsUtf8Utf16AndShiftJisFiles() throws Exception {
        // The "!!DICUTP" header is accepted, with CRLF line endings.
        String header = "!!DICUTP\r\n";
        importFile(write("8.txt", new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, header + "はし\t橋\t名詞\r\n", "UTF-8"));
        importFile(write("le.txt", new byte[] {(byte) 0xff, (byte) 0xfe}, header + "はし\t箸\t名詞\r\n", "UTF-16LE"));
        importFile(write("be.txt", new byte[] {(byte) 0xfe, (byte) 0xff}, header + "はし\t端\t名詞\r\n", "UTF-16BE"));
        importFile(write("sj.txt", new byte[0], header + "はし\t嘴\t名詞\r\n", "Shift_JIS"));
        // Each file adds a word with the same reading but a different kanji, so none is skipped as
        // a duplicate, and the four entries show that each encoding decoded to the right
        // character.
        assertEquals(Arrays.asList(new Word("はし", "橋", 1), new Word("はし", "箸", 1), new Word("はし", "端", 1),
                new Word("はし", "嘴", 1)), UserWords.list(app));
    }

    @Test
    public void aFileWithoutTheHeaderIsRefusedWithItsMessage() throws Exception {
        Activity importer = importFile(write("plain.txt", new byte[0], "はし\t橋\t名詞\n", "Shift_JIS"));
        // The test expects only the format message, zero successes and an empty dictionary.
        assertEquals(app.getString(R.string.err_user_dic_bad_format), text(importer, R.id.ErrorReport));
        assertEquals("0", text(importer, R.id.Success));
        assertTrue(UserWords.list(app).isEmpty());
    }

    @Test
    public void mobileHeaderLinesTakeNamesOrNumbersAndSkipCommentsShortLinesAndAutoWords() throws Exception {
        Activity importer = importFile(write("m.txt", new byte[0], "!!DICUTWINMOBILE\n"
                + "!comment\n"
                + "\n"
                + "ひとつ\t一つ\n" // fewer than three fields: left out of every count
                + "たに\t谷\t地名\n"
                + "はな\t花\t2\n" // a 1-based number stands for the name
                + "みず\t水\t名詞$\n" // auto-registered: skipped with ignore_auto
                + "つち\t土\t名詞*\n" // an unknown name is retried without its last character
                + "き\t木\t不明\n", "Shift_JIS"));
        // たに, はな and つち succeed, みず is skipped, き fails, and ひとつ is counted nowhere, which gives
        // 3, 1 and 1. Their ids are 8 for 地名, 2 for the number "2", and 1 for 名詞* retried as 名詞.
        assertEquals("3", text(importer, R.id.Success));
        assertEquals("1", text(importer, R.id.Skip));
        assertEquals("1", text(importer, R.id.Fail));
        assertEquals(Arrays.asList(new Word("たに", "谷", 8), new Word("はな", "花", 2), new Word("つち", "土", 1)), UserWords.list(app));
    }

    @Test
    public void everyPartOfSpeechSurvivesExportAndImport() throws Exception {
        Word[] all = new Word[33];
        for (int pos = 1; pos <= 33; pos++) {
            // Adding pos to 'ぁ' makes every reading different, so all 33 words, one per id from 1
            // to 33, register as distinct entries.
            all[pos - 1] = new Word("よみ" + (char) ('ぁ' + pos), "語" + pos, pos);
        }
        UserWords.add(app, all);
        File file = new File(storage, "all.txt");
        Activity exporter = start(Exporter.class, new Intent(app, Exporter.class).putExtra("target_file", file.getPath()));
        waitForEnd(exporter, R.string.msg_end_export);
        UserDictionary dictionary = UserDictionary.open(app);
        // The test relies on deleteRegistration(-1) leaving the dictionary empty, because after
        // the import the list has to equal exactly the 33 exported words.
        dictionary.deleteRegistration(-1);
        dictionary.close();

        Activity importer = importFile(file);
        assertEquals("33", text(importer, R.id.Success));
        // The list matches in order, so export followed by import keeps both the word order and
        // every part-of-speech id.
        assertEquals(Arrays.asList(all), UserWords.list(app));
    }

    @Test
    public void partOfSpeechNamesAndPcNamesMapBothWays() {
        assertEquals("名詞", PartOfSpeechMap.getPartOfSpeechName(app, 1));
        assertEquals("固有名詞", PartOfSpeechMap.getPartOfSpeechName(app, 33));
        // Ids outside 1 to 33, such as 0 and 34, give an empty string instead of an exception.
        assertEquals("", PartOfSpeechMap.getPartOfSpeechName(app, 0));
        assertEquals("", PartOfSpeechMap.getPartOfSpeechName(app, 34));
        assertEquals("サ変名詞", PartOfSpeechMap.getPcPartOfSpeechName(2, app));
        assertEquals("", PartOfSpeechMap.getPcPartOfSpeechName(34, app));
        // Both name forms lead to id 2: id 2's PC name is サ変名詞, and the file name 名詞サ変 maps back
        // to 2.
        assertEquals(2, PartOfSpeechMap.getPartOfSpeechId("名詞サ変", app));
        assertEquals(-1, PartOfSpeechMap.getPartOfSpeechId("カ変動詞", app)); // a PC name with no id
        assertEquals(-1, PartOfSpeechMap.getPartOfSpeechId("不明", app));
    }
}
