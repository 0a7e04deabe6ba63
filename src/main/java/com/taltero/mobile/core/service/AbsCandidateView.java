/*
 * Base view for a scrolling grid of candidates; subclasses supply the row count, font height,
 * default cell width and content measurement. Candidates fill the grid column by column: item k
 * sits in column k / rows and row k % rows. computeColumnWidths measures every candidate once and
 * caches the widths. layoutItems uses them to place one TextView per item, onDraw uses them to
 * paint the background, highlights and dividers, and pointToItem uses them to map touches back to
 * indices. updateLayout runs after the candidates or the selection change: it drops the cached
 * widths, scrolls the selected column into view and rebuilds the child views.
 */
package com.taltero.mobile.core.service;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltero.mobile.core.common.CandidateStyle;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.FlingHandler;
import com.taltero.mobile.core.view.GestureTracker;
import com.taltero.mobile.core.view.ScrollbarTheme;
import com.welralin.atokmobile.service.R;

import java.util.Arrays;

public abstract class AbsCandidateView extends LinearLayout implements GestureDetector.OnGestureListener, ScrollbarTheme {

	/**
	 * Fill colour drawn behind the selected item when it is not also the pressed one.
	 */
	private static final int SELECTED_HIGHLIGHT_COLOR = Color.rgb(136, 224, 240);

	private final float paddingRatio = 0.25F;
	private final int noSelection = -1;
	private final float markerSpace;
	private final Paint markerPaint;

	protected final BaseAtokInputMethodService inputService;
	protected final Paint paint;
	protected final FlingHandler scrollController;
	protected final CandidateList candidates;
	protected final GestureTracker touchHelper;
	protected final TextView measureView;
	/**
	 * Capacity of itemViews; a view is created lazily for each candidate index.
	 */
	protected final int maxItems = 400;
	protected int selectedIndex = noSelection;
	protected int pressedIndex = noSelection;
	/**
	 * Both start at candidate_horizontal_padding; a column is its text width plus both paddings,
	 * and the first column adds innerPadding once more.
	 */
	protected int outerPadding;
	protected int innerPadding;
	protected int defaultCellWidth;
	/**
	 * Total content width; -1 means it is recomputed from getWidth() on the next query.
	 */
	protected int cachedHorizontalRange;
	/**
	 * Cached per-column widths; null means computeColumnWidths measures again.
	 */
	protected int[] columnWidths;
	protected boolean showPressMarker = true;
	protected CandidateStyle style;

	protected final int maxVerticalPadding;
	private final TextView[] itemViews = new TextView[maxItems];
	private int cachedVerticalRange;
	private int itemPadding;
	/**
	 * -1 means stale: reloadStyle sets it and getMaxRowCount recomputes it.
	 */
	private int cachedMaxRowCount;
	protected boolean firstColumnWidened = false;

	/**
	 * Starts empty; applyMeasureSpecs sets its right and bottom, and until it has a height
	 * getLayoutRect falls back to other sources.
	 */
	private final Rect layoutRect = new Rect();
	private final Path scratchPath = new Path();

	protected AbsCandidateView(BaseAtokInputMethodService inputService) {
		super(inputService);
		this.candidates = createCandidateList();
		setWillNotDraw(false);
		setHorizontalFadingEdgeEnabled(true);
		setHorizontalScrollBarEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);
		setFadingEdgeLength(20);
		this.inputService = inputService;
		Resources resources = getResources();
		maxVerticalPadding = resources.getDimensionPixelSize(R.dimen.candidate_vertical_max_padding);
		innerPadding = outerPadding = resources.getDimensionPixelSize(R.dimen.candidate_horizontal_padding);
		scrollController = new FlingHandler(this);
		touchHelper = new GestureTracker(inputService, this);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// computeColumnWidths sets each candidate's text on this view and reads its measured
		// width.
		this.measureView = new AtokTextView(inputService);
		this.addView(measureView);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.setOrientation(HORIZONTAL);
		float markerWidth = resources.getDimension(R.dimen.candidate_marker_width);
		// Half the stroke width is added because a stroke is centred on its path.
		this.markerSpace = resources.getDimension(R.dimen.candidate_marker_space) + markerWidth / 2.0F;
		this.markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.markerPaint.setStyle(Paint.Style.STROKE);
		this.markerPaint.setColor(0xFF808080);
		this.markerPaint.setStrokeWidth(markerWidth);
	}

	@Override
	public int getSolidColor() {
		// Used as the fading-edge colour: the theme's popup border colour at alpha 153 of 255,
		// about 60% opacity.
		int color = inputService.getSettings().getTheme().popupBorderColor;
		return Color.argb(153, Color.red(color), Color.green(color), Color.blue(color));
	}

	protected void applyStyle() {
		reloadStyle();
		paint.setColor(style.baseColor);
		paint.setStrokeWidth(0);
	}

	protected CandidateList createCandidateList() {
		return new CandidateList();
	}

	/**
	 * Prefers the measured rect, then the visible window frame, then the full display size when
	 * that frame is empty.
	 */
	protected final Rect getLayoutRect() {
		Rect rect;
		if (layoutRect.height() > 0) {
			rect = layoutRect;
		} else {
			rect = new Rect();
			getWindowVisibleDisplayFrame(rect);
			if (rect.width() <= 0 || rect.height() <= 0) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				rect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
			}
		}
		return rect;
	}

	protected final void applyMeasureSpecs(int widthSpec, int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec);
		int height = MeasureSpec.getSize(heightSpec);
		if (width > 0) {
			layoutRect.right = width + layoutRect.left;
		}
		if (height > 0) {
			layoutRect.bottom = layoutRect.top + resolveSize(height, heightSpec);
		}
	}

	protected final int getPreferredRowHeight() {
		Rect rect = new Rect();
		style.selector.getPadding(rect);
		// Example: font height 40, itemPadding 10 and selector padding 4 top and 4 bottom give 40
		// + 20 + 8 = 68 pixels.
		float height = getFontHeight() + itemPadding * 2 + rect.top + rect.bottom;
		return (int) height;
	}

	protected abstract int getRowCount();

	protected abstract void measureContent(int widthSpec, int heightSpec);

	protected abstract int computeDefaultCellWidth(int widthSpec, int heightSpec);

	protected abstract float getFontHeight();

	protected final int getMaxRowCount() {
		if (cachedMaxRowCount >= 0) {
			return cachedMaxRowCount;
		}
		// Rows that fit the layout height; for example, 340 / 68 gives 5.
		cachedMaxRowCount = getLayoutRect().height() / getPreferredRowHeight();
		return cachedMaxRowCount;
	}

	public void reloadStyle() {
		// Removes the item views from index 0 upward and stops at the first empty slot.
		for (int i = 0; i < maxItems; i++) {
			TextView tv = itemViews[i];
			if (tv != null) {
				removeView(tv);
				itemViews[i] = null;
			} else {
				break;
			}
		}

		style = inputService.getSettings().getCandidateFont();
		float size = getFontHeight();
		paint.setTextSize(size);
		setBackgroundColor(style.backgroundColor);
		setPadding(0, 0, 0, 0);

		touchHelper.configure(size / 2.0f, true, true);
		// A quarter of the font height, capped at candidate_vertical_max_padding; for example,
		// size 48 gives 12.
		itemPadding = (int) (size * paddingRatio);
		itemPadding = Math.min(itemPadding, maxVerticalPadding);
		// Font-dependent sizes are marked stale and recomputed on the next query or measure.
		cachedMaxRowCount = -1;
		defaultCellWidth = -1;
		invalidate();
	}

	@Override
	public int computeHorizontalScrollRange() {
		if (cachedHorizontalRange == -1) {
			cachedHorizontalRange = getWidth();
		}
		return cachedHorizontalRange;
	}

	@Override
	public int computeVerticalScrollRange() {
		if (cachedVerticalRange == -1) {
			cachedVerticalRange = getHeight();
		}
		return cachedVerticalRange;
	}

	protected void ensureDefaultCellWidth(int widthSpec, int heightSpec) {
		if (defaultCellWidth < 0) {
			defaultCellWidth = computeDefaultCellWidth(widthSpec, heightSpec);
		}
	}

	@Override
	protected final void onMeasure(int widthSpec, int heightSpec) {
		ensureDefaultCellWidth(widthSpec, heightSpec);
		measureContent(widthSpec, heightSpec);
	}

	protected void clearView(TextView view) {
		if (view != null && !TextUtils.isEmpty(view.getText())) {
			view.setText("");
		}
	}

	protected int[] computeColumnWidths() {
		// Widths stay cached until updateLayout clears them, so a change to the candidates must go
		// through updateLayout.
		if (columnWidths != null) {
			return columnWidths;
		}

		int n = candidates.size();
		if (n == 0) {
			return new int[0];
		}
		int m = getRowCount();
		// Rounds n / m up; for example, 7 candidates in 3 rows give (7 - 1) / 3 + 1 = 3 columns.
		int[] widths = new int[(n - 1) / m + 1];
		Arrays.fill(widths, defaultCellWidth);
		int pad = innerPadding + outerPadding;
		measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());

		firstColumnWidened = false;
		int columnIndex = 0;
		for (int i = 0; i < n; i++) {
			int width = 0;
			String text = candidates.getCandidateText(i);
			if (text == null) {
				width = 0;
			} else {
				measureView.setText(text);
				measureView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				width = measureView.getMeasuredWidth() + pad;
				if (columnIndex == 0) {
					width += innerPadding;
				}
			}

			// Each column takes the widest of its texts plus padding, and never less than
			// defaultCellWidth.
			if (width > widths[columnIndex]) {
				widths[columnIndex] = width;
			}

			// At the end of each full column, a first column under three times pad is widened by
			// two thirds of innerPadding. For example, paddings of 12 give a limit of 72 and a
			// widening of 8. A first column that never fills, because there are fewer candidates
			// than rows, is not widened.
			if (i % m == m - 1) {
				if (columnIndex == 0 && widths[columnIndex] < pad * 3) {
					widths[columnIndex] += innerPadding * 2 / 3;
					firstColumnWidened = true;
				}
				++columnIndex;
			}
		}

		columnWidths = widths;
		return columnWidths;
	}

	public final void resetLayout() {
		refreshLayout(true);
	}

	protected final void refreshLayout(boolean force) {
		updateLayout(force, true);
	}

	protected void updateLayout(boolean force, boolean adjustScroll) {
		pressedIndex = noSelection;
		// When force is set or no widths are cached, the widths are discarded and every child view
		// is rebuilt; otherwise only stale views are cleared.
		boolean purgeViews = force || columnWidths == null;
		if (purgeViews) {
			columnWidths = null;
		}

		if (adjustScroll) {
			scrollController.stopFling();
		}

		int m = getRowCount();
		int selectedColumn = noSelection;
		int leftEdge = 0;
		int rightEdge = 0;
		if (!candidates.isEmpty()) {
			int[] widths = computeColumnWidths();
			// Java division truncates toward zero, so with no selection (-1) and more than one row
			// this gives column 0; with one row it gives -1 and no edges are set.
			selectedColumn = selectedIndex / m;
			int total = 0;
			int width = getWidth();
			for (int i = 0; i <= selectedColumn; ++i) {
				total += widths[i];
			}

			if (selectedColumn >= 0) {
				rightEdge = total;
				leftEdge = rightEdge - widths[selectedColumn];
				// Example: widths 100, 80 and 120, selected column 1 and view width 150 give
				// leftEdge 100 and rightEdge min(250, 179) = 179.
				rightEdge = Math.min(leftEdge + width, rightEdge - 1);
			}

			for (int i = selectedColumn + 1; i < widths.length; ++i) {
				total += widths[i];
			}

			cachedHorizontalRange = total;
			if (total > width) {
				// When the content is wider than the view, getHorizontalScrollExtent() from the
				// subclass is added to the range.
				cachedHorizontalRange += getHorizontalScrollExtent();
			}

			if (adjustScroll) {
				// Continuing the example at scroll 0: 179 >= 150, so the view scrolls to min(100,
				// 300 - 150) = 100. If the whole range fits the layout width, the scroll resets to
				// 0.
				if (getLayoutRect().right < cachedHorizontalRange) {
					if (rightEdge >= getScrollX() + width) {
						scrollTo(Math.min(leftEdge, computeHorizontalScrollRange() - getWidth()), 0);
					} else if (leftEdge < getScrollX()) {
						scrollTo(Math.max(0, rightEdge - width + 1), 0);
					}
				} else {
					scrollTo(0, 0);
				}
			}

			// Recomputed lazily from getHeight() by computeVerticalScrollRange.
			cachedVerticalRange = -1;
		} else {
			cachedHorizontalRange = 0;
			cachedVerticalRange = 0;
		}

		if (purgeViews) {
			layoutItems();
		}

		// Clears the text of views past the current count so that old candidates do not stay
		// visible.
		detachStaleViews();
		invalidate();
		requestLayout();
	}

	protected int getLayoutedItemCount() {
		return candidates.size();
	}

	private void detachStaleViews() {
		for (int i = getLayoutedItemCount(); i < maxItems; ++i) {
			TextView textView = itemViews[i];
			if (textView != null) {
				clearView(textView);
			} else {
				return;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			layoutItems();
		}
	}

	/**
	 * Places one TextView per candidate in its grid cell, reusing views by index; a reused view is
	 * removed and added again. Missing candidates leave their cell empty, and the first null
	 * candidate text ends the pass.
	 */
	protected void layoutItems() {
		int[] widths = computeColumnWidths();
		int m = getRowCount();
		int columns = widths.length;
		int count = getLayoutedItemCount();
		int height = getHeight() / m;

		Paint p = paint;
		int color = style.baseColor;
		int pad = innerPadding;
		float size = p.getTextSize();
		Paint.FontMetrics metrics = p.getFontMetrics();
		float center = (height - metrics.ascent - metrics.descent) * 0.5f;
		// Example: cell height 60, ascent -30 and descent 8 give center 41; with top -33 the top
		// padding is (int) 8.5 = 8.
		int offset = (int) (metrics.top + center + 0.5f);
		ForegroundColorSpan dimSpan = null;

		int k = 0;
		int x = 0;
		for (int j = 0; j < columns; ++j) {
			int width = widths[j];
			int startX = x;
			x += width;
			// y holds the text's left edge, shifted further when the first column was widened.
			int y = startX + pad;
			if (j == 0 && firstColumnWidened) {
				y += innerPadding * 2 / 3;
			}

			for (int i = 0; i < m; ++i) {
				if (k < count) {
					if (candidates.isMissing(k)) {
						++k;
						continue;
					}
					String mainText = candidates.getCandidate(k);
					if (mainText != null) {
						TextView view = itemViews[k];
						if (view == null) {
							view = new AtokTextView(inputService);
							itemViews[k] = view;
						} else {
							removeView(view);
						}

						int top = height * i;
						int bottom = top + height;
						view.setTextSize(0, size);
						view.setPadding(0, offset, 0, 0);
						view.setText(mainText);
						decorateView(view, k, y);

						String suffix = candidates.getSuffix(k);
						if (suffix != null) {
							SpannableString spannable = new SpannableString(suffix);
							// The suffix is appended in the dimmed colour; one span is created
							// lazily and shared for the whole pass.
							spannable.setSpan(dimSpan != null ? dimSpan
									: (dimSpan = new ForegroundColorSpan(style.dimmedColor)), 0, suffix.length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							view.append(spannable);
						}

						view.layout(y, top, x, bottom);
						view.setTextColor(color);
						addView(view);
					} else {
						return;
					}
				}
				++k;
			}
		}
	}

	protected void decorateView(TextView view, int index, int x) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Paints the background, then the per-column highlights with a divider after each column,
		// then the top and bottom rules.
		int[] widths = computeColumnWidths();
		int n = widths.length;
		int m = getRowCount();
		if (m == 0) {
			LogGuard.checkObjectInfo(this, "onDraw rows = 0");
			return;
		}
		int count = getLayoutedItemCount();
		int height = getHeight();
		int width = getWidth();
		int cellHeight = height / m;

		Paint p = paint;
		Shader oldShader = p.getShader();
		if (!inputService.getSettings().isSimpleDesign()) {
			// Gradient background unless the settings ask for simple design, which uses the first
			// style colour.
			p.setShader(new LinearGradient(0, 0, 0, height, style.colors, style.positions, Shader.TileMode.CLAMP));
		} else {
			p.setColor(style.colors[0]);
		}
		// The background spans the full content width so that it still covers the content after
		// scrolling.
		if (width < cachedHorizontalRange) {
			width = cachedHorizontalRange;
		}
		Rect rect = new Rect(0, 0, width, height);
		canvas.drawRect(rect, p);
		p.setShader(oldShader);

		int k = 0;
		int x = 0;
		Paint marker = markerPaint;

		for (int j = 0; j < n; ++j) {
			int nextX = x + widths[j];
			// Columns outside the clip are not drawn, but k still advances by a full column so
			// that later indices stay aligned.
			if (canvas.quickReject(x, 0, nextX, height, Canvas.EdgeType.BW)) {
				k += m;
			} else {
				for (int i = 0; i < m; ++i) {
					if (k < count) {
						if (candidates.isMissing(k)) {
							++k;
							continue;
						}
						if (candidates.getCandidate(k) == null) {
							break;
						}
						int top = cellHeight * i;
						int bottom = top + cellHeight;

						// Pressed takes precedence over selected, and the pressed marker is drawn
						// only when showPressMarker is set.
						if (k == pressedIndex) {
							if (showPressMarker) {
								style.selector.setBounds(x, top, nextX, bottom);
								style.selector.draw(canvas);
							}
						} else if (k == selectedIndex) {
							int highlightColor = p.getColor();
							p.setColor(SELECTED_HIGHLIGHT_COLOR);
							canvas.drawRect(x + 1, top, nextX, bottom, p);
							p.setColor(highlightColor);
						}
					}
					++k;
				}
			}
			p.setColor(style.tintColor);
			// The half-pixel offset puts the one-pixel line on a single pixel column.
			canvas.drawLine(0.5f + nextX, 0, 0.5f + nextX, height + 1, p);
			x = nextX;
		}

		ThemeBase theme = inputService.getSettings().getTheme();
		if (theme.isDarkTheme()) {
			p.setColor(theme.candidateLineColor);
			canvas.drawLine(0, 0, cachedHorizontalRange + getWidth(), 0, p);
			canvas.drawLine(0, getHeight(), cachedHorizontalRange + getWidth(), getHeight(), p);
		} else {
			p.setColor(style.tintColor);
			canvas.drawLine(0, 0, cachedHorizontalRange + getWidth(), 0, p);
			canvas.drawLine(0, getHeight(), cachedHorizontalRange + getWidth(), getHeight(), p);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// Only these actions are handled; any other returns false.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				break;
			default:
				return false;
		}

		// The gesture tracker sees the event first; once it reports scrolling, the pressed
		// highlight is dropped.
		if (touchHelper.onTouchEvent(event)) {
			if (touchHelper.isScrolling()) {
				pressedIndex = noSelection;
				invalidate();
			}
			return result;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE: {
				onDragMove((int) event.getX(), (int) event.getY());
				return result;
			}

			case MotionEvent.ACTION_CANCEL:
				pressedIndex = noSelection;
				invalidate();
				break;
		}

		return result;
	}

	protected void onDragMove(int x, int y) {
	}

	protected final int pointToItem(int x, int y) {
		// Example: height 120 with 2 rows and y 70 gives row 1; widths 100 and 80 with x 130 and
		// no scroll give column 1 and index 3, which becomes -1 if there are only 3 candidates.
		if (touchHelper.isScrolling() || y < 0 || y >= getHeight()) {
			return -1;
		}

		int[] widths = computeColumnWidths();
		int m = getRowCount();

		int selectedRow = (int) (y / ((float) getHeight() / m));
		// Converts to content coordinates.
		x += getScrollX();

		int startX = 0;
		int selectedIndex = -1;
		for (int i = 0; i < widths.length; ++i) {
			if (startX <= x && x < startX + widths[i]) {
				selectedIndex = i * m + selectedRow;
				break;
			}
			startX += widths[i];
		}

		if (selectedIndex >= candidates.size()) {
			selectedIndex = -1;
		}
		return selectedIndex;
	}

	@Override
	public final boolean isTouchOnScrollbar(float distanceX, float distanceY) {
		if (!isScrollable()) {
			// Scrolling is disabled, so we're not consuming any events.
			return false;
		}

		// Moves by the delta, clamped so that the view stays within the content range.
		if (cachedHorizontalRange > getWidth()) {
			int x = (int) (getScrollX() + distanceX);
			x = clampScroll(x, getWidth(), 0, cachedHorizontalRange);
			if (getScrollX() != x)
				scrollTo(x, 0);
		}
		if (computeVerticalScrollRange() > getHeight()) {
			int y = (int) (getScrollY() + distanceY);
			y = clampScroll(y, getHeight(), 0, computeVerticalScrollRange());
			if (getScrollX() != y)
				scrollTo(0, y);
		}
		return true; // Scroll events always consumed.
	}

	protected boolean isScrollable() {
		return true;
	}

	private int clampScroll(int y, int extent, int rangeMin, int rangeMax) {
		// Example: range 300 and extent 150 turn 200 into 150 and -5 into 0.
		if (y >= rangeMin) {
			return ((y + extent) > rangeMax) ? rangeMax - extent : y;
		} else {
			return rangeMin;
		}
	}

	/**
	 * Stops any fling, then marks the touched item, or none, as pressed.
	 */
	protected void selectAt(int x, int y) {
		scrollController.stopFling();
		pressedIndex = pointToItem(x, y);
		invalidate();
	}

	protected void onTapUp() {
	}

	// =======================================================================
	// GestureDetector.OnGestureListener
	// =======================================================================

	@Override
	public final boolean onDown(MotionEvent event) {
		selectAt((int) event.getX(), (int) event.getY());
		return true;
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent event) {
		onTapUp();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		scrollController.startFling(velocityX, velocityY);
		return true;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return isTouchOnScrollbar(distanceX, distanceY);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	protected int getHorizontalScrollExtent() {
		return 0;
	}

}
