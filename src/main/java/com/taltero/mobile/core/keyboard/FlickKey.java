/*
 * Models one key of a flick keyboard layout: a standard Keyboard.Key plus per-direction flick
 * labels and codes, sub-labels, a role used for styling and layout metadata read from extra XML
 * attributes. The XML constructor parses these attributes once, and the second constructor builds
 * keys in code with only geometry, codes and role. Flick labels and codes are kept as parallel
 * arrays indexed by flick slot, so setFlickLabels always replaces both together. The setters that
 * change visible text reset cachedTextSize to -1, which marks the drawn text size as not yet
 * computed.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;

import com.taltero.mobile.core.common.EmojiHelper;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

public final class FlickKey extends Keyboard.Key {

	final boolean rowFirst;
	CharSequence[] flickLabels;
	int[] flickCodes;
	CharSequence[] subLabels;
	CharSequence caption;
	KeyRole style;
	float widthRatio;
	String subLabel1;
	String subLabel2;
	String subLabel3;
	int flickCode;
	boolean customRightFlick;
	int[] toggleGroups;

	boolean labelEmpty;
	boolean enabled = true;
	String groupName = null;
	float cachedTextSize = -1;
	int flickMode = 0;
	boolean halfWidthMark = false;
	boolean sticky = false;
	boolean showPreview = true;
	boolean leftMargin = false;
	boolean rightMargin = false;
	boolean flagged;
	boolean alignLeft;
	boolean regularWeight;
	protected boolean locked = false;
	public int movingDirection = 0;

	int baseY;
	int baseHeight;

	final boolean cacheLabelSize;

	private static final String[] FLICK_CODE_ATTRS = {
		"flickCode0",
		"flickCode1",
		"flickCode2",
		"flickCode3",
		"flickCode4",
		"flickCode5",
		"flickCode6",
	};

	public FlickKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
		super(res, parent, x, y, parser);

		LogGuard.setLoggingTag(codes != null && codes.length > 0, "android:codes not found. (@" + label + ")");

		this.rowFirst = parent.rowEdgeFlags == Keyboard.EDGE_BOTTOM;

		int flickLabelsResId;
		String flickLabelsStr = parser.getAttributeValue(null, "flickLabels");
		if (flickLabelsStr != null && flickLabelsStr.length() > 0) {
			// A leading space switches to word mode: the rest is split on spaces into
			// multi-character labels, and each code comes from flickCode0..flickCode6, either as a
			// resource reference or as a literal int. For example " ka ki ku" gives labels ka, ki,
			// ku with codes from flickCode0..2. Slots past the seventh get code 0.
			if (flickLabelsStr.charAt(0) == ' ') {
				this.flickLabels = flickLabelsStr.substring(1).split(" ");
				int N = flickLabels.length;
				this.flickCodes = new int[N];
				for (int i = 0; i < N; i++) {
					if (FLICK_CODE_ATTRS.length <= i) {
						this.flickCodes[i] = 0;
					} else {
						flickLabelsResId = parser.getAttributeResourceValue(null, FLICK_CODE_ATTRS[i], 0);
						if (flickLabelsResId == 0) {
							this.flickCodes[i] = parser.getAttributeIntValue(null, FLICK_CODE_ATTRS[i], 0);
						} else {
							this.flickCodes[i] = res.getInteger(flickLabelsResId);
						}
					}
				}
			} else {
				// Otherwise each character is one flick slot whose code is the character itself.
				setFlickLabels(flickLabelsStr);
			}
			setFlickSubLabels(parser.getAttributeValue(null, "flickSubLabels"));
			String toggleGroupsStr = parser.getAttributeValue(null, "toggleGroups");
			if (toggleGroupsStr != null && toggleGroupsStr.length() > 0) {
				// Each character must be one decimal digit, so "102" gives {1, 0, 2}; any other
				// character makes Integer.parseInt throw.
				int N = toggleGroupsStr.length();
				toggleGroups = new int[N];
				for (int i = 0; i < N; i++) {
					String toggle = toggleGroupsStr.substring(i, i + 1);
					toggleGroups[i] = Integer.parseInt(toggle);
				}
			}
		}

		final int styleAttr = parser.getStyleAttribute();
		switch (styleAttr) {
		case R.string.kbd_style_head:
			style = KeyRole.HEAD;
			break;
		case R.string.kbd_style_tab:
			style = KeyRole.TAB;
			break;
		case R.string.kbd_style_switch:
			style = KeyRole.SWITCH;
			break;
		case R.string.kbd_style_sp_menu:
			style = KeyRole.SPECIAL;
			break;
		case R.string.kbd_style_special:
			style = KeyRole.SPECIAL;
			break;
		case R.string.kbd_style_normal:
			style = KeyRole.NORMAL;
			break;
		default:
			// A style not listed above falls back to the primary code: codes below 33, including
			// negative function codes and space (32), make the key SPECIAL.
			style = codes[0] < 33 ? KeyRole.SPECIAL : KeyRole.NORMAL;
			break;
		}
		int scaleY = parser.getAttributeIntValue(null, "scaleY", 1);
		// scaleY is an integer multiplier, so a key can only be a whole number of rows tall, e.g.
		// 2 doubles the height.
		height *= scaleY;

		DisplayMetrics metrics = res.getDisplayMetrics();
		// Fraction of the screen width, e.g. a 108 px key on a 1080 px screen gives 0.1.
		this.widthRatio = width / (float) metrics.widthPixels;
		this.subLabel1 = parser.getAttributeValue(null, "subLabel1");
		this.subLabel2 = parser.getAttributeValue(null, "subLabel2");
		this.subLabel3 = parser.getAttributeValue(null, "subLabel3");
		this.flickCode = parser.getAttributeIntValue(null, "flickCode", 0);
		this.customRightFlick = parser.getAttributeBooleanValue(null, "customRightFlick", false);

		this.leftMargin = parser.getAttributeBooleanValue(null, "leftMargin", false);
		this.rightMargin = parser.getAttributeBooleanValue(null, "rightMargin", false);
		this.movingDirection = parser.getAttributeIntValue(null, "movingDirection", 0);

		this.groupName = parser.getAttributeValue(null, "groupName");

		// Recorded after scaleY is applied, so baseHeight is the scaled height.
		this.baseY = y;
		this.baseHeight = height;

		this.cacheLabelSize = parser.getAttributeBooleanValue(null, "cacheLabelSize", true);
	}

	/**
	 * Builds a key in code rather than from XML; its width ratio uses the system display metrics
	 * because no Resources object is given.
	 */
	FlickKey(Keyboard.Row parent, int[] codes, KeyRole style, int x, int y, int width, int height) {
		super(parent);
		this.style = style;
		this.rowFirst = false;
		this.codes = codes;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		baseY = y;
		baseHeight = height;
		widthRatio = this.width / (float) Resources.getSystem().getDisplayMetrics().widthPixels;
		cacheLabelSize = true;
	}

	/**
	 * labelEmpty is set when the label is an emoji, and cachedTextSize is reset so the text size
	 * is measured again.
	 */
	void setLabel(CharSequence label) {
		this.label = label;
		if (EmojiHelper.isEmoji(label)) {
			this.labelEmpty = true;
		} else {
			this.labelEmpty = false;
		}
		cachedTextSize = -1;
	}

	void setSubLabel2(String subLabel2) {
		this.subLabel2 = subLabel2;
		cachedTextSize = -1;
	}

	/**
	 * A space in the string leaves that slot empty, with a null label and code 0, e.g. "a c" gives
	 * labels {a, null, c} and codes {'a', 0, 'c'}. Passing null clears both arrays.
	 */
	void setFlickLabels(CharSequence flickLabels) {
		if (flickLabels == null) {
			this.flickLabels = null;
			this.flickCodes = null;
		} else {
			int N = flickLabels.length();
			this.flickLabels = new String[N];
			this.flickCodes = new int[N];
			for (int i = 0; i < N; i++) {
				CharSequence c = flickLabels.subSequence(i, i + 1);
				if (c.charAt(0) != ' ') {
					this.flickLabels[i] = c;
					this.flickCodes[i] = c.charAt(0);
				}
			}
		}
	}

	/**
	 * Same one-character-per-slot rule as setFlickLabels, with spaces left as null entries, but no
	 * codes are kept.
	 */
	void setFlickSubLabels(CharSequence flickSubLabels) {
		if (flickSubLabels == null) {
			this.subLabels = null;
		} else {
			int N = flickSubLabels.length();
			this.subLabels = new String[N];
			for (int i = 0; i < N; i++) {
				CharSequence c = flickSubLabels.subSequence(i, i + 1);
				if (c.charAt(0) != ' ') {
					this.subLabels[i] = c;
				}
			}
		}
	}

	int getPrimaryCode() {
		return codes[0];
	}

	@Override
	public String toString() {
		final int code = getPrimaryCode();
		// Printable codes are shown as the character; lower ones, including negative function
		// codes, are shown in hexadecimal, e.g. -5 gives "0x-5".
		if (code >= 0x20) {
			return "AtokKey ('" + ((char) code) + "\')";
		} else {
			return "AtokKey (0x" + Integer.toString(getPrimaryCode(), 0x10) + ")";
		}
	}

	final boolean isCursorKey() {
		final int code = getPrimaryCode();
		return (code == -17
				|| code == -18
				|| code == -15
				|| code == -16);
	}

	final boolean isPlainSpace(BaseAtokInputMethodService ime) {
		// True only for the space code when the IME reports it cannot convert, so space then
		// inserts a plain space.
		boolean result = getPrimaryCode() == 0x20
				&& !ime.canConvert();

		return result;
	}

	/**
	 * Return if the key has the right edge flag set.
	 */
	boolean isBottomEdge() {
		return (edgeFlags & Keyboard.EDGE_RIGHT) != 0;
	}

	public void setGroupName(String groupname) {
		this.groupName = groupname;
	}

}
