/*
 * Result holding a read-only view of StatusItem entries; kind defaults to 3 when only a category
 * is given.
 */
package com.taltero.mobile.core.feed.contents;

import java.util.Collections;
import java.util.List;

public class ItemList extends ResultBase {

	public final List<StatusItem> items;

	ItemList(int category, List<StatusItem> items) {
		this(3, category, items);
	}

	ItemList(int kind, int category, List<StatusItem> list) {
		super(kind, category);
		this.items = Collections.unmodifiableList(list);
	}

	/**
	 * Returns false for an empty list, and otherwise depends only on the first item's isSuccess.
	 */
	public boolean isFirstItemValid() {
		return items.size() >= 1 && items.get(0).isSuccess();
	}

}
