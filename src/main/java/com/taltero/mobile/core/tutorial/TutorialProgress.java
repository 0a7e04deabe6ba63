/*
 * Custom view that draws the tutorial's three-step header as a horizontal line through three
 * evenly spaced dots, each with a label below it. The dot whose index equals the value given to
 * setCurrent is drawn larger in the highlight colour, with its label moved down; the others use
 * the plain paint. Sizes and colours are read from resources once, in the constructor.
 */
package com.taltero.mobile.core.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.welralin.atokmobile.service.R;

/**
 * ステップを表す点と線で進行状況を示す
 */
public class TutorialProgress extends View {

	private float smallCircleRadius;

	private float largeCircleRadius;

	private float lineSpacing;

	/**
	 * Y position of the line and of the dot centres, measured from the top of the view.
	 */
	private float topOffset;

	private float fontSize;

	/**
	 * Index of the highlighted dot; -1 until setCurrent is called, so at first no dot is
	 * highlighted.
	 */
	private int current;

	private Paint activePaint = new Paint();
	private Paint highlightPaint;

	public TutorialProgress(Context context, AttributeSet attrs) {
		super(context, attrs);

		smallCircleRadius = getResources().getDimension(R.dimen.tutorial_circle_small);
		largeCircleRadius = getResources().getDimension(R.dimen.tutorial_circle_large);
		lineSpacing = getResources().getDimension(R.dimen.tutorial_progress_line);
		topOffset = getResources().getDimension(R.dimen.tutorial_progress_top);
		fontSize = getResources().getDimension(R.dimen.tutorial_progress_font);

		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setTextSize(fontSize);
		activePaint.setTextAlign(Paint.Align.CENTER);
		activePaint.setTypeface(Typeface.DEFAULT_BOLD);
		activePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.tutorial_progress_line_width));
		int activeColor = context.getResources().getColor(R.color.tutorial_desc);
		activePaint.setColor(activeColor);
		activePaint.setAntiAlias(true);

		highlightPaint = new Paint();
		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setTextSize(fontSize);
		highlightPaint.setTextAlign(Paint.Align.CENTER);
		highlightPaint.setTypeface(Typeface.DEFAULT_BOLD);
		highlightPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.tutorial_progress_line_width));
		int highlightColor = context.getResources().getColor(R.color.tutorial_button);
		highlightPaint.setColor(highlightColor);
		highlightPaint.setAntiAlias(true);

		current = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int centerX = getWidth() / 2;
		// The line runs from the left edge of the first dot to the right edge of the last: with
		// centerX 200, lineSpacing 50 and small radius 5 it spans x 145 to 255.
		canvas.drawLine(centerX - lineSpacing - smallCircleRadius, topOffset, centerX + lineSpacing + smallCircleRadius, topOffset, activePaint);

		for (int count = 0; count < 3; count++) {
			// Dot centres are centerX - lineSpacing, centerX and centerX + lineSpacing, so with
			// the numbers above x is 150, 200 and 250.
			float current_x = centerX - lineSpacing + lineSpacing * count;
			if (current == count) {
				//描画座標
				float paint_y = topOffset;
				//ステップがアクティブなら強調表示
				canvas.drawCircle(current_x, paint_y, largeCircleRadius, highlightPaint);
				// The label moves down by the difference of the two radii, so it keeps the same
				// gap below the larger dot as the other labels keep below theirs.
				canvas.drawText(getLabel(count), current_x, topOffset + fontSize * 2 + largeCircleRadius - smallCircleRadius, highlightPaint);
			} else {
				canvas.drawCircle(current_x, topOffset, smallCircleRadius, activePaint);
				canvas.drawText(getLabel(count), current_x, topOffset + fontSize * 2, activePaint);
			}
		}
	}

	/**
	 * Any index outside 0 to 2 gets an empty label.
	 */
	private String getLabel(final int count) {
		String label = "";
		switch (count) {
		case 0:
			label = getResources().getString(R.string.tutorial_progress_menu);
			break;
		case 1:
			label = getResources().getString(R.string.tutorial_progress_open_language);
			break;
		case 2:
			label = getResources().getString(R.string.tutorial_progress_show_im);
			break;
		default:
			break;
		}
		return label;
	}

	/**
	 * Does not trigger a redraw itself; TutorialActivity.setView invalidates the view right after
	 * the manager sets the index.
	 */
	public void setCurrent(final int current) {
		this.current = current;
	}
}
