/*
 * Turns raw touch events into down, show-press, long-press, scroll, fling and single-tap callbacks
 * on a GestureDetector listener, with a configurable slop that can be tested per axis.
 * onTouchEvent feeds every event to a velocity tracker and keeps a copy of the down event. Timed
 * handler messages deliver show-press and long-press; they are cancelled when scrolling starts, on
 * up or cancel, and on a new down. A long press suppresses later scrolling and the up callbacks,
 * and up or cancel releases the tracker and resets the state.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.taltero.mobile.core.keyboard.PointerCompat;

public final class GestureTracker {

    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

    private static final int MSG_LONG_PRESS = 1;

    private static final int MSG_SHOW_PRESS = 2;

    private final GestureDetector.OnGestureListener listener;

    private final int minFlingVelocity;

    private final int maxFlingVelocity;

    /**
     * The system touch slop squared, kept as the floor for slopSquared.
     */
    private final int touchSlopSquared;

    /**
     * Squared distance the finger must move from the down point before scrolling starts; comparing
     * squared offsets avoids a square root.
     */
    private int slopSquared;

    /**
     * lockAxis tests each axis alone against the slop instead of the straight-line distance.
     * keepAnchor moves the scroll-delta reference point along with the finger before scrolling
     * starts.
     */
    private boolean lockAxis;
    private boolean keepAnchor;
    private MotionEvent downEvent;
    private VelocityTracker velocityTracker;
    private float lastX;
    private float lastY;
    private boolean longPressed;
    private boolean scrolling;
    private boolean longPressEnabled = true;

    /**
     * Runs on the looper of the thread that creates the tracker and passes the stored down event
     * to both callbacks.
     */
    private final Handler gestureHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_SHOW_PRESS:
                    listener.onShowPress(downEvent);
                    break;

                case MSG_LONG_PRESS:
                    // With long press disabled the timer still fires but sets nothing, so the
                    // gesture can still become a scroll or a tap.
                    if (longPressEnabled) {

                        longPressed = true;
                        listener.onLongPress(downEvent);

                    }
                    break;

                default:
                    break;

            }
        }

    };

    public GestureTracker(Context context, GestureDetector.OnGestureListener listener) {

        this.listener = listener;

        final ViewConfiguration conf = ViewConfiguration.get(context);
        final int scaledTouchSlop = conf.getScaledTouchSlop();

        touchSlopSquared = scaledTouchSlop * scaledTouchSlop;
        slopSquared = touchSlopSquared;
        minFlingVelocity = conf.getScaledMinimumFlingVelocity();
        maxFlingVelocity = conf.getScaledMaximumFlingVelocity();

    }

    /**
     * Example: a gestureSlop of 10 gives 100; if the system slop is 16 (256 squared), 256 is used.
     * directional and asymmetric set lockAxis and keepAnchor.
     */
    public void configure(float gestureSlop, boolean directional, boolean asymmetric) {

        // the slop is never smaller than the system touch slop
        slopSquared = Math.max(touchSlopSquared, (int) (gestureSlop * gestureSlop));

        lockAxis = directional;
        keepAnchor = asymmetric;

    }

    /**
     * Gives the effective slop in pixels, for example 16 from a stored 256.
     */
    public float getTouchSlop() {
        return (float)Math.sqrt(slopSquared);
    }

    public void setLongPressEnabled(boolean longPressEnabled) {
        this.longPressEnabled = longPressEnabled;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * Returns whether the listener handled the event. Down and tap results are ORed in, while a
     * scroll or fling result replaces the value.
     */
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        final float y = ev.getY();
        final float x = ev.getX();

        boolean handled = false;

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(ev);

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                cancelPendingMessages();

                if (downEvent != null) {
                    downEvent.recycle();
                }

                // Keeps its own copy because the passed event is reused after this call; the
                // previous copy is recycled first.
                downEvent = MotionEvent.obtain(ev);

                final long downTime = downEvent.getDownTime();

                // Both timers count from the event's down time, not the current clock: show-press
                // after the tap timeout, and long press after the tap timeout plus the long-press
                // timeout.
                gestureHandler.sendEmptyMessageAtTime(MSG_SHOW_PRESS,
                    downTime + TAP_TIMEOUT);
                gestureHandler.sendEmptyMessageAtTime(MSG_LONG_PRESS,
                    downTime + TAP_TIMEOUT + LONG_PRESS_TIMEOUT);

                lastX = x;
                lastY = y;
                scrolling = false;
                longPressed = false;

                handled |= listener.onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored after a long press or while more than one pointer is down.
                if (!longPressed && PointerCompat.getPointerCount(ev) <= 1) {

                    // Deltas are previous minus current, so a move to the right gives a negative
                    // dx.
                    final float dx = lastX - x;
                    final float dy = lastY - y;

                    if (scrolling) {

                        // Sub-pixel moves are held back and add up against the unchanged last
                        // point until one axis reaches a full pixel.
                        if ((Math.abs(dx) >= 1) || (Math.abs(dy) >= 1)) {
                            lastX = x;
                            lastY = y;
                            handled = listener.onScroll(
                                    downEvent,
                                    ev,
                                    dx,
                                    dy);
                        }

                    } else {

                        final float dxs = x - downEvent.getX();
                        final float dys = y - downEvent.getY();

                        boolean shouldScroll = false;

                        // Example with slopSquared 256: a move of (12, 12) gives 144 per axis,
                        // which does not start a scroll in axis-locked mode, while the combined
                        // 288 does start one in the default mode.
                        if (lockAxis) {
                            shouldScroll = (dxs * dxs) > slopSquared
                                            || (dys * dys) > slopSquared;
                        } else {
                            shouldScroll = (dxs * dxs) + (dys * dys)
                                            > slopSquared;
                        }

                        if (shouldScroll) {
                            lastX = x;
                            lastY = y;
                            scrolling = true;
                            // Pending press messages are dropped, so no long press can follow once
                            // scrolling starts.
                            cancelPendingMessages();
                            // The first step is measured from lastX and lastY. That is the down
                            // point, so the whole slop distance is included, unless keepAnchor has
                            // moved it, in which case only the latest step counts.
                            handled = listener.onScroll(
                                    downEvent,
                                    ev,
                                    dx,
                                    dy);
                        } else if (keepAnchor) {

                            lastX = x;
                            lastY = y;

                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:

                if (!longPressed) {
                    if (scrolling) {

                        // Velocity is in pixels per second, capped at the system maximum. A fling
                        // needs either axis above the system minimum; otherwise the up ends the
                        // scroll with no callback.
                        velocityTracker.computeCurrentVelocity(1000,
                                maxFlingVelocity);

                        final float velocityX = velocityTracker.getXVelocity();
                        final float velocityY = velocityTracker.getYVelocity();

                        if ((Math.abs(velocityY) > minFlingVelocity)
                                || (Math.abs(velocityX) > minFlingVelocity)) {

                            handled = listener.onFling(downEvent,
                                    ev,
                                    velocityX,
                                    velocityY);
                        }
                    } else {

                        // A tap released before the tap timeout still gets onShowPress first,
                        // because its message is still queued until resetState.
                        if (gestureHandler.hasMessages(MSG_SHOW_PRESS)) {
                            listener.onShowPress(downEvent);
                        }
                        handled |= listener.onSingleTapUp(ev);

                    }
                }

                resetState();
                break;
            // Cancel resets the state without any callback.
            case MotionEvent.ACTION_CANCEL:
                resetState();
                break;
            default:
                break;
        }

        return handled;

    }

    private void resetState() {
        cancelPendingMessages();
        releaseVelocityTracker();
        scrolling = false;
        longPressed = false;
    }

    private void cancelPendingMessages() {
        gestureHandler.removeMessages(MSG_LONG_PRESS);
        gestureHandler.removeMessages(MSG_SHOW_PRESS);
    }

    private void releaseVelocityTracker() {

        if (velocityTracker != null) {

            velocityTracker.recycle();
            velocityTracker = null;

        }

    }
}
