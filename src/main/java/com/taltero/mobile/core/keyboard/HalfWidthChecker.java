package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;

import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.emoji.EmojiCacheFactory;
import com.taltero.mobile.core.common.EmojiHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Symbol keyboard of SYMBOL_GENERAL, SYMBOL_EMOTICON, SYMBOL_PICTOGRAPH and SYMBOL_UNICODE (the
 * symbol types that have no class of their own in KeyboardCache). Its tab key (segment codes -140,
 * -141, ...) chooses the input history (segment 0), the user's own list (segment 1, Mycolle) or
 * one of the built-in groups (segment 2 on, in the order of the group tables below); the slider
 * shows the chosen list, getPageIndex() symbols per slider page. A symbol key (-80) sends its text
 * and puts it at the head of the history. Holding an emoji that has skin-tone variants opens the
 * list of its toned forms.
 *
 * The static tables also seed the histories (InputHistory), and isHalfWidth is the test the key
 * painters use for their half-width mark.
 */
public final class HalfWidthChecker extends BaseSliderKeyboard {

	/** Default history of the general symbol keyboard. */
	public static final String[] GENERAL_SYMBOLS = codePoints(
			"\u3001\u3002\uff0c\uff0e\u30fb\uff1a\uff1b\uff1f\uff01\u30fc\u301c\u2026"
			+ "\u300c\u300d\u300e\u300f\uff08\uff09\u3010\u3011\u2606\u2605\u25cb\u25cf"
			+ "\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3");

	/** Default history of the emoticon keyboard. */
	public static final String[] EMOTICONS = {
		"(^_^)", "(^o^)", "(*^_^*)", "(^^)v", "(>_<)", "(T_T)", "(;_;)", "(^_^;)",
		"(-_-)", "(*_*)", "(o_o)", "m(_ _)m", "(^-^)/", "\\(^o^)/", "(=^_^=)", "(+_+)",
	};

	/**
	 * The carrier pictographs share one code space, the private-use block from U+FE000 that
	 * EmojiBitmapCache draws, so every operator starts from the same default history.
	 */
	public static final String[] DCM_PICTOGRAPHS = puaCodes(new int[] {
		0xFE320, 0xFE320, 0xFE323, 0xFE324, 0xFE326, 0xFE327, 0xFE329, 0xFE329, 0xFE32B, 0xFE32B,
		0xFE330, 0xFE333, 0xFE000, 0xFE004, 0xFEB0C, 0xFEB0F, 0xFE800, 0xFE801,
	});
	public static final String[] KDDI_PICTOGRAPHS = DCM_PICTOGRAPHS;
	public static final String[] SBM_PICTOGRAPHS = DCM_PICTOGRAPHS;

	/** Groups of SYMBOL_GENERAL: marks, brackets, shapes and arrows, math, numbers, Greek,
	 * Cyrillic, box drawing, units, half-width symbols. */
	private static final String[][] GENERAL_GROUPS = {
		codePoints("\u3001\u3002\uff0c\uff0e\u30fb\uff1a\uff1b\uff1f\uff01\u309b\u309c\u00b4"
				+ "\uff40\u00a8\uff3e\uffe3\uff3f\u30fd\u30fe\u309d\u309e\u3003\u4edd\u3005\u3006"
				+ "\u3007\u30fc\u2015\u2010\uff0f\uff3c\uff5e\u2225\uff5c\u2026\u2025\u2018\u2019"
				+ "\u201c\u201d\uff03\uff06\uff0a\uff20\u00a7\u203b\u3012\u3013"),
		codePoints("\uff08\uff09\u3014\u3015\uff3b\uff3d\uff5b\uff5d\u3008\u3009\u300a\u300b"
				+ "\u300c\u300d\u300e\u300f\u3010\u3011\uff1c\uff1e"),
		codePoints("\u2606\u2605\u25cb\u25cf\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u25bd"
				+ "\u25bc\u2192\u2190\u2191\u2193\u21d2\u21d4\u2642\u2640\u00b0\u2032\u2033\u2103"
				+ "\uffe5\uff04\uffe0\uffe1\uff05\u2030\u266f\u266d\u266a\u2020\u2021\u00b6\u25ef"),
		codePoints("\uff0b\uff0d\u00b1\u00d7\u00f7\uff1d\u2260\u2266\u2267\u221e\u2234\u2235"
				+ "\u2208\u220b\u2286\u2287\u2282\u2283\u222a\u2229\u2227\u2228\uffe2\u2200\u2203"
				+ "\u2220\u22a5\u2312\u2202\u2207\u2261\u2252\u226a\u226b\u221a\u223d\u221d\u222b"
				+ "\u222c"),
		range(new int[] { 0x2460, 0x2473, 0x2160, 0x2169, 0x2170, 0x2179 }),
		range(new int[] { 0x0391, 0x03a1, 0x03a3, 0x03a9, 0x03b1, 0x03c1, 0x03c3, 0x03c9 }),
		range(new int[] { 0x0410, 0x044f, 0x0401, 0x0401, 0x0451, 0x0451 }),
		range(new int[] { 0x2500, 0x254b }),
		codePoints("\u3349\u3314\u3322\u334d\u3318\u3327\u3303\u3336\u3351\u3357\u330d\u3326"
				+ "\u3323\u332b\u334a\u333b\u339c\u339d\u339e\u338e\u338f\u33c4\u33a1\u337b\u2116"
				+ "\u33cd\u2121\u32a4\u32a5\u32a6\u32a7\u32a8\u3231\u3232\u3239\u337e\u337d\u337c"),
		codePoints("!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\uff61\uff62\uff63\uff64\uff65"),
	};

	/** Groups of SYMBOL_EMOTICON: joy, sorrow and anger, greetings, others. */
	private static final String[][] EMOTICON_GROUPS = {
		{ "(^_^)", "(^o^)", "(*^_^*)", "(^^)v", "(^-^)", "(^_^)v", "\\(^o^)/", "(o^^o)",
			"(*^^*)", "(^^)", "(^.^)", "(^O^)", "(*^o^*)", "(^_-)", "(=^_^=)", "(^^)/" },
		{ "(T_T)", "(;_;)", "(>_<)", "(-_-;)", "(^_^;)", "(*_*)", "(+_+)", "(-_-)", "(`_')",
			"(>o<)", "(T^T)", "(@_@)", "(x_x)", "(-.-)", "(;O;)", "(~_~)" },
		{ "m(_ _)m", "(^-^)/", "(^_^)/~", "(*^^)/", "(_ _)", "(^^)/~~~", "(^_^)ノ", "(^-^)ゞ",
			"(__)", "m(__)m", "(*^_^)/", "(^_^)/" },
		{ "(o_o)", "(?_?)", "(!_!)", "(*_*)?", "(=_=)", "(-_o)", "(0_0)", "(._.)", "(^_^)b",
			"(^_^)d", "(o_O)", "(O_O)" },
	};

	/** Groups of SYMBOL_PICTOGRAPH as inclusive code point ranges: nature, body, faces, things,
	 * play and vehicles, food, marks, symbols, carrier marks. */
	private static final int[][] PICTOGRAPH_GROUPS = {
		{ 0xFE000, 0xFE008, 0xFE011, 0xFE015, 0xFE018, 0xFE01B, 0xFE01D, 0xFE01D, 0xFE02A, 0xFE036,
			0xFE038, 0xFE038, 0xFE03C, 0xFE040, 0xFE04F, 0xFE051 },
		{ 0xFE190, 0xFE191, 0xFE195, 0xFE195, 0xFE19A, 0xFE19A, 0xFE1B7, 0xFE1BA, 0xFE1BC, 0xFE1BF },
		{ 0xFE320, 0xFE320, 0xFE323, 0xFE324, 0xFE326, 0xFE327, 0xFE329, 0xFE329, 0xFE32B, 0xFE32B,
			0xFE330, 0xFE333, 0xFE339, 0xFE33A, 0xFE33C, 0xFE341, 0xFE343, 0xFE344, 0xFE347, 0xFE347 },
		{ 0xFE4B0, 0xFE4B0, 0xFE4B2, 0xFE4B7, 0xFE4B9, 0xFE4BA, 0xFE4C3, 0xFE4C3, 0xFE4C9, 0xFE4C9,
			0xFE4CD, 0xFE4D1, 0xFE4D6, 0xFE4D6, 0xFE4DC, 0xFE4DD, 0xFE4E2, 0xFE4E2, 0xFE4EF, 0xFE4F3,
			0xFE506, 0xFE506, 0xFE50F, 0xFE512, 0xFE522, 0xFE523, 0xFE525, 0xFE529, 0xFE52B, 0xFE52B,
			0xFE536, 0xFE53A, 0xFE53E, 0xFE53E, 0xFE546, 0xFE546, 0xFE553, 0xFE553 },
		{ 0xFE7D0, 0xFE7D9, 0xFE7DF, 0xFE7DF, 0xFE7E1, 0xFE7E2, 0xFE7E4, 0xFE7E6, 0xFE7E8, 0xFE7EB,
			0xFE7F5, 0xFE7F7, 0xFE7FA, 0xFE7FA, 0xFE7FC, 0xFE7FC },
		{ 0xFE800, 0xFE801, 0xFE803, 0xFE808, 0xFE80A, 0xFE80A, 0xFE813, 0xFE814, 0xFE81C, 0xFE81D,
			0xFE823, 0xFE825, 0xFE82B, 0xFE837 },
		{ 0xFE960, 0xFE964, 0xFE980, 0xFE986 },
		{ 0xFEAF0, 0xFEAF7, 0xFEB04, 0xFEB08, 0xFEB0C, 0xFEB0F, 0xFEB1A, 0xFEB23, 0xFEB27, 0xFEB31,
			0xFEB36, 0xFEB36, 0xFEB55, 0xFEB5D, 0xFEB60, 0xFEB60, 0xFEB81, 0xFEB85, 0xFEB93, 0xFEB97 },
		{ 0xFEE10, 0xFEE15 },
	};

	/** First tab segment code; segment i has code -140 - i (EmojiCategoryKey). */
	private static final int SEGMENT_CODE = -140;
	private static final int HISTORY_TAB = 0;
	private static final int MYCOLLE_TAB = 1;
	private static final int FIRST_GROUP_TAB = 2;

	private final String[][] groups;
	private Map<String, String[]> toneVariants;
	private InputHistory.HistoryItems items;
	private int selectedCategory;
	private KeyboardActionHandler handler;

	public HalfWidthChecker(Context context, KeyboardType type, AtokKeyboardView view,
			KeyboardSettings settings) {
		super(context, type, view, settings);
		final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		switch (type) {
		case SYMBOL_EMOTICON:
			groups = EMOTICON_GROUPS;
			break;
		case SYMBOL_PICTOGRAPH:
			groups = new String[PICTOGRAPH_GROUPS.length][];
			for (int i = 0; i < groups.length; i++) {
				groups[i] = puaCodes(PICTOGRAPH_GROUPS[i]);
			}
			break;
		case SYMBOL_UNICODE: {
			// Only the emoji this device can draw are offered, with their drawable spelling.
			final EmojiCacheFactory data = service.getEmojiData();
			groups = EmojiHelper.getEmojiGroups(data == null ? null : data.createCache(),
					service.getEmojiMode());
			toneVariants = EmojiHelper.getEmojiVariants(data == null ? null : data.createCache(),
					service.getEmojiMode());
			break;
		}
		default:
			groups = GENERAL_GROUPS;
			break;
		}
		// The settings choose whether the keyboard opens on the history or on the Mycolle list.
		selectedCategory = settings.getSymbolDefaultTab() ? HISTORY_TAB : MYCOLLE_TAB;
		updateLayoutViews();
	}

	/**
	 * Half-width label: a single ASCII symbol or letter, or a half-width form from the U+FF61
	 * block. The key painters mark such labels so they can be told from their full-width forms.
	 */
	public static boolean isHalfWidth(CharSequence label) {
		if (label == null || label.length() != 1) {
			return false;
		}
		final char c = label.charAt(0);
		return (c > 0x20 && c < 0x7f) || (c >= 0xff61 && c <= 0xffdc) || (c >= 0xffe8 && c <= 0xffee);
	}

	/** Default history of the Unicode emoji keyboard: the head of the face group. */
	public static String[] getUnicodeSymbols() {
		final String[] faces = KeyboardTouchListener.rows[0];
		return Arrays.copyOf(faces, Math.min(20, faces.length));
	}

	@Override
	public void releasePressedKeys() {
		// The base call refreshes keyLabels, the history shown in segment 0.
		super.releasePressedKeys();
		selectCategory(selectedCategory);
		restoreSliderHeight();
	}

	@Override
	void shrinkSlider(Rect sliderBounds) {
		super.shrinkSlider(sliderBounds);
		updateLayoutViews();
	}

	@Override
	void expandSlider() {
		super.expandSlider();
		updateLayoutViews();
	}

	/**
	 * Pictographs are drawn through text views, one per symbol key laid out in the slider.
	 */
	private void updateLayoutViews() {
		if (sliderKey != null && keyboardType == KeyboardType.SYMBOL_PICTOGRAPH) {
			activeLayoutId = (sliderKey.pageLimit + 1) * getPageIndex();
		}
	}

	private void selectCategory(int category) {
		selectedCategory = category;
		if (category == HISTORY_TAB) {
			items = keyLabels;
		} else if (category == MYCOLLE_TAB) {
			items = view.getMyColllePanel(keyboardType);
		} else {
			final int group = category - FIRST_GROUP_TAB;
			items = new SymbolList(group < groups.length ? groups[group] : new String[0]);
		}
		if (tabKey != null) {
			tabKey.setSelectedIndex(category);
			super.invalidateKey(tabKey);
		}
		if (sliderKey != null) {
			sliderKey.scrollToPage(0);
		}
		refresh();
	}

	@Override
	public int getPageCount() {
		final int size = items == null ? 0 : items.size();
		final int perPage = getPageIndex();
		return (size + perPage - 1) / perPage;
	}

	/**
	 * Symbols per slider page: a horizontal slider shows its pages as columns as tall as the
	 * slider's row count, a vertical one as rows across the keyboard.
	 */
	@Override
	public int getPageIndex() {
		if (sliderKey instanceof ScrollKeyRow) {
			return Math.max(1, sliderKey.rowScale);
		}
		return keyboardType == KeyboardType.SYMBOL_EMOTICON ? 3 : 7;
	}

	@Override
	public void bindRow(int index, KeyRowGroup row) {
		final int perPage = getPageIndex();
		final int size = items == null ? 0 : items.size();
		for (int i = 0; i < perPage; i++) {
			final int position = index * perPage + i;
			final CharSequence symbol = position < size ? items.get(position) : null;
			row.setLabel(i, symbol);
			row.setText(i, symbol);
			// Marks half-width symbols, see isHalfWidth.
			row.setHalfWidthMark(i, symbol != null);
		}
	}

	@Override
	KeyboardActionHandler createKeyboardBuilder(BaseAtokInputMethodService service) {
		if (handler == null) {
			handler = new SliderTabKeyboardHandler(service, this, sliderKey, tabKey) {
				@Override
				protected void handleKeyClick(FlickKey key) {
					final int code = key.getPrimaryCode();
					if (code <= SEGMENT_CODE && tabKey != null
							&& SEGMENT_CODE - code < FIRST_GROUP_TAB + groups.length) {
						selectCategory(SEGMENT_CODE - code);
					} else if (code == -80) {
						final CharSequence symbol = key.text != null ? key.text : key.label;
						super.handleKeyClick(key);
						if (symbol != null && keyLabels != null) {
							keyLabels.add(symbol);
						}
					} else {
						super.handleKeyClick(key);
					}
				}

				@Override
				public void handleSpecialKey(FlickKey key) {
					// A hold outside every key arrives with a null key and does nothing.
					if (key == null) {
						return;
					}
					final String[] tones = toneVariants == null || key.label == null
							? null : toneVariants.get(key.label.toString());
					if (key.getPrimaryCode() == -80 && tones != null) {
						releasePressedKey();
						showPopupWindow(new SkinTonePopup(this, key, tones));
						// The finger still rests on the key: its release must not also send the
						// untoned emoji.
						setPressFlags(-80);
					} else if (key.getPrimaryCode() != -80) {
						super.handleSpecialKey(key);
					}
				}
			};
		}
		return handler;
	}

	/** Code points of a string, one string each. */
	private static String[] codePoints(String symbols) {
		final ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < symbols.length(); ) {
			final int cp = symbols.codePointAt(i);
			list.add(new String(Character.toChars(cp)));
			i += Character.charCount(cp);
		}
		return list.toArray(new String[list.size()]);
	}

	/** One string per code point of each inclusive range pair. */
	private static String[] range(int[] ranges) {
		final ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < ranges.length; i += 2) {
			for (int cp = ranges[i]; cp <= ranges[i + 1]; cp++) {
				list.add(new String(Character.toChars(cp)));
			}
		}
		return list.toArray(new String[list.size()]);
	}

	private static String[] puaCodes(int[] ranges) {
		return range(ranges);
	}

	/** A built-in group seen through the history interface the slider reads. */
	private static final class SymbolList implements InputHistory.HistoryItems {
		private final String[] symbols;

		SymbolList(String[] symbols) {
			this.symbols = symbols;
		}

		@Override
		public int size() {
			return symbols.length;
		}

		@Override
		public CharSequence get(int index) {
			return symbols[index];
		}
	}

	/**
	 * Row of the toned forms of an emoji, shown over its key. A tap sends the chosen form and
	 * records it in the history.
	 */
	private final class SkinTonePopup extends BasePopupWindow
			implements SkinToneAdapter.SkinToneListener {
		private final KeyboardActionHandler owner;
		private final FlickKey key;
		private final SkinToneAdapter adapter;

		SkinTonePopup(KeyboardActionHandler owner, FlickKey key, String[] tones) {
			super(view.getContext(), 0, 0, R.style.AnimationFadePopup);
			this.owner = owner;
			this.key = key;
			final Context context = view.getContext();
			final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
			final RecyclerView list = new RecyclerView(context);
			list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
			adapter = new SkinToneAdapter(context, Arrays.asList(tones),
					service.getSettings().getCandidateFont(), this);
			list.setAdapter(adapter);
			setContentView(list);
			setBackgroundDrawable(new ColorDrawable(service.getSettings().getTheme().statusBarColor));
			setWidth(key.width * tones.length);
			setHeight(key.height);
		}

		@Override
		protected void showDefault(AtokInputView parent) {
			// Centred over the key, kept inside the keyboard's width.
			final int[] location = new int[2];
			view.getLocationInWindow(location);
			int x = location[0] + key.x + key.width / 2 - getWidth() / 2;
			x = Math.max(location[0], Math.min(x, location[0] + view.getWidth() - getWidth()));
			final int y = location[1] + key.y - getHeight();
			showAtLocation(view, Gravity.NO_GRAVITY, x, y);
		}

		@Override
		public void onSelectionChanged(int before, int after) {
			if (adapter.isValidIndex(before)) {
				adapter.notifyItemChanged(before);
			}
			if (adapter.isValidIndex(after)) {
				adapter.notifyItemChanged(after);
			}
		}

		@Override
		public void onToneClick(String name) {
			commitTone(name);
		}

		@Override
		public void onToneLongClick(String name) {
			commitTone(name);
		}

		private void commitTone(String name) {
			dismiss();
			if (name != null) {
				owner.sendTextWithFlag(name, false);
				if (keyLabels != null) {
					keyLabels.add(name);
				}
			}
		}
	}
}
