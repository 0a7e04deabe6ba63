/*
 * Shows a circular flick popup around a pressed key and turns finger positions inside it into
 * character selections, which it commits through the parent keyboard's sendCommit. The outer class
 * gets press, drag and release events, either from the keyboard or passed back by SatelliteView's
 * own touch handling. It feeds the coordinates into SatelliteLayout, which tracks which of five
 * arc slots or the bottom slot is hit and which page of the key's flick codes is loaded, then
 * redraws or commits the CyclicCharSet built from that state. SatellitePopupWindow places and
 * hides the window, and SatelliteView draws the layout through a KeyPainter. Two Handlers defer
 * work: one commits the selection taken at press time after a short delay, the other switches from
 * the small sticky label to the full ring after the configured delay. A non-null pressedKey marks
 * a gesture in progress, and most exit paths clear it together with releasePressedKey and
 * hidePopup.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.AnimationEndListener;
import com.taltero.mobile.core.common.CyclicCharSet;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.welralin.atokmobile.service.R;

/**
 * キー押下時に表示するサテライト（フリック候補）ポップアップ
 */
final class SatellitePopup extends LongPressSymbolKeyboard {
    /**
     * Delay in ms before pendingSelectionHandler commits the selection captured at press: 50 on
     * Froyo or later, 100 before.
     */
    private static final int longPressDelay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? 50 : 100;

    /**
     * Labels for the bottom slot (index 5), looked up by SatelliteLayout.pageIndex in loadPage;
     * this set is used when layoutMode is 2 and covers pageIndex values 0 to 4.
     */
    private static final String[] satelliteLabelsA = new String[] {
        "\u3000\u3000", "\u309B", "\u309C", "小", "\u309B"
    };
    /**
     * Two-entry label set for the bottom slot, used when shiftLevel is 2, so only pageIndex 0 and
     * 1 have a label here.
     */
    private static final String[] satelliteLabelsB = new String[] {
        "\u21E7", "\u21E9"
    };
    /**
     * Same two labels as satelliteLabelsB in the opposite order, used for every other keyboard
     * type.
     */
    private static final String[] satelliteLabelsC = new String[] {
        "\u21E9", "\u21E7"
    };

    /**
     * One layout per popup, reconfigured on every press that starts a gesture, so it holds only
     * the geometry and selection of the current gesture.
     */
    private final SatelliteLayout satellite;
    private final SatellitePopupWindow popup;
    private final SatelliteView popupView;

    /**
     * False when the flick delay setting is negative; showSatellite then does nothing and the
     * window is never shown.
     */
    private final boolean autoCloseEnabled;
    private final int autoCloseDelay;
    /**
     * Read from getMultitapCursorDelay and also passed to the long-press timer; zero keeps the
     * window untouchable when it switches to the full ring, so SatelliteView gets no touches.
     */
    private final int outsideTouchMode;
    private final Handler autoCloseHandler;
    private final Handler pendingSelectionHandler;

    /**
     * When it fires it ends whatever gesture is open: releases the key, sends -51, makes the
     * window untouchable and fades or hides it, unless an animation is already attached to the
     * view.
     */
    private final DelayedKeyAction longPressTimer;

    private final boolean useAltLayout;
    /**
     * True unless the setting for guides around the touch is on; the ring is then centred on the
     * key centre instead of the touch point.
     */
    private boolean anchorToKey;

    private final boolean animationsEnabled;
    private final Animation fadeOutAnimation;
    private final Animation satelliteFadeOut;

    /**
     * Non-null only while a satellite gesture is in progress; onDrag, onPress and handleSpecialKey
     * choose their path from it.
     */
    private FlickKey pressedKey;
    /**
     * Ring centre in keyboard view coordinates, set at press and moved to the key centre when
     * anchorToKey applies.
     */
    private Point anchorPoint = new Point();
    /**
     * When true, hideSafely dismisses the window outright and handleKeyClick dismisses it for
     * codes -97 and -78; when false the window may stay up with its view made invisible.
     */
    private boolean skipFade;
    /**
     * True only inside showSatellite, so that its hidePopup call just drops the auto-show message
     * and does not hide the window that is about to be shown again.
     */
    private boolean dismissSuppressed;
    /**
     * Compared with the squared drag distance in onDrag; 0 means not yet computed, and onPress
     * sets it once from the first enabled key.
     */
    private int moveThreshold;
    /**
     * Selection captured by scheduleLongPress; committed once, either by pendingSelectionHandler
     * or by flushLongPress.
     */
    private CyclicCharSet pendingSelection;
    /**
     * Copy of popup.showTime taken when a fade-out starts; the animation listener compares it with
     * showTime to see whether the window was shown again during the fade.
     */
    private long popupShownAt;

    /** 押下中のキーがコード -52 のキーか */
    private static boolean longPressed;

    /**
     * The anonymous timer and handlers below read popup, popupView and animationsEnabled, which
     * are assigned further down; they only run later from timer or handler callbacks.
     */
    public SatellitePopup(BaseAtokInputMethodService service, BaseAtokKeyboard keyboard) {
        super(service, keyboard);

        final KeyboardSettings settings = service.getSettings();
        KeyboardType kbdType = keyboard.keyboardType;

        // layoutMode 2 takes precedence over shiftLevel when picking the bottom-slot labels.
        if (kbdType.layoutMode == 2) {
            satellite = new SatelliteLayout(satelliteLabelsA);
        } else if (kbdType.shiftLevel == 2) {
            satellite = new SatelliteLayout(satelliteLabelsB);
        } else {
            satellite = new SatelliteLayout(satelliteLabelsC);
        }

        autoCloseDelay = settings.getFlickDelayMs();
        // Negative disables the popup; zero makes scheduleAutoShow switch to the full ring at
        // once, with no handler message.
        autoCloseEnabled = (autoCloseDelay >= 0);
        outsideTouchMode = settings.getMultitapCursorDelay();
        longPressTimer = new DelayedKeyAction(this, outsideTouchMode) {
            @Override
            protected void onFire() {
                // Releases the key look before clearing pressedKey, matching the order used in
                // dismissHintPopup.
                releasePressedKey();
                pressedKey = null;
                sendKeyCode(-51);
                popup.setTouchable(false);
                popup.setOutsideTouchable(false);
                popup.update();
                // Records which show this fade belongs to, so the listener does not hide a window
                // shown again by a later press.
                popupShownAt = popup.showTime;

                // An animation already on the view (for example satelliteFadeOut) hides the window
                // through its own listener, so nothing more is started here.
                if (popupView.getAnimation() == null) {
                    if (animationsEnabled && popup.visible) {
                        popupView.startAnimation(fadeOutAnimation);
                    } else {
                        hidePopup();
                    }
                }

            }
        };

        useAltLayout = settings.isSimpleDesign();
        // Inverse of getGestureGuideAroundTouch.
        anchorToKey = !settings.getGestureGuideAroundTouch();
        popup = new SatellitePopupWindow(service);
        popupView = new SatelliteView(service);

        // The view fills a FrameLayout that becomes the window content, so it gets the window's
        // full square size.
        FrameLayout panel = new FrameLayout(service);
        panel.addView(popupView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        popup.setContentView(panel);

        skipFade = !settings.getGestureGuideShowFaster();
        // Animations are off when the multitap toggle preference is on or the hide-faster gesture
        // guide setting is set.
        animationsEnabled = !new PreferenceReader(service).getBoolean(R.string.pref_kbd_multitap_toggle_enable, false)
                && !settings.getGestureGuideHideFaster();
        fadeOutAnimation = AnimationUtils.loadAnimation(service, R.anim.short_fade_out);
        satelliteFadeOut = AnimationUtils.loadAnimation(service, R.anim.satellite_fade_out);

        // Shared by both fades: the end of satelliteFadeOut always hides, while the end of
        // fadeOutAnimation hides only if showTime still equals popupShownAt, i.e. no new show
        // happened during the fade.
        AnimationEndListener listener = new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (animation != fadeOutAnimation || popup.showTime == popupShownAt) {
                    hidePopup();
                }
            }
        } ;

        fadeOutAnimation.setAnimationListener(listener);
        satelliteFadeOut.setAnimationListener(listener);
        // Handles message 2 from scheduleLongPress by committing the selection captured at press
        // time.
        pendingSelectionHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                sendCommit(pendingSelection, false);
            }
        };

        // Handles message 0 from scheduleAutoShow: if the gesture is still active, switches to the
        // full ring, makes the window touchable when outsideTouchMode is non-zero, and redraws.
        autoCloseHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                if (pressedKey != null) {
                    satellite.drawMode = 2;
                    if (outsideTouchMode != 0) {
                        popup.setTouchable(true);
                        popup.setOutsideTouchable(true);
                    }
                    popup.update();
                    redraw();
                }
            }
        };
    }

    /**
     * Reports the static longPressed flag, which is true while the pressed key has code -52.
     */
    @Override
    public final boolean isHandlingEvents() {
        return longPressed;
    }

    /**
     * Special keys reach the parent only when no satellite gesture is open.
     */
    @Override
    public void handleSpecialKey(FlickKey key) {
        if (this.pressedKey == null) {
            super.handleSpecialKey(key);
        }
    }

    /**
     * With no gesture the parent handles the drag; otherwise the squared distance from anchorPoint
     * is tested against moveThreshold, e.g. with keyHitArea 90 the threshold is 60, and a drag of
     * dx 6, dy 5 gives 61 and cancels the gesture.
     */
    @Override
    public void onDrag(int x, int y) {
        LogGuard.checkObjectTag(this, "onMove : " + x + "," + y);

        if (this.pressedKey == null) {
            super.onDrag(x, y);
        } else {
            int dx = x - anchorPoint.x;
            int dy = y - anchorPoint.y;

            if (dx * dx + dy * dy > moveThreshold) {
                dismissHintPopup();
            } else {
                // Kept to detect a move from the centre (HIT_STICKY) to beyond 1.75 radii
                // (HIT_MODE), which cancels the gesture instead of committing.
                int prevSlot = satellite.hitState;

                if (satellite.updateSelection(x, y, false, false)) {
                    if (prevSlot == SatelliteLayout.HIT_STICKY && satellite.hitState == SatelliteLayout.HIT_MODE) {
                        dismissHintPopup();
                    } else {
                        // Before the ring is full, every change restarts the auto-show timer, so
                        // the ring appears only after the finger rests for autoCloseDelay.
                        if (satellite.drawMode != SatelliteLayout.MODE_FULL) {
                            restartAutoShow();
                        }

                        // The press-time selection is committed first, so it lands before the
                        // selection for this move.
                        flushLongPress();
                        CyclicCharSet newSelection = satellite.buildResult();

                        // buildResult returns EMPTY only for HIT_OUTSIDE, which is set only when
                        // updateSelection is called with up true.
                        if (newSelection != CyclicCharSet.EMPTY) {
                            sendCommit(newSelection, false);
                        }

                        redraw();

                        // cancelPending is taken to report whether a timer was running; only then
                        // is it restarted, so it counts from this move.
                        if (longPressTimer.cancelPending()) {
                            longPressTimer.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * When the finger slides onto another pressed key that shows no satellite and is neither a
     * cursor key nor a plain space, its pressed look is dropped and repainted before the parent
     * handles the move.
     */
    @Override
    public void onMove(FlickKey from, FlickKey to) {
        if (currentKey != null && to != null && to.pressed && !shouldShowSatellite(to) && !to.isCursorKey() &&
                !to.isPlainSpace(service)) {
            to.onReleased(false);
            keyboardView.invalidateKey(to);
        }

        super.onMove(from, to);
    }

    /**
     * A first press may start a gesture; a press while a gesture is open either updates the ring
     * or ends the gesture and starts over with the new key.
     */
    @Override
    public void onPress(FlickKey key, int x, int y, TouchEventInfo.TouchEventInfoList ti) {
        LogGuard.checkObjectTag(this, "onPress : " + x + "," + y);

        // While the parent's repeat panel is showing, the satellite logic is skipped.
        if (repeatHandler.isPanelShowing()) {
            super.onPress(key, x, y, ti);
            return;
        }

        if (pressedKey == null) {
            if (key != null && key.enabled) {
                // Example: keyHitArea 90 gives 90 * 2 / 3 = 60; the value then stays for later
                // presses.
                if (moveThreshold == 0) {
                    moveThreshold = keyHitArea(key) * 2 / 3;
                }

                // Starts a gesture: anchor at the touch, lay out the ring, capture the initial
                // selection for the delayed commit, show the key pressed and open the popup.
                if (shouldShowSatellite(key)) {
                    this.pressedKey = key;
                    this.anchorPoint.set(x, y);
                    satellite.configure(key, keyboardView, useAltLayout, anchorPoint);
                    longPressed = pressedKey.getPrimaryCode() == -52;
                    scheduleLongPress();

                    if (this.pressedKey == null) {
                        this.pressedKey = key;
                        satellite.configure(key, keyboardView, useAltLayout, anchorPoint);
                        longPressed = pressedKey.getPrimaryCode() == -52;
                    }

                    pressKey(key);
                    showSatellite();
                } else {
                    // A key without a satellite closes any popup left from an earlier gesture.
                    hidePopup();
                }
            }
        } else {
            // Ends the gesture when releaseTouches reports so, or when the ring is not yet full
            // and the new touch is outside the key; unless the new key has code -19, it sends -51
            // and re-enters onPress with pressedKey null, returning so the tail runs once.
            if (releaseTouches(ti) || (satellite.drawMode != SatelliteLayout.MODE_FULL && !pressedKey.isInside(x, y))) {
                pressedKey = null;
                hidePopup();

                if (key == null || key.getPrimaryCode() != -19) {
                    sendKeyCode(-51);
                    onPress(key, x, y, ti);
                    return;
                }
            } else {
                // The ring moves to the key centre; moveCenter shifts every slot by the same
                // offset.
                if (this.anchorToKey && !pressedKey.isInside(x, y)) {
                    this.anchorPoint.set(pressedKey.x + pressedKey.width / 2, pressedKey.y + pressedKey.height / 2);
                    satellite.moveCenter(anchorPoint);
                }

                // down true makes a tap outside every slot advance the selection through
                // advanceSlot unless sticky state is set.
                if (satellite.updateSelection(x, y, true, false)) {
                    CyclicCharSet newSelection = satellite.buildResult();

                    if (newSelection != CyclicCharSet.EMPTY) {
                        sendCommit(newSelection, false);
                    }

                    if (popup.isShowing())
                        redraw();
                }
            }

            // Rearms the switch to the full ring after this touch.
            if (satellite.drawMode != SatelliteLayout.MODE_FULL) {
                scheduleAutoShow();
            }
        }

        // Any press cancels the long-press timer; release and key clicks start it again.
        longPressTimer.cancelPending();

        // Press feedback is played here only while the parent reports input as not enabled.
        if (!super.isInputEnabled() && pressedKey != null) {
            playPressFeedback(pressedKey);
        }

        super.onPress(key, x, y, ti);
    }

    /**
     * Commits the ring's selection on release, or leaves the ring open when the release lands on
     * nothing to commit.
     */
    @Override
    public void onRelease(FlickKey key, int x, int y) {
        LogGuard.checkObjectTag(this, "onRelease : " + x + "," + y);

        // Kept because the commit path below clears pressedKey but the key still needs repainting.
        FlickKey kpk = pressedKey;
        // Commits any press-time selection still queued, so it lands before the release result.
        flushLongPress();

        if (kpk != null) {
            longPressed = kpk.getPrimaryCode() == -52;
            // With up true, a release outside all slots without sticky state, or on the bottom
            // slot, gives HIT_OUTSIDE and so EMPTY; the ring then stays with pressedKey kept for a
            // later tap through SatelliteView.
            satellite.updateSelection(x, y, false, true);
            CyclicCharSet newSelection = satellite.buildResult();

            if (newSelection == CyclicCharSet.EMPTY) {
                redraw();
            } else {
                // A committed selection ends the gesture: send -51, clear the key and fade or hide
                // the popup.
                sendCommit(newSelection, false);
                sendKeyCode(-51);
                pressedKey = null;
                releasePressedKey();
                dismissSatellite();
            }

            // Started after each release of a gesture key; if the ring stays open, the timer
            // closes it when it fires.
            longPressTimer.start();

            if (popupView.isShown()) {
                keyboardView.invalidateKey(kpk);
            }
        } else {
            // No gesture: still closes any popup left on screen.
            dismissSatellite();
        }
        if (satellite.drawMode != SatelliteLayout.MODE_FULL) {
            cancelAutoShow();
        }
        super.onRelease(key, x, y);
    }

    /**
     * Aborts the gesture: the press-time selection is committed first, then -5 is sent, the key
     * released, the popup hidden and the timer cancelled.
     */
    private void dismissHintPopup() {
        flushLongPress();
        sendKeyCode(-5);
        releasePressedKey();
        pressedKey = null;
        hidePopup();
        longPressTimer.cancelPending();
    }

    /**
     * Captures the current result and replaces any queued message 2, so only the latest press is
     * committed after longPressDelay.
     */
    private void scheduleLongPress() {
        pendingSelection = satellite.buildResult();
        pendingSelectionHandler.removeMessages(2);
        pendingSelectionHandler.sendEmptyMessageDelayed(2, longPressDelay);
    }

    /**
     * Commits only while message 2 is still queued, so a captured selection is committed at most
     * once, here or by the handler.
     */
    private void flushLongPress() {
        if (pendingSelectionHandler.hasMessages(2)) {
            pendingSelectionHandler.removeMessages(2);
            sendCommit(pendingSelection, false);
        }
    }

    /**
     * Clears the gesture and the static longPressed flag before the parent resets.
     */
    @Override
    public void resetState() {
        LogGuard.checkObjectWarn(this, "onCancel");

        pressedKey = null;
        releasePressedKey();
        longPressed = false;
        hidePopup();
        super.resetState();
    }

    /**
     * Acts only when no gesture is open and the key shows no satellite; codes -19 and -18 keep
     * longPressed, and every other code clears it.
     */
    @Override
    protected final void handleKeyClick(FlickKey key) {
        if (pressedKey == null && !shouldShowSatellite(key)) {
            int code = key.getPrimaryCode();

            if (code != -19 && code != -18) {
                longPressed = false;

                // With skipFade false, codes -97 and -78 dismiss the window at once instead of
                // leaving it to a fade.
                if (!skipFade && (code == -97 || code == -78)) {
                    popup.dismiss();
                }
            }
            longPressTimer.cancelPending();
            super.handleKeyClick(key);

            // After a click on -19 or -52 the long-press timer is started again.
            if (code == -19 || code == -52) {
                longPressTimer.start();
            }
        }
    }

    /**
     * Keys need flick codes; the -52 key shows the ring only before input starts or while
     * longPressed is already set, and all other keys always do.
     */
    private boolean shouldShowSatellite(FlickKey key) {
        if (key.flickCodes == null)
            return false;

        return key.getPrimaryCode() == -52
                ? getEngineMode() == AtokEngine.InputState.BEFORE_INPUT || longPressed
                : true;
    }

    /**
     * After detaching, the popup view gets a fresh drawer from the keyboard view's painter.
     */
    @Override
    public void onDetached() {
        super.onDetached();
        popupView.painter = keyboardView.view.getPainter().createDrawer();
    }

    /**
     * Resets any fade, runs hidePopup under suppression only to drop a stale auto-show message,
     * shows the window, and starts in MODE_STICKY, where only the selected label is drawn until
     * scheduleAutoShow switches to the full ring.
     */
    private void showSatellite() {
        if (autoCloseEnabled) {
            dismissSuppressed = true;
            fadeOutAnimation.reset();
            popupView.clearAnimation();
            hidePopup();
            dismissSuppressed = false;
            popup.show();
            satellite.drawMode = SatelliteLayout.MODE_STICKY;
            scheduleAutoShow();
        }
    }

    /**
     * A full ring is made untouchable and faded with fadeOutAnimation; a sticky label fades with
     * satelliteFadeOut only when the SIP animation setting is also on; otherwise the popup is
     * hidden at once.
     */
    private void dismissSatellite() {
        if (satellite.drawMode == SatelliteLayout.MODE_FULL) {
            popup.setTouchable(false);
            popup.setOutsideTouchable(false);
            popup.update();
            popupShownAt = popup.showTime;

            if (animationsEnabled && popup.visible) {
                popupView.startAnimation(fadeOutAnimation);
            } else {
                hidePopup();
            }
        } else if (animationsEnabled && service.getSettings().getSipAnimation() && popup.visible) {
            redraw();
            popupView.startAnimation(satelliteFadeOut);
        } else {
            hidePopup();
        }
    }

    /**
     * Always drops a pending auto-show message; hides only when showing and not inside
     * showSatellite.
     */
    private void hidePopup() {
        autoCloseHandler.removeMessages(0);

        if (popup.isShowing() && !dismissSuppressed) {
            popup.hideSafely();
        }
    }

    /**
     * Acts only before the ring is full and when the popup is enabled; delay 0 switches at once,
     * otherwise message 0 is posted, replacing any earlier one.
     */
    private void scheduleAutoShow() {
        if ((satellite.drawMode != SatelliteLayout.MODE_FULL) && autoCloseEnabled) {
            if (autoCloseDelay == 0) {
                satellite.drawMode = SatelliteLayout.MODE_FULL;
                if (outsideTouchMode != 0) {
                    popup.setTouchable(true);
                    popup.setOutsideTouchable(true);
                }
                popup.update();
                redraw();
            } else {
                autoCloseHandler.removeMessages(0);
                autoCloseHandler.sendEmptyMessageDelayed(0, autoCloseDelay);
            }
        }
    }

    private void cancelAutoShow() {
        autoCloseHandler.removeMessages(0);
    }

    private void restartAutoShow() {
        cancelAutoShow();
        scheduleAutoShow();
    }

    private void redraw() {
        popupView.invalidate();
    }

    /**
     * Popup window for the ring; it places the square window around the ring centre and records
     * when it was shown.
     */
    private final class SatellitePopupWindow extends BasePopupWindow {
        /**
         * Set by show; read by the fade listener and onFire through popupShownAt.
         */
        private long showTime;
        /**
         * False after hideSafely; canShow returns it and show sets it back to true.
         */
        private boolean visible = true;

        /**
         * Window top-left relative to the keyboard view, before window location; SatelliteView
         * adds these to touch coordinates to map them back.
         */
        public int offsetX;
        public int offsetY;

        public SatellitePopupWindow(Context context) {
            super(context, 0, -1, 0);
            setBackgroundDrawable(null);
        }

        /**
         * Every dismiss ends the gesture first, so no key stays pressed behind a closed window.
         */
        @Override
        public void dismiss() {
            releasePressedKey();
            pressedKey = null;
            super.dismiss();
        }

        /**
         * When skipFade is set or the input view is hidden, the window is dismissed; otherwise it
         * stays open with its content invisible, and show makes the content visible again.
         */
        void hideSafely() {
            if (skipFade || !service.isInputViewShown()) {
                visible = false;
                dismiss();
            } else if (visible) {
                releasePressedKey();
                pressedKey = null;
                visible = false;
                popupView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected boolean canShow() {
            return visible;
        }

        @Override
        public boolean handleKeyDown(int keyCode, KeyEvent event) {
            // Back key: sends -5 and always consumes the event.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                sendKeyCode(-5);
                super.handleKeyDown(keyCode, event);
                return true;
            }

            return super.handleKeyDown(keyCode, event);
        }

        /**
         * Sizes the window to a square of side 2 * boundsRadius centred on the key centre or
         * anchorPoint, then converts that to window coordinates through the keyboard view's
         * location.
         */
        void show() {
            showTime = System.currentTimeMillis();
            setTouchable(false);
            setOutsideTouchable(false);
            View kv = keyboardView.view;
            setWidth(satellite.boundsRadius * 2);
            setHeight(satellite.boundsRadius * 2);

            if (anchorToKey) {
                offsetX = pressedKey.x + pressedKey.width / 2 - satellite.boundsRadius;
                offsetY = pressedKey.y + pressedKey.height / 2 + kv.getPaddingTop() - satellite.boundsRadius;
            } else {
                offsetX = anchorPoint.x - satellite.boundsRadius;
                offsetY = anchorPoint.y + kv.getPaddingTop() - satellite.boundsRadius;
            }

            int[] loc = new int[2];
            kv.getLocationInWindow(loc);
            int x = offsetX + loc[0];
            int y = offsetY + loc[1];

            // When the window would cross the left or right edge of the keyboard view, translateX
            // shifts the drawing to compensate; e.g. view width 1080, window width 300, x 900
            // gives 300 + 900 - 1080 = 120.
            if (x < 0) {
                popupView.translateX = x;
            } else if (getWidth() + x >= kv.getWidth()) {
                popupView.translateX = (getWidth() + x - kv.getWidth());
            } else {
                popupView.translateX = 0;
            }

            // Vertical shift from adjustForNavBar, applied in SatelliteView.draw.
            popupView.translateY = adjustForNavBar(y);

            // bottomInset goes to drawArcKey; on API N or later without a navigation bar it is
            // derived from how far the window's bottom passes the input view, e.g. height 300, y
            // 700, input view 900 gives overflow 100 and bottomInset 200.
            satellite.bottomInset = getHeight() - popupView.translateY;
            satellite.dirty = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DeviceUtils.getNavigationBarHeight(service) == 0;
            if (satellite.dirty) {
                int bottomInset = 0;
                if ((getHeight() + y) >= service.getViewManager().getInputViewHeight()) {
                    bottomInset = (getHeight() + y) - service.getViewManager().getInputViewHeight();
                }
                satellite.bottomInset = getHeight() - bottomInset;
            }

            // Restores content that hideSafely made invisible.
            if (!skipFade && popupView.getVisibility() != View.VISIBLE) {
                popupView.setVisibility(View.VISIBLE);
                popupView.invalidate();
            }

            // Moves an open window instead of showing it a second time.
            if (isShowing()) {
                update(x, y, getWidth(), getHeight());
            } else {
                showAtLocation(kv, 0, x, y);
            }

            if (!visible) {
                visible = true;
            }

            showPopupWindow(this);
        }

        /**
         * Returns how far the window's bottom passes the input view height, corrected by
         * CorrectMode and API level; negative y is returned as is and no overflow gives 0.
         */
        private int adjustForNavBar(int y) {
            if (y < 0)
                return y;

            int diff = (y + getHeight()) - service.getViewManager().getInputViewHeight();

            if (diff >= 0) {
                KeyboardSettings.CorrectMode mode = service.getSettings().getCorrectMode();

                // MODE_AUTO returns 0 on exactly API N and the raw overflow on API 22 or later; on
                // older versions it falls through to the navigation bar correction.
                if (mode == KeyboardSettings.CorrectMode.MODE_AUTO) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N)
                        return 0;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                        return diff;
                }

                // Example: y 700, height 300, input view 900 gives diff 100; with a 48 px
                // navigation bar on KitKat or later the result is 52, and it is clamped at 0.
                if ((mode == KeyboardSettings.CorrectMode.MODE_AUTO || mode == KeyboardSettings.CorrectMode.MODE_SMALL) && DeviceUtils.isKitKatOrLater()) {
                    diff -= DeviceUtils.getNavigationBarHeight(service);
                    if (diff <= 0) {
                        diff = 0;
                    }
                }

                // MODE_NONE on KitKat or later ignores the overflow.
                if (mode == KeyboardSettings.CorrectMode.MODE_NONE && DeviceUtils.isKitKatOrLater()) {
                    return 0;
                }

                return diff;
            }
            return 0;
        }
    }

    /**
     * Geometry and selection of the ring: five arc slots at 45 degree steps from left to right
     * over the top of the centre, plus a bottom slot that moves to the key's next page of five
     * flick codes.
     */
    private static final class SatelliteLayout {
        /**
         * Hit states are negative so they never clash with slot indexes; hitState holds 5 while
         * the bottom slot is touched.
         */
        private static final int HIT_STICKY = -1;
        private static final int HIT_MODE = -2;
        private static final int HIT_SELECTED = -3;
        private static final int HIT_OUTSIDE = -4;

        /**
         * drawMode values: MODE_HIDDEN draws nothing, MODE_STICKY only pendingText, MODE_FULL the
         * whole ring.
         */
        private static final int MODE_HIDDEN = 0;
        private static final int MODE_STICKY = 1;
        private static final int MODE_FULL = 2;

        /**
         * Per slot, the index into codes for its current page, or -1 when the slot is disabled.
         */
        private final int[] enabledSlots;
        private final CharSequence[] slotLabels;
        private final CharSequence[] slotSubLabels;

        private final String[] labelSet;
        private final Point[] positions;

        /**
         * Set once from gesture sensitivity: (150 - sensitivity) / 100, e.g. 50 gives 1.0 and 0
         * gives 1.5.
         */
        private final float scale;

        /**
         * Set by show on API N or later without a navigation bar; passed to drawArcKey.
         */
        private boolean dirty = false;
        private int bottomInset;

        /**
         * After loadPage, the page the bottom slot will switch to next, not the page shown in the
         * slots.
         */
        private int pageIndex;
        private int selectedIndex;
        private int hitState;
        private boolean mirrored;
        /**
         * Slot from the last update, or -1 when the finger was at the centre; drawStickyLabel
         * chooses where to draw from it.
         */
        private int lastHit = -1;
        private int radius;
        private int boundsRadius;
        private Point center = new Point();
        private FlickKey key;

        private int labelHalfSize;

        /**
         * Label of the last result built; drawStickyLabel shows it in MODE_STICKY.
         */
        private String pendingText = "";
        /**
         * stickyPending is set when the finger rests on a slot that isSlidableKey accepts;
         * stickyMode is set by the bottom slot for certain first codes and pages; in either case
         * buildResult maps the centre to fixed code indexes.
         */
        private boolean stickyMode;
        private boolean stickyPending;
        private int prevSelected;
        private int stickyIndex;

        /**
         * Both derived in configure from radius and labelHalfSize.
         */
        private int arcHalfSpan;
        private float arcAngle;

        int drawMode;

        private CharSequence[] labels;
        private int[] codes;
        private int[] groupIds;
        private CharSequence[] subLabels;

        private KeyboardSettings prefs;

        /**
         * Six slot points are allocated once and reset by configure and moveCenter.
         */
        SatelliteLayout(String[] labels) {
            this.positions = new Point[6];
            this.enabledSlots = new int[6];
            this.slotLabels = new CharSequence[6];
            this.slotSubLabels = new CharSequence[6];

            for (int i = 0; i < positions.length; i++) {
                positions[i] = new Point();
            }

            this.labelSet = labels;

            int sensitivity = BaseAtokInputMethodService.getInstance().getSettings().getGestureSensitivity();
            this.scale = (150 - sensitivity) / 100f;
            this.prefs = BaseAtokInputMethodService.getInstance().getSettings();
        }

        /**
         * Returns whether the state changed enough to need a redraw; down and up mark the first
         * and last touch of a gesture.
         */
        boolean updateSelection(int x, int y, boolean down, boolean up) {
            boolean changed = false;

            // 選択が変化したらtrue
            int distToCenter = distanceSquared(center, x, y);
            int i, delta, offset, bestSlot, bestScore = Integer.MAX_VALUE;

            // 3.0625 is 1.75 squared, so beyond 1.75 radii the finger counts as HIT_MODE; with
            // radius 100 the limit is a squared distance of 30625.
            if (distToCenter > this.radius * this.radius * 3.0625F) {
                // 中心からの距離が一定距離を超えていたら選択が外れたものとみなす
                if (this.hitState != HIT_MODE) {
                    this.hitState = HIT_MODE;
                    changed = true;
                }
            } else {
                bestSlot = -1;

                // タップ座標に一番近いシンボルを探す
                for (i = 0; i < 6; i++) {
                    if (this.enabledSlots[i] >= 0) {
                        delta = distanceSquared(positions[i], x, y);

                        // The bottom slot's squared distance is weighted by 2/3 and the selected
                        // slot's by 0.6, so both win ties against the other slots, e.g. 900
                        // becomes 600 or 540.
                        if (i >= 5) {
                            delta = delta * 2 / 3;
                        } else if (i == this.selectedIndex) {
                            delta = (int) (delta * 0.6F);
                        }

                        if (delta < bestScore) {
                            bestScore = delta;
                            bestSlot = i;
                        }
                    }
                }

                // 一番近いボタンが遠い場合は選択を外れたものとみなす
                if (distToCenter * 2 < bestScore) {
                    bestSlot = -1;
                }

                if (bestSlot == -1) {
                    // 選択状態が変化した場合は再描画を促す
                    offset = up ? HIT_OUTSIDE : HIT_STICKY;
                    changed = down || this.hitState != offset;
                    this.hitState = offset;

                    // In sticky states a press or release keeps HIT_STICKY so buildResult returns
                    // the sticky code, while a plain move clears selectedIndex.
                    if (this.stickyPending || this.stickyMode) {
                        if (down || up) {
                            this.hitState = HIT_STICKY;
                        } else {
                            this.selectedIndex = -1;
                        }
                    } else if (down) {
                        // 範囲外をタップした場合は選択中のボタンやモードを進める
                        advanceSlot();
                    }
                } else if (bestSlot >= 5) {
                    // The bottom slot pages only when hitState changes, so resting on it loads one
                    // page; on release it becomes HIT_OUTSIDE and pages nothing.
                    offset = up ? HIT_OUTSIDE : bestSlot;

                    if (this.hitState != offset) {
                        changed = true;
                        this.hitState = offset;

                        if (offset != HIT_OUTSIDE) {
                            // A pending slide is turned back into a normal selection of the slot
                            // it came from.
                            if (this.stickyPending) {
                                this.stickyPending = false;
                                this.selectedIndex = this.stickyIndex;
                            }

                            // For these first codes and the next-page values, the bottom slot
                            // enters stickyMode and remembers the current selection for the centre
                            // label.
                            if (this.codes[0] == 12354 && this.pageIndex == 3
                                    || (this.codes[0] == 12383 || this.codes[0] == 12399) && this.pageIndex == 1) {
                                this.stickyMode = true;
                                loadPage();
                                this.prevSelected = this.selectedIndex;
                            } else {
                                // シンボルの選択をリセット
                                if (this.stickyMode) {
                                    this.selectedIndex = this.prevSelected;
                                    this.stickyMode = false;
                                    this.prevSelected = -1;
                                }

                                loadPage();
                            }
                        }
                    }
                } else {
                    // An arc slot becomes the selection; if isSlidableKey accepts it, its index is
                    // kept so a later slide to the centre can commit its sticky code.
                    if (this.hitState != HIT_SELECTED) {
                        this.hitState = HIT_SELECTED;
                        changed = true;
                    }

                    // 選択中のシンボルが変化した場合は再描画を促す
                    if (this.selectedIndex != bestSlot) {
                        this.selectedIndex = bestSlot;
                        changed = true;
                    }

                    if (this.stickyMode) {
                        this.prevSelected = this.selectedIndex;
                    }

                    if (isSlidableKey(bestSlot)) {
                        this.stickyPending = true;
                        this.stickyIndex = bestSlot;
                    } else {
                        this.stickyPending = false;
                    }

                    // A press or release on an arc slot clears every sticky state, so only moves
                    // can set it.
                    if (down || up) {
                        this.stickyMode = false;
                        this.prevSelected = -1;
                        this.stickyPending = false;
                        this.stickyIndex = -1;
                    }
                }

                this.lastHit = bestSlot;
            }
            return changed;

        }

        /**
         * The key's first code decides: six values make every slot slidable, three others only the
         * listed slots.
         */
        boolean isSlidableKey(int index) {
            switch (this.codes[0]) {
                case 12354:
                case 12363:
                case 12373:
                case 12383:
                case 12399:
                case 12420:
                    return true;
                case 65288:
                    return index == 0 || index == 1;
                case 12431:
                    return index == 0 || index == 4;
                case 12289:
                    return index == 4;
            }
            return false;
        }

        private static int distanceSquared(Point p, int x, int y) {
            int dx = x - p.x;
            int dy = y - p.y;
            return dx * dx + dy * dy;
        }

        /**
         * Moves selectedIndex forward, loading the next page when it passes slot 4, until it
         * reaches an enabled slot whose groupIds entry matches the starting slot's; without
         * groupIds only the enabled check applies.
         */
        void advanceSlot() {
            int selected = this.enabledSlots[this.selectedIndex];
            int base = 0;
            int other = 0;
            int index;

            do {
                index = this.selectedIndex + 1;

                if (index >= 5) {
                    loadPage();
                    index = 0;
                }

                this.selectedIndex = index;

                // ボタンの連続性をチェック
                if (this.groupIds != null) {
                    int slot = this.enabledSlots[this.selectedIndex];

                    if (slot >= 0 && selected >= 0) {
                        base = this.groupIds[selected];
                        other = this.groupIds[slot];
                    }
                }
            } while (this.enabledSlots[index] < 0 || base != other);
        }

        /**
         * Moves pageIndex to the next page holding any non-zero code, wrapping to 0 past the end,
         * but fills slots 0 to 4 from the page that was current before the call; e.g. 15 codes:
         * configure shows codes 0 to 4 with pageIndex 1, the bottom slot then shows 5 to 9 with
         * pageIndex 2, then 10 to 14 with pageIndex 0.
         */
        private void loadPage() {
            int tmpPageIndex = pageIndex;

            outer:
            while (true) {
                this.pageIndex++;
                int start = this.pageIndex * 5;

                if (this.codes.length <= start) {
                    this.pageIndex = 0;
                    break;
                }

                for (int i = 0; i < 5; i++) {
                    if (this.codes[i + start] != 0)
                        break outer;
                }
            }

            int base = tmpPageIndex * 5;

            for (int i = 0; i < 5; i++) {
                int ofs = i + base;

                if (ofs >= this.labels.length) {
                    this.slotLabels[i] = null;
                    this.enabledSlots[i] = -1;
                    this.slotSubLabels[i] = null;
                } else {
                    this.slotLabels[i] = this.labels[ofs];
                    // A zero code disables its slot while its label is still stored.
                    this.enabledSlots[i] = this.codes[ofs] == 0 ? -1 : ofs;
                    if (subLabels != null && ofs < subLabels.length) {
                        slotSubLabels[i] = subLabels[ofs];
                    } else {
                        slotSubLabels[i] = null;
                    }
                }
            }

            // Bit 8 of edgeFlags disables the bottom slot.
            if ((this.key.edgeFlags & 8) != 0) {
                this.enabledSlots[5] = -1;
            }

            // The bottom slot is labelled for the page it will load next.
            this.slotLabels[5] = this.labelSet[this.pageIndex];

            // If the selected slot became disabled, the highest enabled slot among 0 to 4 is
            // chosen, or 0 when none is enabled.
            if (this.enabledSlots[this.selectedIndex] < 0) {
                this.selectedIndex = 0;

                for (int i = 0; i < 5; i++) {
                    if (this.enabledSlots[i] >= 0) {
                        this.selectedIndex = i;
                    }
                }
            }
        }

        /**
         * Precedence: stickyMode at the centre, then stickyPending at the centre, then HIT_OUTSIDE
         * as EMPTY, else the selected slot's code; each non-empty path also sets pendingText.
         */
        CyclicCharSet buildResult() {
            CyclicCharSet result;

            if (this.stickyMode && this.hitState == HIT_STICKY) {
                // These fixed indexes into labels and codes need the key's flick arrays to be at
                // least that long.
                if (this.codes[0] == 12354) {
                    this.pendingText = this.labels[22].toString();
                    return new CyclicCharSet(this.codes, groupIds, 22);
                }

                if (this.codes[0] == 12383) {
                    this.pendingText = this.labels[17].toString();
                    return new CyclicCharSet(this.codes, groupIds, 17);
                }

                if (this.codes[0] == 12399) {
                    this.pendingText = this.labels[this.prevSelected + 10].toString();
                    return new CyclicCharSet(this.codes, groupIds, this.prevSelected + 10);
                }
            }

            if (this.stickyPending && this.hitState == HIT_STICKY) {
                if (this.codes[0] == 12354) {
                    this.pendingText = this.labels[this.stickyIndex + 15].toString();
                    return new CyclicCharSet(this.codes, groupIds, this.stickyIndex + 15);
                }

                if (this.codes[0] == 12363 || this.codes[0] == 12373
                        || this.codes[0] == 12383 || this.codes[0] == 12399) {
                    this.pendingText = this.labels[this.stickyIndex + 5].toString();
                    return new CyclicCharSet(this.codes, groupIds, this.stickyIndex + 5);
                }

                if (this.codes[0] == 12420) {
                    this.pendingText = this.labels[this.stickyIndex + 15].toString();
                    return new CyclicCharSet(this.codes, groupIds, this.stickyIndex + 15);
                }

                if (this.codes[0] == 12431) {
                    // For this key the two slidable slots 0 and 4 map to fixed indexes 3 and 9
                    // instead of an offset.
                    if (stickyIndex == 0) {
                        this.pendingText = "\u308E";
                        return new CyclicCharSet(this.codes, groupIds, 3);
                    } else {
                        this.pendingText = "\uFF5E";
                        return new CyclicCharSet(this.codes, groupIds, 9);
                    }
                }

                if (this.codes[0] == 12289) {
                    this.pendingText = "…";
                    return new CyclicCharSet(this.codes, groupIds, 9);
                }

                if (this.codes[0] == 65288) {
                    if (stickyIndex == 0) {
                        this.pendingText = "「";
                        return new CyclicCharSet(this.codes, groupIds, 5);
                    } else {
                        this.pendingText = "」";
                        return new CyclicCharSet(this.codes, groupIds, 6);
                    }
                }
            }

            if (this.hitState == HIT_OUTSIDE) {
                result = CyclicCharSet.EMPTY;
            } else {
                this.pendingText = this.slotLabels[this.selectedIndex].toString();
                result = new CyclicCharSet(this.codes, groupIds, this.enabledSlots[this.selectedIndex]);
            }

            return result;
        }

        /**
         * Lays out the ring around the touch point for this key and resets all per-gesture state
         * before loading the first page.
         */
        private void configure(FlickKey key, BaseAtokKeyboard kbd, boolean useAltLayout, Point touch) {
            this.mirrored = useAltLayout;
            this.key = key;
            // Example: width 100, height 120, scale 1.0 gives min(110, 200) = 110.
            this.radius = (int) (Math.min(key.width * 11 / 10, key.height * 5 / 3) * this.scale);

            // Window radius is 1.5 times the ring radius, or 1.4 times for the alternate layout on
            // a light theme, e.g. 165 or 154 for radius 110.
            if (prefs.getTheme().isDarkTheme()) {
                this.boundsRadius = this.radius * 15 / 10;
            } else if (mirrored) {
                this.boundsRadius = this.radius * 14 / 10;
            } else {
                this.boundsRadius = this.radius * 15 / 10;
            }

            int centerX = touch.x;
            int centerY = touch.y;

            float angle = (float) Math.PI;
            Point[] slots = this.positions;

            // Angles start at pi and drop by pi/4 (0.7853982), giving left, upper left, top, upper
            // right and right; sine is subtracted because screen y grows downward.
            for (int i = 0; i < 5; i++) {
                int dx = (int) (centerX + (double) this.radius * Math.cos((double) angle));
                int dy = centerY - (int) (this.radius * Math.sin((double) angle));
                slots[i].set(dx, dy);
                angle -= 0.7853982F;
            }

            // The bottom slot sits below the centre by half of radius plus key height, and is
            // enabled only when the key has more than five codes.
            slots[5].set(centerX, centerY + (this.radius + key.height) / 2);
            this.enabledSlots[5] = key.flickCodes.length > 5 ? 0 : -1;
            this.center.set(centerX, centerY);
            this.pageIndex = 0;
            this.labels = key.flickLabels;
            this.codes = key.flickCodes;
            this.groupIds = key.toggleGroups;
            this.subLabels = key.subLabels;
            this.selectedIndex = 0;
            this.hitState = HIT_STICKY;
            this.stickyMode = false;
            this.prevSelected = -1;
            this.lastHit = -1;
            this.stickyPending = false;
            // Example with radius 110: labelHalfSize 41, arcHalfSpan sqrt(12100 - 1681) = 102,
            // arcAngle 23 * 2 - 2 = 44 degrees.
            this.labelHalfSize = this.radius * 3 / 8;
            this.arcHalfSpan = (int) Math.sqrt((double) (this.radius * this.radius - this.labelHalfSize * this.labelHalfSize));
            this.arcAngle = (int) Math.toDegrees(Math.asin((double) this.labelHalfSize / this.arcHalfSpan)) * 2 - 2;
            // Must run last because it reads codes, labels, key and selectedIndex set above.
            this.loadPage();
        }

        /**
         * Shifts all six slots and the centre by the same offset, so the ring keeps its shape.
         */
        private void moveCenter(Point newCenter) {
            int ox = newCenter.x - this.center.x;
            int oy = newCenter.y - this.center.y;

            for (int i = 0; i < 6; i++) {
                positions[i].offset(ox, oy);
            }

            this.center.set(newCenter.x, newCenter.y);

        }

        /**
         * Translates the canvas so the ring centre lands at (boundsRadius, boundsRadius) in the
         * window, draws for the current mode, then undoes the translation.
         */
        public void draw2(Canvas canvas, KeyPainter painter) {
            int ofsX = this.center.x - this.boundsRadius;
            int ofsY = this.center.y - this.boundsRadius;

            canvas.translate(-ofsX, -ofsY);

            if (this.drawMode == MODE_FULL) {
                this.drawSatellites(canvas, painter);
            } else if (this.drawMode == MODE_STICKY) {
                this.drawStickyLabel(canvas, painter);
            }

            canvas.translate(ofsX, ofsY);
        }

        /**
         * Draws the background circle, then each enabled slot from 5 down to 0 with highlighting
         * for the selected or hit slot, then the centre label.
         */
        private void drawSatellites(Canvas canvas, KeyPainter painter) {
            int selected = this.selectedIndex;
            int hit = this.hitState;
            int r1 = this.radius + this.labelHalfSize;
            ThemeBase theme = prefs.getTheme();

            if (theme.isDarkTheme()) {
                painter.fillCircle(canvas, center.x, center.y, boundsRadius, theme.menuBorderColor);
            } else {
                if (!mirrored) {
                    painter.fillCircle(canvas, center.x, center.y, boundsRadius, Color.argb(100, 0, 0, 0));
                }
            }

            CharSequence[] slotLabels = this.slotLabels;
            CharSequence[] slotSubLabels = this.slotSubLabels;
            int n = this.positions.length;
            int x0 = this.center.x;
            int y0 = this.center.y;
            int hhs = this.labelHalfSize;

            for (int i = n - 1; i >= 0; i--) {
                if (this.enabledSlots[i] >= 0) {
                    int slop;
                    Point pt = this.positions[i];
                    // Arc direction in degrees: slot 0 at 180, slot 4 at 360.
                    float ang = (float) (i * 45 + 180);
                    int y;
                    int y1;

                    // Side slots span their point up and down by labelHalfSize, upper slots run
                    // from above their point to the centre line, and the bottom slot runs from the
                    // centre down r1.
                    switch (i) {
                        case 0:
                        case 4:
                            y = pt.y - hhs;
                            y1 = pt.y + hhs;
                            break;
                        case 1:
                        case 2:
                        case 3:
                            y1 = y0;
                            y = pt.y - hhs;
                            break;
                        default:
                            y1 = y0 + r1;
                            y = y0;
                            break;
                    }

                    slop = pt.y;
                    int x = pt.x;

                    if (i == 1) {
                        ++x;
                    }

                    // Each slot is drawn once, in plain form or highlighted: arc slots as shape,
                    // arc and label, the bottom slot as a 90 degree arc carrying its label.
                    if (selected != i && hit != i) {
                        if (i < 5) {
                            painter.drawKeyLabels(canvas, x, slop, hhs, y, y1, "", "", i, false, true);
                            painter.drawArcKey(canvas, x0, y0, this.arcHalfSpan, this.bottomInset, ang, this.arcAngle, y, y1, "", false, boundsRadius, dirty);

                            painter.drawKeyLabels(canvas, x, slop, hhs - 1, y, y1, slotLabels[i], slotSubLabels[i], i, false, false);
                        } else {
                            painter.drawArcKey(canvas, x0, y0, r1, this.bottomInset, 90, 90, y, y1, slotLabels[i], false, boundsRadius, dirty);
                        }
                    }

                    if (selected == i || hit == i) {
                        if (i < 5) {
                            painter.drawKeyLabels(canvas, x, slop, hhs, y, y1, "", "", i, true, true);
                            painter.drawArcKey(canvas, x0, y0, this.arcHalfSpan, this.bottomInset, ang, this.arcAngle, y, y1, "", true, boundsRadius, dirty);
                            painter.drawKeyLabels(canvas, x, slop, hhs - 1, y, y1, slotLabels[i], slotSubLabels[i], i, true, false);
                        } else {
                            painter.drawArcKey(canvas, x0, y0, r1, this.bottomInset, 90, 90, y, y1, slotLabels[i], true, boundsRadius, dirty);
                        }
                    }
                }
            }

            String label = "";

            // The centre label uses the same fixed indexes as buildResult, so it shows what a
            // release at the centre commits; the stickyPending cases are limited to pageIndex 3 or
            // 1.
            if (this.stickyMode) {
                if (this.codes[0] == 12354) {
                    label = this.labels[22].toString();
                }

                if (codes[0] == 12383) {
                    label = this.labels[17].toString();
                }

                if (codes[0] == 12399) {
                    label = this.labels[this.prevSelected + 10].toString();
                }
            }

            if (this.stickyPending) {
                int code = this.codes[0];

                if (this.pageIndex == 3) {
                    if (code == 12354 && this.pageIndex == 3) {
                        label = this.labels[this.stickyIndex + 15].toString();
                    } else if (code == 12420) {
                        label = this.labels[this.stickyIndex + 15].toString();
                    }
                } else if (this.pageIndex == 1) {
                    if (code == 12363 || code == 12373 || code == 12383 || code == 12399) {
                        label = this.labels[this.stickyIndex + 5].toString();
                    } else if (code == 12431) {
                        label = stickyIndex == 0 ? "\u308E" : "\uFF5E";
                    } else if (code == 12289) {
                        label = "…";
                    } else if (code == 65288) {
                        label = stickyIndex == 0 ? "「" : "」";
                    }
                }
            }

            // The centre is highlighted while hitState is HIT_STICKY.
            painter.drawKeyLabels(canvas, x0, y0, hhs, y0 - hhs, y0 + hhs, label, "", 5, hit == HIT_STICKY, true);
        }

        /**
         * In MODE_STICKY only pendingText is drawn, at the centre, the bottom slot or the selected
         * slot depending on lastHit.
         */
        private void drawStickyLabel(Canvas canvas, KeyPainter painter) {
            int hhs = this.labelHalfSize;
            String text = this.pendingText;

            if (this.lastHit == HIT_STICKY) {
                int x = this.center.x;
                int y = this.center.y;
                painter.drawKeyLabels(canvas, x, y, hhs, y - hhs, y + hhs, text, "", 5, true, false);
            } else if (this.lastHit >= 5) {
                Point pos = this.positions[5];
                int x = pos.x;
                int y = pos.y;
                painter.drawKeyLabels(canvas, x, y, hhs, y - hhs, y + hhs, text, "", -1, true, false);
            } else {
                Point pos = this.positions[this.selectedIndex];
                int x = pos.x;
                int y = pos.y;
                painter.drawKeyLabels(canvas, x, y, hhs, y - hhs, y + hhs, text, "", -1, true, false);
            }
        }
    }

    private final class SatelliteView extends View {
        /**
         * Set by SatellitePopupWindow.show so the ring stays in place when the window is pushed
         * inside the keyboard edges.
         */
        private int translateX;
        private int translateY;
        private KeyPainter painter;

        public SatelliteView(Context context) {
            super(context);
            // Replaced by onDetached in the outer class.
            painter = keyboardView.view.getPainter().createDrawer();
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.translate(translateX, translateY);
            satellite.draw2(canvas, painter);
            canvas.translate(-translateX, -translateY);
        }

        /**
         * Turns touches on the popup into keyboard events, mapping popup coordinates back to the
         * keyboard view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            boolean result;

            // DOWN, UP, MOVE, CANCEL and OUTSIDE pass on; only DOWN, MOVE and UP are sent to the
            // gesture handlers.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                default:
                    return false;
            }

            // Undoes the window offset and the draw translation, and adds the keyboard view's
            // vertical correction.
            int x = (int) e.getX() + popup.offsetX - translateX;
            int y = (int) (e.getY() + popup.offsetY - translateY + keyboardView.view.getVerticalCorrection());

            FlickKey key = pressedKey;

            // Before the ring is full, the key under the finger is used, so a touch elsewhere can
            // end this gesture and start another.
            if (satellite.drawMode != SatelliteLayout.MODE_FULL) {
                key = keyboardView.view.getAtokKeyboard().getKeyAt(x, y);
            }

            if (popup.isShowing()) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onPress(key, x, y, null);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onDrag(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        onRelease(key, x, y);
                        break;
                }

                // Once the gesture has ended, the event goes on to the keyboard view with the
                // mapped coordinates, so the touch continues there.
                if (pressedKey == null) {
                    e.setLocation(x, y);
                    keyboardView.view.onTouchEvent(e);
                }

                result = true;
            } else {
                result = false;
            }

            return result;
        }

        /**
         * If detaching removed the running animation, it is started again so the fade continues.
         */
        @Override
        protected void onDetachedFromWindow() {
            Animation anim = getAnimation();
            super.onDetachedFromWindow();

            if (anim != null && anim != this.getAnimation()) {
                startAnimation(anim);
            }
        }
    }
}
