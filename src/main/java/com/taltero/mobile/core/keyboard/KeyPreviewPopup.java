/*
 * Shows a key preview popup above the keyboard using one of three child views at a time: an icon,
 * a text bubble or a three-row flick menu. showKey, showText and showFlickMenu each make their
 * view visible through ensureVisible, work out a size, then call placeAndShow. placeAndShow turns
 * the key-relative position into window coordinates, clamps it horizontally and either shows or
 * moves the window. The position field keeps the last placement so that an unchanged preview is
 * not moved again. dismiss starts a fade-out whose end listener performs the real dismissal, and
 * clearAnimations raises suppressDismiss while it stops that fade so a new preview is not closed
 * by it.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltero.mobile.core.common.AnimationEndListener;
import com.taltero.mobile.core.common.EmojiHelper;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.welralin.atokmobile.service.R;

/**
 * A popup window that shows preview key (as char or image).
 */
public final class KeyPreviewPopup extends PopupWindow {

	private final int windowMargin;
	private final int paddingX;
	private final int paddingY;
	private final int minWidth;
	private final int maxWidth;
	private final int prefWidth;
	private final int prefHeight;
	private final int maxHeight;
	private final int offsetY;
	private final float fontSizeMin;
	private final float fontSizePref;
	private final ImageView iconView;
	private final AtokTextView textView;
	private final PreviewLayout previewLayout;
	private final TextView sampleTextView;
	private final Animation fadeOutAnimation;
	private Point position = new Point();
	private boolean suppressDismiss;

	/**
	 * Create a preview popup that contains an image view, a text view and a
	 * flick menu layout. Only one of them is shown at a time.
	 *
	 * @param context the context to create the window
	 * @param parent the view used to create the preview window
	 */
	public KeyPreviewPopup(Context context, View parent) {
		super(context);
		// The window has no background of its own; each child view carries the preview_back
		// drawable instead.
		setBackgroundDrawable(null);

		// Padding of the background is added to the size of the preview.
		final Drawable back = context.getResources().getDrawable(R.drawable.preview_back);
		Rect padding = new Rect();
		back.getPadding(padding);
		paddingX = padding.left + padding.right;
		paddingY = padding.top + padding.bottom;

		// The popup never takes focus or touches, so input keeps going to the keyboard under it.
		setFocusable(false);
		setTouchable(false);
		setOutsideTouchable(false);

		final Resources res = context.getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();

		offsetY = res.getDimensionPixelSize(R.dimen.key_preview_offset);

		prefHeight = res.getDimensionPixelSize(R.dimen.key_preview_pref_height);
		prefWidth = res.getDimensionPixelSize(R.dimen.key_preview_pref_width);
		minWidth = res.getDimensionPixelSize(R.dimen.key_preview_min_width);
		// The popup may be at most the screen width, minus the background padding that is added
		// back later.
		maxWidth = metrics.widthPixels - paddingX;

		final int keyboardHeight = metrics.heightPixels;
		// Allows a preview as tall as the screen minus the parent view, but never less than the
		// preferred height, e.g. 1920 - 700 gives 1220 px.
		final int previewHeight = Math.max(prefHeight, keyboardHeight - parent.getHeight());
		maxHeight = previewHeight;

		fontSizePref = res.getDimensionPixelSize(R.dimen.key_preview_font_pref);
		fontSizeMin = res.getDimensionPixelSize(R.dimen.key_preview_font_min);

		windowMargin = res.getDimensionPixelSize(R.dimen.key_preview_wnd_margin);

		final LayoutInflater inflater = LayoutInflater.from(context);
		final FrameLayout root = (FrameLayout) inflater.inflate(R.layout.preview, null);

		iconView = new ImageView(context) {
			@Override
			protected void onDetachedFromWindow() {
				// The animation is read before super runs so that it can be restarted if detaching
				// dropped or replaced it, and the fade-out still finishes.
				final Animation anim = getAnimation();
				super.onDetachedFromWindow();
				if (anim != null) {
					if (anim != getAnimation()) {
						startAnimation(anim);
					}
				}
			}
		};
		iconView.setVisibility(View.GONE);
		// -0x1 is MATCH_PARENT for both dimensions.
		root.addView(iconView, new FrameLayout.LayoutParams(-0x1, -0x1));
		iconView.setBackgroundDrawable(back);

		// This view is never displayed; computeWidth uses it only to measure lines.
		sampleTextView = (TextView) root.findViewById(R.id.SampleText);
		sampleTextView.setIncludeFontPadding(false);
		sampleTextView.getPaint().setFakeBoldText(true);

		textView = new AtokTextView(context){
			@Override
			protected void onDetachedFromWindow() {
				final Animation anim = getAnimation();
				super.onDetachedFromWindow();
				if (anim != null) {
					if (anim != getAnimation()) {
						startAnimation(anim);
					}
				}
			}
		};
		textView.setIncludeFontPadding(false);
		textView.getPaint().setFakeBoldText(true);
		textView.setTextColor(Color.BLACK);
		textView.setBackgroundDrawable(back);
		textView.setVisibility(View.GONE);
		root.addView(textView, new FrameLayout.LayoutParams(-0x1, -0x1));

		previewLayout = new PreviewLayout(context, fontSizePref);
		previewLayout.setVisibility(View.GONE);
		root.addView(previewLayout, new FrameLayout.LayoutParams(-1, -1));

		setContentView(root);

		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.short_fade_out);
		fadeOutAnimation.setAnimationListener(new AnimationEndListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				// The end of the fade-out is the point where the window really closes.
				dismissSafely();
			}
		});
	}

	private void dismissSafely() {
		// suppressDismiss is true only inside clearAnimations, where clearing an animation can
		// fire this listener for a preview that is being replaced.
		if (!suppressDismiss) {
			hideAll();
			super.dismiss();
		}
	}

	/**
	 * Handle dismiss request with a dismiss animation. The popup window is
	 * dismissed after a fade-out animation while a preview is visible.
	 */
	@Override
	public void dismiss() {
		final View visible = getVisiblePreview();
		if (visible != null) {
			// The fade is not restarted when the view is already fading, so repeated dismiss calls
			// do not prolong it.
			if (visible.getAnimation() != fadeOutAnimation) {
				visible.startAnimation(fadeOutAnimation);
			}
		} else {
			super.dismiss();
		}
	}

	/**
	 * Display the key preview information.
	 */
	public void showKey(AtokKeyboardView parent, Keyboard.Key key) {
		// For a FlickKey that the keyboard view flags, the mode-change string replaces the key's
		// text as the preview body; otherwise key.text is used, which may be null.
		CharSequence label = key instanceof FlickKey && parent.shouldShowPreview((FlickKey) key)
				? parent.getResources().getString(R.string.key_prev_change_mode2)
				: key.text;
		showKeyPreview(parent, key.x, key.y, key.width, key.label, label, key.iconPreview);
	}

	public void showText(View view, int x, int y, String label) {
		// Width 0 makes x the preview's center.
		showKeyPreview(view, x, y, 0, label, null, null);
	}

	public void showFlickMenu(
			AtokKeyboardView keyboard, final int x, final int y,
			final String[] texts, final int index) {
		// texts must be null or hold exactly three entries; null keeps the texts already shown and
		// updates only the selection. Any other length closes the popup.
		if (texts != null && texts.length != 3) {
			dismiss();
			return;
		}

		clearAnimations();
		final View view;

		boolean changed = false;
		view = previewLayout;
		changed = ensureVisible(view);
		if (texts != null) {
			previewLayout.setTexts(texts);

			final DisplayMetrics metrics = keyboard.getResources().getDisplayMetrics();
			// The menu is measured with caps of 47 x 82 dp, and PreviewLayout takes these caps as
			// its own size.
			final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (47 * metrics.density), View.MeasureSpec.AT_MOST);
			final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (82 * metrics.density), View.MeasureSpec.AT_MOST);
			previewLayout.measure(widthMeasureSpec, heightMeasureSpec);

			changed = true;
		}
		changed = previewLayout.selectIndex(index) || changed;

		final int width = view.getMeasuredWidth();
		final int height = view.getMeasuredHeight();
		// Centered on x, with its bottom offsetY above y, because placeAndShow subtracts the
		// height.
		final int desiredX = x - (width / 2);
		final int desiredY = y - offsetY;

		// The window is moved only when the content, selection or target position differs from the
		// last placement.
		if (changed || position.x != desiredX || position.y != desiredY) {
			placeAndShow(keyboard, desiredX, desiredY, width, height);
		}
	}

	private void showKeyPreview(View parent, int x, int y, int w, CharSequence label, CharSequence text, Drawable icon) {
		// Only an empty label closes the preview; a null label falls through and may still show
		// text or an icon.
		if ("".equals(label)) {
			dismiss();
			return;
		}

		clearAnimations();
		final int keyCenterX = x + (w / 2);
		final int desiredY = y - offsetY;
		// The icon is used only when there is no body text, and the icon preview always has the
		// fixed preferred size.
		if (icon != null && text == null) {
			boolean changed = ensureVisible(iconView);
			final Drawable previous = iconView.getDrawable();
			if (previous != icon) {
				iconView.setImageDrawable(icon);
				changed = true;
			}
			if (changed || position.x != keyCenterX - prefWidth / 2 || position.y != desiredY) {
				placeAndShow(parent, keyCenterX - prefWidth / 2, desiredY, prefWidth, prefHeight);
			}
		} else {
			showTextPreview(parent, keyCenterX, desiredY, label, text);
		}
	}

	private void showTextPreview(View parent, int x, int y, CharSequence text1, CharSequence text2) {
		AtokTextView view = textView;

		String text;
		if (text2 == null) {
			// text2 takes priority over text1; if both are null the method returns and leaves the
			// popup as it was.
			text = text1 == null ? null : text1.toString();
		} else {
			text = text2.toString();
		}
		if (text == null) {
			return;
		}

		// Starts from the current window size, which is reused when nothing changed and no new
		// size is computed.
		int width = getWidth();
		int height = getHeight();
		boolean changed = ensureVisible(view);
		if (!changed) {
			CharSequence currentText = view.getRawText();
			if (!text.equals(currentText)) {
				changed = true;
			}
		}
		TextPaint paint = textView.getPaint();

		if (text2 == null) {
			view.setGravity(Gravity.CENTER);
			if (changed) {
				width = computeWidth(new String[] {
						text
				}, paint) + paddingX;
				height = computeHeight(1, paint);
				if (EmojiHelper.isEmoji(text)) {
					textView.getPaint().setFakeBoldText(false);
				} else {
					textView.getPaint().setFakeBoldText(true);
				}
				view.setText(text);
			}
		} else {
			if (changed) {
				// The -1 limit keeps trailing empty strings, so "a\n" counts as two lines and gets
				// two lines of height.
				String[] strings = text.split("\n", -1);
				width = computeWidth(strings, paint) + paddingX;
				height = computeHeight(strings.length, paint);
				if (EmojiHelper.isEmoji(text)) {
					textView.getPaint().setFakeBoldText(false);
				} else {
					textView.getPaint().setFakeBoldText(true);
				}
				view.setText(text);
				// Several lines are left-aligned so they line up; a single line stays centered.
				if (strings.length > 1) {
					view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				} else {
					view.setGravity(Gravity.CENTER);
				}
			}
		}

		int desiredX = x - width / 2;
		if (!changed && (position.x != desiredX || position.y != y)) {
			changed = true;
		}

		if (changed) {
			placeAndShow(parent, desiredX, y, width, height);
		}
	}

	private void placeAndShow(View parent, int x, int y, int w, int h) {
		final int[] xy = new int[2];
		parent.getLocationInWindow(xy);
		x += xy[0];
		// y arrives as the desired bottom edge; subtracting h makes it the top, then the parent's
		// window offset is added.
		y -= h;
		y += xy[1];
		// Keeps the popup windowMargin from the parent's edges. Example: parent at x 0, 1080 px
		// wide, margin 10, w 200 gives x in [10, 870]. The max is applied last, so a popup too
		// wide to fit is pinned to the left margin.
		x = Math.max(windowMargin, Math.min(x, xy[0] + parent.getWidth() - windowMargin - w));
		position.x = x;
		position.y = y;

		if (!isShowing()) {
			setWidth(w);
			setHeight(h);
			// Gravity 0 (no gravity) places the window at the given x and y directly.
			showAtLocation(parent, 0x00, x, y);
		} else {
			update(x, y, w, h);
		}
	}

	/**
	 * Height of the given number of lines plus the padding of the preview
	 * window, kept between the preferred and the maximum height.
	 */
	private int computeHeight(int lines, TextPaint paint) {
		// Example: font spacing 50 px, 2 lines and 20 px vertical padding give 121 px before
		// clamping. The extra pixel allows for the float being truncated.
		int height = (int) (paint.getFontSpacing() * lines) + paddingY + 1;
		if (height > maxHeight) {
			height = maxHeight;
		} else if (height < prefHeight) {
			height = prefHeight;
		}
		return height;
	}

	/**
	 * Returns the text width without padding; callers add paddingX. The font size chosen here is
	 * set on the given paint, which belongs to textView, so it also becomes the size the preview
	 * is drawn with.
	 */
	private int computeWidth(String[] lines, TextPaint paint) {
		float maximum = 0;
		float fontSize = fontSizePref;
		String keyText = lines[0];
		if (lines.length > 1) {
			// Several lines share the preferred size, but never go below the minimum, e.g. 40 px
			// over 3 lines gives 13.3 px, raised to the minimum if smaller.
			fontSize = Math.max(fontSize / lines.length, fontSizeMin);
		}
		paint.setTextSize(fontSize);
		sampleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		for (String line : lines) {
			sampleTextView.setText(line);
			// measure(0, 0) is an unspecified spec, so each line reports its natural width.
			sampleTextView.measure(0, 0);
			final float w = sampleTextView.getMeasuredWidth();
			if (w > maximum) {
				maximum = w;
				keyText = line;
			}
		}

		if (maximum > prefWidth) {
			final float ratio = prefWidth / maximum;
			final float reduced = fontSizePref * (float) Math.sqrt(ratio);
			fontSize = Math.min(fontSize, reduced);
			if (fontSize < fontSizeMin) {
				fontSize = fontSizeMin;
			}
			paint.setTextSize(fontSize);
			sampleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			sampleTextView.setText(keyText);
			sampleTextView.measure(0, 0);
			final float w = sampleTextView.getMeasuredWidth();
			if (w > maxWidth) {
				maximum = maxWidth;
			} else {
				maximum = w;
			}
		} else if (maximum < minWidth) {
			maximum = minWidth;
		}

		return (int) maximum;
	}

	/** Stop animations that might call super.dismiss(). */
	private void clearAnimations() {
		suppressDismiss = true;
		iconView.clearAnimation();
		textView.clearAnimation();
		previewLayout.clearAnimation();
		suppressDismiss = false;
	}

	private boolean ensureVisible(View view) {
		boolean changed = false;
		// isShown is also false while the popup window is dismissed, so the first preview after a
		// dismissal always counts as changed and is placed again.
		if (!view.isShown()) {
			hideAll();
			view.setVisibility(View.VISIBLE);
			changed = true;
		}
		return changed;
	}

	private View getVisiblePreview() {
		// Checked in a fixed order, text then icon then menu; at most one should be visible
		// because ensureVisible hides the others first.
		if (textView.isShown()) {
			return textView;
		} else if (iconView.isShown()) {
			return iconView;
		} else if (previewLayout.isShown()) {
			return previewLayout;
		}
		return null;
	}

	private void hideAll() {
		textView.setVisibility(View.GONE);
		iconView.setVisibility(View.GONE);
		previewLayout.setVisibility(View.GONE);
	}

	public void applyTheme(ThemeBase theme) {
		previewLayout.applyTheme(theme);
	}

	/**
	 * Draws the flick menu as three stacked rows. The selected row uses the large mainText over a
	 * square highlight, and the other two use the small left and right texts. onMeasure decides
	 * which TextView fills each row slot, and onLayout positions them; it relies on orderedViews
	 * having been filled by a measure pass.
	 */
	private static final class PreviewLayout extends ViewGroup {

		private final View background;
		private final View highlight;
		private final Paint paint = new Paint();
		private TextView mainText;
		private TextView leftText;
		private TextView rightText;
		private int selectedIndex = -1;
		private TextView[] orderedViews = new TextView[3];
		private String[] texts = new String[3];

		public PreviewLayout(Context context, float textSize) {
			super(context);
			paint.setAntiAlias(true);
			final Resources res = context.getResources();
			background = new View(context);
			background.setBackgroundDrawable(res.getDrawable(R.drawable.preview_back));
			addView(background);

			highlight = new View(context);
			highlight.setBackgroundDrawable(res.getDrawable(R.drawable.preview_back));
			addView(highlight);

			// With a 40 px base size, the sub-labels get 18 px and the main text 48 px.
			final int subLabelTextSize = (int) (textSize * 18 / 40);
			mainText = createTextView();
			mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize * 48 / 40));
			leftText = createTextView();
			leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, subLabelTextSize);
			rightText = createTextView();
			rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, subLabelTextSize);
			applyColors();
		}

		void applyTheme(ThemeBase theme) {
			final int alpha = theme.hasCustomBackground() ? 0xcc : 0xe6;
			// A white color with the chosen alpha, multiplied in, leaves the drawable's colors
			// unchanged and only scales its opacity.
			background.getBackground().setColorFilter((alpha << 24) | 0x00ffffff, PorterDuff.Mode.MULTIPLY);
			highlight.getBackground().setColorFilter(theme.highlightColor, PorterDuff.Mode.MULTIPLY);
		}

		private TextView createTextView() {
			final TextView textView = new TextView(getContext());
			textView.setIncludeFontPadding(true);
			textView.getPaint().setFakeBoldText(true);
			textView.setTextColor(Color.BLACK);
			addView(textView);
			return textView;
		}

		void setTexts(String[] texts) {
			// Only the first three entries are copied into the layout's own array; a shorter array
			// would throw.
			LogGuard.setLogging(texts.length == orderedViews.length);
			for (int i = 0; i < orderedViews.length; i++) {
				this.texts[i] = texts[i];
			}
			requestLayout();
		}

		boolean selectIndex(int index) {
			// Indexes of 3 or more become -1, which both onMeasure and onLayout treat like index
			// 2, the bottom row.
			if (index >= 3) {
				index = -1;
			}
			final boolean changed = this.selectedIndex != index;
			if (changed) {
				this.selectedIndex = index;
				requestLayout();
			}
			return changed;
		}

		private void applyColors() {
			// Reads the current theme from the running IME each time; onMeasure calls this method,
			// so a theme change shows on the next measure.
			ThemeBase theme = BaseAtokInputMethodService.getInstance().getSettings().getTheme();
			applyTheme(theme);
			if (theme.isDarkTheme()) {
				int color = theme.hasCustomBackground() || theme.hasPressAnimation()
						? Color.BLACK : theme.accentColorStart;
				mainText.setTextColor(color);
				leftText.setTextColor(color);
				rightText.setTextColor(color);
			} else {
				mainText.setTextColor(Color.WHITE);
				leftText.setTextColor(Color.BLACK);
				rightText.setTextColor(Color.BLACK);
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			final int width = r - l;
			final int height = b - t;
			final float density = getResources().getDisplayMetrics().density;

			// The background is inset 6.7 dp on each side, while the highlight spans the full
			// width.
			background.layout((int) (6.7f * density), 0, (int) (width - 6.7f * density), height);
			if (selectedIndex == 0) {
				// The highlight is a square as wide as the layout: at the top for index 0,
				// centered for index 1 and at the bottom otherwise.
				highlight.layout(0, 0, width, width);
			} else if (selectedIndex == 1) {
				highlight.layout(0, (height - width) / 2, width, (height + width) / 2);
			} else {
				highlight.layout(0, height - width, width, height);
			}

			final int highlightHeight = highlight.getHeight();
			final int subLabelHeight = (int) (16.0f * density);
			// Splits the leftover height evenly above and below the rows. Example at density 1
			// with a 47 x 82 layout: (82 - 47 - 32) / 2 = 1 px.
			final int margin = (height - highlightHeight - 2 * subLabelHeight) / 2;

			int y = margin;
			for (int i = 0; i < orderedViews.length; ++i) {
				final TextView child = orderedViews[i];
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
				int left = (width - childWidth) / 2;
				if (this.selectedIndex == i) {
					// Centers the selected text in a band as tall as the highlight that starts at
					// y; the first and last rows are moved by the margin so they line up with a
					// highlight sitting flush at the top or bottom.
					int top = y - ((childHeight - highlightHeight) / 2);
					if (i == 0) {
						top -= margin;
					} else if (i == 2) {
						top += margin;
					}
					child.layout(left, top, left + childWidth, top + childHeight);
					y += highlightHeight;
				} else {
					int centerY = y;
					// Unselected texts are centered in a 16 dp band that starts at y.
					int top = centerY - ((childHeight - subLabelHeight) / 2);
					child.layout(left, top, left + childWidth, top + childHeight);
					y += subLabelHeight;
				}
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			applyColors();

			// The selected slot receives mainText, and the remaining slots get leftText then
			// rightText in that order, so texts[i] always appears in row i.
			if (selectedIndex == 0) {
				orderedViews[0] = mainText;
				orderedViews[1] = leftText;
				orderedViews[2] = rightText;
			} else if (selectedIndex == 1) {
				orderedViews[0] = leftText;
				orderedViews[1] = mainText;
				orderedViews[2] = rightText;
			} else {
				orderedViews[0] = leftText;
				orderedViews[1] = rightText;
				orderedViews[2] = mainText;
			}

			for (int i = 0; i < 3; ++i) {
				orderedViews[i].setText(texts[i]);
				orderedViews[i].measure(0, 0);
			}

			// The spec sizes are taken as the layout's own size, so an AT_MOST spec from
			// showFlickMenu gives exactly those caps.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onDetachedFromWindow() {
			final Animation anim = getAnimation();
			super.onDetachedFromWindow();
			if (anim != null) {
				if (anim != getAnimation()) {
					startAnimation(anim);
				}
			}
		}
	}
}
