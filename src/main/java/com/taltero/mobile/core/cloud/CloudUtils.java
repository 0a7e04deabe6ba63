/*
 * Static helpers for cloud replies: an ASCII check for credentials, a first-match search over
 * header lines, a JSON string lookup, a microsecond-to-second cut, and a Base64 decoder driven by
 * this class's alphabet table. The lookups report failure through a false flag in the returned
 * Tuple rather than by throwing.
 */
package com.taltero.mobile.core.cloud;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.taltero.mobile.core.net.Tuple;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudUtils {
    /**
     * BASE64の文字テーブル（末尾はパッド文字）
     */
    private static final byte[] base64Alphabet =
        new byte[]{
          (byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',
          (byte)'F',(byte)'G',(byte)'H',(byte)'I',(byte)'J',
          (byte)'K',(byte)'L',(byte)'M',(byte)'N',(byte)'O',
          (byte)'P',(byte)'Q',(byte)'R',(byte)'S',(byte)'T',
          (byte)'U',(byte)'V',(byte)'W',(byte)'X',(byte)'Y',
          (byte)'Z',(byte)'a',(byte)'b',(byte)'c',(byte)'d',
          (byte)'e',(byte)'f',(byte)'g',(byte)'h',(byte)'i',
          (byte)'j',(byte)'k',(byte)'l',(byte)'m',(byte)'n',
          (byte)'o',(byte)'p',(byte)'q',(byte)'r',(byte)'s',
          (byte)'t',(byte)'u',(byte)'v',(byte)'w',(byte)'x',
          (byte)'y',(byte)'z',(byte)'0',(byte)'1',(byte)'2',
          (byte)'3',(byte)'4',(byte)'5',(byte)'6',(byte)'7',
          (byte)'8',(byte)'9',(byte)'+',(byte)'/',(byte)'='
        };


    /**
     * 渡された値がASCIIのみの非空文字列かの判定
     *
     * @param str 該当文字列
     * @return true:すべてASCIIかつ、非空文字列
     */
    public static boolean isAsciiNonEmpty(String str) {

        try {
            // A char outside ASCII takes two or more bytes in UTF-8, so the counts differ: "aé"
            // has 2 chars but 3 bytes and is rejected.
            int length = str.length();
            if (length != str.getBytes("UTF-8").length) {
                return false;
            }

            if (length == 0) {
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        return true;
    }

    /**
     * 正規表現に合致する文字列を抽出する
     *
     * @param lines 対象文字列一覧
     * @param pattern 正規表現
     * @return 最初に合致した行の抽出文字列
     */
    public static Tuple<Boolean, String> findMatch(ArrayList<String> lines, Pattern pattern) {

        // 正規表現に合致した最初の行を探す
        StringBuilder reason = new StringBuilder();

        for (String line : lines) {
            Matcher matcher = pattern.matcher(line);
            // matches() needs the whole line to fit the pattern, and only group 1 of the first
            // matching line is returned. With no match, the flag is false and the string is empty.
            if (matcher.matches()) {
                reason.append(matcher.group(1));
                return new Tuple(true, reason.toString());
            }
        }

        return new Tuple(false, reason.toString());
    }

    /**
     * JSON文字列から、キー指定で文字列を取得
     *
     * @param body JSONデータ
     * @param key 該当項目要素
     * @return 取得成否と取得した文字列
     */
    public static Tuple<Boolean, String> jsonGetString(String body, String key) {
        String value = "";

        // JSONが空なら即刻リターン
        if (body.length() == 0) {
            return new Tuple(false, value);
        }

        // JSON文字列を変換
        try {
            JSONObject root = new JSONObject(body);
            // A body that is not a JSON object, or lacks the key, throws JSONException and returns
            // false with an empty value.
            value = root.getString(key);
        } catch (JSONException e) {
            return new Tuple(false, value);
        }

        return new Tuple(true, value);
    }

    /**
     * タイムスタンプから精度を落とした値の取得
     *
     * @param timestamp マイクロ秒単位のタイムスタンプ文字列
     * @return 秒単位の値（6桁以下なら0）
     */
    public static long parseTimestamp(String timestamp) {
        int length = timestamp.length();
        int unit = 6;
        // マイクロ秒は秒に
        if (length <= unit) {
            return 0;
        }
        // Drops the last six digits: "12345678" becomes "12", that is 12 seconds.
        return Long.parseLong(timestamp.substring(0, length - unit), 10);
    }

    /**
     * BASE64からJava Stringに変換
     *
     * @param encoded base64エンコード済みデータ
     * @return JavaのString
     */
    public static String decodeBase64(byte[] encoded) {
        String decoded;
        int length = encoded.length;
        // 空バイトなら即刻リターン
        if (length == 0) {
            return "";
        }

        // decoder部
        int alphabet = 0x80;
        int pad = 2;
        byte[] decodeTable = new byte[alphabet];
        int i = 0;
        for (byte b : base64Alphabet) {
            // Each alphabet byte maps to its index, so the pad character at index 64 becomes 0
            // through the 0x3F mask.
            decodeTable[b] = (byte) (i++ & 0x3F);
        }

        byte[] group = new byte[4];
        byte[] output = new byte[length];
        int k;
        int j = 0;
        int l;
        i = 0;
        // Decoding stops at the first '=', so anything after padding is ignored.
        while (i < length && encoded[i] != '=') {

            // パッドまでの文字数（パッドがなければ4）と文字列変換(パッド文字変換しないために分割)
            for (l = 0; l < 4 && i < length && encoded[i] != '='; l++, i++) {
                group[l] = decodeTable[encoded[i]];
            }
            // base64文字列を通常文字列に変換
            for (k = 0; k < l - 1; k++, j++) {
                output[j] = (byte) (((group[k] << ((k << 1) + pad)) //
                    | (group[k + 1] >> ((2 - k) << 1))));
            }
        }

        // j counts the bytes written. The rest of output is unused.
        decoded = new String(output, 0, j);
        return decoded;
    }
}
