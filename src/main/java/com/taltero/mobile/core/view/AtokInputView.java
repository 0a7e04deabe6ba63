/*
 * Lays out the keyboard, candidate view, height-adjuster toolbar and two background views of the
 * input method inside one bottom-anchored container. onMeasure works out the keyboard height, the
 * bottom padding (extraHeight) and the total visibleHeight, and it turns drags on the
 * HeightAdjusterView into a new keyboard size or a new saved padding. onLayout then stacks the
 * children upward from the bottom edge using those fields. The measuring flag is set in onMeasure
 * and cleared in onLayout, so a second measure before layout is caught. Popups tint the background
 * through getAnchorView and onPopupDismissed, and pending toast repeats are cancelled by any key
 * or touch input.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.keyboard.AbstractScrollKeyboard;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.BaseAtokKeyboard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.CandidateView;
import com.taltero.mobile.core.theme.ThemeBase;

/**
 * Root layout view for the IME, containing keyboard, candidate view,
 * and the toolbar (HeightAdjusterView).
 *
 * All subviews are positioned manually in onLayout.
 */
public class AtokInputView extends ViewGroup implements HeightAdjusterView.AdjusterListener, PopupListener {

	private final CandidateView candidateView;
	private final AtokKeyboardView keyboardView;
	private final InputViewManager settings;

	// Background layers
	private BackgroundLayer backgroundLayer;
	private final View backgroundView;

	/**
	 * Left and right insets for the content columns; onLayout ignores them while the candidate
	 * view is expanded, and package code reaches them through getContentMargin.
	 */
	private final ViewGroup.MarginLayoutParams contentMargin;

	private int fallbackColor;

	private int keyboardHeight;

	private int backgroundColor;

	/**
	 * Static, so one value is shared by every instance; it is learned from the top of the visible
	 * frame in onMeasure and used when no frame is available.
	 */
	private static int statusBarHeight;

	private final HeightAdjusterView heightAdjuster;

	/**
	 * Bottom padding read from settings; during a drag extraHeight moves away from it, and it is
	 * overwritten only once the drag ends.
	 */
	private int baseKeyboardHeight;
	private int extraHeight;
	/**
	 * Keyboard height plus padding plus toolbar or candidate height, recomputed by each onMeasure
	 * and used by onLayout to place the background layer.
	 */
	private int visibleHeight;

	/** ポップアップ表示時の下地色 */
	private int grayoutColor = Color.TRANSPARENT;

	/**
	 * Band just below the top of backgroundView, 40 dp tall (80 px at density 2), whose touches
	 * dispatchTouchEvent moves onto the view above.
	 */
	private final float touchZoneHeight = 40 * getResources().getDisplayMetrics().density;

	private int contentWidth;

	private int contentHeight;

	/**
	 * True from onMeasure until the next onLayout, so a repeated measure without a layout in
	 * between can be detected.
	 */
	private boolean measuring;

	private boolean toolbarEnabled;

	private Handler toastHandler;

	public AtokInputView(BaseAtokInputMethodService context, InputViewManager atokView,
			AtokKeyboardView keyboardView, CandidateView candidateView) {
		super(context);

		this.settings = atokView;
		this.keyboardView = keyboardView;
		this.candidateView = candidateView;

		// The adjuster gets this view as both its drag listener and its popup listener.
		heightAdjuster = new HeightAdjusterView(context, this, this);

		// 背景色
		final ThemeBase theme = context.getSettings().getTheme();
		if (theme.isDarkTheme())
			backgroundColor = theme.getStatusBarColor();
		else
			backgroundColor = theme.getKeyBottomEnd();

		// キーボード背景子
		backgroundView = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				if (!atokView.canShowCandidate()) {
					// Themes with a press animation leave the base colour unpainted, so only the
					// grayout tint is drawn over the strip.
					if (!context.getSettings().getTheme().hasPressAnimation()) {
						canvas.drawColor(backgroundColor);
					}
					if (grayoutColor != Color.TRANSPARENT)
						canvas.drawColor(grayoutColor);
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Consumes every touch so touches on the padding strip never fall through to views
				// behind the input window.
				return true;
			}
		};
		fallbackColor = context.getSettings().getTheme().statusBarColor;

		backgroundLayer = new BackgroundLayer(context);

		contentMargin = new ViewGroup.MarginLayoutParams(0, 0);

		// Children draw in the order they are added, so the background layer is at the bottom and
		// backgroundView is drawn on top of everything.
		addView(backgroundLayer);

		addView(heightAdjuster);
		addView(heightAdjuster.getAppearanceView());
		addView(candidateView);
		addView(keyboardView);
		addView(backgroundView);
		// MotionEventを子View間で分配させないようにする
		if (Build.VERSION.SDK_INT >= 11)
			setMotionEventSplittingEnabled(false);

		// Must run after backgroundLayer and heightAdjuster exist, because it invalidates them and
		// applies the theme to them.
		updateFromSettings();
	}

	/**
	 * Re-reads the toolbar flag, the bottom padding for the current orientation, the theme colours
	 * and the transparency mode; any padding changed by a drag is reset to the saved value.
	 */
	private void updateFromSettings() {
		KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
		toolbarEnabled = settings.getSipAdjuster();
		final boolean kCandidateShown = this.settings.canShowCandidate();
		// 下余白
		baseKeyboardHeight = settings.getBottomPadding(
				getResources().getConfiguration().orientation, kCandidateShown);
		extraHeight = baseKeyboardHeight;

		backgroundLayer.invalidate();

		// 背景変更
		final ThemeBase theme = settings.getTheme();
		heightAdjuster.applyTheme(theme);
		if (theme.isDarkTheme())
			backgroundColor = theme.getStatusBarColor();
		else
			backgroundColor = theme.getKeyBottomEnd();
		backgroundView.invalidate();

		// 半透過
		if (!DeviceUtils.isBeforeHoneycomb()) {
			// setAlpha exists only from Honeycomb on, which is why this block is guarded.
			final int kOrientation = getResources().getConfiguration().orientation;
			if (settings.isFloatingTransparent(kOrientation)) {
				// Whole-view mode fades everything by the getKeyboardScale value; otherwise only
				// the image layer is hidden (alpha 0) and the view stays opaque.
				if (settings.isTransparentEntire()) {
					final float kTransparency = settings.getKeyboardScale(kOrientation);
					backgroundLayer.setAlpha(1f);
					setAlpha(kTransparency);
				} else {
					backgroundLayer.setAlpha(0);
					setAlpha(1f);
				}
			} else {
				backgroundLayer.setAlpha(1f);
				setAlpha(1f);
			}
		}

		fallbackColor = settings.getTheme().statusBarColor;

		backgroundLayer.invalidate();
	}

	/**
	 * Children reload their own settings before this view re-reads its padding and theme.
	 */
	public void refresh() {
		keyboardView.reloadSettings();
		candidateView.reloadStyle();
		heightAdjuster.updateSplitMode();
		updateFromSettings();
	}

	public AtokKeyboardView getKeyboardView() {
		return keyboardView;
	}

	public CandidateView getCandidateView() {
		return candidateView;
	}

	public void startInput(EditorInfo attribute, boolean restarting) {
		keyboardView.updateKeyboard(attribute, restarting);
	}

	public void closeKeyboard() {
		keyboardView.closing();
	}

	public boolean handleBack() {
		return keyboardView.handleBack();
	}

	public void finishInput() {
		keyboardView.refreshKeyboard();
	}

	private boolean isFullscreen() {
		return ((BaseAtokInputMethodService) getContext()).isFullscreenMode();
	}

	/**
	 * Places every child relative to the bottom edge using the heights computed in onMeasure, then
	 * notifies settings that layout happened and runs pending animations.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		measuring = false;
		// On KitKat and later outside fullscreen, the right edge is pulled in either to the
		// reported landscape width or by the navigation bar width.
		if (DeviceUtils.isKitKatOrLater() && !isFullscreen()) {
			DeviceUtils.ScreenMetrics offsets = DeviceUtils.getLandscapeMetrics();
			if (offsets != null) {
				right = Math.min(right, offsets.getWidth());
			} else {
				int barWidth = DeviceUtils.getNavigationBarWidth(getContext());
				right -= barWidth;
			}
		}

		// When the candidate view is expanded it spans the full width, so the content margins are
		// dropped.
		final int vContentLeft, vContentRight;
		if (!candidateView.isExpanded()) {
			vContentLeft = left + contentMargin.leftMargin;
			vContentRight = right - contentMargin.rightMargin;
		} else {
			vContentLeft = left;
			vContentRight = right;
		}

		final boolean kCandidateShown = settings.canShowCandidate();

		// 背景など
		if (kCandidateShown) {
			// Here the layer stops above the padding strip and the strip fills the last
			// extraHeight pixels; in the other branch the layer also runs under the strip.
			backgroundLayer.layout(vContentLeft, bottom - visibleHeight, vContentRight, bottom - extraHeight);
			backgroundView.layout(vContentLeft, bottom - extraHeight, vContentRight, bottom);
		} else {
			backgroundLayer.layout(left, bottom - visibleHeight, right, bottom);
			backgroundView.layout(left, bottom - extraHeight, right, bottom);
		}

		// 絵文字表示用の子Viewがある場合はキーボードを再描画する
		boolean emoji = false;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AtokTextView) {
				emoji = true;
				break;
			}
		}
		if (emoji) {
			keyboardView.invalidate();
		}

		// 背景子の表示位置調整
		backgroundLayer.offset = 0;

		// The layer offset is rebuilt from 0 on every layout, and BackgroundLayer.onDraw shifts
		// the image down by it.
		if (settings.isCandidateShown()) {
			if (candidateView.isNormalMode()) {
				// With the candidate view shown, the keyboard is placed just below the bottom
				// edge, outside the visible area.
				keyboardView.layout(left, bottom, right, bottom + keyboardHeight);
			} else if (candidateView.isPredictionsShown()) {
				// Shifts the image down by the space left once toolbar, keyboard and padding are
				// taken out of visibleHeight.
				backgroundLayer.offset += (visibleHeight - heightAdjuster.getMeasuredHeight() - keyboardHeight - extraHeight);
				keyboardView.layout(left, bottom, right, bottom + keyboardHeight);
			} else {
				// Expanded candidate case: the layer is stretched from the strip top to the
				// bottom, and a negative offset accounts for the hidden keyboard and toolbar.
				final int backgroundTop = backgroundView.getTop();
				backgroundLayer.offset -= keyboardHeight;
				if (usesHeightAdjuster()) {
					backgroundLayer.offset -= heightAdjuster.getMeasuredHeight();
				}
				backgroundLayer.layout(left, backgroundTop, right, bottom);
			}
			keyboardView.layout(left, bottom, right, bottom + keyboardHeight);
		} else {
			// Without a shown candidate view the keyboard sits directly on top of the padding
			// strip, as laid out at the end of this branch.
			final int backgroundTop = backgroundView.getTop();
			// While the input layout is active the background covers the area from the top of this
			// view down to the strip, or all of it.
			if (keyboardView.isInputLayoutActive()) {
				if (kCandidateShown) {
					backgroundLayer.layout(vContentLeft, top, vContentRight, backgroundTop);
				} else {
					backgroundLayer.layout(left, top, right, bottom);
				}
			} else if (usesHeightAdjuster()) {
				if (settings.isKeyboardVisible()) {
					if (kCandidateShown) {
						backgroundLayer.layout(vContentLeft, bottom - visibleHeight, vContentRight, backgroundTop);
					} else {
						backgroundLayer.layout(left, bottom - visibleHeight, right, bottom);
					}
				} else {
					final ThemeBase theme = BaseAtokInputMethodService.getInstance().getSettings().getTheme();
					if (theme.hasPressAnimation()) {
						// Pressed-animation themes with a hidden keyboard move the image down by
						// the difference between candidate and toolbar heights.
						backgroundLayer.offset += (candidateView.getMeasuredHeight() - heightAdjuster.getMeasuredHeight());
					}
				}
			} else {
				// Example: visibleHeight 700, keyboardHeight 600, extraHeight 50 gives an offset
				// of 50, moving the image down to the keyboard top.
				backgroundLayer.offset += (visibleHeight - keyboardHeight - extraHeight);
			}
			keyboardView.layout(left, backgroundTop - keyboardHeight, right, backgroundTop);
		}

		// 候補ビューの表示
		if (!candidateView.isLayoutLocked()) {

			// Whichever branch placed the keyboard, its top edge is the bottom of the candidate
			// area.
			final int vCandidateBottom = keyboardView.getTop();
			if (settings.isKeyboardVisible()) {
				// The candidate view's bottom is aligned with the keyboard's top edge, and the
				// toolbar is placed directly above that edge.
				candidateView.layout(vContentLeft, vCandidateBottom - candidateView.getMeasuredHeight(),
						vContentRight, vCandidateBottom);

				if (heightAdjuster.isShown()) {
					final int kToolbarHeight = heightAdjuster.getMeasuredHeight();
					// While dragging, the adjuster keeps its position, except in fullscreen where
					// it is pinned above the keyboard plus the saved padding.
					if (heightAdjuster.isDragging()) {
						if (isFullscreen()) {
							final int kAdjusterBottom = getBottom() - baseKeyboardHeight - keyboardView.getMeasuredHeight();
							heightAdjuster.layout(
									heightAdjuster.getLeft(),
									kAdjusterBottom - kToolbarHeight,
									vContentRight,
									kAdjusterBottom
							);
						}
					} else {
						heightAdjuster.layout(vContentLeft,
								vCandidateBottom - kToolbarHeight,
								vContentRight,
								vCandidateBottom
						);
					}
					// The appearance view always takes the final toolbar slot, even while the
					// adjuster itself is left where a drag put it.
					heightAdjuster.getAppearanceView().layout(vContentLeft,
							vCandidateBottom - heightAdjuster.getMeasuredHeight(), vContentRight, vCandidateBottom);
				}
			} else {
				if (candidateView.isNormalMode()) {
					candidateView.layout(vContentLeft, vCandidateBottom - candidateView.getMeasuredHeight(), vContentRight, vCandidateBottom);
				} else {
					// With a hidden keyboard and a non-normal candidate mode, the candidate view
					// is lifted above the padding.
					final int kContentBottom = vCandidateBottom - extraHeight;
					candidateView.layout(vContentLeft, kContentBottom - candidateView.getMeasuredHeight(), vContentRight, kContentBottom);
				}
			}
		}

		// Runs on every layout, after all children have been placed.
		settings.scheduleInputViewLayout();

		settings.applyPendingAnimations();
	}

	/**
	 * Measures the keyboard and the candidate view, applies any height drag, then reports either
	 * the whole visible frame or just visibleHeight as this view's size.
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// 再入チェック
		if (measuring) {
			LogGuard.checkObjectError(this, "duplicated measure");
			// キャッシュをクリアして再測定する
			settings.clearCachedFrame();
			// 幅が縮小する場合は前回のサイズを維持する
			int measuredWidth = View.MeasureSpec.getSize(widthSpec);
			// On a repeated measure with a narrower width, the previous size is kept and the rest
			// of the pass is skipped.
			if (measuredWidth < getMeasuredWidth()) {
				setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
				return;
			}
		}
		measuring = true;

		// With no frame from settings, the frame is the display minus the last known status bar
		// height, or the whole display if none has been seen.
		Rect frame = settings.getVisibleFrame();
		if (frame == null) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int statusBarHeight = this.statusBarHeight > 0 ? this.statusBarHeight : 0;
			frame = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels - statusBarHeight);
		} else if (frame.top > 0 && frame.top < 128) {
			// A frame top from 1 to 127 is stored as the status bar height for later frameless
			// measures.
			statusBarHeight = frame.top;
		}

		visibleHeight = 0;

		// キーボード
		keyboardView.measure(widthSpec, heightSpec);
		// The keyboard is measured first because the padding and resize limits below depend on its
		// height.
		keyboardHeight = keyboardView.getMeasuredHeight();

		// Height adjusting applies only while the candidate view is not shown.
		if (!settings.isCandidateShown()) {
			visibleHeight = keyboardView.getMeasuredHeight();

			// A non-zero variation means the adjuster has been dragged vertically since its down
			// point was last reset.
			final int vHeightVariation = heightAdjuster.getVerticalVariation();
			if (vHeightVariation != 0) {
				int minHeight = heightAdjuster.getHeight();
				int candidateMin = candidateView.getHeight();
				minHeight = Math.max(minHeight, candidateMin);

				if (heightAdjuster.isResizing()) {
					// キーボードの高さ変更
					final int availableHeight = frame.height() - minHeight - extraHeight;
					final int goalHeight = Math.min(vHeightVariation + keyboardView.getMeasuredHeight(), availableHeight);
					final boolean dragging = heightAdjuster.isDragging();
					// During a drag the resize is only previewed; when the drag ends the keyboard
					// is re-measured and its real height is used.
					visibleHeight = keyboardView.resizeKeyboard(goalHeight, !dragging);
					if (!dragging) {
						heightAdjuster.resetDownPoint();
						keyboardView.measure(widthSpec, heightSpec);
						visibleHeight = keyboardView.getMeasuredHeight();
					}
					keyboardHeight = visibleHeight;
				} else {
					if (!heightAdjuster.isDragging()) {
						heightAdjuster.resetDownPoint();
					}
					if(settings.canShowCandidate()) {
						// Clamped to the range 0 to available: with base 40 and variation -60 the
						// padding becomes 0, not -20.
						final int availableHeight = frame.height() - minHeight - keyboardView.getHeight();
						extraHeight = Math.max(Math.min(vHeightVariation + baseKeyboardHeight, availableHeight), 0);
					} else {
						// Here clampPadding limits the padding first, then the space left above
						// the keyboard and minimum toolbar height caps it.
						final int padding = KeyboardSettings.clampPadding(
								vHeightVariation + baseKeyboardHeight, getResources());
						final int availableHeight = frame.height() - minHeight - keyboardHeight;
						extraHeight = Math.min(padding, availableHeight);
					}

					// ドラッグ中でなければ下余白を確定して保存する
					if (!heightAdjuster.isDragging()) {
						heightAdjuster.resetDownPoint();
						// Ending the drag makes the new padding the base value and saves it for
						// the current candidate mode.
						baseKeyboardHeight = extraHeight;
						BaseAtokInputMethodService.getInstance().getSettings()
								.savePadding(getContext(), extraHeight, settings.canShowCandidate());
					}
				}
			}
		}

		// The padding is added in every case, including when the candidate view is shown and no
		// adjusting took place.
		visibleHeight += extraHeight;

		// 候補ビュー
		candidateView.measure(widthSpec, heightSpec);

		// キーボードが不可視の場合、候補ビューの分だけ加算する
		if (!settings.isKeyboardVisible()) {
			// With the keyboard hidden, the candidate view's height takes the place of the
			// toolbar's.
			heightAdjuster.setVisibility(View.INVISIBLE);
			visibleHeight += candidateView.getMeasuredHeight();
		} else if (!usesHeightAdjuster()) {
			heightAdjuster.setVisibility(View.INVISIBLE);
		} else {
			heightAdjuster.setVisibility(View.VISIBLE);
			heightAdjuster.measure(widthSpec, heightSpec);
			visibleHeight += heightAdjuster.getMeasuredHeight();
		}

		// These sizes are kept for getVisibleRect even when the reported height below is smaller.
		contentWidth = resolveSize(frame.width(), widthSpec);
		contentHeight = resolveSize(frame.height(), heightSpec);
		// In fullscreen, or with a zero-height frame, only the content height is reported;
		// otherwise the view fills the frame and children are placed at its bottom.
		if (isFullscreen() || frame.height() == 0) {
			setMeasuredDimension(contentWidth, resolveSize(visibleHeight, heightSpec));
		} else {
			setMeasuredDimension(contentWidth, contentHeight);
		}
	}

	public int getVisibleHeight() {
		return visibleHeight;
	}

	/**
	 * Builds a bottom-anchored rectangle from the last measured content size; with bottom 1800 and
	 * contentHeight 1000 its top is 800, then extraHeight is taken off the bottom unless
	 * noExtraPadding.
	 */
	public Rect getVisibleRect(boolean noExtraPadding) {
		final int vLeft = getLeft();
		final int vBottom = getBottom();
		final Rect vVisibleRect = new Rect(
				vLeft, vBottom - contentHeight,
				vLeft + contentWidth, vBottom);
		if (!noExtraPadding)
			vVisibleRect.bottom -= extraHeight;
		return vVisibleRect;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press cancels toast repeats still waiting in showRepeatedToast.
		if (toastHandler != null) {
			toastHandler.removeCallbacksAndMessages(null);
			toastHandler = null;
		}

		// The candidate view gets the key first; the keyboard sees it only if the candidate view
		// does not consume it.
		if ((candidateView != null && candidateView.onKeyDown(keyCode, event)) ||
				(keyboardView != null && keyboardView.onKeyDown(keyCode, event)))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((candidateView != null && candidateView.onKeyUp(keyCode, event)) ||
				(keyboardView != null && keyboardView.onKeyUp(keyCode, event)))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		/* 背景Viewの上端から一定範囲内のタッチは、
		 * 背景Viewの直上を指すように座標を補正する。
		 */
		if (backgroundView.getHeight() > 0) {
			// Example: at density 2 the zone is 80 px, so a touch 30 px below the strip top is
			// moved to 1 px above it.
			float y = event.getY() - backgroundView.getTop();
			if (y > 0 && y < touchZoneHeight) {
				event.setLocation(event.getX(), backgroundView.getTop() - 1);
			}
		}

		if (toastHandler != null) {
			toastHandler.removeCallbacksAndMessages(null);
			toastHandler = null;
		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onPopupDismissed(BasePopupWindow window) {
		// The tint is removed from the toolbar and strip only if one was applied.
		if (grayoutColor != Color.TRANSPARENT) {
			// 下地を元に戻す
			heightAdjuster.setGrayoutColor(Color.TRANSPARENT);
			backgroundView.invalidate();
		}
		grayoutColor = Color.TRANSPARENT;
	}

	@Override
	public View getAnchorView(BasePopupWindow window) {
		// The popup's layout type is used directly as the tint colour; returning null leaves
		// anchor placement to the caller.
		grayoutColor = window.getLayoutType();
		if (grayoutColor != Color.TRANSPARENT) {
			// 余白を下地で塗りつぶす
			heightAdjuster.setGrayoutColor(grayoutColor);
			backgroundView.invalidate();
		}
		return null;
	}

	// 余白を修正
	void updateMetrics() {
		// Resets padding to the saved value like updateFromSettings, without touching theme or
		// transparency.
		KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
		final boolean kCandidateShown = this.settings.canShowCandidate();
		// 下余白
		baseKeyboardHeight = settings.getBottomPadding(
				getResources().getConfiguration().orientation,
				kCandidateShown
		);
		extraHeight = baseKeyboardHeight;
	}

	ViewGroup.MarginLayoutParams getContentMargin() {
		return contentMargin;
	}

	void setCanResizeWidth(boolean canResize) {
		heightAdjuster.setCanResizeWidth(canResize);
	}

	// ==========================================================
	// HeightAdjusterView.AdjusterListener
	//

	@Override
	public void onSideDrag(int dx, boolean shouldOpen) {
		// Only scrollable keyboards react; the direction is set first, then getKeyOffset is called
		// with dx, or with -dx when not opening.
		final BaseAtokKeyboard atokKeyboard = keyboardView.getAtokKeyboard();
		if (!(atokKeyboard instanceof AbstractScrollKeyboard)) {
			return;
		}
		final AbstractScrollKeyboard scrollKeyboard = (AbstractScrollKeyboard) atokKeyboard;
		if (shouldOpen) {
			scrollKeyboard.setDirection(1);
			atokKeyboard.getKeyOffset(dx);
		} else {
			scrollKeyboard.setDirection(-1);
			atokKeyboard.getKeyOffset(-dx);
		}
	}

	@Override
	public void onCenterDrag(int dx) {
		final BaseAtokKeyboard atokKeyboard = keyboardView.getAtokKeyboard();
		if (!(atokKeyboard instanceof AbstractScrollKeyboard)) {
			return;
		}
		final AbstractScrollKeyboard scrollKeyboard = (AbstractScrollKeyboard) atokKeyboard;
		// Each case makes two getKeyOffset calls in opposite directions, and the second is passed
		// the negated result of the first.
		if (dx > 0) {
			final int dX = dx;
			scrollKeyboard.setDirection(-1);
			final int result = atokKeyboard.getKeyOffset(-dX);
			scrollKeyboard.setDirection(1);
			atokKeyboard.getKeyOffset(-result);
		} else {
			scrollKeyboard.setDirection(1);
			final int result = atokKeyboard.getKeyOffset(dx);
			scrollKeyboard.setDirection(-1);
			atokKeyboard.getKeyOffset(-result);
		}
	}

	/**
	 * The toolbar is used only when enabled in settings and no hardware keyboard is active.
	 */
	private boolean usesHeightAdjuster() {
		return toolbarEnabled && !BaseAtokInputMethodService.getInstance().isHardwareKeyboardActive();
	}

	void showRepeatedToast(final int resId, final int repeats) {
		final Toast toast = Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT);
		toast.show();

		if (toastHandler == null) {
			toastHandler = new Handler();
		}

		// Besides the immediate show, repeats - 2 more shows are posted one second apart; repeats
		// 4 posts at 1000 and 2000 ms, and any key or touch cancels them.
		for (int i = 0; i < repeats - 2; i++) {
			toastHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					toast.show();
				}
			}, (i + 1) * 1000);
		}
	}

	/**
	 * Draws the theme's background image, shifted down by offset, or a plain theme colour when no
	 * usable bitmap exists; it also tints the side margins while a popup is open.
	 */
	private class BackgroundLayer extends View {

		/**
		 * Set in onLayout of the outer view before each draw; positive values push the image down
		 * and leave a band above it.
		 */
		int offset;

		private final Paint paint = new Paint();
		private final Rect bounds = new Rect();
		private final Rect scratchRect = new Rect();

		BackgroundLayer(Context context) {
			super(context);
			setClickable(false);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			// Bounds are kept in local coordinates so onDraw can use them without the view's
			// position.
			bounds.set(0, 0, right - left, bottom - top);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
			// Loaded from the theme on every draw; a missing or recycled bitmap falls back to
			// fallbackColor.
			final Bitmap bitmap = service.getSettings().getTheme().loadBackgroundImage(service);
			if (bitmap != null && !bitmap.isRecycled()) {
				final Rect rect = scratchRect;
				rect.set(bounds);
				rect.top += offset;
				if(offset != 0) {
					// The band uncovered by a positive offset is filled with the default Paint.
					canvas.drawRect(0, bounds.top, canvas.getWidth(), rect.top, paint);
				}
				canvas.drawBitmap(bitmap, null, rect, paint);
			} else {
				canvas.drawColor(fallbackColor);
			}
			// Tints the margins only when the strip view is not already doing so, that is when
			// canShowCandidate is false.
			if (grayoutColor != Color.TRANSPARENT && !settings.canShowCandidate()) {
				final int kMarginLeft = settings.getContentMarginLeft();
				final int kMarginRight = settings.getContentMarginRight();

				// 左右の余白部分を下地で塗りつぶす
				canvas.save();

				final int kHeight = getHeight();
				// Excluding both the content column and the bottom padding strip leaves only the
				// left and right margin columns above the padding to be filled.
				canvas.clipRect(
						kMarginLeft, 0, canvas.getWidth() - kMarginRight, kHeight - extraHeight,
						Region.Op.DIFFERENCE);
				canvas.clipRect(
						0, kHeight - extraHeight, canvas.getWidth(), kHeight,
						Region.Op.DIFFERENCE);
				canvas.drawColor(grayoutColor);

				canvas.restore();
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// タッチイベントを消費する
			return true;
		}
	}
}
