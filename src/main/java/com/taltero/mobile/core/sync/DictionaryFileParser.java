/*
 * Reads a tab-separated word list from a text file and hands each parsed Word to a Listener.
 * readFile opens the file in the given charset and passes a LineReader to parseLines. parseLines
 * requires a recognised first header line, then reads the leading "!!" lines as key:value metadata
 * into a Header, and turns each later line into a Word through parseWord. A missing file or an I/O
 * failure is reported through Listener.onError, and the listener can stop parsing by returning
 * false from onWord. trimChars and containsChar strip spaces and part-of-speech markers from both
 * ends of a string.
 */
package com.taltero.mobile.core.sync;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMap;
import com.taltero.mobile.core.io.FileUtils;
import com.taltero.mobile.core.io.LineReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 辞書テキストファイルを解析するパーサー。
 */
public final class DictionaryFileParser
{
    /**
     * Reads the file as UTF-8.
     */
    public static void readFile(File file, Listener listener)
    {
        readFile(file, listener, "UTF-8");
    }

    public static void readFile(File file, Listener listener, String charsetName)
    {
        assert file != null && listener != null && charsetName != null;

        // In the finally block the reader is closed when one was created; the raw stream is closed
        // directly only when no reader exists. That happens when InputStreamReader rejects the
        // charset name with UnsupportedEncodingException, which is an IOException and is reported
        // as ERROR_CODE_INVALID_FORMAT.
        LineReader paramsUtil = null;
        FileInputStream stream = null;
        try
        {
            // FileNotFoundException is caught before IOException because it is a subclass; with
            // the order swapped, a missing file would be reported as an invalid format.
            stream = new FileInputStream(file);
            paramsUtil = FileUtils.openLineReader(
                    new InputStreamReader(stream, charsetName));
            parseLines(paramsUtil, listener);
        }
        catch (FileNotFoundException e)
        {
            listener.onError(Listener.ERROR_CODE_FILE_NOT_FOUND);
        }
        catch (IOException e)
        {
            listener.onError(Listener.ERROR_CODE_INVALID_FORMAT);
        }
        finally
        {
            if (paramsUtil != null)
            {
                try
                {
                    paramsUtil.close();
                }
                catch (IOException ignored)
                {
                }
            }
            else if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    /**
     * Package-private entry point that parses any LineReader. A bad header is reported through
     * onError and the method returns normally. IOException from readLine propagates to readFile,
     * so onError can also follow some onWord calls when a read fails in the middle of the file.
     */
    static void parseLines(LineReader reader, Listener listener) throws IOException
    {
        assert reader != null && listener != null;

        final Header header = new Header();

        final String headerLine = reader.readLine();
        // An empty file gives a null first line, which parseHeader also rejects.
        if (!parseHeader(header, headerLine))
        {
            // ヘッダーが不正である
            listener.onError(Listener.ERROR_CODE_INVALID_FORMAT);
            return;
        }

        // Metadata is accepted only until the first word line or the first "!!" line that fails to
        // parse. After that, further "!!" lines are skipped without being parsed.
        boolean metadataParsable = true;
        for (;;)
        {
            String line = reader.readLine();
            if (line == null)
            {
                break;
            }

            // Only the ASCII space and the full-width space are trimmed, so the tabs that separate
            // the columns are kept.
            line = trimChars(line, WHITESPACE);
            if (line.length() == 0)
            {
                // 空行のスキップ
                continue;
            }

            if (line.startsWith("!!"))
            {
                if (metadataParsable)
                {
                    // メタデータ行の解析
                    // メタ情報行の解析に失敗したら，以降メタ情報とはみなさない
                    metadataParsable = parseMetaLine(header, line);
                }
                continue;
            }

            // Any non-empty line that does not start with "!!" ends the metadata section, even if
            // parseWord later rejects it.
            metadataParsable = false;
            final Word word = parseWord(line);
            if (word == null)
            {
                // 解析不能な行はスキップ
                continue;
            }

            // The Word is passed to recycle() right after a true return, so the listener should
            // not use that instance afterwards. On a false return it is not recycled.
            if (listener.onWord(word))
            {
                word.recycle();
            }
            else
            {
                // 処理キャンセル
                break;
            }
        }
    }

    /**
     * Matching uses prefixes on the upper-cased line, so "!!dicut ..." sets formatType 2. A null,
     * empty or unknown first line yields false.
     */
    private static boolean parseHeader(Header header, String headerLine)
    {
        boolean result = true;
        if (headerLine == null || headerLine.length() == 0)
        {
            result = false;
        }
        else
        {
            String headerLineUC = headerLine.toUpperCase();
            if (headerLineUC.startsWith("!!DICUT"))
            {
                header.formatType = 2;
            }
            else if (headerLineUC.startsWith("!!ATOK_TANGO_TEXT_HEADER"))
            {
                header.formatType = 0;
            }
            else if (headerLineUC.startsWith("!!ATOK SYNC FOR MOBILE"))
            {
                header.formatType = 1;
            }
            else
            {
                // 不明なヘッダー
                result = false;
            }
        }
        return result;
    }

    /**
     * Worked example: for "!!format: 3;" the ':' is at index 8, so the key is substring(2, 8) =
     * "format". The value is substring(9, 11) = " 3", trimmed to "3", which gives formatVersion 3.
     * A ':' at index 2 or before, as in "!!:x", or a line with no ':' at all, returns false. An
     * empty key or value after trimming also returns false.
     */
    private static boolean parseMetaLine(Header header, String metaLine)
    {
        assert header != null && metaLine != null;

        boolean success = false;
        final int separatorIndex = metaLine.indexOf(':');
        if (2 < separatorIndex && separatorIndex < metaLine.length())
        {
            final String key = trimChars(metaLine.substring(2, separatorIndex), WHITESPACE);
            // 値は末尾の1文字を除いて取り出す
            final String value = trimChars(metaLine.substring(separatorIndex + 1, metaLine.length() - 1),
                    WHITESPACE);

            if (key.length() != 0 && value.length() != 0)
            {
                if ("format".equalsIgnoreCase(key))
                {
                    int versionNumber;
                    try
                    {
                        // A value that is not a number sets formatVersion to 0, but the line still
                        // counts as valid metadata.
                        versionNumber = Integer.parseInt(value);
                    }
                    catch (NumberFormatException e)
                    {
                        // 不正な値
                        versionNumber = 0;
                    }
                    header.formatVersion = versionNumber;
                }
                // Every accepted pair, including format, is stored in the attributes map. A
                // repeated key overwrites the earlier value.
                header.putAttribute(key, value);
                success = true;
            }
        }
        return success;
    }

    private static Word parseWord(String wordLine)
    {
        Word result = null;
        if (wordLine != null && wordLine.length() != 0)
        {
            // The split limit of 3 keeps any further tabs inside the part-of-speech column:
            // "a\tb\tc\td" gives "c\td" as the third column. A line with fewer than three columns
            // returns null.
            final String[] columns = wordLine.split("\t", 3);
            if (columns.length >= 3)
            {
                // 3項目以上の場合のみ使用する
                final String yomi = columns[0];
                final String hyouki = columns[1];
                final String hinsi = columns[2];

                // 品詞IDの変換
                final Context context = BaseAtok.getContext();
                // The raw part-of-speech text is looked up first. Only on -1 is it retried with
                // '$' and '*' stripped from both ends, so "*名詞$" is retried as "名詞". If both
                // lookups give -1, the line is dropped.
                int hinsiId = PartOfSpeechMap.getPartOfSpeechId(hinsi, context);
                if (hinsiId == -1)
                {
                    // *と$を除去
                    final char[] charsToTrim = {'$', '*'};
                    final String trimmedHinsi = trimChars(hinsi, charsToTrim);
                    hinsiId = PartOfSpeechMap.getPartOfSpeechId(trimmedHinsi, context);
                    if (hinsiId == -1)
                    {
                        // 確定できない
                        return null;
                    }
                }

                result = Word.obtain(yomi, hyouki, hinsiId);
            }
        }
        return result;
    }

    private static String trimChars(String s, char[] charsToTrim)
    {
        assert s != null;
        int start = 0;
        int end = s.length();
        while (start < end && containsChar(charsToTrim, s.charAt(start)))
        {
            start++;
        }
        while (end > start && containsChar(charsToTrim, s.charAt(end - 1)))
        {
            end--;
        }
        return (start >= end) ? "" : s.substring(start, end);
    }

    private static boolean containsChar(char[] charsToTest, char c)
    {
        boolean result = false;
        for (char charToTest : charsToTest)
        {
            if (charToTest == c)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Holds the ASCII space and the ideographic space U+3000. Tabs and other whitespace are not
     * trimmed.
     */
    private static final char[] WHITESPACE = new char[] { ' ', '　' };

    /**
     * Parse state filled in by parseHeader and parseMetaLine: formatType is 0, 1 or 2 depending on
     * the header prefix, formatVersion comes from the "format" metadata, and every metadata pair
     * is kept in attributes.
     */
    private static class Header
    {
        int formatType;

        int formatVersion;

        private Map<String, String> attributes = new HashMap<String, String>();

        void putAttribute(String key, String value)
        {
            attributes.put(key, value);
        }
    }

    /**
     * onError can come instead of any onWord call (missing file or bad header) or after some words
     * (an I/O error partway through).
     */
    public interface Listener
    {
        public static final int ERROR_CODE_FILE_NOT_FOUND = 1;

        public static final int ERROR_CODE_INVALID_FORMAT = 3;

        /**
         * 指定ファイル解析で発生したエラーを通知する。 エラーの際、このメソッドは一度しか通知されない。
         *
         * @param errorCode エラー種別
         */
        void onError(int errorCode);

        /**
         * 単語を受信する。
         *
         * @param word 取得したデータ
         * @return このメソッドが true を返した場合、このクラスは次の単語解析を続ける。 false を返した場合、処理を中断し、解析メソッドはこのメソッドを最後に呼び出して終了する。
         */
        boolean onWord(Word word);
    }
}
