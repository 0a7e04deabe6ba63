/*
 * Supplies page counts and binds page content to key rows for paged key blocks.
 */
package com.taltero.mobile.core.keyboard;

interface PagerHost {
	void setVisibleRange(int start, int count);
	int getPageCount();
	int getPageIndex();
	void bindRow(int index, KeyRowGroup keyRowGroup);

	void refresh();
}
