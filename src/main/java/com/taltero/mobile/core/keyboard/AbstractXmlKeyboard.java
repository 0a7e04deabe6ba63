/*
 * Stretches or shrinks each keyboard row while its keys are built from XML, so that the row's
 * right edge meets displayWidth. Each new key is collected into a static list for its parent row.
 * When a key carrying the right-edge flag arrives, every collected key in that row is rescaled in
 * place. The list and the last row are static, so they are shared by every instance and rows must
 * not be parsed interleaved.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;

import java.util.ArrayList;

/**
 *	キーボードレイアウトを動的に変える機能を追加した AbstractKeyboard
 */
abstract class AbstractXmlKeyboard extends AbstractScrollKeyboard {

	/** 必要なキー幅を検出するキー列 */
	private static ArrayList<Keyboard.Key> rowKeys = new ArrayList<Keyboard.Key>();

	/** 最後のキーが属するキー列 */
	private static Row lastRow;


	protected AbstractXmlKeyboard(Context context, KeyboardType type, AtokKeyboardView keyboardView, KeyboardSettings settings) {
		super(context, type, keyboardView, settings);
	}


	@Override
	protected Keyboard.Key createKeyFromXml(final Resources res, final Row parent, final int x, final int y, final XmlResourceParser parser) {

		final Keyboard.Key key = super.createKeyFromXml(res, parent, x, y, parser);

		// A different parent means a new row, so keys left over from an earlier row that never got
		// a right-edge key are dropped here.
		if (lastRow != parent) {
			rowKeys.clear();
			lastRow = parent;
		}
		rowKeys.add(key);

		// The row is complete and is stretched to displayWidth.
		if ((key.edgeFlags & Keyboard.EDGE_RIGHT) != 0) {

			LogGuard.setLogging(displayWidth > 0);

			// tmpX is the row's current right edge, taken from its last key.
			int tmpX = key.x + key.width;

			// キー列の右端が displayWidth と等しければ何もしない
			if (Math.abs(displayWidth - tmpX) < 1) {
				// nothing
			} else {
				// キーシフト
				float widthInc = (float)displayWidth / (float)tmpX;
				// Example: displayWidth 480 and a row ending at 400 give a factor of 1.2, so a key
				// at x=100 with width 80 becomes x=120 with its right edge at 216 and width 96.
				// Width is taken from the scaled right edge, which keeps int truncation from
				// opening gaps between neighbouring keys.
				for (Keyboard.Key rowKey : rowKeys) {
					tmpX = rowKey.x;
					int tmpXR = tmpX + rowKey.width;
					rowKey.x = (int) (tmpX * widthInc);
					rowKey.width = (int) (tmpXR * widthInc) - rowKey.x;
				}
			}
			// The row is finished, so the next row starts from an empty list.
			rowKeys.clear();
		}

		return key;
	}

}
