package com.taltero.mobile.core.keyboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Emoji table of the Unicode symbol keyboard (SYMBOL_UNICODE). rows holds one row per emoji
 * group, in the order the keyboard's tab shows them after its history and Mycolle entries: face,
 * feeling and body, living things, food and drink, nature and season, fashion and play, vehicles
 * and buildings, tools, symbols, flags. variants maps each emoji that takes a skin-tone modifier
 * to itself followed by its five toned forms. EmojiHelper filters both by what the device draws.
 */
public final class KeyboardTouchListener {

	/** Variation selector 16: asks for the emoji form of a character that also has a text form. */
	private static final String VS16 = "\uFE0F";

	/** The five Fitzpatrick skin-tone modifiers, U+1F3FB to U+1F3FF. */
	private static final int TONE_FIRST = 0x1F3FB;
	private static final int TONE_COUNT = 5;

	public static final String[][] rows = {
		// 顔・表情
		emoji(new int[] { 0x1F600, 0x1F644, 0x1F910, 0x1F917, 0x1F920, 0x1F92F, 0x1F970, 0x1F970,
				0x1F973, 0x1F976, 0x1F97A, 0x1F97A }),
		// 気持ち・からだ
		join(emoji(new int[] { 0x1F440, 0x1F450, 0x1F466, 0x1F469, 0x1F474, 0x1F478, 0x1F481, 0x1F483,
				0x1F645, 0x1F64F, 0x1F493, 0x1F49F, 0x1F4AA, 0x1F4AA }),
				new String[] { "\u270A", "\u270B", "\u270C" + VS16, "\u2764" + VS16 }),
		// 生き物
		emoji(new int[] { 0x1F400, 0x1F43C, 0x1F980, 0x1F984 }),
		// 食べ物・飲み物
		emoji(new int[] { 0x1F345, 0x1F37C, 0x1F950, 0x1F95F }),
		// 自然・季節
		join(emoji(new int[] { 0x1F300, 0x1F320, 0x1F330, 0x1F344 }),
				new String[] { "\u2600" + VS16, "\u2601" + VS16, "\u2614", "\u26A1", "\u26C4",
						"\u2744" + VS16 }),
		// ファッション・遊び
		emoji(new int[] { 0x1F380, 0x1F393, 0x1F3A0, 0x1F3CA, 0x1F451, 0x1F462 }),
		// 乗物・建物・地図
		emoji(new int[] { 0x1F680, 0x1F6A4, 0x1F3E0, 0x1F3F0, 0x1F5FB, 0x1F5FF }),
		// 道具
		emoji(new int[] { 0x1F4A1, 0x1F4A1, 0x1F4BA, 0x1F4FC, 0x1F50A, 0x1F52E }),
		// 記号・文字
		join(emoji(new int[] { 0x1F500, 0x1F509, 0x1F531, 0x1F53D, 0x1F550, 0x1F567, 0x1F191, 0x1F19A }),
				emoji(new int[] { 0x2648, 0x2653 }, VS16)),
		// 旗・国旗
		join(flags("JP", "US", "GB", "FR", "DE", "IT", "ES", "RU", "CN", "KR", "CA", "BR"),
				emoji(new int[] { 0x1F3C1, 0x1F3C1, 0x1F6A9, 0x1F6A9, 0x1F38C, 0x1F38C })),
	};

	public static final Map<String, String[]> variants = new HashMap<String, String[]>();

	static {
		final int[] toned = { 0x1F442, 0x1F443, 0x1F446, 0x1F450, 0x1F466, 0x1F469, 0x1F474, 0x1F478,
				0x1F481, 0x1F483, 0x1F4AA, 0x1F4AA, 0x1F645, 0x1F647, 0x1F64B, 0x1F64F, 0x270A, 0x270B };
		for (int i = 0; i < toned.length; i += 2) {
			for (int cp = toned[i]; cp <= toned[i + 1]; cp++) {
				final String base = new String(Character.toChars(cp));
				final String[] forms = new String[TONE_COUNT + 1];
				forms[0] = base;
				for (int t = 0; t < TONE_COUNT; t++) {
					forms[t + 1] = base + new String(Character.toChars(TONE_FIRST + t));
				}
				variants.put(base, forms);
			}
		}
	}

	private KeyboardTouchListener() {
	}

	/** One string per code point of each inclusive range pair. */
	private static String[] emoji(int[] ranges) {
		return emoji(ranges, "");
	}

	private static String[] emoji(int[] ranges, String suffix) {
		final ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < ranges.length; i += 2) {
			for (int cp = ranges[i]; cp <= ranges[i + 1]; cp++) {
				list.add(new String(Character.toChars(cp)) + suffix);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/** A flag is the pair of regional indicator symbols for its two-letter region code. */
	private static String[] flags(String... regions) {
		final String[] result = new String[regions.length];
		for (int i = 0; i < regions.length; i++) {
			final StringBuilder flag = new StringBuilder();
			for (int j = 0; j < 2; j++) {
				flag.appendCodePoint(0x1F1E6 + regions[i].charAt(j) - 'A');
			}
			result[i] = flag.toString();
		}
		return result;
	}

	private static String[] join(String[] first, String[] second) {
		final String[] result = new String[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
