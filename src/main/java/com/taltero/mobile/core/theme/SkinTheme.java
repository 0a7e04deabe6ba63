/*
 * Base class for customizable keyboard themes: each instance owns a SkinLoader bound to itself and
 * exposes a name that selects its skin folder. initResources has the loader reset the theme,
 * recolor it from the stored foreground and attach the background settings. loadBackgroundImage
 * decodes the background once and caches it until release recycles it. Subclasses choose the
 * bundled fallback image and the default color.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.taltero.mobile.core.common.IntPair;
import com.welralin.atokmobile.service.R;

public class SkinTheme extends ThemeBase {
	private final String name;
	private final SkinLoader loader;
	/**
	 * Seeds the skin file's color before loading; the two-argument constructor replaces it.
	 */
	private int defaultColor = Color.WHITE;
	/**
	 * Caches the decoded background bitmap until release() drops it.
	 */
	private Bitmap backgroundImage;
	/**
	 * Assigned by SkinLoader.apply from the loaded skin file.
	 */
	BackgroundSettings background = null;

	SkinTheme(String name) {
		this.name = name;
		loader = new SkinLoader(this);
	}

	SkinTheme(String name, int color) {
		this.name = name;
		this.defaultColor = color;
		loader = new SkinLoader(this);
	}

	final String getName() {
		return name;
	}

	@Override
	public final boolean hasCustomBackground() {
		return false;
	}

	@Override
	public final boolean hasPressAnimation() {
		return true;
	}

	@Override
	public boolean isDarkTheme() {
		return false;
	}

	@Override
	public Bitmap loadBackgroundImage(Context context) {
		if (backgroundImage == null) {
			// Null options decode the image at full size; decodeScaled below returns a subsampled
			// copy that is not cached.
			backgroundImage = loader.decode(context, null);
		}
		return backgroundImage;
	}

	@Override
	void initResources(Context context) {
		loader.apply(context);
	}

	@Override
	void release() {
		if (backgroundImage != null) {
			// Recycling frees the pixels, and nulling the field makes the next loadBackgroundImage
			// call decode again.
			backgroundImage.recycle();
			backgroundImage = null;
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		release();
		super.finalize();
	}

	protected final Bitmap decodeScaled(Context context, IntPair size) {
		return loader.decodeScaled(context, size);
	}

	protected Bitmap decodeDefault(Resources res, int orientation, BitmapFactory.Options opts) {
		return BitmapFactory.decodeResource(res, R.drawable.custom1_kbd_bg, opts);
	}

	public int getColor() {
		return defaultColor;
	}

	void applyColor(int color) {
		this.keyLabelColor = color;
		this.accentColorMid = color;
		this.accentColorStart = color;
		this.highlightColor = color;
		this.popupTextColor = color;
		this.keyBottomTextColor = color;
		this.keyPressTextColor = color;
		this.keyTopTextColor = color;
		this.toolbarTextColor = color;

		// Only the red channel drives the derived values, which suits the gray colors that setGray
		// produces. For a gray of 200, the background becomes argb(200, 200, 200, 200), about 78%
		// opaque.
		int bg = Color.red(color);
		this.backgroundColor = Color.argb(200, bg, bg, bg);

		// Contrasting gray: black on light colors, white on dark ones
		color = Color.red(color) > 122 ? 0x00 : 0xFF;
		// For that gray, 200 exceeds 122, so the accent end and minor colors turn black; a gray of
		// 100 would make them white.
		color = Color.rgb(color, color, color);

		this.accentColorEnd = color;
		this.accentColorMinor = color;
		this.hintColor = Color.TRANSPARENT;

	}

	void applyCustomColor(int color) {
		this.backgroundColor = color;
		this.keyLabelColor = color;
		this.accentColorMid = color;
		this.accentColorStart = color;
		this.highlightColor = color;
		this.popupTextColor = color;
		this.keyBottomTextColor = color;
		this.keyPressTextColor = color;
		this.keyTopTextColor = color;
		this.toolbarTextColor = color;
		this.hintColor = Color.TRANSPARENT;
	
		// === Gradients & fills ===
	
		keyBottomGradientColors = new int[] { LightGreyTheme.ACCENT };
	
		// Like the key-bottom array above, each gradient from here on becomes a one-entry array of
		// a fixed LightGreyTheme or ThemeColors value, independent of the custom color.
		keyPressGradientColors = new int[] { LightGreyTheme.ACCENT_DARK };
	
		keyGradientDarkColors = new int[] { LightGreyTheme.ACCENT_SOFT };
	
		// This overrides the custom color set above, so key labels use the fixed surface white;
		// toolbar text is likewise reset to white below.
		this.keyLabelColor = ThemeColors.WHITE_SURFACE;
	
		// === Candidates ===
		candidateGradientColors = new int[] { LightGreyTheme.SURFACE_ALT };
	
		candidateTextColor = LightGreyTheme.ACCENT_LIGHT;
	
		candidateBorderColor = LightGreyTheme.TEXT_PRIMARY;
		candidateLineColor = LightGreyTheme.ACCENT_DARK;
	
		// === Toolbar ===
		toolbarGradientColors = new int[] { ThemeColors.WHITE };
		toolbarTextColor = ThemeColors.WHITE;
	
		// === Popups & helpers ===
		popupHighlightColors = new int[] { LightGreyTheme.BACKGROUND };
		popupHighlightTextColor = LightGreyTheme.ACCENT_LIGHT;
	
		// === Sidebar ===
		
		keyPressedGradientColors = new int[] { LightGreyTheme.ACCENT_DARK };
		keyPressedTextColor = LightGreyTheme.ACCENT_DARK;
		sidebarGradientColors = new int[] { LightGreyTheme.BACKGROUND };
		sidebarTextColor = LightGreyTheme.ACCENT_LIGHT;
	
		// === Main Menu ===
		menuGradientColors = new int[] { LightGreyTheme.BACKGROUND };
		menuTextColor = LightGreyTheme.BACKGROUND;
		menuBorderColor = LightGreyTheme.OVERLAY;
		menuPressedColors = new int[] { LightGreyTheme.ACCENT_DARK };
		menuSelectedTint = LightGreyTheme.ACCENT_DARK;
	
		menuSeparatorColors = new int[] { LightGreyTheme.ACCENT_DARK };
		menuHighlightColors = new int[] { LightGreyTheme.ACCENT_DARK };
		menuHighlightTint = LightGreyTheme.OVERLAY;
	
		// === Listbox ===
		listGradientColors = new int[] { LightGreyTheme.BACKGROUND };
	
	}

}
