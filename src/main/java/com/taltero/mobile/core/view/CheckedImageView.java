/*
 * Image view that toggles between a checked and an unchecked image and background when clicked.
 * setChecked and toggle only flip the flag and invalidate; onDraw then swaps in the matching
 * drawables before drawing, and it darkens the view with a scrim while disabled. Divider drawing
 * comes from DividableImageView.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.welralin.atokmobile.service.R;

public class CheckedImageView extends DividableImageView
		implements View.OnClickListener, Checkable {
	private Paint dividerPaint2;
	private boolean checked;

	private final Drawable checkedDrawable;

	private final Drawable uncheckedDrawable;

	private Drawable checkedBackground;

	private Drawable uncheckedBackground;

	public CheckedImageView(Context context, Drawable checked, Drawable unchecked) {
		super(context);
		this.checkedDrawable = checked;
		this.uncheckedDrawable = unchecked;
		dividerPaint2 = new Paint();
		setOnClickListener(this);
	}

	/**
	 * Attribute-based construction reads checked_drawble with no namespace and android:src for the
	 * unchecked image, both falling back to the settings icon; backgrounds stay null until the
	 * two-argument setter is called.
	 */
	public CheckedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CheckedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int checkedResId = attrs.getAttributeResourceValue(null, "checked_drawble", R.drawable.menu_ic_atok_settings);
		checkedDrawable = context.getResources().getDrawable(checkedResId);
		int uncheckedResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", R.drawable.menu_ic_atok_settings);
		uncheckedDrawable = context.getResources().getDrawable(uncheckedResId);

		dividerPaint2 = new Paint();
		setOnClickListener(this);
	}

	/**
	 * Stores both backgrounds and applies the one matching the current state; onDraw keeps it in
	 * sync on later toggles.
	 */
	public void setBackgroundDrawable(Drawable checked, Drawable unchecked) {
	    checkedBackground = checked;
	    uncheckedBackground = unchecked;
	    if (this.checked) {
	        setBackgroundDrawable(checkedBackground);
	    } else {
	        setBackgroundDrawable(uncheckedBackground);
	    }
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
	    int left = getPaddingLeft();
	    int top = getPaddingTop();
	    int right = getPaddingRight();
	    int bottom = getPaddingBottom();
	    super.setBackgroundDrawable(d);
	    setPadding(left, top, right, bottom);
	}

	@Override
	public void setDividerColor(int color) {
		super.setDividerColor(color);
		dividerPaint2.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Swapping drawables here means a state change needs only an invalidate, and onDraw
		// reapplies the correct pair on the next draw.
		Drawable d = getCurrentDrawable();
		if (getDrawable() != d) {
		    setImageDrawable(d);
		}
		Drawable db = getCurrentBackgroundDrawable();
		if (getBackground() != db) {
		    setBackgroundDrawable(db);
		}
		super.onDraw(canvas);
		if (!isEnabled()) {
		    // The scrim is drawn after the image, so it covers the content and the dividers.
		    canvas.drawColor(BasePopupWindow.SCRIM_COLOR);
		}
	}

	private Drawable getCurrentDrawable() {
		return checked ? checkedDrawable : uncheckedDrawable;
	}

	private Drawable getCurrentBackgroundDrawable() {
	    return checked ? checkedBackground : uncheckedBackground;
	}

	@Override
	public void setChecked(boolean check) {
		checked = check;
		invalidate();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		checked = !checked;
		invalidate();
	}

	@Override
	public void onClick(View view) {
		toggle();
	}
}
