/*
 * Converts between internal 1-based part-of-speech ids and names from two string-array resources:
 * part_of_speech, in id order, and part_of_speech_pc_atok, in PC order. posIds maps each 0-based
 * PC position to an id, or -1 when there is none; pcIndices maps each id to a 1-based PC position.
 * The display name array and the name-to-id map are built on first use and cached in static
 * fields.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Context;

import com.welralin.atokmobile.service.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PartOfSpeechMap {
	/**
	 * Only static methods; no instances.
	 */
	private PartOfSpeechMap() {}

	// PC 版品詞名から品詞 ID への対応表 (初回参照時に生成)
	private static Map<String, Integer> nameToIdMap;

	// PC 版品詞の並び順ごとの品詞 ID (-1 は対応なし)
	static final int[] posIds = {
		1, 2, 2, 2, 3, 4, 5, 5, 6, 7, 8, 6, 16, 33, 11, 12, 13, 9, 14, 14, 15, 15, 17, 18, 19, 20,
		21, 23, 24, 25, 26, 22, 27, 28, 29, 30, 31, -1, 32, -1, 10, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 10, -1, -1, -1, 10
	};

	// 品詞 ID ごとの PC 版品詞名の番号 (1 始まり)
	final static int[] pcIndices = {
		1, 3, 5, 6, 8, 9, 10, 11,
		18, 41, 15, 16, 17, 19, 21,
		13, 23, 24, 25, 26, 27, 32, 28,
		29, 30, 31, 33, 34, 35, 36, 37, 39, 14
	};

	/**
	 * Filled from the first non-null Context passed in, then reused by every later call.
	 */
	private static String[] partOfSpeechNames;

	//////////////////////////////////////////////////
	// メソッド
	//////////////////////////////////////////////////
	public static String getPartOfSpeechName(final Context context, final int posId) {
		// A null context returns "" before the cache is touched.
		if (context == null) {
			return "";
		}
		String result;
		if (partOfSpeechNames == null) {
			partOfSpeechNames = context.getResources().getStringArray(R.array.part_of_speech);
		}
		// Accepts ids from 1 to the array length, e.g. posId 1 returns element 0; anything else
		// returns "".
		if (partOfSpeechNames.length >= posId && posId >= 1) {
			result  = partOfSpeechNames[posId -  1];
		} else {
			result = "";
		}
		return result;
	}


	/**
	 * Several PC names can share one id, e.g. PC positions 1, 2 and 3 all map to 2; unknown names
	 * return -1.
	 */
	public static int getPartOfSpeechId(final String posName, final Context context) {
		int result;
		final Integer intValue = getNameToIdMap(context).get(posName);
		result = intValue != null ? intValue.intValue() : -1;
		return result;
	}


	static String getPcPartOfSpeechName(final int posId, final Context context) {
		String result;
		if (context == null) {
			result = "";
		} else {
			// Two lookups, e.g. posId 2 → pcIndices[1] = 3 → PC name array element 2. The array is
			// reloaded on every call, not cached.
			if (posId >= 1 && posId <= pcIndices.length) {
				String[] pcPartOfSpeechNames;
				pcPartOfSpeechNames = context.getResources().getStringArray(R.array.part_of_speech_pc_atok);
				result = pcPartOfSpeechNames[pcIndices[posId - 1] - 1];
			}	else {
				result = "";
			}

		}
		return result;
	}

	//////////////////////////////////////////////////
	// ヘルパー
	//////////////////////////////////////////////////
	private synchronized static Map<String, Integer> getNameToIdMap(final Context context) {
		// Synchronized so the map is built only once. The loop indexes posIds with the same i, so
		// the PC name array must not have more entries than posIds.
		if (nameToIdMap == null) {
			assert context != null;
			final String[] names = context.getResources().getStringArray(R.array.part_of_speech_pc_atok);
			final int n = names.length;
			nameToIdMap = new LinkedHashMap<String, Integer>();
			final int[] ids = posIds;
			for (int i = 0; i < n; i++) {
				final String name = names[i];
				final int id = ids[i];
				// Positions mapped to -1 are left out. If a name appears twice, the later put
				// replaces the earlier id.
				if (id != -1) {
					nameToIdMap.put(name, Integer.valueOf(id));
				}
			}
		}
		return nameToIdMap;
	}
}
