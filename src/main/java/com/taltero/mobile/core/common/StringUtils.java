/*
 * Reads raw text resources into strings and capitalizes the first letter of a char array.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 文字列関連ユーティリティクラス
 *
 */
public final class StringUtils {

	/**
	 * リソースファイルからテキストファイルに書かれた文字列を読み込む
	 *
	 * @param context コンテキスト
	 * @param resId 対象となるテキストファイルのリソースID
	 * @return 読み込み結果
	 */
	public static String loadRawText(Context context, int resId) {
		final StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			final Resources resources = context.getResources();
			final InputStream stream = resources.openRawResource(resId);
			// Decodes the resource as UTF-8; readLine drops \n, \r or \r\n endings, so every line
			// is rejoined with \n.
			reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String str;
			while ((str = reader.readLine()) != null) {
				builder.append(str).append("\n");
			}
		} catch (IOException io) {
			// On a read error, whatever was read before the failure is still returned.
			LogGuard.checkObjectThrowableDebug("StringUtils#loadRawText", io.getLocalizedMessage(), io);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioOnClose) {
					LogGuard.checkObjectThrowableDebug("StringUtils#loadRawText", ioOnClose.getLocalizedMessage(), ioOnClose);
				}
			}
		}
		// 末尾の改行コードを除去する
		int len = builder.length();
		// This removes only the single \n the loop added after the last line; an empty resource
		// yields "".
		if (len > 0) {
			builder.delete(len - 1, len);
		}
		return builder.toString();
	}

	/**
	 * 配列の最初の要素を英大文字に変換した文字列を返す。<br>
	 * 配列の0番目の要素は、文字列の作成後に元の値へ戻される。
	 *
	 * @param value 変換対象の文字を格納する配列
	 * @return 大文字に変換した配列の文字数分の文字列
	 */
	public static String capitalizeFirst(char[] value) {
		// value must hold at least one element, or indexing throws.
		final char head = value[0];
		if ('a' <= head && head <= 'z') {
			// Only ASCII a–z is shifted; for example, 'a' (97) plus ('A' - 'a' = -32) gives 'A'
			// (65).
			value[0] = (char) (head + ('A' - 'a'));
		}
		final String string = new String(value);
		// Restoring the head leaves the caller's array unchanged after the String has copied it.
		value[0] = head;
		return string;
	}

}
