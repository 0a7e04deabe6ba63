/*
 * Holds one row's FlickKeys for a paged key block, built from pixel geometry: with a header the
 * keys run left to right after an optional header key, otherwise they stack top to bottom in one
 * column. Per-key setters write label, caption, text and flags by index, with bounds checked only
 * by assertions.
 */
package com.taltero.mobile.core.keyboard;

import android.inputmethodservice.Keyboard;

class KeyRowGroup {
	private static final int[] headCodes = new int[] {
		-99
	};
	private static final int[] normalCodes = new int[] {
		-80
	};
	final FlickKey[] keys;
	final FlickKey headerKey;

	public KeyRowGroup(Keyboard.Row row, int columns, int col, int y, int headWidth, float colWidth, float rowHeight, boolean hasHeader) {
		keys = new FlickKey[columns];
		if (hasHeader && headWidth > 0) {
			headerKey = new FlickKey(row, headCodes, KeyRole.HEAD, col, y, headWidth, (int)rowHeight);
		} else {
			headerKey = null;
		}
		if (hasHeader) {
			// Edges accumulate as floats and each width is the difference of truncated edges, so
			// keys tile without gaps: colWidth 33.4 from 0 gives widths 33, 33, 34.
			float W = col + headWidth;
			for (int i = 0; i < columns; i++) {
				int X = (int) W;
				keys[i] = new FlickKey(row, normalCodes, KeyRole.NORMAL, X, y, (int) (W + colWidth) - X, (int) rowHeight);
				W += colWidth;
			}
		} else {
			int H = y;
			for (int i = 0; i < columns; i++) {
				// Heights come from the truncated boundaries (i+1) * rowHeight + y in the same
				// way, so rounding does not build up.
				final int height = (int) ((i+1) * rowHeight + y - H);
				keys[i] = new FlickKey(row, normalCodes, KeyRole.NORMAL, col, H, (int) colWidth, height);
				H += height;
			}
		}
	}

    /**
     * 文字キーにラベルを設定。
     */
	public void setLabel(int i, CharSequence K) {
		assert i >= 0 && i < keys.length;
		keys[i].setLabel(K);
	}

    /**
     * キーにキャプションを設定
     */
	public void setPopup(int i, CharSequence K) {
		assert i >= 0 && i < keys.length;
		keys[i].caption = K;
	}

    /**
     * 文字列リテラルキーにテキストを設定
     */
	public void setText(int i, CharSequence K) {
		assert i >= 0 && i < keys.length;
		keys[i].text = K;
	}

    /**
     * 半角マークのオンオフを設定
     */
	public void setHalfWidthMark(int i, boolean B) {
		assert i >= 0 && i < keys.length;
		keys[i].halfWidthMark = B;
	}

	public void setAlignLeft(int i, boolean b) {
		assert i >= 0 && i < keys.length;
		keys[i].alignLeft = b;
	}

	public void setHeaderLabel(final String string) {
		if (headerKey != null) {
			headerKey.setLabel(string);
		}
	}

	public int getWidth(int i) {
		assert i >= 0 && i < keys.length;
		return keys[i].width;
	}

    /**
     * キー座標に対応するキーを取得。
     */
	public FlickKey keyAt(int X, int Y) {
		// Returns the first labelled key containing the point, or null; keys without a label are
		// skipped.
		if (keys.length == 0) {
			return null;
		}
		for (final FlickKey K : keys) {
			if (K.isInside(X, Y) && K.label != null) {
				return K;
			}
		}
		return null;
	}
}
