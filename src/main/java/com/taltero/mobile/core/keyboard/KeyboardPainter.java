/*
 * Draws a keyboard's keys through a KeyRenderer. drawKeys first keeps label sizes in step with the
 * renderer's cache. It then draws ungrouped keys one by one in list order and gathers keys that
 * share a group name, drawing each group as one unit after all single keys. A group is drawn
 * pressed when any of its keys is pressed and enabled, and createDrawer hands the same renderer
 * and screen density to a KeyPainter.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.widget.TextView;

import com.taltero.mobile.core.common.KeyboardSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class KeyboardPainter {
	private KeyRenderer theme;
	private int backgroundColor;
	private final float density;

	/**
	 * Builds the renderer from settings, while the other constructor takes a prebuilt one; both
	 * take the background from the theme's status bar color.
	 */
	KeyboardPainter(Resources res, KeyboardSettings settings) {
		this.theme = settings.buildLayout(res);
		backgroundColor = settings.getTheme().statusBarColor;
		this.density = res.getDisplayMetrics().density;
	}

	KeyboardPainter(Resources res, KeyRenderer layout) {
		this.theme = layout;
		backgroundColor = layout.theme.statusBarColor;
		this.density = res.getDisplayMetrics().density;
	}

	final void drawBackground( Canvas canvas ) {
		canvas.drawColor( backgroundColor );
	}

	void release() {
		theme.resetCache();
	}

	void drawKeys(Canvas canvas,
			List<Keyboard.Key> keys, TextView preview) {
		int countOfKeys = keys.size();

		// 連結可能キーならラベルサイズを合わせる
		FlickKey key1 = countOfKeys > 1 ? (FlickKey) keys.get(1) : null;
		// Label-size caching is driven by the key at index 1, so lists with fewer than two keys
		// skip it; a stale cache recomputes all text sizes, otherwise sizes are fitted from the
		// cache.
		if ((key1 != null) && key1.cacheLabelSize) {
			if (this.theme.isCacheStale(key1)) {
				this.theme.updateCache(key1);
				this.theme.computeTextSizes(keys);
			} else {
				this.theme.fitLabelSizes(keys);
			}
		}

		HashMap<Object, ArrayList<FlickKey>> groups = null;
		for (int i = 0; i < countOfKeys; i++) {
			FlickKey key = (FlickKey) keys.get(i);
			// With a preview view, TAB keys are drawn with it immediately and never grouped.
			if ((preview != null) && (key.style == KeyRole.TAB)) {
				drawKey(canvas, key, preview);
			} else {
				if (key.groupName == null) {
					drawKey(canvas, key, null);
				} else {
					if (groups == null) {
						groups = new HashMap<Object, ArrayList<FlickKey>>();
					}
					ArrayList<FlickKey> group = groups.get(key.groupName);
					if (group == null) {
						group = new ArrayList<FlickKey>();
						groups.put(key.groupName, group);
					}
					group.add(key);
				}
			}
		}

		if (groups != null) {
			// Groups are kept in a HashMap, so their drawing order does not follow key order.
			for (ArrayList<FlickKey> g : groups.values()) {
				drawKeyGroup(canvas, g);
			}
		}
	}

	void drawKey(Canvas canvas, FlickKey key, TextView from) {
		// A key draws as pressed only when it is also enabled.
		theme.drawKey(canvas, key, key.pressed && key.enabled, from);
	}

	void drawKeyGroup(Canvas canvas, ArrayList<FlickKey> keys) {
		boolean isFocused = false;

		int count = keys.size();
		for (int i = 0; i < count; i++) {
			FlickKey key = keys.get(i);

			if ((key.pressed) && (key.enabled)) {
				isFocused = true;
				break;
			}
		}

		theme.drawKeyGroup(canvas, keys, isFocused);
	}

	KeyPainter createDrawer() {
		return new KeyPainter(theme, density);
	}
}
