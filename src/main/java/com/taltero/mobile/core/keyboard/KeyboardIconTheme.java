/*
 * Key renderer that draws every key role from icon drawables rather than flat fills. Each style
 * starts from createBuilder, which copies the three normal and three pressed icons and sets shared
 * stroke and shadow colors. The role-specific methods then change only the fill color, except the
 * head style, which swaps all icons for one dark rectangular shape. At draw time drawKeyBackground
 * picks one of the three drawables by the key's flick mode and sizes it to the key area.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.taltero.mobile.core.theme.ThemeBase;
import com.welralin.atokmobile.service.R;

final class KeyboardIconTheme extends KeyRenderer {

	/**
	 * Entries 0, 1 and 2 are chosen by drawKeyBackground according to flick mode; all six entries
	 * are loaded from the same resource.
	 */
	private Drawable[] normalIcons = new Drawable[3];
	private Drawable[] pressedIcons = new Drawable[3];

	KeyboardIconTheme(Resources resources, ThemeBase theme,
			boolean separated, boolean toggleKey) {
		super(resources, theme, separated, toggleKey);
		normalIcons[0] = resources.getDrawable(R.drawable.icon_atok);
		normalIcons[1] = resources.getDrawable(R.drawable.icon_atok);
		normalIcons[2] = resources.getDrawable(R.drawable.icon_atok);

		pressedIcons[0] = resources.getDrawable(R.drawable.icon_atok);
		pressedIcons[1] = resources.getDrawable(R.drawable.icon_atok);
		pressedIcons[2] = resources.getDrawable(R.drawable.icon_atok);
	}

	/**
	 * The loop runs over the style's array length, so the style's drawable arrays must hold at
	 * most three entries, the size of the icon arrays; the same Drawable objects end up shared by
	 * every style built here.
	 */
	private KeyStyle.DrawableKeyStyle createBuilder() {
		KeyStyle.DrawableKeyStyle d = new KeyStyle.DrawableKeyStyle();

		d.strokeColor = KeyPopup.STROKE_COLOR;
		d.shadowColor = Color.argb(200, 100, 100, 100);

		for (int c = 0; c < d.normalDrawables.length; c++) {
			d.normalDrawables[c] = normalIcons[c];
			d.pressedDrawables[c] = pressedIcons[c];
		}
		return d;
	}

	@Override
	protected KeyStyle getSymbolStyle() {
		KeyStyle.DrawableKeyStyle d = createBuilder();

		d.fillColor = KeyPopup.FILL_COLOR;

		return d;
	}

	protected KeyStyle.DrawableKeyStyle createSpecialStyle() {
		KeyStyle.DrawableKeyStyle d = createBuilder();

		d.fillColor = KeyPopup.FILL_COLOR;

		return d;
		
	}

	protected KeyStyle.DrawableKeyStyle createNormalStyle() {
		KeyStyle.DrawableKeyStyle d = createBuilder();
		d.fillColor = KeyPopup.FILL_COLOR;
		return d;
	}

	protected KeyStyle.DrawableKeyStyle createSwitchStyle() {
		KeyStyle.DrawableKeyStyle d = createBuilder();
		
		d.fillColor = KeyPopup.FILL_COLOR;
		return d;
		
	}

	protected KeyStyle.DrawableKeyStyle createHeadStyle() {
		KeyStyle.DrawableKeyStyle d = createBuilder();
		d.fillColor = 0xffffffff;

		// Zero outer radii give square corners; one ShapeDrawable fills all six slots, and its SRC
		// color filter replaces every drawn pixel with the filter color.
		RoundRectShape shape = new RoundRectShape(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 },  new RectF( 0, 0, 50, 50 ), null );
		ShapeDrawable drawable = new ShapeDrawable( shape );
		drawable.setColorFilter( 0xff313032, PorterDuff.Mode.SRC );
		for (int c = 0; c < d.normalDrawables.length; c++) {
			d.normalDrawables[c] = drawable;
			d.pressedDrawables[c] = drawable;
		}
		return d;
	}

	protected KeyStyle.DrawableKeyStyle createTabStyle() {
		KeyStyle.DrawableKeyStyle d = createBuilder();
		d.fillColor = KeyPopup.TAB_FILL_COLOR;
		return d;
		
	}

	/**
	 * Reused by every draw call, so its value holds only until the next call.
	 */
	private final Rect bounds = new Rect();

	@Override
	protected void drawKeyBackground( Canvas canvas, FlickKey key, RectF area,
						int index, KeyStyle style, boolean focused ) {
		Drawable d;
		KeyStyle.DrawableKeyStyle st = (KeyStyle.DrawableKeyStyle)style;
		bounds.set( (int)area.left, (int)area.top, (int)area.right, (int)area.bottom );

		// Flick mode 1 uses drawable 1, modes 2 to 5 use drawable 0, and any other mode uses
		// drawable 2 inset by one pixel per side, e.g. area 0,0,100,60 becomes 1,1,99,59.
		switch ( key.flickMode ) {
		case 1:
			d = st.getDrawable( 1, focused );
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			d = st.getDrawable( 0, focused );
			break;
		default:
			d = st.getDrawable( 2, focused );
			bounds.set( bounds.left + 1, bounds.top + 1, bounds.right - 1, bounds.bottom - 1 );
			break;
		}
		// Drawables are shared across keys and styles, so bounds must be set immediately before
		// each draw.
		d.setBounds( bounds );
		d.draw( canvas );
	}

	@Override
	protected ColorFilter getColorFilter( FlickKey key ) {
		// No filter, so icons keep their own colors in every key state.
		return null;
	}

	@Override
	protected KeyStyle getTabStyle() {
		// Each style getter builds a new style object on every call.
		return createTabStyle();
	}

	@Override
	protected KeyStyle getHeadStyle() {
		return createHeadStyle();
	}

	@Override
	protected KeyStyle getSwitchStyle() {
		return createSwitchStyle();
	}

	@Override
	protected KeyStyle getNormalStyle() {
		return createNormalStyle();
	}

	@Override
	protected KeyStyle getSpecialStyle() {
		return createSpecialStyle();
	}

}
