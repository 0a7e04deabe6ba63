/*
 * Registers or deletes the user words listed in a tab-separated text file on a background thread,
 * while a dialog shows counts and messages. importFile picks the encoding from the file's
 * byte-order mark and counts lines for the progress bar. It then checks for a "!!" header, builds
 * a part-of-speech table from it, and registers or deletes each parsed Word. The worker and UI
 * threads share the volatile counters and a queue of pending error texts. The UI side drains that
 * queue into a log of at most 50 entries on each progress update, at the end and on cancellation.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

final class UserDictionaryTask extends DictionaryTaskBase {

    private final boolean registering;
    /**
     * Starts at -1 until counted. Header, blank, comment and unsplittable lines are subtracted, so
     * it becomes the word-line total used as the progress denominator.
     */
    private volatile int totalLines = -1;
    /**
     * The worker adds to this queue and flushErrors empties it on the UI thread.
     */
    private final ConcurrentLinkedQueue<String> pendingMessages = new ConcurrentLinkedQueue<String>();
    private final List<String> errorLog = Collections.synchronizedList(new ArrayList<String>());
    private volatile int successCount;
    private volatile int skipCount;
    private volatile int failCount;
    /**
     * Set once a registration reports no space. Every later parsed word then counts as a failure
     * without reaching the dictionary.
     */
    private volatile boolean aborted;
    /**
     * When true, an unknown part of speech ending in "$" is skipped instead of being retried
     * without its last character.
     */
    private final boolean skipDollarEntries;

    private ProgressBar progressBar;
    private TextView wordText;
    private TextView readingText;
    private TextView partOfSpeechText;
    private TextView successView;
    private TextView failView;
    private TextView skipView;
    private TextView messageView;
    private Button abortButton;
    private TextView errorReportView;

    /** Holds the task's lock while it uses the dictionary; closeEngine waits for it. */
    @Override
    protected synchronized Boolean doInBackground(File... params) {
        return importFile(params);
    }

    @Override
    protected void onPostExecute(Boolean value) {
        finishImport(value);
    }

    @Override
    protected void onProgressUpdate(Word... values) {
        updateProgress(values);
    }

    UserDictionaryTask(Activity activity, boolean skipDollarEntries,
            boolean registering) {
        super(activity);

        this.skipDollarEntries = skipDollarEntries;
        this.registering = registering;

        progressBar = (ProgressBar) findView(R.id.Progress);
        progressBar.setProgress(0);
        wordText = (TextView) findView(R.id.Text);
        readingText = (TextView) findView(R.id.Reading);
        partOfSpeechText = (TextView) findView(R.id.PartOfSpeech);
        successView = (TextView) findView(R.id.Success);
        failView = (TextView) findView(R.id.Fail);
        skipView = (TextView) findView(R.id.Skip);
        messageView = (TextView) findView(R.id.Message);

        wordText.setText("");
        readingText.setText("");
        partOfSpeechText.setText("");
        successView.setText("0");
        failView.setText("0");
        skipView.setText("0");
        messageView.setText(R.string.msg_in_progress);
        abortButton = getAbortButton();
        abortButton.setText(R.string.abort);
        errorReportView = (TextView) findView(R.id.ErrorReport);
        errorLog.clear();
        // Delete mode hides the fail row and titles the success count as deletions.
        if (registering) {
            setViewText(R.id.SuccessTitle, R.string.user_dic_registered_count);
            findView(R.id.FailRow).setVisibility(View.VISIBLE);
        } else {
            setViewText(R.id.SuccessTitle, R.string.user_dic_delete_count);
            findView(R.id.FailRow).setVisibility(View.GONE);
        }
    }

    private boolean registerWord(Word word) {
        int result;
        // On isPassportBuild builds the word is only validated, not added.
        if (DeviceUtils.isPassportBuild()) {
            result = userDictionary.validateWord(word);
        }else {
            result = userDictionary.addRegistration(word);
        }

        if (result < 0) {
            // -6 counts as a skip and queues no message.
            if (result == -6) {
                skipCount++;
            } else {
                failCount++;
                int message;
                switch (result) {
                case -5:
                    message = R.string.word_reg_error_invalid_text;
                    break;
                case -4:
                    message = R.string.word_reg_error_too_long_text;
                    break;
                case -3:
                    message = R.string.word_reg_error_invalid_reading;
                    break;
                case -2:
                    message = R.string.word_reg_error_too_long_reading;
                    break;
                // -1 queues only the message, without the word. Returning false makes importFile
                // set aborted, so the rest of the file fails without reaching the dictionary.
                case -1:
                    message = R.string.word_reg_error_no_space;
                    pendingMessages.add(getString(message));
                    return false;
                default:
                    message = R.string.word_reg_error_generic;
                    break;
                }
                String[] hinshi = resources
                        .getStringArray(R.array.part_of_speech);
                pendingMessages.add(getString(message) + ":\n"
                        + word.getReading() + "\n" + word.getText() + "\n"
                        + hinshi[word.getHinshi() - 1]);
            }
        } else {
            successCount++;
        }
        return true;
    }

    private boolean deleteWord(Word word) {
        // A word the dictionary cannot delete counts as skipped, not failed. The false result only
        // blanks the word shown in progress.
        if (userDictionary.deleteWord(word)) {
            successCount++;
            return true;
        }
        skipCount++;
        return false;
    }

    /**
     * Reads up to three bytes: FE FF or FF FE selects UTF-16 and EF BB BF selects UTF-8. Anything
     * else, including files shorter than two bytes, keeps the SJIS default.
     */
    private static String detectCharset(File file) throws IOException {
        FileInputStream inStream = null;
        String charset = "SJIS";
        try {
            inStream = new FileInputStream(file);
            byte[] bom = new byte[3];
            int count = inStream.read(bom);
            if (count >= 2) {
                if ((bom[0] == (byte) 0xfe && bom[1] == (byte) 0xff)
                        || (bom[0] == (byte) 0xff && bom[1] == (byte) 0xfe)) {
                    charset = "UTF-16";
                } else if (count >= 3) {
                    int bomInt = (bom[0] & 255) << 16 | (bom[1] & 255) << 8
                            | (bom[2] & 255);
                    if (bomInt == 0xEFBBBF)
                        charset = "UTF-8";
                }
            }
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ioe) {
                }
            }
        }
        return charset;
    }

    /**
     * Receives the header text after "!!". Either branch maps each name, and its 1-based position
     * as a decimal string, to a hinshi value.
     */
    private HashMap<String, Integer> buildPartOfSpeechMap(String line) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        if (line.startsWith("DICUTWINMOBILE") || line.startsWith("DICUTPPC")
                || line.startsWith("DICUTP2")|| line.startsWith("DICUTP")) {
            String[] hinshiList = resources.getStringArray(R.array.part_of_speech);
            for (int i = 0; i < hinshiList.length; ++i) {
                Integer hinshiValue = i + 1;
                map.put(hinshiList[i], hinshiValue);
                map.put(Integer.toString(i + 1), hinshiValue);
            }

        } else {
            // In this branch, the name at position i takes posIds[i]. Positions past posIds, or
            // with values below 1, are left out. If posIds[0] were 7, both that name and "1" would
            // map to 7.
            String[] hinshiList = resources.getStringArray(R.array.part_of_speech_pc_atok);
            for (int i = 0; i < hinshiList.length; ++i) {
                int h = i < PartOfSpeechMap.posIds.length ? PartOfSpeechMap.posIds[i]
                        : -1;
                if (h >= 1) {
                    Integer hinshiValue = h;
                    map.put(hinshiList[i], hinshiValue);
                    map.put(Integer.toString(i + 1), hinshiValue);
                }
            }
        }

        return map;
    }

    private Word parseLine(String s, Pattern tabPattern,
            Map<String, Integer> map) {
        String[] fields = tabPattern.split(s);
        // A line must give reading, text and part of speech. Shorter lines are dropped from
        // totalLines instead of counting as failures.
        if (fields.length < 3) {
            --totalLines;
            return null;
        }
        String reading = fields[0];
        String text = fields[1];
        String posName = fields[2];
        Integer hinshi = map.get(posName);
        // An unknown name longer than one character is retried without its last character, so
        // "ABC*" matches "ABC". With skipDollarEntries set, a trailing "$" is skipped instead.
        if (hinshi == null && posName.length() > 1) {
            if (skipDollarEntries && posName.endsWith("$")) {
                skipCount++;
                return null;
            }
            hinshi = map.get(posName.substring(0, posName.length() - 1));
        }
        // A part of speech still unknown counts as a failure, with the line's fields queued for
        // display.
        if (hinshi == null) {
            failCount++;
            pendingMessages.add(getString(R.string.err_user_dic_bad_hinshi)
                    + ":\n" + reading + "\n" + text + "\n" + posName);
            return null;
        }

        return new Word(reading, text, hinshi);
    }

    private static int countLines(LineNumberReader reader) throws IOException {
        int count = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            ++count;
        }
        return count;
    }

    protected Boolean importFile(File... files) {
        File file = files[0];
        // The file is opened twice: the first pass only counts lines, so the second reads again
        // from the top.
        Pattern tabPattern = Pattern.compile("\t");
        LineNumberReader reader = null;
        try {
            String charset = detectCharset(file);
            if (charset == null) {
                pendingMessages.add(getString(R.string.err_user_dic_bad_format));
                return false;
            }
            reader = new LineNumberReader(new InputStreamReader(
                    new FileInputStream(file), charset));
            totalLines = countLines(reader);
            reader.close();
            reader = new LineNumberReader(new InputStreamReader(
                    new FileInputStream(file), charset));
            String line = reader.readLine();
            // A UTF-8 decoder keeps the BOM as the first character, so the header check and
            // substring skip one character. Java's UTF-16 decoding consumes the BOM itself.
            int offset = (charset.equals("UTF-8") ? 1 : 0); // discard BOM
            final long interval = 500;
            // An empty file or a missing "!!" header ends the import with a bad-format message and
            // false.
            if (line == null || !line.startsWith("!!", offset)) {
                pendingMessages.add(getString(R.string.err_user_dic_bad_format));
                return false;
            }
            --totalLines;
            Map<String, Integer> map = buildPartOfSpeechMap(line.substring(offset + 2));
            long progressTime = System.currentTimeMillis() + interval;
            // Cancellation is checked before each line, so a cancel stops at the next line
            // boundary.
            while ((line = reader.readLine()) != null && !isCancelled()) {
                // Blank lines and lines beginning "!" are comments and leave the denominator.
                if (line.length() == 0 || line.startsWith("!")) {
                    --totalLines;
                    continue;
                }
                Word word = parseLine(line, tabPattern, map);
                if (word != null) {
                    if (aborted) {
                        word = null;
                        failCount++;
                    } else {
                        if (registering) {
                            if (!registerWord(word)) {
                                word = null;
                                aborted = true;
                            }
                        } else {
                            if (!deleteWord(word)) {
                                word = null;
                            }
                        }
                        // A null word updates the counts without showing a word. continue skips
                        // the timed refresh because this line already refreshed the UI.
                        publishProgress(word);
                        continue;
                    }
                }
                // Lines that publish nothing themselves refresh the UI at most once per 500 ms.
                long now = System.currentTimeMillis();
                if (progressTime < now) {
                    publishProgress();
                    progressTime = now + interval;
                }
            }

        } catch (SecurityException e) {
            // Each exception type queues its own message and returns false, and the finally block
            // still closes the reader.
            return reportError(e, R.string.err_msg_file_input_security);
        } catch (FileNotFoundException e) {
            return reportError(e, R.string.err_file_not_found);
        } catch (IOException e) {
            return reportError(e, R.string.err_user_dic_read_file);
        } catch (Exception e) {
            return reportError(e, R.string.msg_aborted);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                }
            }
        }
        return true;
    }

    private boolean reportError(Exception e, int message) {
        LogGuard.checkObjectDebug(this, e.getLocalizedMessage());
        pendingMessages.add(getString(message));
        return false;
    }

    protected void updateProgress(Word... values) {
        Word word = 0 < values.length ? values[0] : null;
        flushErrors();

        // Despite its name, this holds the number of processed lines. For example, 30 done of
        // totalLines 120 shows 25.
        final int percent = successCount + skipCount + failCount;
        // With no usable denominator, the bar jumps to 100 once anything has been processed and
        // otherwise stays at 0.
        if (totalLines <= 0) {
            progressBar.setProgress(percent > 0 ? 100 : 0);
        } else {
            progressBar.setProgress(percent * 100 / totalLines);
        }
        successView.setText(String.valueOf(successCount));
        skipView.setText(String.valueOf(skipCount));
        failView.setText(String.valueOf(failCount));

        if (word != null) {
            wordText.setText(word.getText());
            readingText.setText(word.getReading());
            partOfSpeechText.setText(partOfSpeechNames[word.getHinshi() - 1]);
        }
    }

    protected void finishImport(Boolean success) {
        updateProgress();
        flushErrors();
        // The bar is forced to 100 and the button relabelled close. Its next click finds cancel
        // returning false and finishes the activity.
        progressBar.setProgress(100);
        messageView.setText(registering ? R.string.msg_end_import
                : R.string.msg_end_delete);
        abortButton.setText(R.string.close);
    }

    @Override
    protected void onCancelled() {
        updateProgress();
        flushErrors();
        messageView.setText(R.string.msg_aborted);
        abortButton.setText(R.string.close);
    }

    /**
     * Returns early when nothing is queued, leaving the report text as it is.
     */
    private void flushErrors() {
        if (pendingMessages.isEmpty())
            return;
        StringBuilder buf = new StringBuilder();
        // The lock keeps draining, trimming to the newest 50 and iterating together, since
        // iterating a synchronized list needs it.
        synchronized (errorLog) {
            String line;
            while ((line = pendingMessages.poll()) != null) {
                errorLog.add(line);
            }
            while (50 < errorLog.size()) {
                errorLog.remove(0);
            }
            // Each entry is inserted at the front with a blank line between entries, so the newest
            // comes first: log a, b, c reads c, b, a.
            for (String s : errorLog) {
                if (!TextUtils.isEmpty(buf)) {
                    buf.insert(0, "\n\n");
                }
                buf.insert(0, s);
            }
        }
        errorReportView.setText(buf);
    }
}
