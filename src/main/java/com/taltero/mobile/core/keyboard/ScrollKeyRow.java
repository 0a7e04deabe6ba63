/*
 * Lays out a horizontally scrolling row of key columns. Keys are grouped into KeyRowGroup columns
 * pageSize wide, drawn clipped to the row and shifted by the scroll offset, with a horizontal
 * scrollbar when the row needs paging. Hit testing adds the same offset back, so touches map to
 * the keys as drawn. setBounds and shift adjust key coordinates in place, while onLayout and
 * onPress rebuild an initialized row through layoutPages and then call scrollBy(0).
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.inputmethodservice.Keyboard;
import android.widget.TextView;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.ScrollbarTheme;

import java.util.List;

public class ScrollKeyRow extends AbstractKeyPage {

    ScrollKeyRow(final Resources resources, final Keyboard.Row row, final int x, final int y,
            final XmlResourceParser parser, final PagerHost host, final int width, final int maxVisible) {

        super(resources, row, x, y, parser, host, width, maxVisible);

        // The row width is split evenly among maxVisible columns; for example, width 600 and
        // maxVisible 4 give 150 px columns.
        this.pageSize = this.width / maxVisible;
        this.pageStart = 1;
    }

    /**
     * Rebuilds one KeyRowGroup for each column index from 0 to pageLimit inclusive, each pageSize
     * wide and placed side by side from x. The host's page index is the number of keys stacked in
     * each column, and it divides the height, less 6 px for the scrollbar when lastScrollable. For
     * example, height 206 with a scrollbar and index 4 gives 50 px keys.
     */
    @Override
    protected void updateLabels() {

        this.rows.clear();
        final int pages = this.host.getPageIndex();
        float keyHeight = this.height;
        keyHeight = (this.lastScrollable ? keyHeight - 6 : keyHeight) / pages;
        int x = this.x;
        for (int i = 0; i <= this.pageLimit; i++) {
            final KeyRowGroup group = new KeyRowGroup(this.row, pages, x, this.y, (int) this.headerWidth, this.pageSize,
                    keyHeight, false);
            this.rows.add(group);
            x += this.pageSize;
        }
    }

    @Override
    protected void drawKeys(final Canvas canvas, final KeyboardPainter painter, final List<TextView> keys) {

        if (!this.initialized) {
            layoutPages();
        }

        // This is the scroll position measured from the current page's start, and translating by
        // -offset draws the columns where the user has scrolled to.
        final float offset = this.scrollOffset - this.currentPage * this.pageSize;
        final int right = this.x + this.width;
        final int bottom = this.y + this.height;

        final Rect oldClip = canvas.getClipBounds();
        canvas.clipRect(this.x, this.y, right, bottom);
        canvas.translate(-offset, 0);

        int index = 0;
        for (final KeyRowGroup row : this.rows) {

            if (row.headerKey != null && row.headerKey.label != null) {
                painter.drawKey(canvas, row.headerKey, null);
            }

            for (final FlickKey key : row.keys) {
                if (key.label != null) {
                    // keys holds one TextView per labelled non-header key, in drawing order, so
                    // index advances only for those keys.
                    painter.drawKey(canvas, key, keys != null ? keys.get(index) : null);
                    index++;
                }
            }
        }

        // The translation is undone so the scrollbar is drawn in the row's own coordinates.
        canvas.translate(offset, 0);

        if (this.lastScrollable) {
            // This is the content width beyond the visible width, never below 0.
            final int range = Math.max(0, this.host.getPageCount() * this.pageSize - this.width);
            ScrollbarTheme.ScrollbarDrawer.drawHorizontalScrollbar(canvas,
                    BaseAtokInputMethodService.getInstance().getSettings().getTheme().popupBorderColor, true, this.x,
                    this.y, right, bottom, this.scrollOffset, range, this.paint);
        }

        canvas.clipRect(oldClip, Region.Op.REPLACE);
    }

    @Override
    public boolean isTouchOnScrollbar(final float x, final float y) {

        return scrollBy(x);
    }

    /**
     * Adds the scroll offset that drawKeys translates by, then returns the first group's key
     * containing the point. Returns null outside the row or when no key is hit.
     */
    @Override
    public FlickKey findKeyAt(final int x, final int y) {

        if (isInside(x, y)) {
            final int keyX = x + ((int) this.scrollOffset - this.currentPage * this.pageSize);
            for (final KeyRowGroup row : this.rows) {
                final FlickKey key = row.keyAt(keyX, y);
                if (key != null) {
                    return key;
                }
            }
        }
        return null;
    }

    @Override
    void setBounds(final int height, final int y) {
        // Read before calling super so the change in position and height can be applied to the
        // keys.
        final int delta = y - this.y;
        final int oldHeight = this.height;
        super.setBounds(height, y);
        for (final KeyRowGroup row : this.rows) {
            if (row.headerKey != null) {
                row.headerKey.y += delta;
            }
            final int keyCount = row.keys.length;
            // The height change is spread evenly over each column: key i grows by paddingHeight
            // and moves down by i * paddingHeight plus delta. For example, growing from 200 to 240
            // with 4 keys adds 10 px to each key and moves key 2 down 20 px. Any remainder of the
            // division is dropped.
            final int paddingHeight = (height - oldHeight) / keyCount;
            for (int i = 0; i < keyCount; i++) {
                final FlickKey key = row.keys[i];
                key.height += paddingHeight;
                key.y += paddingHeight * i + delta;
            }
        }
    }

    @Override
    void shift(final boolean right, final int value) {

        super.shift(right, value);

        for (final KeyRowGroup row : this.rows) {
            for (final FlickKey key : row.keys) {
                // Key x positions change only for a right shift.
                if (right) {
                    key.x += value;
                }
            }
        }
        this.maxVisible = (float) this.width / this.pageSize;

        // Once initialized, the row recomputes paging, restacks each column's keys from this.y
        // using the height rule from updateLabels, and reapplies the current scroll.
        if (this.initialized) {
            this.lastScrollable = needsPaging();
            final int pages = this.host.getPageIndex();
            float keyHeight = this.height;
            keyHeight = (this.lastScrollable ? keyHeight - 6 : keyHeight) / pages;
            for (final KeyRowGroup row : this.rows) {
                if (row.headerKey != null) {
                    row.headerKey.y = this.y;
                }
                for (int j = 0; j < row.keys.length; j++) {
                    final FlickKey key = row.keys[j];
                    key.height = (int) keyHeight;
                    key.y = this.y + (int) (j * keyHeight);
                }
            }
            scrollBy(0);
        }
    }

    @Override
    protected void onLayout() {

        // Clearing initialized lets layoutPages rebuild the columns, and scrollBy(0) reapplies the
        // scroll to the new layout.
        if (this.initialized) {
            this.initialized = false;
            layoutPages();
            scrollBy(0);
        }
    }

    @Override
    protected void onPress() {

        // Resets the height to the row's default scaled by rowScale, then rebuilds the same way as
        // onLayout.
        this.height = this.row.defaultHeight * this.rowScale;
        if (this.initialized) {
            this.initialized = false;
            layoutPages();
            scrollBy(0);
        }
    }
}
