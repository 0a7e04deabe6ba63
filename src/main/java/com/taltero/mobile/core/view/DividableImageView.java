/*
 * Image view that can draw one-pixel divider lines along any of its four edges on top of its
 * image. The edges are stored as a bitmask set from XML attributes or setDivider, and onDraw
 * checks each bit after the image is drawn.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DividableImageView extends ImageView {
	/**
	 * Bit 0x01 is the left edge, 0x02 the top, 0x04 the right and 0x08 the bottom; left plus
	 * bottom gives 0x09.
	 */
	private int dividerEdges;
	private Paint dividerPaint = new Paint();

	public DividableImageView(Context context) {
		super(context);
	}

	public DividableImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Divider flags and colour are read from attributes with no namespace; a colour resource of 0
	 * keeps the paint's default colour.
	 */
	public DividableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		boolean drawLeftDivider = attrs.getAttributeBooleanValue(null, "divider_left", false);
		boolean drawTopDivider = attrs.getAttributeBooleanValue(null, "divider_top", false);
		boolean drawRightDivider = attrs.getAttributeBooleanValue(null, "divider_right", false);
		boolean drawBottomDivider = attrs.getAttributeBooleanValue(null, "divider_bottom", false);
		setDivider(drawLeftDivider, drawTopDivider, drawRightDivider, drawBottomDivider);
		int dividerColorID = attrs.getAttributeResourceValue(null, "divider_color", 0);
		if (dividerColorID != 0) {
		    dividerPaint.setColor(context.getResources().getColor(dividerColorID));
		}
	}

	public void setDivider(boolean left, boolean top, boolean right, boolean bottom) {
		int edge = 0;
		if (left)
			 edge |= 0x01;
		else
			edge &= ~0x01;
		if (top)
			edge |= 0x02;
		else
			edge &= ~0x02;
		if (right)
			edge |= 0x04;
		else
			edge &= ~0x04;
		if (bottom)
			edge |= 0x08;
		else
			edge &= ~0x08;
		this.dividerEdges = edge;
	}

	public void setDividerColor(int color) {
		dividerPaint.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Lines are drawn after the image so they stay visible over it.
		super.onDraw(canvas);
		if ((dividerEdges & 0x01) == 0x01) {
			canvas.drawLine(0, 0, 0, getHeight(), dividerPaint);
		}
		if ((dividerEdges & 0x02) == 0x02) {
			canvas.drawLine(0, 0, getWidth(), 0, dividerPaint);
		}
		if ((dividerEdges & 0x04) == 0x04) {
			// The right and bottom lines sit at width - 1 and height - 1, because coordinate width
			// itself falls just outside the view.
			canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight(), dividerPaint);
		}
		if ((dividerEdges & 0x08) == 0x08) {
			canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, dividerPaint);
		}
	}
}
