/*
 * Shows and drives the pop-up panels that open from a keyboard key. There are three panels: a 2 x
 * 2 panel for key code 10, a 3 x 3 delete panel for -5 and -13, and a 4 x 5 switching grid for
 * -78, -95 and -98. onKeyPress picks a panel subclass or reuses the current one, binds it to a key
 * through setKey, and may queue its display. Later touch deltas and key codes come in through
 * moveAnchor, moveSelection, onKeyCode and handleBack; they are mapped to slot indices by the
 * panel's hitTest, and the panel's onRelease acts on the input service and closes the panel. Two
 * Handlers, each using message 0, queue a delayed show and a delayed close, and dismissPanel
 * cancels both. Each panel is a ViewGroup painted by a KeyPainter inside its own BasePopupWindow,
 * and the keyboard view stays disabled while a panel is up.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.taltero.mobile.core.view.InputViewManager;
import com.welralin.atokmobile.service.R;

import java.util.List;

/**
 * キーから表示するパネル(Undo / Backspace / キーボード切替)の表示制御。
 */
/* package */ final class PopupController {
	private final BaseAtokInputMethodService inputService;
	private final BaseAtokKeyboard keyboard;

	/**
	 * Delivers message 0 to showPanel. scheduleShow removes any earlier message first, so only the
	 * latest requested delay counts.
	 */
	private final Handler showHandler;
	/**
	 * Stays set after a dismissal. The next press reuses the same instance when the same subclass
	 * is needed, so its cached offset and regions survive until resetLayout.
	 */
	private PanelBase currentPanel;
	/**
	 * A pending message 0 here means ChangeWindowPanel's close was deferred by scheduleDismiss.
	 * moveSelection uses that pending message as its gate, and ChangeWindowPanel.onRelease reads
	 * it as a debounce.
	 */
	private final Handler dismissHandler;

	/**
	 * Cleared each time a panel is shown and set when moveSelection lands on a slot.
	 * ChangeWindowPanel.onRelease reads it to choose between deferring the close and acting at
	 * once.
	 */
	private boolean dragged;

	public PopupController(final BaseAtokInputMethodService service, final BaseAtokKeyboard keyboard) {
		this.inputService = service;
		this.keyboard = keyboard;

		// The no-argument Handler binds to the Looper of the constructing thread, so showPanel and
		// dismissPanel run on the thread that created this controller.
		this.showHandler = new Handler() {
			@Override public final void handleMessage(final Message msg) {
				showPanel();
			}
		};
		this.dismissHandler = new Handler() {
			@Override public final void handleMessage(final Message msg) {
				dismissPanel();
			}
		};
	}

	/**
	 * A panel counts as active as soon as setKey sets selectedIndex to 0, even before its popup is
	 * shown. PanelBase.dismiss, onWindowVisibilityChanged and ChangeWindowPanel.onTouchUp reset it
	 * to -1.
	 */
	public final boolean hasActivePanel() {
		return currentPanel != null && currentPanel.selectedIndex >= 0;
	}

	/* package */ final boolean isPanelShowing() {
		return currentPanel != null && currentPanel.popup.isShowing();
	}

	/**
	 * Acts only while a deferred close is pending and the popup is visible, which means after
	 * ChangeWindowPanel's first release kept it open. Returns true even when no slot was hit, so
	 * the caller treats the move as consumed.
	 */
	boolean moveSelection(final int deltaX, final int deltaY) {
		if (!dismissHandler.hasMessages(0) || !isPanelShowing()) {
			return false;
		}
		// The offset is the negated key position adjusted by the panel extent, so adding it turns
		// keyboard-relative deltas into panel-local coordinates.
		final Point offset = currentPanel.getOffset();
		final int x = offset.x + deltaX;
		final int y = offset.y + deltaY;
		currentPanel.onTouchUp(x, y);
		// A hit on a slot cancels the pending close and marks the gesture as dragged. The next
		// release then commits at once instead of deferring again.
		if (currentPanel.selectedIndex >= 0) {
			dismissHandler.removeMessages(0);
			dragged = true;
		}
		return true;
	}

	/**
	 * Needs only a bound selection, not a visible popup. Each panel's onTouchMove can call
	 * showPanel itself, and this is how the Undo panel first appears.
	 */
	boolean moveAnchor(final int deltaX, final int deltaY) {
		if (!hasActivePanel()) {
			return false;
		}

		final Point offset = currentPanel.getOffset();
		final int x = offset.x + deltaX;
		final int y = offset.y + deltaY;
		currentPanel.onTouchMove(this, x, y);
		return true;
	}

	/**
	 * Decides whether a key code that arrives while a panel is active is swallowed. A true return
	 * means the caller should not process the code.
	 */
	boolean onKeyCode(final int keyCode) {
		if (!hasActivePanel()) {
			return false;
		}

		boolean handled = false;
		switch (keyCode) {
		case -98:
		case -95:
		case -78:
			// When getDefaultMenu is true these codes close the panel and pass through. Otherwise
			// they are swallowed and the panel stays open.
			if (inputService.getSettings().getDefaultMenu()) {
				dismissPanel();
			} else {
				handled = true;
			}
			break;
		// -60 closes the panel but is still passed on to the caller.
		case -60:
			dismissPanel();
			break;
		// -13 and -5 pass through and leave the panel open, so deletion keys keep working under
		// the delete panel.
		case -13:
		case -5:
			break;
		// Every other code is swallowed while a panel is active.
		default:
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * With an active panel, the current slot is executed through onRelease, which also closes the
	 * panel, and the back event is consumed. Otherwise any pending or visible panel is closed and
	 * false lets the caller handle back.
	 */
	public boolean handleBack() {
		boolean handled = true;
		if (hasActivePanel()) {
			currentPanel.onRelease(this);
		} else {
			dismissPanel();
			handled = false;
		}
		return handled;
	}

	/** キー押下に応じてパネルを用意し、必要なら表示を予約する。 */
	void onKeyPress(final int keyCode) {
		final FlickKey key;
		// Only -98, -95, -13, -5 and 10 continue, plus -78 when getDefaultMenu is true. Every
		// other code returns without touching the panel.
		switch (keyCode) {
		case -98:
		case -95:
		case -13:
		case -5:
		case 10:
			break;
		case -78:
			if (inputService.getSettings().getDefaultMenu()) {
				break;
			}
			return;
		default:
			return;
		}

		// Cancels a deferred close so that a close queued by an earlier release cannot cut off the
		// panel for this press.
		dismissHandler.removeMessages(0);
        // 別のキーのパネルが残っていれば閉じる。
        if (currentPanel != null && currentPanel.currentKey.getPrimaryCode() != keyCode) {
            // Compares against the bound key's primary code. That code can differ from keyCode
            // because each panel looks its key up by a fixed code.
            dismissPanel();
        }

        if (keyCode == -5
        || keyCode == -13) {
            // The delete panel opens only in the BEFORE_CONVERT or BEFORE_INPUT input state.
            if (BackspacePanel.isEditingState(inputService)) {
                // Both -5 and -13 bind the key found for code -5.
                key = keyboard.getKeyByCode(-5);
                if (key != null) {
                    if (!(currentPanel instanceof BackspacePanel)) {
                        currentPanel = new BackspacePanel(this);
                    }
                    currentPanel.setKey(key);
                    // A negative repeatDelay, read from getBsFlickDelay, binds the panel without
                    // queuing its display. It can then appear only when onTouchMove reaches a slot
                    // above 0.
                    if (((BackspacePanel)currentPanel).repeatDelay >= 0) {
                        scheduleShow(currentPanel.showDelay);
                    }
                }
            }

        } else if (keyCode == 10) {
        	key = keyboard.getKeyByCode(10);
        	// The panel is bound only while there is composing text, and it is not scheduled here.
        	// It shows once onTouchMove reaches slot 1 or beyond.
        	if (key != null && inputService.hasComposingText()) {
        		if (!(currentPanel instanceof UndoPanel)) {
        			currentPanel = new UndoPanel(this);
        		}
        		currentPanel.setKey(key);

        	}

        } else {
        	// -98, -95 and -78 all bind the key found for -78. setKey then reads that key's
        	// primary code to pick convertMode.
        	key = keyboard.getKeyByCode(-78);
            // No switching panel is prepared while isWordRegisterTextRead is true.
            if (key != null && !inputService.isWordRegisterTextRead()) {
                if (!(currentPanel instanceof ChangeWindowPanel)) {
                    currentPanel = new ChangeWindowPanel(this);

                }
                currentPanel.setKey(key);
                scheduleShow(currentPanel.showDelay);
            }
        }
	}

	/**
	 * A negative delay never shows the panel, and a panel that is already visible is left alone.
	 */
	private void scheduleShow(final int delay) {
		if (delay < 0 || isPanelShowing()) {
		    return;
		}

		// Zero shows the panel synchronously. Otherwise any earlier pending show is replaced by
		// one at the new delay.
		if (delay == 0) {
			showPanel();
		} else {
			showHandler.removeMessages(0);
			showHandler.sendEmptyMessageDelayed(0, delay);
		}
	}

	/** パネルを表示する。ハンドラからも呼ばれる。 */
	private final void showPanel() {
        // Called from the handler and from panel onTouchMove. The guards make repeated calls
        // harmless once the panel is shown, and drop a delayed show if the input view was hidden
        // meanwhile.
        if (!inputService.isInputViewShown()) return;
        if (isPanelShowing() || currentPanel == null) return;

        final AtokKeyboardView view = keyboard.view;
        // Without a window token the view is not attached, and showAtLocation on it would fail, so
        // the show is skipped.
        if (view == null || view.getWindowToken() == null) return;

        // Resetting dragged here means only moves made after this show count toward
        // ChangeWindowPanel's immediate-commit path.
        dragged = false;
        final int[] location = new int[2];
        keyboard.view.getLocationInWindow(location);
        // Subtracting the offset moves the popup origin so that panel coordinates match keyboard
        // coordinates. For example, a view at window (0, 600) with offset (-200, -100) puts the
        // popup at (200, 700) before showAt applies its own adjustment.
        final Point offset = currentPanel.getOffset();
        location[0] -= offset.x;
        location[1] -= offset.y;
        currentPanel.showAt(location);

        // The keyboard view stays disabled while the panel is up. PanelBase.dismiss and
        // onWindowVisibilityChanged enable it again.
        keyboard.view.setEnabled(false);
        inputService.showPopup(currentPanel.popup, false);
	}

    /** パネルの表示を終える。 */
    final void dismissPanel() {
        // Removing both queued messages first stops a late message from reopening or re-closing
        // the panel. The panel instance stays in currentPanel for reuse.
        showHandler.removeMessages(0);
        dismissHandler.removeMessages(0);
        if (currentPanel != null) {
            currentPanel.dismiss();
        }
    }

	/** ポップアップの表示時間を設定する。 */
	private void scheduleDismiss() {
		// Restarts the close timer with the panel's dismissDelay, which is 1100 ms for
		// ChangeWindowPanel. While that timer runs, moveSelection can still pick a slot.
		if (currentPanel != null) {
			dismissHandler.removeMessages(0);
			dismissHandler.sendEmptyMessageDelayed(0, currentPanel.dismissDelay);
		}
	}

	/* package */ final void resetLayout() {
		// Drops the cached regions and offset, so the next hitTest and getOffset recompute them
		// from current key sizes.
		if (currentPanel != null) {
			currentPanel.resetCache();
		}
	}

	/* package */ final void refreshPainter() {
		// Only the current panel gets the new drawer. Panels created later take one from the view
		// in their constructor.
		if (currentPanel != null) {
			currentPanel.painter = keyboard.view.getPainter().createDrawer();
		}
	}

	/** キーコード 10 のキーから表示される Undo パネル。 */
	private static final class UndoPanel extends PanelBase {
		/**
		 * A 2 x 2 grid aligned to the right and bottom of the key, with scrim colour 0. In the
		 * base layout slot 0 is the bottom-right cell and slot 1 the bottom-left cell.
		 */
		private UndoPanel(final PopupController owner) {
			super(owner, true, false);
            rows = 2;
            columns = 2;
            showDelay = 150;
		}

		/**
		 * Slot 0 repeats the bound key's text, or null when it has none. Slot 1 shows the
		 * key_prev_undo label and other slots are empty. longPressed is not used.
		 */
		private String labelFor(final int index, final boolean longPressed) {
			final Resources r = getResources();
			switch (index) {
			case 0:
				return currentKey.text != null ? currentKey.text.toString() : null;
			case 1:
				return r.getString(R.string.key_prev_undo);
			default:
				return "";
			}
		}

		/**
		 * The dark-theme flag selects the new_ drawable set for slot 1. Slot 0 reuses the bound
		 * key's own icon.
		 */
		private Drawable iconFor(final int index, final boolean longPressed) {
			final Resources r = getResources();
            final boolean newTheme = inputService.getSettings().getTheme().isDarkTheme();
			switch (index) {
			case 0:
				return currentKey.icon;
			case 1:
				return r.getDrawable(newTheme ? R.drawable.new_key_undo : R.drawable.key_undo);
			default:
				return null;
			}
		}

        /** 選択中キーの表示処理。 */
		@Override void showPreview() {
            // Returns early when hidden or inactive. Subtracting the offset maps a cell center
            // from panel coordinates back to keyboard coordinates for the preview.
            if (!popup.isShowing()) return;
            if (selectedIndex < 0) return;

            keyboard.view.setPreviewEnabled(true);
            // selectedIndex can be Integer.MAX_VALUE from hitTest's outside case, and that blanks
            // the preview text.
            if (selectedIndex > centers.length) {
                keyboard.view.showPreviewText(0, 0, "");
            } else {
                final Point center = centers[selectedIndex];
                final int keyHeight = this.keyHeight();

                // Even slots fall in the right column of this layout. Their preview y is the popup
                // top, panel y 0; odd slots use the top edge of their own cell.
                final boolean onUpperKey = (selectedIndex % 2 == 0);
                final int x = center.x - offset.x;
                final int y = (onUpperKey ? 0 : center.y - keyHeight / 2) - offset.y;

                keyboard.view.showPreviewText(x, y, labelFor(selectedIndex, false));
            }
        }

		@Override public void dispatchDraw(final Canvas canvas) {
			draw(canvas);
		}

		/**
		 * Draws nothing while a hardware keyboard is active.
		 */
		@Override public void draw(final Canvas canvas) {
			if (isFloating()) {
				return;
			}

			// Despite its name, panelWidth holds the popup height. The panelHeight below works out
			// to popupHeight minus keyHeight, which is the top of the bottom row; for example 305
			// - 150 = 155.
			final int panelWidth = popup.getHeight();
			final int keyWidth = this.keyWidth();
			final int keyHeight = this.keyHeight();
			final int panelHeight = keyHeight + (panelWidth - keyHeight * 2);

			final int index = selectedIndex;
			final KeyPainter painter = this.painter;
			// Key shadows are drawn only while slot 0 or 1 is selected.
			final boolean hasShadow = (index == 0 || index == 1);

			final Resources r = getResources();
			// Shifts drawing right and up by the display density truncated to an int. For example,
			// density 2.625 shifts by 2 px.
			final int offset = (int)r.getDisplayMetrics().density;
			canvas.translate(offset, -offset);

			painter.drawPlainKey(canvas, keyWidth * 1, panelHeight, keyWidth, keyHeight, labelFor(0, true), iconFor(0, true), index == 0, hasShadow);

			// Slot 1 is drawn in column 0 only while slot 0 or 1 is selected. Otherwise only slot
			// 0 is painted.
			if (index == 0 || index == 1) {
			    painter.drawPlainKey(canvas, keyWidth * 0, panelHeight, keyWidth, keyHeight, labelFor(1, true), iconFor(1, true), index == 1, hasShadow);
			}
		}

        /**
         * Ignored until setKey has selected slot 0.
         */
        @Override void onTouchMove(final PopupController owner, final int x, final int y) {
            final int currentIndex = selectedIndex;
            if (currentIndex == -1)
                return;

            // Changing slot redraws the popup and keeps the keyboard view disabled.
            final int index = hitTest(x, y);
            if (index < 0) {
                // パネルからはみ出したらやめる
                this.owner.dismissPanel();
            } else {
                if (index != currentIndex) {
                    selectedIndex = index;
                    // インデックスが変わったので描き直す
                    this.popup.getContentView().invalidate();
                    keyboard.view.setEnabled(false);
                }
                showPreview();
                // Any index from 1 up, including the outside value, asks the owner to show the
                // panel. This is how the Undo panel first appears.
                if (index >= 1) {
                    owner.showPanel();
                }
            }
        }

        /**
         * Slot 0 replays the bound key's primary code and slot 1 sends -19. Any other index only
         * closes the panel.
         */
        @Override void onRelease(final PopupController owner) {
            switch (selectedIndex) {
            case 0:
                inputService.handleKeyCode(currentKey.getPrimaryCode(), null);
                break;
            case 1:
                inputService.handleKeyCode(-19, null);
                break;
            }

            this.owner.dismissPanel();
        }

        /**
         * Equals rows key heights plus 1.5 density pixels, truncated. For example, keyHeight 150
         * at density 3 gives 300 + 4 = 304.
         */
        @Override int getPanelHeight() {
            final Resources r = getResources();
            final float density = r.getDisplayMetrics().density;
            return keyHeight() * rows + (int)(density * 1.5f);
        }

        @Override void showAt(final int[] location) {
            final BasePopupWindow popup = this.popup;
            final int width = this.keyWidth();
            final int height = this.keyHeight();

            final Resources r = getResources();
            final float densityF = r.getDisplayMetrics().density;
            // Math.round is used here, so at density 3 the size padding is 5 and the line offset
            // is 2. A 200 x 150 key gives a 405 x 305 popup, while getPanelHeight reports 304.
            final int densityOffset = Math.round(densityF * 1.5f);
            final int lineOffset = Math.round(densityF * 0.5f);
            popup.setWidth(columns * width + densityOffset);
            popup.setHeight(rows * height + densityOffset);

            // Shifts the popup left and down by the line offset.
            popup.showAtLocation(keyboard.view, Gravity.NO_GRAVITY, location[0] - lineOffset, location[1] + lineOffset);
        }

        @Override int hitTest(final int x, final int y) {
            int x1;
            // While slot 0 is selected, points within the first key width are moved right by a
            // fifth of a key. This widens slot 0 into the left column; with key width 200, x = 170
            // becomes 210, which falls in slot 0.
            if (selectedIndex == 0
            && x < keyWidth()) {
                // 左端付近は右へ寄せて判定する
                x1 = x + (keyWidth() / 5);
            } else {
                x1 = x;
            }

            int y1;
            // A y below the panel is clamped to its last pixel row, so dragging downward past the
            // panel keeps hitting the bottom row.
            if (y > getPanelHeight()) {
                y1 = getPanelHeight() - 1;
            } else {
                y1 = y;
            }

            // A hit inside a region wins. The bands below only apply when no region contains the
            // point.
            int intermediate = super.hitTest(x1, y1);
            if (intermediate != -1) {
                return intermediate;
            }
            final int keyHeight = this.keyHeight();
            final int keyWidth = this.keyWidth();

            // A miss inside the row band from keyHeight to the popup height, left of the popup's
            // right edge, maps to slot 1. A miss in the columns from keyWidth to the popup width,
            // above the view height, maps to 2; anything else gets Integer.MAX_VALUE.
            if (keyHeight <= y1 && y1 < popup.getHeight()
            && x1 < popup.getWidth()) {
                intermediate = 1;
            } else if (keyWidth <= x1 && x1 < popup.getWidth()
            && y1 < getHeight()) {
                intermediate = 2;
            } else {
                intermediate = Integer.MAX_VALUE;
            }
            return intermediate;
        }
	}

	/**
	 * A 3 x 3 grid aligned to the right and bottom of the key. Slot 0 is the key itself, slots 1
	 * and 2 extend left along the bottom row, and slots 3 and 6 stack up the right column. Slots
	 * 1, 2 and 6 act only after the long-press timer fires.
	 */
	private static final class BackspacePanel extends PanelBase {
        /**
         * The shared gate used by onKeyPress before this panel is bound.
         */
        public static boolean isEditingState(final BaseAtokInputMethodService service) {
            return service.getInputState() == AtokEngine.InputState.BEFORE_CONVERT
            || service.getInputState() == AtokEngine.InputState.BEFORE_INPUT;
        }

        /**
         * Read once in the constructor. It swaps the labels, icons and release codes of slots 0
         * and 3.
         */
        private final boolean isBackspaceKey;
        /** 入力前の状態でないとき真。 */
        private boolean converting;
        /**
         * Copied from getBsFlickDelay at construction. A negative value disables the long-press
         * timer and the drawing of slots 1, 2 and 6.
         */
        private final int repeatDelay;
        /**
         * Set by clearHandler after repeatDelay and cleared in dismiss. Slots 1, 2 and 6 act and
         * highlight only while it is true.
         */
        private boolean longPressed;
        /**
         * Starts at 0 and is set only to a negative y by showAt, when the popup would start above
         * the window. draw and hitTest use it to restore the full panel geometry.
         */
        private int topInset;

        /**
         * A new Handler is made on each scheduleLongPress. dismiss cancels its message and drops
         * it.
         */
        protected Handler clearHandler;
        /**
         * Becomes true once the finger has risen far enough from its lowest point. Until then, a
         * move from slot 0 to slot 3 is ignored.
         */
        private boolean slideConfirmed;
        /**
         * The largest y seen since setKey. The upward slide is measured from it.
         */
        private int maxY = Integer.MIN_VALUE;

		/**
		 * Uses scrim colour 0 and a 150 ms show delay.
		 */
		private BackspacePanel(final PopupController owner) {
            super(owner, true, false);
		    rows = 3;
		    columns = 3;
		    showDelay = 150;

		    // Needs a key for code -5. onKeyPress constructs this panel only after that lookup
		    // returned non-null.
		    this.isBackspaceKey = keyboard.getKeyByCode(-5).getPrimaryCode() == -5;
			this.repeatDelay = owner.inputService.getSettings().getBsFlickDelay();
		}

		/**
		 * With drawing false, used for the preview, slots 1, 2 and 6 stay empty until the long
		 * press. draw passes true so their faces are always labelled.
		 */
		private String labelFor(final int index, final boolean drawing) {
			final Resources r = getResources();
			final boolean longPressed = this.longPressed;
			switch (index) {
			case 0:
				return isBackspaceKey ? r.getString(R.string.key_prev_bs) : r.getString(R.string.key_prev_clr);
			case 1:
				// While converting, slot 1 shows key_prev_delete_all and slots 2 and 6 are blank.
				// Otherwise slot 1 shows key_prev_delete_word.
				return !longPressed && !drawing ? "" :
						(converting ? r.getString(R.string.key_prev_delete_all) : r.getString(R.string.key_prev_delete_word));
			case 2:
				return !longPressed && !drawing ? "" :
						(converting ? "" : r.getString(R.string.key_prev_delete_all_left));
			case 3:
				return isBackspaceKey ? r.getString(R.string.key_prev_del) : r.getString(R.string.key_prev_bs);
			case 6:
				return !longPressed && !drawing ? "" :
						(converting ? "" : r.getString(R.string.key_prev_delete_all_right));
			default:
				return "";
			}
		}

		/** 項目のアイコンを返す。 */
		private Drawable iconFor(final int index, final boolean drawing) {
			final Resources r = getResources();
		    final boolean newTheme = inputService.getSettings().getTheme().isDarkTheme();
			// The hovered slot takes the _n drawable and the others take _p. For slots 1, 2 and 6
			// hovering also needs longPressed. Slots not covered, or skipped by break, return
			// null.
			final boolean isHovered = (index == selectedIndex);
			final boolean longPressedFlag = longPressed;
			final boolean convertingFlag = converting;
			if (newTheme) {
                switch (index) {
                case 0:
                    return isBackspaceKey ?
                            r.getDrawable(isHovered ? R.drawable.new_backspace_n : R.drawable.new_backspace_p) :
                            r.getDrawable(isHovered ? R.drawable.new_key_clear : R.drawable.new_clear_p);
                case 1:
                    if (!longPressedFlag && !drawing) break;
                    return convertingFlag ?
                            r.getDrawable(longPressedFlag && isHovered ? R.drawable.new_mikakutei_n : R.drawable.new_mikakutei_p) :
                            r.getDrawable(longPressedFlag && isHovered ? R.drawable.new_word_n : R.drawable.new_word_p);
                case 2:
                    if (convertingFlag) break;
                    if (!longPressedFlag && !drawing) break;
                    return r.getDrawable(longPressedFlag && isHovered ? R.drawable.new_leftall_n : R.drawable.new_leftall_p);
                case 3:
                    return isBackspaceKey ?
                            r.getDrawable(isHovered ? R.drawable.new_delete_n : R.drawable.new_delete_p) :
                            r.getDrawable(isHovered ? R.drawable.new_backspace_n : R.drawable.new_backspace_p);
                case 6:
                    if (convertingFlag) break;
                    if (!longPressedFlag && !drawing) break;
                    return r.getDrawable(longPressedFlag && isHovered ? R.drawable.new_rightall_n : R.drawable.new_rightall_p);
                }

			} else {
                switch (index) {
                case 0:
                    return isBackspaceKey ?
                            r.getDrawable(isHovered ? R.drawable.backspace_n : R.drawable.backspace_p) :
                            r.getDrawable(isHovered ? R.drawable.key_clear : R.drawable.clear_p);
                case 1:
                    if (!longPressedFlag && !drawing) break;
                    return convertingFlag ?
                            r.getDrawable(longPressedFlag && isHovered ? R.drawable.mikakutei_n : R.drawable.mikakutei_p) :
                            r.getDrawable(longPressedFlag && isHovered ? R.drawable.word_n : R.drawable.word_p);
                case 2:
                    if (convertingFlag) break;
                    if (!longPressedFlag && !drawing) break;
                    return r.getDrawable(longPressedFlag && isHovered ? R.drawable.leftall_n : R.drawable.leftall_p);
                case 3:
                    return isBackspaceKey ?
                            r.getDrawable(isHovered ? R.drawable.delete_n : R.drawable.delete_p) :
                            r.getDrawable(isHovered ? R.drawable.backspace_n : R.drawable.backspace_p);
                case 6:
                    if (convertingFlag) break;
                    if (!longPressedFlag && !drawing) break;
                    return r.getDrawable(longPressedFlag && isHovered ? R.drawable.rightall_n : R.drawable.rightall_p);
                }
			}
			return null;
		}

        /** 選択中キーの表示処理。 */
        @Override void showPreview() {
            // Same as UndoPanel except for the top-anchored case below.
            if (!popup.isShowing()) return;
            if (selectedIndex < 0) return;

            keyboard.view.setPreviewEnabled(true);
            // Indices beyond the centers array, such as Integer.MAX_VALUE, blank the preview.
            if (selectedIndex > centers.length) {
                keyboard.view.showPreviewText(0, 0, "");
            } else {
                final Point center = centers[selectedIndex];
                final int keyHeight = this.keyHeight();

                // Slots where index % columns is 0 (0, 3 and 6, the right column here) put the
                // preview at the panel top. Other slots use the top edge of their cell.
                final boolean firstColumn = (selectedIndex % columns == 0);
                final int x = center.x - offset.x;
                final int y = (firstColumn ? 0 : center.y - keyHeight / 2) - offset.y;

                keyboard.view.showPreviewText(x, y, labelFor(selectedIndex, false));
            }
        }

        @Override public void dispatchDraw(final Canvas canvas) {
            draw(canvas);
        }

        /**
         * Draws nothing while a hardware keyboard is active.
         */
        @Override public void draw(final Canvas canvas) {
            if (isFloating()) return;

            // Subtracting a negative topInset adds back the part clipped by showAt, so the
            // geometry below uses the full unclipped height.
            final int panelWidth = popup.getHeight() - topInset;
            final int keyWidth = this.keyWidth();
            final int keyHeight = this.keyHeight();
            // Works out to the unclipped height minus one key height, the top of the bottom row.
            // panelWidthFinal is two key widths, the left edge of the right column. For example,
            // height 455 with a 200 x 150 key puts slot 0 at (400, 305).
            final int panelHeightFinal = panelWidth - keyHeight * rows + keyHeight * (rows - 1);
            final int panelWidthFinal = keyWidth * (columns - 1);

            final int index = selectedIndex;
            final KeyPainter painter = this.painter;
            // False for slots 4 and 5 and for anything above 6, such as Integer.MAX_VALUE from
            // hitTest. In those cases the branches below draw both arms.
            final boolean hasShadow = index != 4 && index != 5 && index <= 6;
            final boolean repeats = repeatDelay >= 0;
            final boolean longPressed = this.longPressed;

            final Resources r = getResources();
            final int baseOffset = (int)r.getDisplayMetrics().density;
            // Adding topInset pushes the content up by the clipped amount, so the lower rows stay
            // aligned with the key.
            canvas.translate(baseOffset, -baseOffset + topInset);

            painter.drawPlainKey(canvas, panelWidthFinal, panelHeightFinal, keyWidth, keyHeight, labelFor(0, true), iconFor(0, true), index == 0, hasShadow);

            // The bottom-row arm is drawn while the selection is on it, or with no shadow, and
            // only when repeatDelay is not negative. Highlights and shadows there wait for the
            // long press.
            if ((index == 0 || index == 1 || index == 2 || !hasShadow)
            && repeats) {
                // Shared between normal & converting
                painter.drawPlainKey(canvas, panelWidthFinal - keyWidth * 1, panelHeightFinal, keyWidth, keyHeight, labelFor(1, true), iconFor(1, true), longPressed && index == 1, longPressed && hasShadow);

                if (!converting) {
                    painter.drawPlainKey(canvas, panelWidthFinal - keyWidth * 2, panelHeightFinal, keyWidth, keyHeight, labelFor(2, true), iconFor(2, true), longPressed && index == 2, longPressed && hasShadow);
                }
            }

            // The column arm draws slot 3 whenever the selection is on it, or with no shadow. Slot
            // 6 also needs a non-converting state and a non-negative repeatDelay.
            if (index == 0 || index == 3 || index == 6 || !hasShadow) {
                // Shared between normal & converting
                painter.drawPlainKey(canvas, panelWidthFinal, panelHeightFinal - keyHeight * 1, keyWidth, keyHeight, labelFor(3, true), iconFor(3, true), index == 3, hasShadow);

                if (!converting && repeats) {
                    painter.drawPlainKey(canvas, panelWidthFinal, panelHeightFinal - keyHeight * 2, keyWidth, keyHeight, labelFor(6, true), iconFor(6, true), longPressed && index == 6, longPressed && hasShadow);
                }
            }
        }

        /**
         * Ignored until setKey has selected slot 0.
         */
        @Override void onTouchMove(final PopupController owner, final int x, final int y) {
            final int currentIndex = selectedIndex;
            if (currentIndex == -1)
                return;

            final int index = hitTest(x, y);
            if (index < 0) {
                // パネルからはみ出したらやめる
                this.owner.dismissPanel();
            } else {
                // 縦方向へスライドしたかどうかの判定（しきい値付き）
                maxY = Math.max(maxY, y);
                if (!slideConfirmed) {
                    // Upward movement counts from the lowest point so far. For example, vertical
                    // correction -30, maxY 500 and y 468 give dy 32, which confirms the slide.
                    final int dy = maxY - y;
                    final int delta = (int) Math.abs(this.owner.keyboard.view.getVerticalCorrection());
                    if (dy >= delta) {
                        slideConfirmed = true;
                    }
                }

                // 0 から 3 へは、上方向へしきい値以上スライドしたときだけ移る
                final boolean noChangeToVert = currentIndex == 0 && index == 3 && !slideConfirmed;

                // Blocks only the move from 0 to 3 before the slide is confirmed. Sideways moves
                // to 1 and 2 change slot immediately.
                if (index != currentIndex && !noChangeToVert) {
                    selectedIndex = index;
                    // インデックスが変わったので描き直す
                    this.popup.getContentView().invalidate();
                    keyboard.view.setEnabled(false);
                }
                showPreview();
                // Any slot from 1 up shows the panel, which covers a negative repeatDelay. It also
                // starts the long-press timer unless the timer is running or has already fired.
                if (index >= 1) {
                    owner.showPanel();
                    if (!longPressed) {
                        if (clearHandler == null || !clearHandler.hasMessages(0)) {
                            scheduleLongPress(owner);
                        }
                    }
                }
            }
        }

        /**
         * Slot 0 replays the bound key's code. Slots 1, 2 and 6 do nothing unless the long press
         * fired. Any other index only closes the panel.
         */
        @Override void onRelease(final PopupController owner) {
            switch (selectedIndex) {
            case 0:
                inputService.handleKeyCode(currentKey.getPrimaryCode(), null);
                break;
            case 1:
                // While converting, slot 1 sends -14. Otherwise it deletes the sentence before the
                // cursor through the service.
                if (longPressed) {
                    if (converting) {
                        inputService.handleKeyCode(-14, null);
                    } else {
                        inputService.deleteSentenceBeforeCursor();
                    }
                }
                break;
            case 2:
                if (longPressed) {
                    inputService.deleteBeforeCursor();
                }
                break;
            case 3:
                // Slot 3 sends -11 when the bound key is the -5 key, and -5 otherwise.
                inputService.handleKeyCode(isBackspaceKey ? -11 : -5, null);
                break;
            case 6:
                if (longPressed) {
                    inputService.deleteAfterCursor();
                }
                break;
            }

            this.owner.dismissPanel();
        }

        /**
         * Resets slide tracking on each press.
         */
        @Override public void setKey(final FlickKey currentKey) {
            super.setKey(currentKey);

            // converting reflects the state when the key is bound. Since onKeyPress allows only
            // BEFORE_CONVERT and BEFORE_INPUT, it is true exactly in BEFORE_CONVERT.
            converting = inputService.getInputState() != AtokEngine.InputState.BEFORE_INPUT;

            maxY = Integer.MIN_VALUE;
            slideConfirmed = false;
        }

        /**
         * Clears the long-press state and cancels the timer before the base dismiss, so a late
         * message cannot set longPressed on a closed panel.
         */
        @Override void dismiss() {
            longPressed = false;
            if (this.clearHandler != null) {
                this.clearHandler.removeMessages(0);
                this.clearHandler = null;
            }
            super.dismiss();
        }

        /**
         * After repeatDelay ms the message sets longPressed and invalidates this view, which
         * redraws slots 1, 2 and 6 as active.
         */
        private void scheduleLongPress(final PopupController owner) {
            if (repeatDelay >= 0) {
                this.clearHandler = new Handler() {
                    @Override public final void handleMessage(final Message msg) {
                        longPressed = true;
                        invalidate();
                    }
                };
                clearHandler.sendEmptyMessageDelayed(0, repeatDelay);
            }
        }

        /**
         * Same formula as UndoPanel, using three rows.
         */
        @Override int getPanelHeight() {
            final Resources r = getResources();
            final float density = r.getDisplayMetrics().density;
            return keyHeight() * rows + (int)(density * 1.5f);
        }

        @Override void showAt(final int[] location) {
            final int width = this.keyWidth();
            final int height = this.keyHeight();

            final Resources r = getResources();
            final float densityF = r.getDisplayMetrics().density;
            final int densityOffset = Math.round(densityF * 1.5f);
            final int lineOffset = Math.round(densityF * 0.5f);
            // With a hardware keyboard the popup is two key widths wide, matching the half-width
            // columns from buildRegions.
            if (isFloating()) {
                popup.setWidth(2 * width + densityOffset);
            } else {
                popup.setWidth(columns * width + densityOffset);
            }
            popup.setHeight(rows * height + densityOffset);

            final int y = location[1] + lineOffset;
            // If the top would be above the window, the popup is shortened by that amount and
            // placed at y 0. For example, y -40 with height 455 gives a popup 415 high with
            // topInset -40.
            if (y < 0) {
                popup.setHeight(this.popup.getHeight() + y);
                topInset = y;
                popup.showAtLocation(keyboard.view, Gravity.NO_GRAVITY, location[0] - lineOffset, 0);
            } else {
                popup.showAtLocation(keyboard.view, Gravity.NO_GRAVITY, location[0] - lineOffset, y);
            }
        }

        /**
         * Region hits come first. A miss is then tested against bands measured from the unclipped
         * height.
         */
        @Override int hitTest(final int x, final int y) {
            int intermediate = super.hitTest(x, y);
            if (intermediate == -1) {
                final int panelWidth = popup.getHeight() - topInset;
                final int width = popup.getWidth();

                // A miss in the bottom-row band at any x left of the popup's right edge maps to
                // slot 2. A miss in the right-column band above the panel height maps to 6, so
                // moving past the panel ends on those slots.
                if (panelWidth - keyHeight() <= y && y < panelWidth
                && x < popup.getWidth()) {
                    intermediate = 2;
                } else if (width - keyWidth() <= x && x < width
                && y < getPanelHeight()) {
                    intermediate = 6;
                } else {
                    intermediate = Integer.MAX_VALUE;
                }
            }

            // While converting, slots 2 and 6 are not drawn, so both region hits and band hits on
            // them fold onto 1 and 3.
            if (converting) {
                if (intermediate == 2) {
                    intermediate = 1;
                } else if (intermediate == 6) {
                    intermediate = 3;
                }
            }
            return intermediate;
        }

        /**
         * The docked layout uses the base grid. With a hardware keyboard, columns other than 0 are
         * half a key wide.
         */
        @Override void buildRegions() {
            if (!isFloating()) {
                super.buildRegions();
            } else {
                final int regionCount = rows * columns;

                final int keyWidth = this.keyWidth();
                final int keyHeight = this.keyHeight();
                final int panelHeight = this.getPanelHeight();
                final int panelLineWidth = this.columns;

                regions = new Region[regionCount];
                centers = new Point[regionCount];

                for (int i = 0; i < regionCount; i++) {
                    final int index = i;
                    final int iX = index % panelLineWidth;
                    final int iY = index / panelLineWidth;

                    // For example, with key width 200, column 0 spans 200 to 400, column 1 spans
                    // 100 to 200 and column 2 spans 0 to 100.
                    final int left = (panelLineWidth - 1 - iX) * keyWidth / 2;
                    final int right = left + (iX == 0 ? keyWidth : keyWidth / 2);
                    final int top = panelHeight - ((iY + 1) * keyHeight);
                    final int bottom = panelHeight - (iY * keyHeight);

                    regions[i] = new Region(left, top, right, bottom);
                    centers[i] = new Point((left + right) / 2, (bottom + top) / 2);
                }
            }
        }

        /**
         * Caches the same way as the base class. With a hardware keyboard the offset matches the
         * narrower two-width layout.
         */
        @Override final Point getOffset() {
            if (offset == null) {
                if (!isFloating()) {
                    return super.getOffset();
                }

                final int keyWidth = this.keyWidth();
                final int keyHeight = this.keyHeight();

                // Puts the key's left edge one key width into the panel. For example, key x 500
                // with key width 200 gives offset x -300, so column 0 starts at window x 500.
                final int x = -(currentKey.x - keyWidth);
                final int y = -(currentKey.y - keyHeight * (rows - 1));
                offset = new Point(x, y);
            }

            return offset;
        }
	}

	/**
	 * A 4 x 5 grid, left-aligned, with SCRIM_COLOR behind it. The bottom row holds slot 0 and the
	 * groups at 1, 2 and 3, and column 0 holds the groups at 5, 10 and 15. Selecting a group fills
	 * the other cells with its items, and subSelection tracks the cell under the finger.
	 */
	private static final class ChangeWindowPanel extends PanelBase {
        /**
         * Each array maps a group of items to a grid line. For the main, emoticon and general
         * arrays, position p is a column that holds items 3p to 3p+2 in rows 1 to 3. For the code,
         * template and direct arrays, position p is a row filled across columns 1 to 4.
         */
        private final int[] orderMain = {1, 0, 2, 3, 4, 5, 6};
        private final int[] orderEmoticon = {2, 1, 3, 0, 4, 5, 6};
        private final int[] orderGeneral = {3, 2, 4, 1, 0, 5, 6};
        private final int[] orderCode = {3, 2, 1, 0};
        private final int[] orderTemplate = {2, 3, 1, 0};
        private final int[] orderDirect = {1, 0, 2, 3};

		/** キーボード切替パネルのなかで、フリック入力でクローズが可能な状態にある時に真に変わる。 */
		private boolean closeArmed = false;

		/** 絵文字キーの位置。 */
		private final int emojiIndex = 1;
		/** 顔文字キーの位置。 */
		private final int kaomojiIndex = 2;
		/** 記号キーの位置。 */
		private final int kigouIndex = 3;
		/** ATOKダイレクトキーの位置。 */
		private final int directIndex;
		/** 定型文キーの位置。 */
		private final int templateIndex;
		/** コード入力キーの位置。 */
		private final int codeIndex;

		/** キーボード切替パネルにレイアウトされているキーの数。 */
		private final int slotCount;
		/** 0: 通常、1: かな英数、2: 後変換。 */
		private int convertMode = 0;

        /**
         * The base key height recorded by the last draw. showPreview uses it, so preview placement
         * depends on a prior draw.
         */
        private int rowHeight;
        /**
         * 0 while a top-level slot is chosen. Otherwise it holds the grid cell index, rows * 5 +
         * column, inside the open group.
         */
        private int subSelection;

        /**
         * One text view per cell, added as children. The painter receives them for emoji items and
         * for template items that contain private-use characters.
         */
        private final TextView[] slotViews;

        private ChangeWindowPanel(final PopupController owner) {
            super(owner, false, true);
            rows = 4;
            columns = 5;
            // The groups sit in column 0 at cells 5, 10 and 15, and slotCount is 20.
            directIndex = columns * 1;
            templateIndex = columns * 2;
            codeIndex = columns * 3;
            slotCount = rows * columns;

            // Show after 250 ms. A deferred close runs 1100 ms after scheduleDismiss.
            showDelay = 250;
            dismissDelay = 1100;

            slotViews = new TextView[slotCount];
            for (int i = 0; i < slotCount; i++) {
                final AtokTextView textView = new AtokTextView(owner.inputService);
                this.slotViews[i] = textView;
                addView(textView);
            }
        }

        /**
         * Builds the preview text for the current pair of selectedIndex and subSelection. Any case
         * not matched leaves it empty.
         */
        private String buildLabel() {
            final int baseIndex = selectedIndex;
            final int selection = subSelection;
            final Resources r = getResources();
            String label = "";
            // Slot 0 shows the close label once closeArmed is set. Otherwise it shows the label
            // for convertMode 1, 2 or the default.
            if (baseIndex == 0) {
                if (selection == 0) {
                    label = closeArmed ? r.getString(R.string.key_prev_close_panel) :
                            (convertMode == 1 ? r.getString(R.string.key_prev_kanaeisu) :
                                    (convertMode == 2 ? r.getString(R.string.key_label_after_convert) :
                                            r.getString(R.string.key_prev_change_panel)));
                }
            } else if (baseIndex == this.directIndex) {
                if (selection == 0) {
                    label = r.getString(R.string.keyboard_change_window_atokdirect);
                } else {
                    final List<String> candidates = inputService.getCandidateTexts(orderDirect.length);
                    final int candidateCount = candidates.size();
                    final int candidateIndex = findIndex(selection, orderDirect);
                    if (candidateIndex != -1 && candidateCount > candidateIndex) {
                        label = candidates.get(candidateIndex);
                    }
                }
            }
            // In convertMode 0 the symbol, template and code groups show their group name at
            // subSelection 0, or the mapped history item. Modes 1 and 2 only label slot 1 at
            // subSelection 0.
            if (convertMode != 1 && convertMode != 2) {
                if (baseIndex == this.emojiIndex) {
                    if (selection == 0) {
                        label = KeyboardHelper.getChangeWindowLabel(inputService);
                    } else if (KeyboardHelper.isEmojiModeEnabled(inputService)) {
                        label = candidateString(selection, KeyboardType.SYMBOL_UNICODE, orderMain);
                    } else {
                        final KeyboardType panelType = KeyboardType.SYMBOL_PICTOGRAPH;
                        label = candidateString(selection, panelType, orderMain);

                    }
                    // On Android before Jelly Bean, the emoji preview is blanked entirely when the
                    // service does not allow emoji.
                    if (DeviceUtils.isBeforeJellyBean() && !inputService.isEmojiAllowed()) {
                        label = "";
                    }
                } else if (baseIndex == this.kaomojiIndex) {
                    label = selection == 0 ? r.getString(R.string.keyboard_change_window_emotion) :
                            candidateString(selection, KeyboardType.SYMBOL_EMOTICON, orderEmoticon);
                } else if (baseIndex == this.kigouIndex) {
                    label = selection == 0 ? r.getString(R.string.keyboard_change_window_general) :
                            candidateString(selection, KeyboardType.SYMBOL_GENERAL, orderGeneral);
                } else if (baseIndex == this.templateIndex) {
                    label = selection == 0 ? r.getString(R.string.keyboard_change_window_template) :
                            candidateString(selection, KeyboardType.SENTENCE_INPUT, orderTemplate);
                } else if (baseIndex == this.codeIndex) {
                    label = selection == 0 ? r.getString(R.string.keyboard_change_window_code) :
                            candidateString(selection, KeyboardType.CODE_LIST, orderCode);
                }
            } else {
                if (baseIndex == this.emojiIndex && selection == 0) {
                    label = r.getString(R.string.keyboard_change_window_kana_convert);
                }
            }
            return label;
        }

        /**
         * Returns the history item at the position findIndex gives for the cell. It returns an
         * empty string for an unmapped cell or one past the list size.
         */
        private String candidateString(final int selectionIndex,
                                       final KeyboardType panelType,
                                       final int[] indexOrder) {
            final InputHistory.HistoryItems items = this.keyboard.view.getPanel(panelType);
            final int count = items.size();
            final int candidateIndex = findIndex(selectionIndex, indexOrder);
            if (candidateIndex != -1 && count > candidateIndex) {
                return items.get(candidateIndex).toString();
            }
            return "";
        }

        /** 選択中キーの表示処理。 */
        @Override void showPreview() {
            // Returns early when the popup is hidden or nothing is selected.
            if (!this.popup.isShowing()) return;
            if (selectedIndex < 0) return;

            final AtokKeyboardView view = keyboard.view;
            view.setPreviewEnabled(true);

            // Indices at or beyond the 20 cells, such as the outside value, blank the preview.
            if (selectedIndex >= slotCount) {
                view.showPreviewText(0, 0, "");
                return;
            }

            final Point keyCenter;
            // x follows the sub-selected cell when there is one, and the top-level slot otherwise.
            if (subSelection == 0) {
                // 下端選択時
                keyCenter = centers[selectedIndex];
            } else {
                // 小パネル選択時
                keyCenter = centers[subSelection];
            }
            final int x = keyCenter.x - offset.x;
            // y is always half a row above the center of the last region, the top-right cell.
            // offset.y is 0 for this left-aligned panel.
            final int y = centers[centers.length - 1].y - rowHeight / 2;

            view.showPreviewText(x, y, buildLabel());
        }

        @Override public void dispatchDraw(final Canvas canvas) {
            draw(canvas);
        }

        /**
         * Skips drawing while the selection is the outside value. Otherwise it paints the bottom
         * row and column 0 as the selection requires, then the open group's items above and to the
         * right.
         */
        @Override public void draw(final Canvas canvas) {
            final int index = selectedIndex;
            if (index == Integer.MAX_VALUE) {
                return;
            }
            final AtokKeyboardView view = keyboard.view;
            final int baseKeyWidth = getWidth() / columns;
            final int baseKeyHeight;
            final int x = 0;
            final int y;
            // With the input layout active, the bottom row starts one key height above the view
            // bottom, plus the top padding. Otherwise the view height is split into four rows,
            // with the remainder at the top. For example, height 803 gives rows 200 high and y
            // 603.
            if (view.isInputLayoutActive()) {
                final int keyHeight = keyHeight();
                baseKeyHeight = keyHeight;
                y = view.getBottom() - keyHeight + view.getPaddingTop();
                final int height = keyHeight * rows;
            } else {
                final int height = view.getHeight();
                final int baseKeyHeightF = height / rows;
                baseKeyHeight = baseKeyHeightF;
                final int baseKeyHeightRem = height % rows;
                y = baseKeyHeightRem + baseKeyHeight * (rows - 1);
            }
            // Recorded for showPreview.
            this.rowHeight = baseKeyHeight;

            final KeyPainter painter = this.painter;
            final Resources r = getResources();
            final int selection = this.subSelection;
            // Candidate icons are fetched once per draw and serve both the direct sub-grid
            // branches.
            final List<Drawable> icons = inputService.getCandidateIcons(orderDirect.length);
            final int iconCount = icons.size();

            // The dark-theme flag picks the new_ drawable set for the switch, emoji, emoticon,
            // symbol and direct keys.
            final boolean newTheme = inputService.getSettings().getTheme().isDarkTheme();
            Drawable cwnIcon, emojiIcon, kaomojiIcon, kigouIcon, directIcon;
            if (newTheme) {
                cwnIcon = closeArmed ? r.getDrawable(index == 0 ? R.drawable.new_key_close_sip_p : R.drawable.new_key_close_sip_n) :
                        (convertMode == 1 ? r.getDrawable(R.drawable.new_key_kanaseisu) :
                                (convertMode == 2 ? r.getDrawable(R.drawable.new_key_postconvert) :
                                        r.getDrawable(index == 0 ? R.drawable.new_key_change_sip : R.drawable.new_key_change_sip_n)));
                emojiIcon = r.getDrawable(index == this.emojiIndex ? R.drawable.new_emoji_p : R.drawable.new_emoji_n);
                kaomojiIcon = r.getDrawable(index == this.kaomojiIndex ? R.drawable.new_kaomoji_p : R.drawable.new_kaomoji_n);
                kigouIcon = r.getDrawable(index == this.kigouIndex ? R.drawable.new_kigou_p : R.drawable.new_kigou_n);
                directIcon = r.getDrawable(index == this.directIndex ? R.drawable.new_atokdirect_p : R.drawable.new_atokdirect_n);
            } else {
                cwnIcon = closeArmed ? r.getDrawable(index == 0 ? R.drawable.key_close_sip_p : R.drawable.key_close_sip_n) :
                        (convertMode == 1 ? r.getDrawable(R.drawable.key_kanaseisu) :
                                (convertMode == 2 ? r.getDrawable(R.drawable.key_postconvert) :
                                        r.getDrawable(index == 0 ? R.drawable.key_change_sip : R.drawable.key_change_sip_n)));
                emojiIcon = r.getDrawable(index == this.emojiIndex ? R.drawable.emoji_p : R.drawable.emoji_n);
                kaomojiIcon = r.getDrawable(index == this.kaomojiIndex ? R.drawable.kaomoji_p : R.drawable.kaomoji_n);
                kigouIcon = r.getDrawable(index == this.kigouIndex ? R.drawable.kigou_p : R.drawable.kigou_n);
                directIcon = r.getDrawable(index == this.directIndex ? R.drawable.atokdirect_p : R.drawable.atokdirect_n);
            }

            // In convertMode 1 or 2 only slot 0, slot 1 as a text key, and the direct column with
            // its candidates are painted.
            if (convertMode == 1 || convertMode == 2) {
            	if (convertMode == 1) {
            		painter.drawKey(canvas, x, y, baseKeyWidth, baseKeyHeight, "", cwnIcon, index == 0, false, false, null);
            	}
            	else if (convertMode == 2) {
            		painter.drawKey(canvas, x, y, baseKeyWidth, baseKeyHeight, "", cwnIcon, index == 0, false, false, null);
            	}

            	// Slot 1 is shown as a text key only while the bottom row is selected.
            	if (0 <= index && index < columns) {
            		final String labelKanaConvert = r.getString(R.string.keyboard_change_window_kana);
            		painter.drawKey(canvas, x + baseKeyWidth * 1, y, baseKeyWidth, baseKeyHeight, labelKanaConvert, null, index == 1, false, false, null);
            	}

            	if (index == 0 || isGroupIndex(index)) {
                	painter.drawKey(canvas, x, y - baseKeyHeight * 1, baseKeyWidth, baseKeyHeight, "", directIcon, index == this.directIndex, false, false, null);
                	if (index == this.directIndex) {
                		final int[] indexMap = orderDirect;
                		final int flippedLimit = rows * (columns - 1);
                		for (int i = 0; i < flippedLimit; i++) {
                			if (i >= iconCount) break;
                			// Icon i goes to grid row orderDirect[i / 4] and column 1 + i % 4. For
                			// example, icon 5 lands in row 0, column 2, which is cell 2.
                			final int row = 1 + i % (columns - 1);
                			final int col = indexMap[i / (columns - 1)];
                			final int keyIndex = columns * col + row;
                			final Drawable icon = icons.get(i);
                			painter.drawKey(canvas, x + baseKeyWidth * row, y - baseKeyHeight * col, baseKeyWidth, baseKeyHeight, null, icon, selection == keyIndex, true, false, null);
                		}
                	}
                }
            } else {
                // In convertMode 0 the bottom row is painted while a bottom-row slot is selected.
                if (0 <= index && index < columns) {
                    painter.drawKey(canvas, x, y, baseKeyWidth, baseKeyHeight, "", cwnIcon, index == 0, false, false, null);

                    // The emoji key takes a text label when the pictograph window should show, or
                    // an icon otherwise. When the emoji key should not show, it is drawn disabled
                    // and never highlighted.
                    if (KeyboardHelper.shouldShowEmojiKey(inputService)) {
                        if (KeyboardHelper.shouldShowPictographWindow(inputService)) {
                            final String labelUnicode = r.getString(R.string.keyboard_change_window_unicode);
                            painter.drawKey(canvas, x + baseKeyWidth * 1, y, baseKeyWidth, baseKeyHeight, labelUnicode, null, index == this.emojiIndex, false, false, null);
                        } else {
                            painter.drawKey(canvas, x + baseKeyWidth * 1, y, baseKeyWidth, baseKeyHeight, "", emojiIcon, index == this.emojiIndex, false, false, null);
                        }
                    } else {
                        Drawable disableEmoji = r.getDrawable(newTheme ? R.drawable.new_emoji_n : R.drawable.emoji_n);
                        painter.drawKey(canvas, x + baseKeyWidth * 1, y, baseKeyWidth, baseKeyHeight, "", disableEmoji, false, false, true, null);
                    }

                    painter.drawKey(canvas, x + baseKeyWidth * 2, y, baseKeyWidth, baseKeyHeight, "", kaomojiIcon, index == this.kaomojiIndex, false, false, null);
                    painter.drawKey(canvas, x + baseKeyWidth * 3, y, baseKeyWidth, baseKeyHeight, "", kigouIcon, index == this.kigouIndex, false, false, null);
                }
                // Column 0 is painted while slot 0 or a group slot is selected.
                if (index == 0 || isGroupIndex(index)) {
                    painter.drawKey(canvas, x, y, baseKeyWidth, baseKeyHeight, "", cwnIcon, index == 0, false, false, null);
                    painter.drawKey(canvas, x, y - baseKeyHeight * 1, baseKeyWidth, baseKeyHeight, "", directIcon, index == this.directIndex, false, false, null);
                    final String labelTemplate = r.getString(R.string.keyboard_change_window_template);
                    painter.drawKey(canvas, x, y - baseKeyHeight * 2, baseKeyWidth, baseKeyHeight, labelTemplate, null, index == this.templateIndex, false, false, null);
                    final String labelCode = r.getString(R.string.keyboard_change_window_code);
                    painter.drawKey(canvas, x, y - baseKeyHeight * 3, baseKeyWidth, baseKeyHeight, labelCode, null, index == this.codeIndex, false, false, null);
                }
                InputHistory.HistoryItems items;
                final int[] indexMap;
                // Index 4 also enters this branch. It matches no symbol slot, so items stay null
                // and nothing is drawn.
                if (isSymbolGroup(index) || index == 4) {
                    final AtokKeyboardView keyboardView = keyboard.view;
                   if (index == this.emojiIndex) {
                       if (KeyboardHelper.shouldShowEmojiKey(inputService)) {
                           if (KeyboardHelper.isEmojiModeEnabled(inputService)) {
                               items = keyboardView.getPanel(KeyboardType.SYMBOL_UNICODE);
                               indexMap = orderMain;
                           } else {
                               items = keyboardView.getPanel(KeyboardType.SYMBOL_PICTOGRAPH);
                               indexMap = orderMain;
                           }
                       } else {
                           items = null;
                           indexMap = null;
                       }
                   } else if (index == this.kaomojiIndex) {
                       items = keyboardView.getPanel(KeyboardType.SYMBOL_EMOTICON);
                       indexMap = orderEmoticon;
                   } else if (index == this.kigouIndex) {
                       items = keyboardView.getPanel(KeyboardType.SYMBOL_GENERAL);
                       indexMap = orderGeneral;
                   } else {
                       items = null;
                       indexMap = null;
                   }
                    // Up to 15 items, three per column in rows 1 to 3, with text cut to 16
                    // characters.
                    final int itemCount = items != null ? items.size() : 0;
                   for (int i = 0, l = columns * (rows - 1); i < l; i++) {
                       if (i >= itemCount) break;
                       CharSequence text = items.get(i);
                       if (text != null && text.length() > 16) text = text.subSequence(0, 16);
                       final int keyIndex = i;
                       // With orderMain, item 4 goes to column orderMain[1] = 0, row 2, which is
                       // cell 10. findIndex reverses this mapping.
                       final int col = indexMap[keyIndex / (rows - 1)];
                       final int row = 1 + keyIndex % (rows - 1);
                       final int virtualIndex = columns * row + col;
                       painter.drawKey(canvas, x + baseKeyWidth * col, y - baseKeyHeight * row, baseKeyWidth, baseKeyHeight, text.toString(), null, this.subSelection == virtualIndex, true, false,
                               index == this.emojiIndex ? slotViews[keyIndex] : null);
                   }
                } else if (index == this.templateIndex) {
                    items = keyboard.view.getPanel(KeyboardType.SENTENCE_INPUT);
                    indexMap = orderTemplate;
                    final int itemCount = items != null ? items.size() : 0;
                    // Up to 8 template items, each two cells wide and two per row, with rows taken
                    // from orderTemplate.
                    for (int i = 0, l = rows * (columns - 1) / 2; i < l; i++) {
                        if (i >= itemCount) break;
                        CharSequence text = items.get(i);
                        if (text != null && text.length() > 16) text = text.subSequence(0, 16);
                        final int keyIndex = i;
                        final int col = indexMap[keyIndex / ((columns - 1) / 2)];
                        // 1項目が2キー分の幅を持つので2飛ばし
                        final int row = 2 * (keyIndex % ((columns - 1) / 2));
                        // For example, item 5 goes to row orderTemplate[2] = 1, at columns 3 and
                        // 4, which are cells 8 and 9. It highlights when subSelection is either of
                        // them.
                        final int virtualIndex = columns * col + 1 + row;
                        painter.drawKey(canvas, x + baseKeyWidth * (1 + row), y - baseKeyHeight * col, baseKeyWidth * 2, baseKeyHeight, text.toString(), null, virtualIndex <= this.subSelection && this.subSelection < virtualIndex + 2, true, false, DeviceUtils.containsPrivateUseChar(text) ? slotViews[keyIndex] : null);
                    }
                } else if (index == this.codeIndex) {
                    items = keyboard.view.getPanel(KeyboardType.CODE_LIST);
                    indexMap = orderCode;
                    final int itemCount = items != null ? items.size() : 0;
                    // Up to 16 code items, four per row in columns 1 to 4. orderCode places the
                    // first four in the top row.
                    for (int i = 0, l = rows * (columns - 1); i < l; i++) {
                        if (i >= itemCount) break;
                        CharSequence text = items.get(i);
                        if (text != null && text.length() > 16) text = text.subSequence(0, 16);
                        final int keyIndex = i;
                        // For example, item 6 goes to row orderCode[1] = 2, column 3, which is
                        // cell 13.
                        final int col = indexMap[keyIndex / (columns - 1)];
                       // 第0列を除くので + 1
                        final int row = 1 + i % (columns - 1);
                        final int virtualIndex = columns * col + row;
                        painter.drawKey(canvas, x + baseKeyWidth * (row), y - baseKeyHeight * col, baseKeyWidth, baseKeyHeight, text.toString(), null, this.subSelection == virtualIndex, true, false, null);
                    }
                } else if (index == this.directIndex) {
                    indexMap = orderDirect;
                    // The direct group is drawn with the same icon mapping as in modes 1 and 2.
                    for (int i = 0, l = rows * (columns - 1); i < l; i++) {
                        if (i >= iconCount) break;
                        final int row = 1 + i % (columns - 1);
                        final int col = indexMap[i / (columns - 1)];
                        final int keyIndex = columns * col + row;
                        painter.drawKey(canvas, x + baseKeyWidth * row, y - baseKeyHeight * col, baseKeyWidth, baseKeyHeight, null, icons.get(i), selection == keyIndex, true, false, null);
                    }
                }
            }
        }

        /**
         * Turns a grid cell back into an item position by reversing the mappings in draw. Arrays
         * are compared by identity, so indexMap must be one of the six fields. Returns -1 when the
         * cell's row or column is not in the array.
         */
        private int findIndex(final int index, final int[] indexMap) {
            final int size = columns - 1;
            if (indexMap == orderMain || indexMap == orderEmoticon || indexMap == orderGeneral) {
                // For example, with orderMain, cell 11 has column 1, the first array entry, so the
                // position is 0 * 3 + (11 - 5) / 5 = 1.
                final int virtual = index % columns;
                final int iMainIndex = indexInArray(virtual, indexMap);
                if (iMainIndex >= 0) {
                    return iMainIndex * (rows - 1) + (index - columns) / columns;
                }
            } else if (indexMap == orderCode || indexMap == orderDirect) {
                // For example, with orderCode, cell 17 has row 3, the first entry, and column 2,
                // so the position is 0 * 4 + 1 = 1.
                final int virtual = index % columns;
                final int mod = index / columns;
                final int iMainIndex = indexInArray(mod, indexMap);
                if (iMainIndex >= 0) {
                    return iMainIndex * size + (virtual - 1);
                }
            } else if (indexMap == orderTemplate) {
                // Each item covers two cells. For example, cells 13 and 14 in orderTemplate both
                // give 0 * 2 + 1 = 1.
                final int virtual = index % columns;
                final int mod = index / columns;
                final int iMainIndex = indexInArray(mod, indexMap);
                if (iMainIndex >= 0) {
                    return iMainIndex * ((columns - 1) / 2) + (virtual - 1) / 2;
                }
            }
            return -1;
        }

		/**
		 * Returns the first matching position, or -1 when there is none.
		 */
		private int indexInArray(final int a, final int[] array) {
			for (int i = 0, l = array.length; i < l; i++) {
				if (array[i] == a) {
					return i;
				}
			}
			return -1;
		}

        /**
         * Ignored when nothing is selected.
         */
        @Override void onTouchMove(final PopupController owner, final int x, final int y) {
            final int currentIndex = selectedIndex;
            final int currentSubIndex = subSelection;
            if (currentIndex == -1)
                return;

            final int index = hitTest(x, y);
            if (index < 0) {
                this.owner.dismissPanel();
            } else {
                // A hit on anything other than slot 0, including the outside value, arms close
                // mode. Slot 0 then shows the close icon and closes the keyboard on release.
                if (index > 0) {
                    // クローズ状態に遷移
                    closeArmed = true;
                    keyboard.view.setEnabled(false);
                }
                // broad means moving along the bottom row from a bottom-row slot or the outside
                // value. For example, sliding from 0 to 2 switches the top-level selection to the
                // emoticon group.
                boolean broad = (index < columns) && ((0 <= currentIndex && currentIndex < columns) || currentIndex > slotCount);
                // detail means moving along column 0 from slot 0, a group slot, or the outside
                // value.
                boolean detail = (index == 0 || isGroupIndex(index)) && (
                        currentIndex == 0 || isGroupIndex(currentIndex) || currentIndex > slotCount
                );
                // Switching the top-level slot resets subSelection. Returning to the same slot
                // from a sub-cell also clears it.
                if (detail || broad) {
                    final boolean changed = currentIndex != index;
                    if (changed) {
                        selectedIndex = index;
                        subSelection = 0;
                        // インデックスが変わったので描き直す
                        this.popup.getContentView().invalidate();
                    } else if (currentSubIndex != 0) {
                        subSelection = 0;
                        this.popup.getContentView().invalidate();
                    }
                } else if (currentSubIndex != index) {
                    // Other hits inside the grid become the sub-selection. An outside value
                    // replaces selectedIndex instead.
                    if (index >= slotCount) {
                        selectedIndex = index;
                    } else {
                        subSelection = index;
                    }
                    this.popup.getContentView().invalidate();
                }
                showPreview();
                if (selectedIndex > 0) {
                    owner.showPanel();
                }
            }
        }

        /**
         * Used by moveSelection after a deferred close.
         */
        @Override void onTouchUp(final int x, final int y) {
            final int index = hitTest(x, y);
            // Only slot 0, a symbol slot or a group slot becomes the new top-level selection.
            if (index == 0 || isSymbolGroup(index) || isGroupIndex(index)) {
                selectedIndex = index;
                subSelection = 0;
                this.popup.getContentView().invalidate();
                showPreview();
            } else {
                // Anything else clears the selection, so hasActivePanel turns false and later
                // moves are ignored.
                this.selectedIndex = -1;
                subSelection = 0;
            }
        }

        /**
         * Returns early when nothing is selected.
         */
        @Override void onRelease(final PopupController owner) {
            if (selectedIndex < 0) return;

            final int index = selectedIndex;
            final int subIndex = this.subSelection;

            // Slot 0 with no sub-selection either hides the input window, when close is armed, or
            // switches mode.
            if (index == 0) {
                if (subIndex == 0) {
                    if (closeArmed) {
                        this.owner.dismissPanel();
                        inputService.hideWindow();
                        return;
                    }
                    final boolean debounce = owner.dismissHandler.hasMessages(0);
                    // The first release after a show, with no drag and no pending close, only
                    // starts the deferred close, leaving the panel open for moveSelection. A
                    // second release or a dragged one falls through and sends the mode code.
                    if (!debounce && !owner.dragged && popup.isShowing()) {
                        // すぐには閉じず、一定時間後に閉じる。
                        owner.scheduleDismiss();
                        return;
                    }
                    // The code sent follows convertMode: -98 for mode 1, -95 for mode 2, and -78
                    // otherwise.
                    if (convertMode == 1) {
                        inputService.handleKeyCode(-98, null);
                    } else if (convertMode == 2) {
                        inputService.handleKeyCode(-95, null);
                    } else {
                        inputService.handleKeyCode(-78, null);
                    }
                }
            } else if (index == this.directIndex) {
                // At subSelection 0 the input is committed with the default. A sub-cell commits
                // the candidate that findIndex maps it to, if it exists.
                if (subIndex == 0) {
                    inputService.commitInputWithDefault();
                } else {
                    final List<String> candidates = inputService.getCandidateTexts(orderDirect.length);
                    final int candidateCount = candidates.size();
                    final int candidateIndex = findIndex(subIndex, orderDirect);
                    if (candidateIndex != -1 && candidateCount > candidateIndex) {
                        inputService.commitWithDirect_index(candidateIndex);
                    }
                }
            }
            // The panel closes before the group actions below run, so they run with the popup
            // already gone.
            this.owner.dismissPanel();

            // In modes 1 and 2, only slot 1 with no sub-selection acts.
            if (convertMode == 1 || convertMode == 2) {
				if (index == this.emojiIndex && subIndex == 0) {
					inputService.postConvertKatakana();
				}
            } else {
                // Each group passes its own fixed code. commitRow sends it only when the keyboard
                // is not already showing that panel type.
                if (index == this.emojiIndex) {
                    if (KeyboardHelper.shouldShowEmojiKey(inputService)) {
                        if (KeyboardHelper.isEmojiModeEnabled(inputService)) {
                            final KeyboardType target = KeyboardType.SYMBOL_UNICODE;
                            commitRow(subIndex, target, -268385024, orderMain);
                        } else {
                            final KeyboardType target = KeyboardType.SYMBOL_PICTOGRAPH;
                            commitRow(subIndex, target, -268405504, orderMain);
                        }
                    }
                } else if (index == this.kaomojiIndex) {
                    final KeyboardType target = KeyboardType.SYMBOL_EMOTICON;
                    commitRow(subIndex, target, -268409600, orderEmoticon);
                } else if (index == this.kigouIndex) {
                    final KeyboardType target = KeyboardType.SYMBOL_GENERAL;
                    commitRow(subIndex, target, -268413696, orderGeneral);
                } else if (index == this.templateIndex) {
                    final KeyboardType target = KeyboardType.SENTENCE_INPUT;
                    commitPairRow(subIndex, target, -268397312, orderTemplate);
                } else if (index == this.codeIndex) {
                    final KeyboardType target = KeyboardType.CODE_LIST;
                    commitRow(subIndex, target, -268401408, orderCode);

                }
            }
        }

        /**
         * At subIndex 0 the fixed code is sent only when viewType or layoutMode differ from the
         * target. Otherwise the mapped history item is committed through onText, and unmapped
         * cells or short lists do nothing.
         */
        private void commitRow(final int subIndex,
                               final KeyboardType panelType,
                               final int onceCode,
                               final int[] indexMap) {
            final int viewType = keyboard.keyboardType.viewType;
            final int layoutMode = keyboard.keyboardType.layoutMode;
            if (subIndex == 0) {
                if (viewType != panelType.viewType || layoutMode != panelType.layoutMode) {
                    inputService.handleKeyCode(onceCode, null);
                }
            } else {
                final InputHistory.HistoryItems items = keyboard.view.getPanel(panelType);
                final int itemCount = items.size();
                final int itemIndex = findIndex(subIndex, indexMap);
                if (itemIndex != -1 && itemCount > itemIndex) {
                    final CharSequence s = items.get(itemIndex);
                    inputService.onText(s, true, false);
                }
            }
        }

        /**
         * Same flow, but the history must be a PairedHistory. It commits getContent for the item
         * rather than the label that draw shows; other history types do nothing.
         */
        private void commitPairRow(final int subIndex,
                                   final KeyboardType panelType,
                                   final int onceCode,
                                   final int[] indexMap) {
            final int viewType = keyboard.keyboardType.viewType;
            final int layoutMode = keyboard.keyboardType.layoutMode;
            if (subIndex == 0) {
                if (viewType != panelType.viewType || layoutMode != panelType.layoutMode) {
                    inputService.handleKeyCode(onceCode, null);
                }
            } else {
                if (keyboard.view.getPanel(panelType) instanceof InputHistory.PairedHistory) {
                    final InputHistory.PairedHistory items = (InputHistory.PairedHistory) keyboard.view.getPanel(panelType);
                    final int itemCount = items.size();
                    final int itemIndex = findIndex(subIndex, indexMap);
                    if (itemIndex != -1 && itemCount > itemIndex) {
                        inputService.onText(items.getContent(itemIndex), true, false);
                    }
                }
            }
        }

        /**
         * Slots 1, 2 and 3 on the bottom row.
         */
        private boolean isSymbolGroup(final int g) {
            return g == this.emojiIndex || g == this.kaomojiIndex || g == this.kigouIndex;
        }

        /**
         * Slots 5, 10 and 15 in column 0.
         */
        private boolean isGroupIndex(final int g) {
            return g == this.directIndex
                    || g == this.templateIndex
                    || g == this.codeIndex;
        }

        @Override public void setKey(final FlickKey currentKey) {
        	super.setKey(currentKey);

            // Any other primary code leaves convertMode as it was from the previous binding.
            final int code = currentKey.getPrimaryCode();
            if (code == -78) {
                convertMode = 0;
            } else if (code == -98) {
                convertMode = 1;
            } else if (code == -95) {
                convertMode = 2;
            }

            this.subSelection = 0;
            this.closeArmed = false;
        }

        /**
         * The whole view height, so the regions stack up from the bottom of the view.
         */
        @Override int getPanelHeight() {
        	return keyboard.view.getHeight();
        }

        /**
         * Returns without showing when there is no key for -78.
         */
        @Override void showAt(final int[] location) {
            final FlickKey key = keyboard.getKeyByCode(-78);
            if (key == null) return;

            final int width = columns * keyWidth();
            final int height = keyboard.view.getHeight();
            popup.setWidth(width);
            popup.setHeight(height);

            // The height terms cancel, so the popup is placed at the view's own window y. It is
            // exactly as tall as the view.
            final int y = location[1] + keyboard.view.getHeight() - height;
            popup.showAtLocation(keyboard.view, Gravity.NO_GRAVITY, location[0], y);
        }

        /**
         * Clears subSelection in addition to the base reset.
         */
        @Override void dismiss() {
            subSelection = 0;
            super.dismiss();
        }

        /**
         * Maps a miss to Integer.MAX_VALUE. Leaving the grid therefore gives an outside selection
         * and keeps the panel open instead of closing it.
         */
        @Override int hitTest(final int x, final int y) {
            final int rawIndex = super.hitTest(x, y);
            return rawIndex == -1 ? Integer.MAX_VALUE : rawIndex;
        }
	}

	/**
	 * パネル共通の基底クラス。
	 */
	private static abstract class PanelBase extends ViewGroup {
		// パネルのエリア
		protected Region[] regions;
		/**
		 * Parallel to regions by slot index and rebuilt with them. Preview code reads it, so
		 * hitTest must have run at least once before a preview.
		 */
		protected Point[] centers;

		/**
		 * Cached by getOffset and cleared only by resetCache. It keeps the value computed for the
		 * first bound key until then.
		 */
		protected Point offset;

		// パネルの行数・列数
		protected int rows;
		/**
		 * Set by each subclass constructor before any region, size or offset is computed.
		 */
		protected int columns;

		protected FlickKey currentKey;
		/**
		 * -1 means inactive and setKey sets 0. hitTest results are stored as they come, including
		 * Integer.MAX_VALUE.
		 */
		protected int selectedIndex = -1;

		/**
		 * Defaults in milliseconds. UndoPanel and BackspacePanel lower showDelay to 150.
		 */
		protected int showDelay = 250;
		protected int dismissDelay = 1100;

		protected final PopupController owner;
		protected final BaseAtokInputMethodService inputService;
		protected final BaseAtokKeyboard keyboard;

		/**
		 * Owned by the panel, with the panel itself as its content view.
		 */
		protected final BasePopupWindow popup;
		/**
		 * Replaced by the controller's refreshPainter for the current panel.
		 */
		protected KeyPainter painter;

		/**
		 * 水平方向座標について、キー領域内での表示位置を示す。<br>
		 * trueなら左寄せ、そうでないなら右寄せになる。
		 */
		private final boolean leftAligned;

		public PanelBase(final PopupController owner, final boolean scrimMode, final boolean leftAligned) {
			super(owner.inputService);

			this.owner = owner;
			this.inputService = owner.inputService;
			this.keyboard = owner.keyboard;
			this.painter = keyboard.view.getPainter().createDrawer();

			this.leftAligned = leftAligned;

			// scrimMode true gives scrim colour 0 and false gives BasePopupWindow.SCRIM_COLOR.
			final int scrimColor = scrimMode ? 0 : BasePopupWindow.SCRIM_COLOR;
			this.popup = new BasePopupWindow(inputService, scrimColor, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			popup.setBackgroundDrawable(null);
			// The popup is not focusable or touchable. Coordinates reach the panel through the
			// controller's moveAnchor and moveSelection instead.
			popup.setFocusable(false);
			popup.setTouchable(false);
			popup.setOutsideTouchable(false);
			popup.setContentView(this);
		}

		/**
		 * Clears the regions and offset so they are rebuilt on next use.
		 */
		public void resetCache() {
			this.regions = null;
			this.offset = null;
		}

		/**
		 * Depends only on the service's hardware keyboard flag, not on keyboard.isFloating.
		 */
		protected final boolean isFloating() {
			return owner.inputService.isHardwareKeyboardActive();
		}
		
		protected final int keyWidth() {
			final InputViewManager viewMgr = inputService.getViewManager();
			final float paddingLeft = viewMgr.getContentMarginLeft();
			final float paddingRight = viewMgr.getContentMarginRight();
			// Docked panels take the usable view width divided by at least 5. For example, width
			// 1080 with 20 px margins on each side gives 1040 / 5 = 208, even for the 3-column
			// panels. Floating layouts use the bound key's width.
			if (!isFloating() && !keyboard.isFloating()) {
				// パネルは常にビュー全体
	            final AtokKeyboardView view = keyboard.view;
				return (int)((view.getWidth() - paddingLeft - paddingRight) / Math.max(5, columns));
			} else {
				return currentKey.width;
			}
		}

		/**
		 * With a hardware keyboard the panel uses the bound key's height.
		 */
		protected final int keyHeight() {
			if (isFloating()) {
				return currentKey.height;
			}

			final AtokKeyboardView view = keyboard.view;
			// With the input layout active, layout modes 5, 6, 7 and 12 use 5/4 of the key height,
			// and modes 8 and 9 use 6/4. For example, key height 120 in mode 8 gives 180.
			// Everything else uses a quarter of the view height.
			if (view.isInputLayoutActive()) {
				switch (keyboard.keyboardType.layoutMode) {
				case 5:
				case 6:
				case 7:
				case 12:
					return currentKey.height * 5 / 4;
				case 8:
				case 9:
					return currentKey.height * 6 / 4;
				default:
					return view.getHeight() / 4;
				}
			} else {
				return view.getHeight() / 4;
			}
		}

		/* package private */ Point getOffset() {
			// Computed from the first bound key and cached.
			if (offset == null) {
				final int keyWidth = this.keyWidth();
				final int keyHeight = this.keyHeight();
				final int x, y;
				// A left-aligned panel starts at the key's x and at the top of the view.
				if (leftAligned) {
					x = -currentKey.x;
					y = 0;
				} else {
					// A right-aligned panel ends at the key's right and bottom edges. For example,
					// key (400, 300) with 100 x 100 cells in a 3 x 3 panel gives offset (-200,
					// -100), so the panel spans x 200 to 500 and y 100 to 400.
					x = -(currentKey.x - keyWidth * (columns - 1));
					y = -(currentKey.y - keyHeight * (rows - 1));
				}
				offset = new Point(x, y);
			}

			return offset;
		}

        /* package private */ abstract void showPreview();

        /* package private */ abstract void showAt(final int[] location);

		abstract void onRelease(final PopupController owner);

		abstract void onTouchMove(final PopupController owner, final int x, final int y);

		/**
		 * Does nothing by default. Only ChangeWindowPanel overrides it.
		 */
		void onTouchUp(final int x, final int y) {
		}

		/* package private */ void dismiss() {
			// Resets the selection, so hasActivePanel turns false.
			this.selectedIndex = -1;
			if (popup.isShowing()) {
				this.popup.dismiss();
			}
			// Enables the keyboard view even when the popup was never shown.
			keyboard.view.setEnabled(true);
		}

		/* package private */ int hitTest(final int x, final int y) {
		    // Regions are built lazily on first use.
		    if (regions == null) this.buildRegions();

		    final Region[] regions = this.regions;

			// Returns the first region containing the point, in slot order, or -1 on a miss.
			for (int i = 0, l = regions.length; i < l; i++) {
				if (regions[i].contains(x, y)) {
					return i;
				}
			}
            return -1;
		}
		
		abstract int getPanelHeight();

		/**
		 * Selecting slot 0 makes the panel active. Subclasses extend this to reset their per-press
		 * state.
		 */
		public void setKey(final FlickKey currentKey) {
			this.currentKey = currentKey;
			this.selectedIndex = 0;
		}

        /** パネル内の各キーの領域と中心を計算する。 */
        void buildRegions() {
            // Builds one rectangle per slot, stacked from the bottom of getPanelHeight upward, one
            // key high each.
            final int regionCount = rows * columns;

            final int keyWidth = this.keyWidth();
            final int keyHeight = this.keyHeight();
            final int panelHeight = this.getPanelHeight();
            final int panelLineWidth = this.columns;

            regions = new Region[regionCount];
            centers = new Point[regionCount];

            for (int i = 0; i < regionCount; i++) {
                final int index = i;
                final int iX = index % panelLineWidth;
                final int iY = index / panelLineWidth;

                int left, top, right, bottom;
                // Left-aligned panels place column 0 at the left. Right-aligned panels mirror
                // this, so column 0 is at the right.
                if (leftAligned) {
                    left = iX * keyWidth;
                    right = left + keyWidth;
                } else {
                    left = (panelLineWidth - 1 - iX) * keyWidth;
                    right = left + keyWidth;
                }
                // For example, key height 150 and panel height 454 put row 0 from 304 to 454 and
                // row 1 from 154 to 304.
                top = panelHeight - ((iY + 1) * keyHeight);
                bottom = panelHeight - (iY * keyHeight);

                regions[i] = new Region(left, top, right, bottom);
                centers[i] = new Point((left + right) / 2, (bottom + top) / 2);
            }
        }

		/**
		 * Children are not positioned by this ViewGroup.
		 */
		@Override
		@SuppressWarnings("hiding")
		protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
			// 位置調整はしない
		}

		@Override
		protected void onWindowVisibilityChanged(final int visibility) {
			// When the popup window becomes invisible or gone, the selection is cleared, the
			// preview blanked and the keyboard view enabled again. This is skipped while a show is
			// pending.
			if ((visibility == INVISIBLE || visibility == GONE)
					&& !owner.showHandler.hasMessages(0)) {
				this.selectedIndex = -1;

				keyboard.view.showPreviewText(0, 0, "");
				keyboard.view.setEnabled(true);
			}
			super.onWindowVisibilityChanged(visibility);
		}
	}
}
