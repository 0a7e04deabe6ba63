/*
 * Draws and drives the input method's candidate strip: a grid of conversion candidates or
 * predictions laid out in columns of getRowCount() rows. A fling can expand the strip to fill the
 * layout rect, or open a predictions pane that adds the input view's height. Touch gestures,
 * hardware keys and popup callbacks all act on the shared viewMode, selectedIndex and
 * pressedIndex; mode changes go through expand, showPredictions and resetMode, which update the
 * view manager and then reset or request layout. computeColumnWidths measures columns lazily and
 * may stop once the visible width is filled, recording how far it got in layoutedCount; scrolling,
 * paging and selection later force a full measure. For conversion candidates, columnOffsets splits
 * the columns into view-wide pages, and page keys step through them using candidateIndex.
 */
package com.taltero.mobile.core.service;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.CandidateList.Mode;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.taltero.mobile.core.view.InputViewManager;
import com.taltero.mobile.core.view.PopupListener;
import com.taltero.mobile.core.view.TransitionView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class CandidateView extends AbsCandidateView implements PopupListener
{
	/**
	 * Default cell width is the text height times this factor, so a text height of 20 px gives 50
	 * px cells.
	 */
	private static final float CELL_WIDTH_RATIO = 2.5f;
	
	/**
	 * Values of viewMode: the single strip, the expanded view sized to the layout rect, and the
	 * predictions pane enlarged by extraHeight.
	 */
	private static final int MODE_NORMAL = 0;
	private static final int MODE_EXPLODED = 1;
	private static final int MODE_PREDICTIONS = 2;
	
	/**
	 * Message code posted by scheduleHide and removed again by its handler.
	 */
	private final static int MSG_HIDE_POPUP = 1;
	/**
	 * 74 density-independent pixels converted to pixels, returned by getHorizontalScrollExtent.
	 */
	private final int scrollExtent;
	private int viewMode = MODE_NORMAL;
	/**
	 * Records whether the fullscreen extract view was up when expand turned it off, so resetMode
	 * can turn it back on.
	 */
	private boolean extractViewWasShown;
	/**
	 * Item index that starts each view-wide page of columns, in ascending order; null until
	 * computeColumnOffsets runs, and cleared when the candidates or the source text change.
	 */
	private ArrayList<Integer> columnOffsets;
	/**
	 * Index into columnOffsets of the page that holds selectedIndex.
	 */
	private int candidateIndex;
	private SuggestionPopup popup;
	private Paint fillPaint = new Paint();
	private Paint strokePaint = new Paint();
	/**
	 * Scroll position captured at touch-down; onFling compares it with 0 and with the maximum
	 * scroll to detect the two ends of the strip.
	 */
	private int lastScrollX;
	private final int dividerWidth;
	private final float minFlingVelocity;
	private final Path arrowPath = new Path();
	/**
	 * Scroll distances beyond 5 dp count as scrolled, which switches column measuring from partial
	 * to full.
	 */
	private final int scrollThreshold;
	/**
	 * While true, onLayout does nothing; resetMode sets it for an animated close of the
	 * predictions pane and unlockLayout clears it.
	 */
	private boolean layoutLocked;
	/**
	 * Items measured by the last computeColumnWidths pass; -1 after new candidates arrive, before
	 * any measuring.
	 */
	private int layoutedCount = -1;
	/**
	 * Color washed over the whole strip in onDraw while a candidate popup is open; set from the
	 * popup's layout type in getAnchorView and set to SCRIM_COLOR on dismissal.
	 */
	private int backgroundColor;
	/**
	 * Makes the next computeColumnWidths call measure every column; that call clears it again.
	 */
	private boolean forceColumnReset;
	/**
	 * True while a page transition animation runs, so onDraw overlays the scrim; cleared by the
	 * transition end listener and by onLayout.
	 */
	private boolean transitioning;
	/**
	 * Handler of the latest tap; its handleMessage sets this back to null and ignores messages
	 * once it is null.
	 */
	private Handler hideHandler;
	/**
	 * Input view height captured when the predictions pane opens; added to the strip height and
	 * converted to extra rows.
	 */
	private int extraHeight;
	
	public CandidateView(BaseAtokInputMethodService service)
	{
		super(service);
		
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		scrollExtent = (int)(74f * dm.density);
		dividerWidth = (int)(3.0f * dm.density);
		
		ViewConfiguration viewConfig = ViewConfiguration.get(service);
		// A horizontal fling must be six times faster than the platform minimum before onFling
		// pages with scrollWithTransition.
		minFlingVelocity = 6 * viewConfig.getScaledMinimumFlingVelocity();
		scrollThreshold = (int)(5f * dm.density);
		
		applyStyle();
	}
	
	@Override
	public void reloadStyle()
	{
		super.reloadStyle();
		// Indicator arrows use the theme color at alpha 50 of 255; edge marks are black at alpha
		// 77.
		fillPaint.setColor(inputService.getSettings().getTheme().candidateIndicatorColor);
		fillPaint.setAlpha(50);
		strokePaint.setAntiAlias(false);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setAlpha(77);
		strokePaint.setStyle(Paint.Style.STROKE);
		// Stroke width is density divided by 1.5 and rounded, so a density of 3 gives a 2 px line.
		strokePaint.setStrokeWidth(Math.round(getResources().getDisplayMetrics().density / 1.5f));
		// updateCandidates hides the keyboard whenever there are candidates, so this relays out
		// only while the strip is in use.
		if (!inputService.getViewManager().isKeyboardVisible())
		{
			resetLayout();
		}
	}
	
	@Override
	public final int getRowCount()
	{
		boolean portrait =
				inputService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Expanded mode uses the maximum row count; predictions mode adds as many rows as the
		// extra height holds, e.g. extraHeight 600, row height 100 and 2 configured rows give 8
		// rows.
		if (viewMode == MODE_EXPLODED)
		{
			return getMaxRowCount();
		}
		else if (viewMode == MODE_PREDICTIONS)
		{
			return extraHeight / getPreferredRowHeight() + inputService.getSettings().getCandidates(portrait);
		}
		return inputService.getSettings().getCandidates(portrait);
	}
	
	private void expand(float velocityY)
	{
		if (viewMode != MODE_EXPLODED)
		{
			// Fullscreen extract mode is turned off while expanded, and resetMode restores it from
			// this flag.
			extractViewWasShown = inputService.isExtractViewShown();
			if (extractViewWasShown)
			{
				inputService.setFullscreenMode(false);
			}
			viewMode = MODE_EXPLODED;
			InputViewManager viewManager = inputService.getViewManager();
			viewManager.queueKeyboardAnimation(true);
			viewManager.setCandidateShown(true, inputService.getSettings().getSipAnimation());
			// The fling velocity is passed to the view manager along with the show request.
			viewManager.setFlingVelocity(velocityY);
			resetLayout();
		}
	}
	
	private void showPredictions(float velocityY)
	{
		// The predictions pane opens only while no hardware keyboard is active.
		if (!inputService.isHardwareKeyboardActive() && viewMode != MODE_PREDICTIONS)
		{
			viewMode = MODE_PREDICTIONS;
			InputViewManager viewManager = inputService.getViewManager();
			extraHeight = viewManager.getInputViewHeight();
			viewManager.setCandidateShown(true, inputService.getSettings().getSipAnimation());
			viewManager.setFlingVelocity(velocityY);
			resetLayout();
		}
	}
	
	private void resetMode(float velocityY)
	{
		if (viewMode != MODE_NORMAL)
		{
			if (extractViewWasShown)
			{
				inputService.setFullscreenMode(true);
				extractViewWasShown = false;
			}
			// With SIP animation on, closing the predictions pane locks layout and only requests
			// it, so the strip keeps its size until unlockLayout refreshes it; every other close
			// resets layout at once.
			boolean relayout = inputService.getSettings().getSipAnimation() && viewMode == MODE_PREDICTIONS;
			viewMode = MODE_NORMAL;
			layoutLocked = relayout;
			
			if (relayout)
			{
				requestLayout();
			}
			else
			{
				resetLayout();
			}
			inputService.getViewManager().setCandidateShown(false, relayout);
			inputService.getViewManager().setFlingVelocity(velocityY);
		}
	}
	
	@Override
	protected void measureContent(int widthMeasureSpec, int heightMeasureSpec)
	{
		// When the input rect has a height, it caps the measure specs handed to applyMeasureSpecs
		// instead of the parent's specs.
		Rect mTempRect = inputService.getViewManager().getInputRect(false);
		if (mTempRect.height() > 0)
		{
			applyMeasureSpecs(
					MeasureSpec.makeMeasureSpec(mTempRect.width(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(mTempRect.height(), MeasureSpec.AT_MOST));
		}
		else
		{
			applyMeasureSpecs(widthMeasureSpec, heightMeasureSpec);
		}
		
		// Uses the parent's spec rather than the input rect: an EXACTLY spec gives its size, and
		// an AT_MOST spec gives 50 px unless it is smaller.
		int desiredWidth = resolveSize(50, widthMeasureSpec);
		
		int rowCount = getRowCount();
		int desiredHeight = 0;
		if (viewMode == MODE_EXPLODED)
		{
			desiredHeight = getLayoutRect().height();
		}
		else if (viewMode == MODE_PREDICTIONS)
		{
			boolean portrait =
					inputService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			// Predictions height is the extra height plus the configured rows, e.g. 600 + 2 × 100
			// = 800 px, before resolveSize caps it.
			desiredHeight = extraHeight + inputService.getSettings().getCandidates(portrait)
					* getPreferredRowHeight();
		}
		else
		{
			desiredHeight = getPreferredRowHeight() * rowCount;
		}
		desiredHeight = resolveSize(desiredHeight, heightMeasureSpec);
		setMeasuredDimension(desiredWidth, desiredHeight);
	}
	
	/**
	 * Non-empty candidates hide the keyboard; null or empty ones show it again, drop viewMode
	 * straight to normal and animate the candidate area closed.
	 */
	protected void updateCandidates(String[] candidateStrings)
	{
		InputViewManager viewManager = inputService.getViewManager();
		if (candidateStrings != null && candidateStrings.length != 0)
		{
			viewManager.setKeyboardVisible(false);
		}
		else
		{
			viewManager.setKeyboardVisible(true);
			viewMode = MODE_NORMAL;
			viewManager.setCandidateShownAnimated(false);
		}
	}
	
	
	/**
	 * fp becomes the selected index; a non-incremental call replaces the predictions and drops
	 * page offsets and the measured count, so the refresh runs as new.
	 */
	void setCandidates(String[] candidateStrings, int fp, boolean isIncremental)
	{
		updateCandidates(candidateStrings);
		selectedIndex = fp;
		if (!isIncremental)
		{
			candidates.setPredictions(candidateStrings);
			columnOffsets = null;
			layoutedCount = -1;
		}
		refreshLayout(!isIncremental);
	}
	

	
	void setCandidatesWithOffsets(String sourceText, String[] candidateStrings, int[] candidateOffsets, int fp, boolean isIncremental)
	{
		updateCandidates(candidateStrings);
		selectedIndex = fp;
		if (!isIncremental)
		{
			// Must run before setConversion, since it compares the new source text with the one
			// still held by candidates.
			clearCacheIfChanged(sourceText, candidateStrings, candidateOffsets, fp);
			candidates.setConversion(sourceText, candidateStrings, candidateOffsets);
			layoutedCount = -1;
		}
		refreshLayout(!isIncremental);
	}
	
	private void clearCacheIfChanged(String sourceText, String[] candidateStrings, int[] candidateOffsets, int fp)
	{
		// Pages are dropped only when the focus is on the first item and the source text changed,
		// ignoring case; otherwise columnOffsets and candidateIndex are kept.
		if (candidates != null && fp == 0 && sourceText != null)
		{
			if (!sourceText.equalsIgnoreCase(candidates.getSourceText()))
			{
				columnOffsets = null;
				candidateIndex = 0;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// When the content is wider than the view, a tint line is drawn a divider width past the
		// right of the last column, offset by half a pixel.
		if (cachedHorizontalRange > getWidth())
		{
			float x = 0.5f + (getLastColumnRight() + dividerWidth);
			paint.setColor(style.tintColor);
			canvas.drawLine(x, 0, x, getHeight() + 1, paint);
		}
		drawIndicators(canvas);
		// While a popup is open, backgroundColor is drawn over the whole strip and the transition
		// scrim is skipped.
		if (inputService.hasCandidatePopup())
		{
			canvas.drawColor(backgroundColor);
			return;
		}
		
		if (transitioning)
		{
			canvas.drawColor(BasePopupWindow.SCRIM_COLOR);
		}
	}
	
	/**
	 * Arrows are centered on the visible area by adding the scroll offset; normal mode gets small
	 * arrows, the other modes larger ones.
	 */
	private void drawIndicators(Canvas canvas)
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		final float density = displayMetrics.density;
		final int height = getHeight();
		final int halfHeight = (int)(height / 2);
		final int width = getWidth();
		switch (viewMode)
		{
			case MODE_NORMAL:
			{
				int shapeWidth = (int)(10.0f * density + 0.5f);
				int shapeHeight = (int)(5.0f * density + 0.5f);
				int margin = (int)(1.0f * density + 0.5f);
				int left = (width - shapeWidth) / 2;
				left += getScrollX();
				int top = 0 + margin;
				// In normal mode an up arrow sits at the top, and a down arrow at the bottom only
				// while no hardware keyboard is active.
				drawUpArrow(canvas, left, top, left + shapeWidth, top + shapeHeight);
				if (cachedHorizontalRange > getWidth())
				{
					int h1 = (int)(4.0f * density + 0.5f);
					int h2 = (int)(5.3333335f * density + 0.5f);
					drawLeftEdge(canvas, h1, halfHeight, h2, height);
					// The right mark sits at the far end of the content, cachedHorizontalRange,
					// not at the right edge of the view.
					drawRightEdge(canvas, cachedHorizontalRange - h1, halfHeight, h2, height);
				}
				if (!inputService.isHardwareKeyboardActive())
				{
					drawDownArrow(canvas, left, height - shapeHeight - margin, left + shapeWidth, height
							- margin);
				}
				break;
			}
			case MODE_EXPLODED:
			{
				int shapeWidth = (int)(24.0f * density + 0.5f);
				int shapeHeight = (int)(12.0f * density + 0.5f);
				int top = 0;
				int left = (width - shapeWidth) / 2;
				left += getScrollX();
				top += (int)(5.0f * density + 0.5f);
				drawDownArrow(canvas, left, top, left + shapeWidth, top + shapeHeight);
				break;
			}
			case MODE_PREDICTIONS:
			{
				int shapeWidth = (int)(24.0f * density + 0.5f);
				int shapeHeight = (int)(12.0f * density + 0.5f);
				int left = (width - shapeWidth) / 2;
				left += getScrollX();
				int top = height - shapeHeight - (int)(5.0f * density + 0.5f);
				drawUpArrow(canvas, left, top, left + shapeWidth, top + shapeHeight);
				if (cachedHorizontalRange > getWidth())
				{
					int h1 = (int)(4.0f * density + 0.5f);
					int h2 = (int)(5.3333335f * density + 0.5f);
					drawLeftEdge(canvas, h1, halfHeight, h2, height);
					drawRightEdge(canvas, cachedHorizontalRange - h1, halfHeight, h2, height);
				}
				break;
			}
		}
	}
	
	/**
	 * Draws a filled triangle with its base at bottom and apex at top center, reusing the shared
	 * arrowPath; drawDownArrow flips it.
	 */
	private void drawUpArrow(Canvas canvas, int left, int top, int right, int bottom)
	{
		Path p = arrowPath;
		p.reset();
		p.moveTo(left, bottom);
		p.lineTo(left + (right - left) / 2, top);
		p.lineTo(right, bottom);
		p.close();
		canvas.drawPath(p, fillPaint);
	}
	
	private void drawDownArrow(Canvas canvas, int left, int top, int right, int bottom)
	{
		Path p = arrowPath;
		p.reset();
		p.moveTo(left, top);
		p.lineTo(right, top);
		p.lineTo(left + (right - left) / 2, bottom);
		p.close();
		canvas.drawPath(p, fillPaint);
	}
	
	private void drawLeftEdge(Canvas canvas, int x, int y, int h, int maxHeight)
	{
		// Skipped when the h-wide strip at x is off-canvas; otherwise draws a vertical line from
		// top to bottom with a notch pointing right at height y.
		if (!canvas.quickReject(x, 0, x + h, maxHeight, Canvas.EdgeType.BW))
		{
			float lines[] =
					{ x, 0, x, y - h, x, y - h, x + h, y, x + h, y, x, y + h, x, y + h, x,
							maxHeight };
			canvas.drawLines(lines, strokePaint);
		}
	}
	
	private void drawRightEdge(Canvas canvas, int x, int y, int h, int maxHeight)
	{
		// Mirror of drawLeftEdge, with the notch pointing left into the content.
		if (!canvas.quickReject(x - h, 0, x, maxHeight, Canvas.EdgeType.BW))
		{
			float lines[] =
					{ x, 0, x, y - h, x, y - h, x - h, y, x - h, y, x, y + h, x, y + h, x,
							maxHeight };
			canvas.drawLines(lines, strokePaint);
		}
	}
	
	@Override
	protected void selectAt(int x, int y)
	{
		// Touches are ignored while a popup is open; otherwise any fling stops, and the pressed
		// item and the scroll position at touch-down are recorded for onTapUp and onFling.
		if (!inputService.hasCandidatePopup())
		{
			scrollController.stopFling();
			pressedIndex = pointToItem(x, y);
			lastScrollX = getScrollX();
		}
	}
	
	@Override
	public void onShowPress(MotionEvent e)
	{
		showPressMarker = true;
		invalidate();
	}
	
	@Override
	protected void onTapUp()
	{
		// A tap dismisses an open popup; a tap on an item defers the pick to scheduleHide and
		// keeps pressedIndex for its handler; any other tap only clears the press.
		if (inputService.hasCandidatePopup())
		{
			inputService.dismissCandidatePopup();
		}
		else if (pressedIndex >= 0)
		{
			scheduleHide();
			return;
		}
		pressedIndex = -1;
		invalidate();
		requestLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (layoutLocked)
			return;
		if (!changed)
		{
			// An unchanged layout still counts as changed when measuring stopped short of all
			// candidates and the strip is scrolled beyond the threshold.
			changed = candidates.size() != layoutedCount && getScrollX() > scrollThreshold;
		}
		super.onLayout(changed, left, top, right, bottom);
		transitioning = false;
	}
	
	private void scheduleHide()
	{
		// The no-argument Handler posts to the calling thread's looper; after 10 ms it picks
		// pressedIndex, leaves expanded or predictions mode, clears the press and relays out.
		hideHandler = new Handler()
		{
			@Override
			public final void handleMessage(Message m)
			{
				if (hideHandler == null)
				{
					return;
				}
				hideHandler.removeMessages(MSG_HIDE_POPUP);
				hideHandler = null;
				inputService.pickSuggestionManually(pressedIndex);
				if (viewMode != 0)
				{
					resetMode(0);
				}
				pressedIndex = -1;
				invalidate();
				CandidateView.this.requestLayout();
			}
			
		};
		Message msg = new Message();
		msg.what = MSG_HIDE_POPUP;
		hideHandler.sendMessageDelayed(msg, 10);
	}
	
	/**
	 * Empty candidates or a zero step return false for predictions; otherwise the step becomes +1
	 * or -1, with zero becoming +1. Every other path ends in handleCandidateSelect and returns
	 * true.
	 */
	private boolean moveSelection(int step)
	{
		if (candidates.isEmpty() || step == 0)
		{
			if (candidates.getMode() == Mode.PREDICTION)
			{
				return false;
			}
			step = step >= 0 ? 1 : -1;
		}
		// Measures all columns before moving, so the candidate count and column widths cover the
		// whole list.
		resetColumns();
		// With no selection, a forward move starts from -1 with step 1, and a backward move starts
		// from item 0.
		if (selectedIndex < 0)
		{
			if (step >= 0)
			{
				selectedIndex = -1;
				step = 1;
			}
			else
			{
				selectedIndex = 0;
			}
		}
		int rowCount = getRowCount();
		// A whole-column step that leaves the first or last column is adjusted. With 10
		// predictions and 3 rows, lastRowStart is 9 and tail is 1; left from item 0 gives step -1,
		// left from item 1 gives -4, right from item 8 gives 4, and right from item 9 gives 1.
		if (rowCount == Math.abs(step))
		{
			int candidateCount = candidates.size();
			int extraGap = candidates.getMode() == Mode.PREDICTION ? 0 : 1;
			int lastRowStart = (candidateCount / rowCount) * rowCount;
			
			int tail = candidateCount + extraGap - lastRowStart;
			
			if (step < 0)
			{
				if (selectedIndex < rowCount)
				{
					if (selectedIndex + lastRowStart < candidateCount)
					{
						step = -tail;
					}
					else
					{
						step -= tail;
					}
				}
			}
			else if (selectedIndex >= candidateCount - rowCount)
			{
				if (selectedIndex < lastRowStart)
				{
					step += tail;
				}
				else
				{
					step = tail;
				}
			}
		}
		inputService.handleCandidateSelect(step);
		return true;
	}
	
	private boolean moveToNextCandidate()
	{
		// Returns true without moving until page offsets exist, so the key is still consumed.
		if (candidates.isEmpty() || columnOffsets == null)
		{
			return true;
		}
		int offsetsSize = columnOffsets.size();
		// On the last page the selection returns to item 0, but only when there is more than one
		// page.
		if (candidateIndex >= offsetsSize - 1)
		{
			if (offsetsSize > 1)
			{
				int amount = -selectedIndex;
				moveSelection(amount);
			}
		}
		else
		{
			int p1 = columnOffsets.get(candidateIndex);
			int p2 = columnOffsets.get(candidateIndex + 1);
			int diff = selectedIndex - p1;
			// The step lands on the first item of the next page: with pages at 0 and 12 and
			// selection 2, diff is 2 and the step is 10.
			int amount = p2 - p1 - diff;
			moveSelection(amount);
			LogGuard.checkTag("move to next candidate: " + candidateIndex + " amount: " + amount
					+ " p2: " + p2 + " offset: " + diff);
			invalidate();
		}
		return true;
	}
	
	private boolean moveToPrevCandidate()
	{
		if (candidates.isEmpty() || columnOffsets == null)
		{
			return true;
		}
		// On the first page, columns are measured in full and the selection moves to the start of
		// the last page.
		if (candidateIndex == 0)
		{
			resetColumns();
			int offsetsSize = columnOffsets.size();
			if (offsetsSize > 1)
			{
				int amount = columnOffsets.get(offsetsSize - 1) - selectedIndex;
				moveSelection(amount);
			}
		}
		else
		{
			int p1 = columnOffsets.get(candidateIndex - 1);
			int p2 = columnOffsets.get(candidateIndex);
			int diff = selectedIndex - p2;
			// The negated step lands on the start of the previous page: with pages at 0 and 12 and
			// selection 14, diff is 2 and the step is -14.
			int amount = p2 - p1 + diff;
			moveSelection(-amount);
			LogGuard.checkTag("move to prev candidate: " + candidateIndex + " amount: " + -amount
					+ " p2: " + p2 + " offset: " + diff);
			invalidate();
		}
		return true;
	}
	
	/**
	 * Pages apply to conversion candidates only; they are rebuilt when the list is new or missing,
	 * and then the current page is looked up.
	 */
	void updateOffsets(boolean isNew)
	{
		if (candidates.getMode() != Mode.CANDIDATE)
		{
			return;
		}
		if (isNew || columnOffsets == null)
		{
			computeColumnOffsets();
		}
		updateCandidateIndex();
	}
	
	/**
	 * Packs column widths greedily into the view width; the column that would overflow starts a
	 * new page at its first item. With 3 rows, width 300 and columns of 120, the offsets are [0,
	 * 6]. Only full columns are counted, and zero rows leave the list empty.
	 */
	private void computeColumnOffsets()
	{
		columnOffsets = new ArrayList<Integer>();
		int rowCount = getRowCount();
		if (rowCount == 0)
		{
			return;
		}
		int[] columnWidths = computeColumnWidths();
		int itemCount = candidates.size();
		int columnCount = itemCount / rowCount;
		int totalWidth = 0;
		int viewWidth = getWidth();
		int startPos = 0;
		for (int i = 0; i < columnCount; i++)
		{
			
			int w = columnWidths[i];
			if (totalWidth + w > viewWidth)
			{
				columnOffsets.add(startPos);
				totalWidth = w;
				startPos = i * rowCount;
			}
			else
			{
				totalWidth += w;
			}
		}
		if (totalWidth > 0)
		{
			columnOffsets.add(startPos);
		}
	}
	
	private void updateCandidateIndex()
	{
		// Takes the last offset not above selectedIndex, e.g. offsets [0, 6, 12] with selection 8
		// give page 1; a selection of 0 or below gives page 0.
		if (selectedIndex > 0)
		{
			ArrayList<Integer> offsets = columnOffsets;
			int offsetSize = columnOffsets.size();
			int idx = 0;
			for (int i = 0; i < offsetSize; i++)
			{
				int p = offsets.get(i);
				if (selectedIndex < p)
				{
					break;
				}
				idx = i;
			}
			candidateIndex = idx;
		}
		else
		{
			candidateIndex = 0;
		}
	}
	
	@Override
	protected void updateLayout(boolean isNew, boolean forceLayout)
	{
		super.updateLayout(isNew, forceLayout);
		// Page offsets are rebuilt after the base class updates its layout.
		updateOffsets(isNew);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// No candidates means no key is handled. Arrow keys act only on a selected prediction: up
		// and down move one item, left and right one column.
		if (candidates.isEmpty())
		{
			return false;
		}
		LogGuard.checkObjectTag(this, "onKeyDown : code=" + keyCode);
		Mode mode = candidates.getMode();
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
				if (mode == Mode.PREDICTION && selectedIndex >= 0)
				{
					moveSelection(-1);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (mode == Mode.PREDICTION && selectedIndex >= 0)
				{
					moveSelection(1);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (mode == Mode.PREDICTION && selectedIndex >= 0)
				{
					moveSelection(-getRowCount());
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (mode == Mode.PREDICTION && selectedIndex >= 0)
				{
					moveSelection(getRowCount());
					return true;
				}
				break;
			case KeyEvent.KEYCODE_TAB:
				if (mode == Mode.PREDICTION)
				{
					return moveSelection(inputService.hasShiftModifier() ? -1 : 1);
				}
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				if (selectedIndex < 0)
				{
					return false;
				}
				// fall through
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Consumes the press in exactly the cases where onKeyUp picks or closes, so the
				// action happens on release.
				if (viewMode != MODE_NORMAL)
				{
					return true;
				}
				if (inputService.canConvert())
				{
					return true;
				}
				if (selectedIndex >= 0)
				{
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DEL:
				if (inputService.hasAltModifier())
					break;
				// In expanded or predictions mode the press is consumed and onKeyUp returns to
				// normal.
				if (viewMode != MODE_NORMAL)
				{
					return true;
				}
				{
					// Delete on a selected prediction restarts predictions.
					if (selectedIndex >= 0 && mode == Mode.PREDICTION)
					{
						inputService.initPredictions();
						return true;
					}
				}
				break;
			case KeyEvent.KEYCODE_PAGE_UP:
				// Alt+PageUp closes the predictions pane or expands from normal, and Alt+PageDown
				// does the reverse; both are consumed in every mode.
				if (inputService.hasAltModifier())
				{
					if (viewMode == MODE_PREDICTIONS)
					{
						resetMode(0);
					}
					else if (viewMode == MODE_NORMAL)
					{
						expand(0);
					}
					return true;
				}
				if (mode == Mode.CANDIDATE)
				{
					return moveToPrevCandidate();
				}
				break;
			
			case KeyEvent.KEYCODE_PAGE_DOWN:
				if (inputService.hasAltModifier())
				{
					if (viewMode == MODE_EXPLODED)
					{
						resetMode(0);
					}
					else if (viewMode == MODE_NORMAL)
					{
						showPredictions(0);
					}
					return true;
				}
				if (mode == Mode.CANDIDATE)
				{
					return moveToNextCandidate();
				}
				break;
			case KeyEvent.KEYCODE_ESCAPE:
				if (viewMode != MODE_NORMAL)
				{
					resetMode(0);
				}
				// Escape returns to normal mode and hides the view, but returns false so the key
				// still reaches other handlers.
				setVisibility(View.GONE);
				return false;
			case KeyEvent.KEYCODE_BACK:
				if (viewMode != MODE_NORMAL)
				{
					resetMode(0);
					return true;
				}
				break;
		}
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (candidates.isEmpty())
		{
			return false;
		}
		Mode mode = candidates.getMode();
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				// Enter on conversion candidates is forwarded to the service as a key code instead
				// of picking a candidate.
				if (mode == Mode.CANDIDATE)
				{
					inputService.handleKeyCode(-20, null);
					return true;
				}
				// fall through
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Outside normal mode the view first returns to normal, then picks the selection
				// if there is one.
				if (viewMode != MODE_NORMAL)
				{
					resetMode(0);
					if (selectedIndex < 0)
					{
						return true;
					}
					inputService.pickSuggestionManually(selectedIndex);
					return true;
				}
				if (inputService.canConvert() || selectedIndex >= 0)
				{
					inputService.pickSuggestionManually(selectedIndex);
					return true;
				}
				return false;
			case KeyEvent.KEYCODE_DEL:
				if (inputService.hasAltModifier())
					break;
				if (viewMode != MODE_NORMAL)
				{
					resetMode(0);
					return true;
				}
				break;
		}
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// A fling is horizontal when its x speed times 1.3 beats its y speed, e.g. vx 1000 and vy
		// 1200 give 1300 > 1200.
		if (Math.abs(velocityX) * 1.3f > Math.abs(velocityY))
		{
			// A fast right fling from the start pages to the end, and a fast left fling from the
			// end pages back to the start; anything else is an ordinary fling when the content is
			// wider than the layout rect.
			if (lastScrollX == 0)
			{
				if (velocityX > minFlingVelocity)
				{
					scrollWithTransition(true);
					return true;
				}
				
			}
			else if (lastScrollX == computeHorizontalScrollRange() - getWidth() && velocityX < -minFlingVelocity)
			{
				scrollWithTransition(false);
				return true;
			}
			if (computeHorizontalScrollRange() > getLayoutRect().width())
			{
				scrollController.startFling(velocityX, 0);
				return true;
			}
			return false;
		}
		
		// A positive diffY means the finger moved up: it closes the predictions pane or expands
		// from normal. Downward moves close the expanded view or open predictions, and moves
		// within the touch slop are not handled.
		float diffY = e1.getY() - e2.getY();
		if (diffY > touchHelper.getTouchSlop())
		{
			if (viewMode == MODE_PREDICTIONS)
			{
				resetMode(velocityY);
			}
			else if (viewMode == MODE_NORMAL)
			{
				expand(velocityY);
			}
			return true;
		}
		else if (diffY < -touchHelper.getTouchSlop())
		{
			if (viewMode == MODE_EXPLODED)
			{
				resetMode(velocityY);
			}
			else if (viewMode == MODE_NORMAL)
			{
				showPredictions(velocityY);
			}
			return true;
		}
		
		return false;
	}
	
	@Override
	protected int computeDefaultCellWidth(int viewWidth, int rowCount)
	{
		// The view width and row count are not used; only the text height sets the default width.
		return (int)(style.textHeight * CELL_WIDTH_RATIO);
	}
	
	@Override
	protected float getFontHeight()
	{
		return style.textHeight;
	}
	
	@Override
	public void onLongPress(MotionEvent e)
	{
		// Opens a SuggestionPopup for the pressed item through the service and clears the press
		// marker.
		if (pressedIndex >= 0)
		{
			SuggestionPopup popup = createPopup(inputService);
			inputService.popupSuggestion(popup, pressedIndex);
			pressedIndex = -1;
			invalidate();
		}
	}
	
	protected SuggestionPopup createPopup(BaseAtokInputMethodService inputService)
	{
		return new SuggestionPopup(inputService, candidates,
				candidates.getCandidateText(pressedIndex), pressedIndex);
	}
	
	public BasePopupWindow getPopup()
	{
		return popup;
	}
	
	public void setPopup(SuggestionPopup popup)
	{
		this.popup = popup;
	}
	
	@Override
	public void onPopupDismissed(BasePopupWindow popup)
	{
		// Redraws only when a wash was being drawn, then leaves SCRIM_COLOR as the next wash
		// color.
		if (backgroundColor != 0)
		{
			invalidate();
		}
		backgroundColor = BasePopupWindow.SCRIM_COLOR;
	}
	
	@Override
	public View getAnchorView(BasePopupWindow popup)
	{
		// The popup's layout type becomes the wash color drawn in onDraw, and a non-zero value
		// triggers a redraw.
		backgroundColor = popup.getLayoutType();
		if (backgroundColor != 0)
		{
			invalidate();
		}
		return this;
	}
	
	@Override
	protected boolean isScrollable()
	{
		// Scrolling is disabled while a candidate popup is open.
		return !inputService.hasCandidatePopup();
	}
	
	public int getPredictFocus()
	{
		return selectedIndex;
	}
	
	public void clearPredictFocus()
	{
		selectedIndex = -1;
		invalidate();
	}
	
	public void focusNextPrediction()
	{
		if (candidates.getMode() == Mode.PREDICTION)
		{
			moveSelection(1);
		}
	}
	
	public void focusPreviousPrediction()
	{
		if (candidates.getMode() == Mode.PREDICTION)
		{
			moveSelection(-1);
		}
	}
	
	public final boolean isLayoutLocked()
	{
		return layoutLocked;
	}
	
	public final void unlockLayout()
	{
		// Clears the lock set by resetMode and refreshes layout as new.
		if (layoutLocked)
		{
			layoutLocked = false;
			refreshLayout(true);
		}
	}
	
	private final void scrollWithTransition(final boolean next)
	{
		// Does nothing when expanded or when the content fits the view; otherwise measures all
		// columns before the scroll range is read.
		if (viewMode == MODE_EXPLODED || cachedHorizontalRange <= getWidth())
		{
			return;
		}
		
		// Force to reset column widths.
		resetColumns();
		
		TransitionView transitionView = new TransitionView(getContext());
		int transitionType = next ? 0 : 1;
		// Next pages to the last scroll position and previous pages to 0; the transition gets the
		// negated target, and its end listener clears the scrim and scrolls there.
		final int scrollX = next ? computeHorizontalScrollRange() - getWidth() : 0;
		transitionView.startTransition(this, inputService.getViewManager(), new Point(-scrollX, 0),
				transitionType, new TransitionView.OnTransitionEndListener()
				{
					@Override
					public void onTransitionEnd(TransitionView transitionView)
					{
						transitioning = false;
						scrollTo(scrollX, 0);
						invalidate();
					}
				});
		transitioning = true;
		invalidate();
	}
	
	/**
	 * Sums every column width; columns not yet measured count at the default cell width.
	 */
	private int getLastColumnRight()
	{
		int right = 0;
		int[] columnWidths = computeColumnWidths();
		for (int v : columnWidths)
		{
			right += v;
		}
		return right;
	}
	
	@Override
	protected int getHorizontalScrollExtent()
	{
		return scrollExtent;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// Once scrolled past the threshold with only part of the list measured, the widths are
		// dropped and layout is redone as new, which measures every column because the view is now
		// scrolled.
		if (l > scrollThreshold)
		{
			if (layoutedCount != candidates.size())
			{
				columnWidths = null;
				updateLayout(true, false);
			}
		}
	}
	
	@Override
	protected int[] computeColumnWidths()
	{
		// Widths are cached until something sets columnWidths to null.
		if (columnWidths != null)
		{
			return columnWidths;
		}
		int itemCount = candidates.size();
		if (itemCount == 0)
		{
			return new int[0];
		}
		int rowCount = getRowCount();
		// One column per rowCount items, rounded up, so 7 items in 3 rows give 3 columns, each
		// starting at the default cell width.
		int[] widths = new int[(itemCount - 1) / rowCount + 1];
		Arrays.fill(widths, defaultCellWidth);
		
		int minOk = innerPadding + outerPadding;
		measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
		firstColumnWidened = false;
		
		// Partial measuring stops once the widths pass this limit: the view width, or the screen
		// width when expanded, plus the scroll threshold.
		int expectedWidth = scrollThreshold
				+ ((viewMode != MODE_EXPLODED) ? getWidth() : getResources().getDisplayMetrics().widthPixels);
		
		int total = 0;
		int column = 0;
		// Only the visible columns are measured unless scrolled or a full reset was requested.
		boolean fixed = (getScrollX() > scrollThreshold) || forceColumnReset;
		forceColumnReset = false;
		layoutedCount = (itemCount >= 0) ? 0 : -1;
		for (int i = 0; i < itemCount; i++)
		{
			int w = 0;
			String text = candidates.getCandidateText(i);
			if (text != null)
			{
				measureView.setText(text);
				measureView.measure(0, 0);
				// A null text keeps w at 0, so its column stays at the default width; first-column
				// items get extra inner padding.
				w = measureView.getMeasuredWidth() + minOk + getExtraWidth(i);
				if (column == 0)
				{
					w += innerPadding;
				}
			}
			
			layoutedCount++;
			if (w > widths[column])
			{
				widths[column] = w;
			}
			
			// After each full column, a narrow first column is widened by two thirds of the inner
			// padding. Unless measuring is fixed, it stops after the limit: with a limit of 315
			// and columns of 120 in 2 rows, it stops after item 5 with layoutedCount 6.
			if (i % rowCount == rowCount - 1)
			{
				if (column == 0 && widths[column] < 3 * minOk)
				{
					widths[column] += (2 * innerPadding / 3);
					firstColumnWidened = true;
				}
				if (!fixed)
				{
					total += widths[column];
					if (total > expectedWidth)
					{
						break;
					}
				}
				column++;
			}
			
		}
		columnWidths = widths;
		return columnWidths;
	}
	
	/**
	 * Hook for extra per-item width; this class adds none.
	 */
	protected int getExtraWidth(int displayIndex)
	{
		return 0;
	}
	
	@Override
	protected int getLayoutedItemCount()
	{
		// Uses the measured count when positive, otherwise all candidates.
		return layoutedCount > 0 ? layoutedCount : candidates.size();
	}
	
	protected void resetColumns()
	{
		// Acts only when measuring stopped short of all candidates: it drops the widths, forces a
		// full measure and resets layout.
		if (layoutedCount < candidates.size())
		{
			columnWidths = null;
			forceColumnReset = true;
			resetLayout();
		}
	}
	
	public boolean isNormalMode()
	{
		return viewMode == MODE_NORMAL;
	}
	
	public boolean isPredictionsShown()
	{
		return viewMode == MODE_PREDICTIONS;
	}
	
	public final boolean isExpanded()
	{
		return viewMode == MODE_EXPLODED;
	}
}
