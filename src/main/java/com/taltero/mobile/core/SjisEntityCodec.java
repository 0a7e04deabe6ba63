package com.taltero.mobile.core;

import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * 文字コード Shift_JIS で表現できない文字の SJIS 文字コード相当文字列（UCS文字コードをエンコードした文字列）の
 * エンコード・デコード機能を提供する。
 */
final class SjisEntityCodec {

    /**
     * U+00A4 を SJIS でエンコードしたときの先頭バイト。
     * 
     * Shift_JIS で表現できない文字の置換結果と比較するために使う。
     */
    private static final byte fallbackByte;

    /**
     * {@link SjisEntityCodec#fallbackByte} の String 表現。
     */
    private static final String fallbackChar;

    /**
     * SJIS 文字コードに変換するエンコーダ。
     */
    private static CharsetEncoder sjisEncoder = Charset
            .forName("SJIS")
            .newEncoder()
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .onMalformedInput(CodingErrorAction.REPLACE);

    /**
     * {@link #decodeEntities(String)} のプレフィックス長。
     */
    private static final int prefixLength = "&#x".length();
    static {
        try {
            fallbackByte = "\u00a4".getBytes("SJIS")[0];
        } catch (UnsupportedEncodingException e) {
            assert false;
            throw new IllegalStateException(e);
        }
        fallbackChar = new String(new byte[]{fallbackByte});
    }

    private SjisEntityCodec() {
    }

    /**
     * エンティティ文字列からキャラクタのコードポイントを表す <code>char</code> 配列を取得する。
     * 
     * @param entity エンティティ文字列。
     * @return エンティティの文字列表現からコードポイントを表す <code>char</code> 配列を形成して返却する。
     *         無効なエンティティ文字列が指定された場合は null を返却する。
     */
    private static char[] parseCodePoint(String entity) {

        // トークンを 16 進とみなして Integer に変換。
        char[] cp = null;
        try {
            cp = Character.toChars(Integer.parseInt(entity, 16));
        } catch (NumberFormatException e) {
            // 数値でなければ無視
        } catch (IllegalArgumentException e) {
            // コードポイントが無効値時は無視
        }
        return cp;
    }

    /**
     * <code>length</code> より前にある連続したエンティティ表現のうち、最後のものの位置を返却する。
     * 
     * @param string 探索対象の文字列。
     * @param offset 探索開始インデックス。
     * @param length 探索終了インデックス。
     * @return エンティティ表現のインデックス。後続のエンティティ表現がない場合は <code>offset</code>の値。
     */
    private static int indexOfEntity(String string, int offset, int length) {

        int next = string.indexOf("&#x", offset + prefixLength);
        if (next == -1 || next >= length) {
            // 連続したエンティティ表現ではない
            return offset;
        } else {
            // 連続したエンティティであれば次を再帰的に探索
            return indexOfEntity(string, next, length);
        }
    }

    /**
     * SJIS の文字コード相当文字列（UCS文字コードをエンコードした文字列）を、本来の Unicode 文字コードに戻す。
     * 
     * @param string 変換元となる文字列。
     * @return 本来の Unicode 文字コードに戻した文字列。入力値が null の場合は null を返却する。
     */
    static String decodeEntities(String string) {

        String decoded = string;

        if (decoded == null) {
            return null;
        }

        if (decoded.indexOf("&#x") != -1) {
            StringBuilder sb = new StringBuilder();
            int start, end;
            while ((start = decoded.indexOf("&#x")) != -1 && (end = decoded.indexOf(";", start + prefixLength)) != -1) {

                // ";" より前にある最後の "&#x" からデコードする
                int lastPrefix = indexOfEntity(decoded, start, end);
                sb.append(decoded.substring(0, lastPrefix));
                decoded = decoded.substring(lastPrefix);
                end = decoded.indexOf(";");

                char[] cp = parseCodePoint(decoded.substring(prefixLength, end));
                if (cp != null) {
                    // 有効値ならコード列を文字に変換
                    sb.append(cp);
                } else {
                    // 無効値なら入力をそのまま出力
                    sb.append(decoded.substring(0, end + 1));
                }
                decoded = decoded.substring(end + ";".length());
            }

            // 残りの途中以降をそのまま
            decoded = sb.append(decoded).toString();
        }

        return decoded;
    }

    /**
     * SJIS の文字コード相当文字列（UCS文字コードをエンコードした文字列）を、本来の Unicode 文字コードに戻す。
     * 
     * @param strings 変換元となる文字列群。
     * @return 本来の Unicode 文字コードに戻した文字列群。入力要素が null の場合は null の要素を返却する。
     */
    static String[] decodeAll(String[] strings) {
        String[] decoded = new String[strings.length];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = decodeEntities(strings[i]);
        }
        return decoded;
    }

    /**
     * SJIS の文字コード相当文字列（UCS文字コードをエンコードした文字列）を、本来の Unicode 文字コードに戻す。
     * 
     * @param word 変換元となる単語。null の場合は null を返却する。
     * @return 本来の Unicode 文字コードに戻した単語。
     */
    static Word decodeWord(Word word) {
        return (word == null) ? null : new Word(word.getReading(), decodeEntities(word.getText()), word.getHinshi());
    }

    /**
     * Shift_JIS では表現できない文字を &#xXXXX; 形式のエンティティに変換する。
     * 
     * @param string 変換元となる文字列。
     * @return Shift_JISで表現できない文字をエンティティに置き換えた文字列。入力値が null の場合は null を返却する。
     */
    static String encodeEntities(String string) {
        final String result;
        if (string == null) {
            result = null;
        } else {
            final StringBuilder b = new StringBuilder();
            int chunkStartIndex = 0;
            int codePoint;
            while (chunkStartIndex < string.length()) {
                codePoint = string.codePointAt(chunkStartIndex);
                final int charCount = Character.charCount(codePoint);
                final int nextCharIndex = chunkStartIndex + charCount;
                final String chunk = string.substring(chunkStartIndex, nextCharIndex);
                if (chunk.equals(fallbackChar)) {
                    b.append(chunk);
                } else {
                    final byte[] sjisCodes = toSjisBytes(chunk);
                    if (sjisCodes[0] == fallbackByte) {
                        // Shift_JISエンコードでは表現できない文字の場合、エンティティ記法で代替表現して出力する
                        b.append("&#x");
                        if (codePoint > 0xFFFF) { // サロゲートペア文字の場合は桁数を揃えずに出力する
                            // codePointをアルファベット大文字の16進数表現の文字列に変換して代替表現に使用する
                            b.append(Integer.toHexString(codePoint).toUpperCase());
                        } else {
                            // codePointの値を16進数表現4桁表記に変換して代替表現に使用する。4桁に満たない場合は左埋め0で4桁にする
                            b.append(String.format("%04X", codePoint));
                        }
                        b.append(";");
                    } else {
                        // Shift_JIS で表現できる文字はそのまま出力する
                        b.append(chunk);
                    }
                }
                chunkStartIndex = nextCharIndex;
            }
            result = b.toString();
        }
        return result;
    }

    /**
     * char が Shift_JIS 文字コードの範囲内かどうかを返却する。
     * 
     * @param c 確認対象文字。
     * @return Shift_JIS 文字コードの範囲内なら true、範囲外なら false。
     */
    static boolean canEncodeChar(char c) {
        return (c == fallbackByte) || (toSjisBytes(Character.toString(c))[0] != fallbackByte);
    }

    /**
     * String が Shift_JIS 文字コード化できかどうかを返却する。
     * 
     * @param string 確認対象文字列。
     * @return Shift_JIS に変換可能な文字なら true、そうでないなら false。
     */
    static boolean canEncode(String string) {

        boolean result = false;
        if (string != null) {

            result = true;
            for (int i = 0; i < string.length(); i++) {
                String ch = string.substring(i, i + 1);
                if (!ch.equals(fallbackChar) && toSjisBytes(ch)[0] == fallbackByte) {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * 文字列を Shift_JIS のバイト列に変換する。
     * 
     * @param string 変換対象の文字列。
     * @return 変換後のバイト列。Shift_JIS で表現できない文字は置換バイトになる。
     */
    static synchronized byte[] toSjisBytes(String string) {

        // 終端にヌル文字を付加して変換する
        string = string + '\u0000';

        try {

            return sjisEncoder.encode(CharBuffer.wrap(string)).array();
        } catch (CharacterCodingException e) {

            assert false;
            throw new IllegalStateException(e);
        }
    }
}
