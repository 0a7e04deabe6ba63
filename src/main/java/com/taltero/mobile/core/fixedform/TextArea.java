/*
 * EditText that draws a ruled line under each text line, limits input to 1000 characters, and sets
 * a white background with black text.
 */
package com.taltero.mobile.core.fixedform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

public class TextArea extends EditText {

	/**
	 * bounds and linePaint are created once and reused on every draw, so onDraw allocates nothing.
	 */
	private Rect bounds;
	private Paint linePaint;

	public TextArea(Context context, AttributeSet attrs) {
		super(context, attrs);

		bounds = new Rect();
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(0x80AAAAFF);

		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(1000);

		this.setFilters(filters);
		this.setBackgroundColor(Color.WHITE);
		this.setTextColor(Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int count = this.getLineCount();
		Rect r = bounds;
		Paint paint = linePaint;

		// 各行の下に罫線を描画
		for (int i = 0; i < count; ++i) {
			// getLineBounds fills r with the line's box and returns its baseline. The rule is
			// drawn one pixel below the baseline, across the box's width.
			int baseline = this.getLineBounds(i, r);
			canvas.drawLine(r.left , baseline + 1, r.right, baseline + 1, paint);
		}
		// The rules are drawn first, so the text drawn by super lies on top of them.
		super.onDraw(canvas);
	}
}
