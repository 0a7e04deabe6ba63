/*
 * Base for a paged block of key rows that is itself one Android Keyboard key: it owns a list of
 * KeyRowGroup rows and a pixel scroll offset, and asks a PagerHost how many pages exist and to
 * bind page content into rows. scrollBy and scrollToPage clamp the offset, derive currentPage from
 * it and call layoutPages, which binds pages from currentPage onward to successive rows and blanks
 * rows past the last page. Subclasses supply hit testing, layout, label updates and drawing, and
 * must set a nonzero pageSize before scrollBy divides by it.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.widget.TextView;

import com.taltero.mobile.core.view.ScrollbarTheme;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractKeyPage extends Keyboard.Key implements ScrollbarTheme {
	protected final Keyboard.Row row;
	protected final ArrayList<KeyRowGroup> rows = new ArrayList<>();
	/**
	 * Pixel offset into the paged content, kept between 0 and the limit computed in scrollBy;
	 * divided by pageSize it gives currentPage.
	 */
	protected float scrollOffset;
	/**
	 * initialized, lastPageCount and lastScrollable cache the host page index and paging state
	 * from the last label refresh, so layoutPages calls updateLabels only when one of them
	 * changes.
	 */
	protected boolean initialized;
	protected int lastPageCount;
	protected boolean lastScrollable;
	protected int pageStart;
	protected int pageSize;
	protected int currentPage;
	protected int pageLimit;
	/**
	 * Number of pages that fit at once; maxPage rounds a fractional value up.
	 */
	protected float maxVisible;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final int rowScale;
	protected final PagerHost host;
	protected final float headerWidth;

	/**
	 * The key's height is multiplied by rowScale so it spans that many keyboard rows; maxVisible
	 * starts equal to pageLimit.
	 */
	AbstractKeyPage(final Resources res, final Keyboard.Row row, final int col, final int row2, final XmlResourceParser parser, final PagerHost host, final int rowScale, final int pageLimit) {
		super(res, row, col, row2, parser);
		this.row = row;
		this.host = host;
		this.pageLimit = pageLimit;
		maxVisible = pageLimit;
		this.rowScale = rowScale;
		height *= rowScale;

		/* ヘッダー幅のアトリビュートをパースし、画面幅に掛ける(デフォルトは0f) */
		headerWidth = res.getDisplayMetrics().widthPixels * parser.getAttributeFloatValue(null, "headerWidth", 0.0F);
	}

	protected abstract FlickKey findKeyAt(int winX, int winY);
	protected abstract void onLayout();
	protected abstract void onPress();
	protected abstract void updateLabels();

	protected abstract void drawKeys(Canvas canvas, KeyboardPainter painter, List<TextView> labelLists);

	protected void layoutPages() {
		// Labels are refreshed on the first call, when the host's page index changes, or when
		// needsPaging flips.
		if (!initialized || host.getPageIndex() != lastPageCount || lastScrollable != needsPaging()) {
			lastScrollable = needsPaging();
			lastPageCount = host.getPageIndex();
			initialized = true;
			updateLabels();
		}

		final int pageCount = host.getPageCount();
		int i = currentPage;

		// The visible range starts at currentPage and holds at most one page per row, fewer near
		// the end: 3 rows, 10 pages and currentPage 8 give (8, 2).
		host.setVisibleRange(i, Math.min(rows.size(), pageCount - i));

		for (KeyRowGroup R : rows) {
			// Rows past the last page have their labels and text cleared so they keep no content
			// from an earlier page.
			if (i >= pageCount) {
				for (final FlickKey K : R.keys) {
					K.setLabel(null);
					K.text = null;
				}
				if (R.headerKey != null) {
					R.headerKey.setLabel(null);
				}
			} else {
				host.bindRow(i, R);
				i++;
			}
		}
	}

	protected boolean needsPaging() {
		// With 2.5 pages visible and 3 pages in the host this is true.
		return maxVisible < host.getPageCount();
	}

	/**
	 * Returns whether the offset moved; the host is refreshed on any move, but layoutPages runs
	 * only when the page changes.
	 */
	public boolean scrollBy(float offsetDelta) {
		boolean changed = false;

		int maxPage = maxPage();

		final float before = scrollOffset;
		scrollOffset += offsetDelta;

		if (scrollOffset < 0) {
			scrollOffset = 0;
		} else {
			//ページの大きさを超えないように
			final int maxLimit;

			// ScrollableKeyRow scrolls vertically against height, and ScrollKeyRow scrolls
			// horizontally against width with one extra pixel. Any other subclass cannot scroll.
			if (this instanceof ScrollableKeyRow) {
				// Example: 10 pages of 40 px in a key 120 px high allow an offset of up to 280.
				maxLimit = Math.max(0, host.getPageCount() * pageSize - this.height);
			} else if (this instanceof ScrollKeyRow) {
				maxLimit = Math.max(0, host.getPageCount() * pageSize - this.width + 1);
			} else {
				maxLimit = 0;
			}

			if (scrollOffset > maxLimit) {
				scrollOffset = maxLimit;
			}
		}

		if (before != scrollOffset) {
			// Offset 130 with pageSize 40 gives page 3; the cap at maxPage keeps the window from
			// starting past the last full view.
			int previousPage = (int) scrollOffset / pageSize;
			if (previousPage > maxPage) {
				previousPage = maxPage;
			}

			if (currentPage != previousPage) {
				currentPage = previousPage;
				layoutPages();
			}
			host.refresh();
			changed = true;
		}

		return changed;
	}

	public void scrollToPage(int page) {
		int maxPage = maxPage();

		currentPage = page;

		if (currentPage > maxPage) {
			currentPage = maxPage;
		}

		// The offset snaps to the page start, so a later scrollBy continues from an exact
		// boundary.
		scrollOffset = currentPage * pageSize;
		layoutPages();
	}

	protected int maxPage() {
		// Last page that can start the visible window: page count minus visible pages rounded up,
		// never below 0; 10 pages with 2.5 visible give 7.
		return Math.max(0, host.getPageCount() - (int) Math.ceil(maxVisible));
	}

	public float getPageSize() {
		return pageSize;
	}

	public boolean containsPoint(int atokX, int atokY) {
		// All four edges are inclusive, so a point on the right or bottom border still counts.
		return x <= atokX && atokX <= x + width && y <= atokY && atokY <= y + height;
	}

	void releasePresses() {
		for (final KeyRowGroup keyRow : rows) {
			for (final FlickKey fk : keyRow.keys) {
				fk.pressed = false;
			}
		}
	}

	void setBounds(final int height, final int y) {
		this.height = height;
		this.y = y;
	}

	/**
	 * Narrows the key by offsetDip; when isRight the left edge moves in and the right edge stays,
	 * otherwise the right edge moves in.
	 */
	void shift(boolean isRight, final int offsetDip) {
		if (isRight) {
			x += offsetDip;
		}
		width -= offsetDip;
	}
}
