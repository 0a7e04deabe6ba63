/*
 * Shows a scrollable table of characters, eight per row, either Unicode code points from 0x20 or
 * Shift_JIS codes, and keeps a category key in step with the scroll position. bindRow turns a
 * slider row index into its first code and fills the eight cells, decoding Shift_JIS through a
 * static decoder. indexToCode maps SJIS row indexes to codes and skips the unused low part of each
 * lead byte. Picking a category in the popup, or toggling tables with the -76 key, calls
 * selectCategory to relabel the -77 key and then updateCharacterPage to scroll to that category's
 * first row. setVisibleRange moves the selection one category at a time as the user scrolls.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.MenuPopupWindow;
import com.welralin.atokmobile.service.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Unicode / Shift_JIS の文字一覧を表示するキーボードです.
 * カテゴリを指定し、スライダーで対象の文字をタップ入力できます.
 */
public final class CharacterCategoryKeyboard extends BaseSliderKeyboard {
	/**
	 * The decoder, byte array and buffer are static, so every instance reuses them in bindRow;
	 * REPLACE makes bad input decode to U+FFFD rather than throw, and bindRow then drops that
	 * result.
	 */
	private static CharsetDecoder sjisDecoder = Charset.forName("SJIS")	/* NON-NLS */
											   .newDecoder()
											   .onUnmappableCharacter(CodingErrorAction.REPLACE)
											   .onMalformedInput(CodingErrorAction.REPLACE);
	private static final byte[] sjisBytes = new byte[2];
	/**
	 * The buffer has a limit of 2 over sjisBytes, and bindRow sets its position to pick one or two
	 * bytes.
	 */
	private static ByteBuffer sjisBuffer = ByteBuffer.wrap(sjisBytes);
	/**
	 * Category start codes, parallel to the name arrays; the constructor asserts equal lengths,
	 * and setVisibleRange treats the codes as ascending.
	 */
	private final int[] sjisCategoryCodes;
	private final int[] unicodeCategoryCodes;
	private final String[] sjisCategoryNames;
	private final String[] unicodeCategoryNames;
	/**
	 * Static, so it is shared by all instances; -1 means nothing is saved, and restoreSliderHeight
	 * reapplies it and then clears it.
	 */
	private static int savedCategoryIndex = -1;	// initKeys で保存したカテゴリのインデックス
	private boolean unicodeMode = true;			// Unicodeモード?
	/**
	 * Each mode keeps its own index, so toggling tables returns to the category last used in that
	 * mode.
	 */
	private int unicodeIndex = 0;				// Unicodeモードのときに選択されたカテゴリのインデックス
	private int sjisIndex = 0;					// SJISモードのときに選択されたカテゴリのインデックス
	/**
	 * Sized to the minimum key text size in the constructor and used only to measure labels in
	 * ellipsizeLabel.
	 */
	private TextPaint textPaint = new TextPaint();
	/**
	 * Created lazily by createKeyboardBuilder; it is both the key handler and the popup's item
	 * listener, so showCategoryPopup needs it to exist already.
	 */
	private KeyboardActionHandler categoryPopup;

	public CharacterCategoryKeyboard(Context context, KeyboardType keyboardType, AtokKeyboardView parent, KeyboardSettings settings) {
		super(context, keyboardType, parent, settings);
		final Resources resources = context.getResources();
		sjisCategoryCodes = resources.getIntArray(R.array.sjis_category_code);
		unicodeCategoryCodes = resources.getIntArray(R.array.unicode_category_code);
		sjisCategoryNames = resources.getStringArray(R.array.sjis_category);
		unicodeCategoryNames = resources.getStringArray(R.array.unicode_category);
		textPaint.setTextSize(resources.getDimension(R.dimen.key_min_text_size));
		assert sjisCategoryCodes.length == sjisCategoryNames.length;
		assert unicodeCategoryCodes.length == unicodeCategoryNames.length;
		resetCategory();
	}
	
	/**
	 * SJIS と Unicode の一覧を切り替えます
	 */
	private void resetCategory() {
		// Called from the constructor, so a new keyboard starts in SJIS mode from the field
		// initializer; the -76 key switches between the two tables.
		unicodeMode = !unicodeMode;
		// The stored index of the new mode is applied before scrolling, because
		// updateCharacterPage reads that index.
		selectCategory(unicodeMode ? unicodeIndex : sjisIndex);
		updateCharacterPage();
	}

	/**
	 * カテゴリ選択ダイアログを表示します.
	 */
	private void showCategoryPopup() {
		final String[] categories;
		final int index;
		if (unicodeMode) {
			categories = unicodeCategoryNames;
			index = unicodeIndex;
		} else {
			categories = sjisCategoryNames;
			index = sjisIndex;
		}
		// The popup gets the current mode's names and current index, and a choice comes back
		// through categoryPopup.onItemSelected.
		final View popupView = view.inflateView(R.layout.popup_menu_category);
		final MenuPopupWindow popup = new MenuPopupWindow(popupView, categories, null, categoryPopup, index, R.style.AnimationFadePopup);
		categoryPopup.showPopupWindow(popup);
	}

	/**
	 * カテゴリを選択します
	 * カテゴリ選択のラベルが切り替わった後、キーボードの状態を初期化します.
	 * 
	 * @param index カテゴリのインデックス
	 */
	private void selectCategory(final int index) {
		assert index >= 0;
		// カテゴリ選択ボタンのラベルを更新
		final FlickKey categoryKey = getKeyByCode(-77);
		// The label is ellipsized to the key width and followed by a down triangle, while text
		// keeps the full name; index must be in range for the current mode's names.
		final float width = categoryKey.width;
		if (unicodeMode) {
			assert index < unicodeCategoryNames.length;
			categoryKey.setLabel(ellipsizeLabel(unicodeCategoryNames[index], width) + " \u25BC");
			categoryKey.text = unicodeCategoryNames[index] + " \u25BC";
			unicodeIndex = index;
		} else {
			assert index < sjisCategoryNames.length;
			categoryKey.setLabel(ellipsizeLabel(sjisCategoryNames[index], width) + " \u25BC");
			categoryKey.text = sjisCategoryNames[index] + " \u25BC";
			sjisIndex = index;
		}
		super.invalidateKey(categoryKey);
		refresh();
	}
	
	/**
	 * 選択中のカテゴリの先頭ページへスライダーを移動します.
	 */
	private void updateCharacterPage() {
		if (unicodeMode) {
			// Unicode
			final int code = unicodeCategoryCodes[this.unicodeIndex];
			// Unicode rows start at 0x20 with eight codes each, so code 0x3040 lands on page
			// (12352 - 32) / 8 = 1540.
			sliderKey.scrollToPage((code - 32) / 8);
		} else {
			// SJIS
			final int code = sjisCategoryCodes[this.sjisIndex];
			// Single-byte codes use the same formula, giving pages 0 to 27.
			if (code < 0xFF) {
				sliderKey.scrollToPage((code - 32) / 8);
			} else if (code < 0xE040) {
				// 0x8140 〜
				final int page = 28 + (code - 0x8140) / 256 * 24 + (code - 0x8140) % 256 / 8;
				sliderKey.scrollToPage(page);
			} else {
				// 0xE040 〜
				final int page = 772 + (code - 0xE040) / 256 * 24 + (code - 0xE040) % 256 / 8;
				sliderKey.scrollToPage(page);
			}
		}
	}

	/**
	 * ラベルを指定の幅に収まるよう省略します.
	 * 
	 * @param label ラベル
	 * @param width 幅
	 * @return 省略したラベル
	 */
	private String ellipsizeLabel(final String label, float width) {
		// Trims first, then cuts the end with an ellipsis so the text fits width pixels when drawn
		// with textPaint.
		return TextUtils.ellipsize(label.trim(), textPaint, width, TextUtils.TruncateAt.END).toString();
	}

	/**
	 * Builds the handler once and returns it on later calls; it opens the category popup for -77,
	 * toggles tables for -76, records a -80 key's label in keyLabels before default handling, and
	 * passes all other keys on.
	 */
	@Override
	KeyboardActionHandler createKeyboardBuilder(BaseAtokInputMethodService service) {
		// カテゴリ操作を処理するハンドラを生成する
		if (categoryPopup == null) {
			categoryPopup = new SliderTabKeyboardHandler(service, this, sliderKey, null) {
				@Override
				protected void handleKeyClick(FlickKey flickKey) {
					final int primaryCode = flickKey.getPrimaryCode();
					if (primaryCode == -77) {
						showCategoryPopup();
					} else if (primaryCode == -76) {
						resetCategory();
					} else {
						if (primaryCode == -80) {
							CharacterCategoryKeyboard.this.keyLabels.add(flickKey.label);
						}
						super.handleKeyClick(flickKey);
					}
				}
				@Override
				public void onItemSelected(int index) {
					// A negative index gets default handling; otherwise the chosen category is
					// selected and the slider jumps to its first row.
					if (index < 0) {
						super.onItemSelected(index);
					} else {
						selectCategory(index);
						updateCharacterPage();
					}
				}
			};
		}
		return categoryPopup;
	}
	
	// ================================================================
	// Callback impl
	// ================================================================

	@Override
	public void releasePressedKeys() {
		// After the default release, restoreSliderHeight also reapplies any category saved by
		// initKeys.
		super.releasePressedKeys();
		restoreSliderHeight();
	}
	
	@Override
	void initKeys() {
		// Saves the current mode's category so a later restoreSliderHeight can reselect it.
		super.initKeys();
		if (this.unicodeMode) {
			savedCategoryIndex = unicodeIndex;
		} else {
			savedCategoryIndex = sjisIndex;
		}
	}

	@Override
	void restoreSliderHeight() {
		// The saved index is applied to whichever mode is current and then cleared, so it applies
		// once.
		if (savedCategoryIndex != -1) {
			selectCategory(savedCategoryIndex);
			savedCategoryIndex = -1;
		}
		super.restoreSliderHeight();
	}
	
	@Override
	public boolean isCompact() {
		return false;
	}
	/**
	 * スライダーのページ数を取得します.
	 * @return ページ数
	 */
	@Override
	public int getPageCount() {
		// Unicode has 24572 rows of eight, covering 0x20 to 0x2FFFF; SJIS has 28 single-byte pages
		// plus 744 and 696 two-byte pages, matching indexToCode.
		return unicodeMode ? 24572 : 1468;
	}

	@Override
	public int getPageIndex() {
		return 8;
	}
	

	/**
	 * 表示範囲に合わせてカテゴリの選択を前後へ移します.
	 */
	@Override
	public void setVisibleRange(int startIndex, int visibleCellCount) {
		// Finds the first and last visible code, then moves the selection at most one category per
		// call: forward when the next category starts before the first visible code, back when the
		// current one starts after the last. Example, Unicode: startIndex 10 with 5 rows gives
		// codes 112 to 151.
		final int startCode, endCode;
		final int category;		// 選択中のカテゴリの先頭コード
		final int nextIndex;
		final int nextCategory;
		if (unicodeMode) {
			startCode = 32 + startIndex * 8;
			endCode = startCode + visibleCellCount * 8 - 1;
			category = unicodeCategoryCodes[unicodeIndex];
			nextIndex = unicodeIndex + 1;
			// After the last category the next start is Integer.MAX_VALUE, so the selection never
			// moves past the end.
			nextCategory = nextIndex == unicodeCategoryCodes.length ?
					Integer.MAX_VALUE : unicodeCategoryCodes[nextIndex];
		} else {
			startCode = indexToCode(startIndex);
			// The last visible SJIS row starts at indexToCode of its page, so 7 is added to reach
			// that row's final code.
			endCode = indexToCode(startIndex + visibleCellCount - 1) + 7;
			category = sjisCategoryCodes[sjisIndex];
			nextIndex = sjisIndex + 1;
			nextCategory = nextIndex == sjisCategoryCodes.length ?
					Integer.MAX_VALUE : sjisCategoryCodes[nextIndex];
		}
		// When the view reaches the final page, the selection is left unchanged.
		if (startIndex + visibleCellCount >= getPageCount()) {
			return;
		}
		if (nextCategory < startCode) {
			selectCategory(nextIndex);
		} else if (category > endCode) {
			// nextIndex - 2 is the previous category; at index 0 there is none, so nothing moves.
			if (nextIndex > 1) {
				selectCategory(nextIndex - 2);
			}
		}
	}

	/**
	 * インデックスを文字コードに変換します. (SJIS).<br/>
	 * スライダーの位置はページ番号単位でコード順で格納されています.
	 * インデックスは以下の範囲を持ちます.
	 * <ul>
	 * <li>0〜 27 : 1バイト（半角）</li>
	 * <li>28〜771 : 0x8140〜</li>
	 * <li>772〜1467 : 0xE040〜</li>
	 * </ul>
	 * 
	 * @param index インデックス
	 * @return SJISコード
	 */
	private static int indexToCode(int index) {
		// Pages from 28 are shifted so page 28 starts at 0x8140 and each group of 24 pages skips
		// the 8 pages of trail bytes 0x00 to 0x3F; page 772 restarts at 0xE040. Example: 52 gives
		// (52 + 4104 + 8) * 8 + 32 = 0x8240.
		if (index >= 28) {
			if (index < 772) {
				index = index + 4104 + (index - 28) / 24 * 8;
			} else {
				index = index - 744 + 7144 + (index - 772) / 24 * 8;
			}
		}
		// Pages below 28 map directly: page 0 gives 0x20 and page 27 gives 0xF8.
		return index * 8 + 32;
	}

	@Override
	public void bindRow(int index, KeyRowGroup items) {
		if (unicodeMode) {
			final int start = 32 + index * 8;
			// The header shows the row's first code in lowercase hex with no prefix.
			items.setHeaderLabel(Integer.toString(start, 16));
			// Unicode
			for (int j = 0; j < 8; ++j) {
				items.setLabel(j, new String(Character.toChars(start + j)));
			}
		} else {
			// Shift_JIS
			final int start = indexToCode(index);
			items.setHeaderLabel(Integer.toString(start, 16));
			for (int j = 0; j < 8; ++j) {
				final int code = start + j;
				String label = null;
				// Cells get a null label for 0x7F, for 0xF040 to 0xF9FC, and for any code that
				// fails to decode.
				if (code == 0x7F) {
					// 表示しない
				} else if (0xF040 <= code && code <= 0xF9FC) {
					// 表示しない
				} else if (code <= 0xFF || 0x8140 <= code) {
					// Shift_JISのデコードを行う
					sjisBytes[0] = (byte) (code >> 8);
					sjisBytes[1] = (byte) (code & 0xFF);
					((Buffer) sjisBuffer).position(code <= 0xFF ? 1 : 0);
					try {
						label = sjisDecoder.decode(sjisBuffer).toString();
						// An empty result, or U+FFFD from the REPLACE actions, means the code has
						// no character.
						if (label.length() == 0 || label.codePointAt(0) == 0xFFFD) {
							label = null;
						}
					} catch (CharacterCodingException e) {
						label = null;
					}
				}
				items.setLabel(j, label);
			}
		}
	}
	
}
