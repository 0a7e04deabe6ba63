/*
 * Base for model-specific key translation: by default mapKey returns the event's key code
 * unchanged, and getLabels returns a new empty array on every call.
 */
package com.taltero.mobile.core.hardkey;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;

public abstract class KeyMapper {
	public int mapKey(KeyEvent keyEvent) {
		return keyEvent.getKeyCode();
	}

	public SparseArray<CharSequence> getLabels(Context context) {
		return new SparseArray<CharSequence>();
	}
}
