/*
 * Lays out a block of key rows that scrolls vertically, with column widths spread evenly across
 * the block. updateLabels builds a stack of KeyRowGroups spaced one row height (pageSize) apart.
 * drawKeys clips to the block, shifts by the scroll offset within the current page, and draws the
 * labelled keys and a scrollbar. findKeyAt applies the same shift when hit-testing. setBounds,
 * shift, onLayout and onPress recompute the visible row count, and when the block is scrollable
 * they leave a 6 px strip for the scrollbar.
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
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.ScrollbarTheme.ScrollbarDrawer;
import com.welralin.atokmobile.service.R;

import java.util.List;

/**
 * スクロール可能なキーの行。列幅も自動調節する。
 */
public class ScrollableKeyRow extends AbstractKeyPage {
    private final int rowCount;

    ScrollableKeyRow(Resources res, Keyboard.Row row, int x, int y, XmlResourceParser parser, PagerHost host,
            int rows, int columns) {
        super(res, row, x, y, parser, host, rows, columns);
        // pageSize is the height of one row. maxVisible is how many rows fit, for example 400 /
        // 100 = 4.0.
        pageSize = res.getDimensionPixelSize(R.dimen.key_height_code);
        maxVisible = (float) height / pageSize;
        // Stores the constructor's columns argument, which onPress later uses as the row limit.
        rowCount = columns;
        pageStart = 0;
    }

    // 行を作り直す
    @Override
    protected void updateLabels() {
        rows.clear();

        // The column count comes from the host's getPageIndex.
        final int columns = host.getPageIndex();

        float effectiveWidth = width - headerWidth;
        // Reserves 6 px for the scrollbar while scrollable. With width 600, a 60 px header and six
        // columns, each column is 534 / 6 = 89 px.
        if (lastScrollable)
            effectiveWidth -= 6;

        final float columnWidth = effectiveWidth / columns;

        int currentY = y;
        // Builds pageLimit + 1 groups, because the bound is inclusive.
        for (int i = 0; i <= pageLimit; i++) {
            KeyRowGroup info = new KeyRowGroup(
                    row, columns, x, currentY, (int) headerWidth, columnWidth, pageSize, true);
            rows.add(info);
            currentY += pageSize;
        }
    }

    @Override
    public void drawKeys(Canvas canvas, KeyboardPainter painter, List<TextView> keyPreviewViews) {
        if (!initialized) {
            layoutPages();
        }

        // The part of the scroll offset that lies within the current page. For example, offset 250
        // with a 100 px row on page 2 shifts the drawing up 50 px.
        final float pageDiff = scrollOffset - currentPage * pageSize;
        final int right = x + width;
        final int bottom = y + height;
        Rect clipBounds = canvas.getClipBounds();
        canvas.clipRect(x, y, right, bottom);
        canvas.translate(0, -pageDiff);

        int keyId = 0;
        for (KeyRowGroup group : rows) {
            if (group.headerKey != null && group.headerKey.label != null)
                painter.drawKey(canvas, group.headerKey, null);

            for (FlickKey k : group.keys) {
                if (k.label == null) continue;

                // Only keys with a label are drawn and counted, so preview view i belongs to the
                // i-th labelled key, and the list must be at least that long.
                painter.drawKey(canvas, k, keyPreviewViews != null ? keyPreviewViews.get(keyId)
                        : null);
                keyId++;
            }
        }
        canvas.translate(0, pageDiff);

        if (lastScrollable) {
            // The scroll range is the total row height minus the visible height, clamped so it is
            // never negative.
            int maxScroll = host.getPageCount() * pageSize - height;
            maxScroll = Math.max(0, maxScroll);

            ThemeBase theme = BaseAtokInputMethodService.getInstance().getSettings().getTheme();
            ScrollbarDrawer.drawVerticalScrollbar(
                    canvas, theme.popupBorderColor, true,
                    x, y, right, bottom, scrollOffset, maxScroll, paint);
        }

        // Restores the clip saved before drawing so later drawing on this canvas is not limited to
        // this block.
        canvas.clipRect(clipBounds, Region.Op.REPLACE);
    }

    @Override
    public boolean isTouchOnScrollbar(float x, float y) {
        return scrollBy(y);
    }

    @Override
    public FlickKey findKeyAt(int x, int y) {
        if (!isInside(x, y))
            return null;

        // Applies the same per-page offset as drawKeys so hits match what is drawn. The scroll
        // offset is truncated to an integer first.
        y += (int) scrollOffset - currentPage * pageSize;

        for (KeyRowGroup group : rows) {
            FlickKey key = group.keyAt(x, y);
            if (key != null)
                return key;
        }
        return null;
    }

    @Override
    void setBounds(int _x, int _y) {
        // The vertical delta is taken before super.setBounds updates y, and every existing key is
        // then moved by it rather than rebuilt.
        int dy = _y - y;
        super.setBounds(_x, _y);

        maxVisible = (float) height / pageSize;

        for (KeyRowGroup group : rows) {
            if (group.headerKey != null)
                group.headerKey.y += dy;

            for (FlickKey key : group.keys)
                key.y += dy;
        }

        if (initialized) {
            boolean scrollable = needsPaging();
            // Widths are redistributed only when scrollability changes, because only then does the
            // 6 px scrollbar strip appear or disappear.
            if (scrollable != lastScrollable) {
                lastScrollable = scrollable;
                distributeKeyWidths();
            }
        }

        scrollBy(0);
    }

    @Override
    void shift(boolean isLengthChange, int adjust) {
        super.shift(isLengthChange, adjust);
        distributeKeyWidths();
    }

    @Override
    protected void onLayout() {
        maxVisible = (float) height / pageSize;
        // Allows one row more than the rounded visible count, for example 3.4 → 3 + 1 = 4, which
        // makes 5 groups in updateLabels. The pages are rebuilt only if they were already laid
        // out.
        pageLimit = Math.round(maxVisible) + 1;
        if (initialized) {
            initialized = false;
            layoutPages();
            scrollBy(0);
        }
    }

    @Override
    protected void onPress() {
        // A press expands the block to the stored row count and the full row height scaled by
        // rowScale, then rebuilds the pages if they were laid out.
        pageLimit = rowCount;
        height = row.defaultHeight * rowScale;
        maxVisible = (float) height / pageSize;
        if (initialized) {
            initialized = false;
            layoutPages();
            scrollBy(0);
        }
    }

    private void distributeKeyWidths() {
        final int columns = host.getPageIndex();
        // Returns without changes when there are no columns, which also avoids dividing by zero,
        // or when there are no rows.
        if (columns == 0 || rows.size() == 0)
            return;

        FlickKey headerKey = rows.get(0).headerKey;
        int border;
        final int headerWidth = headerKey != null ? headerKey.width : 0;

        border = lastScrollable ? 6 : 0;

        // The first remain keys in each row get one extra pixel. For example, width 600, header
        // 60, border 6 and 5 columns give average 106 and remain 4, so the widths are 107, 107,
        // 107, 107, 106.
        int average = (width - headerWidth - border) / columns;
        int remain = width - average * columns - border - headerWidth;
        for (KeyRowGroup row : rows) {
            headerKey = row.headerKey;
            int currentX = x;
            if (headerKey != null) {
                headerKey.x = currentX;
                currentX += headerKey.width;
            }

            for (int i = 0; i < row.keys.length; i++) {
                FlickKey key = row.keys[i];
                key.width = i < remain ? average + 1 : average;
                key.x = currentX;
                currentX += key.width;
            }
        }
    }
}
