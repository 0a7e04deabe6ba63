/*
 * Column lists used as query projections for the category and sentence tables read through the
 * sentence provider.
 */
package com.taltero.mobile.core.fixedform;

import android.provider.BaseColumns;

public final class FixedFormContract implements BaseColumns {
	
	static final String[] CATEGORY_COLUMNS = new String[] {
		"_id", "title",
		"sort_index"
	};
	
	static final String[] SENTENCE_COLUMNS = new String[] {
		"_id", "title",
		"content", "category",
		"sort_index"
	};
}
