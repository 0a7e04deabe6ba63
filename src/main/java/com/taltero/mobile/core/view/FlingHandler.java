/*
 * Drives a decaying fling as a chain of messages sent every 30 ms. On each message, every axis
 * with a speed of at least 50 moves the callback by 0.03 times its negated velocity and then keeps
 * 92.5% of its speed. The chain ends once both axes fall below 50. Velocities add up across
 * startFling calls; stopFling zeroes them, which stops the chain at its next message.
 */
package com.taltero.mobile.core.view;

import android.os.Handler;
import android.os.Message;

public final class FlingHandler extends Handler {

    private final ScrollbarTheme callback;
    private float velocityX;
    private float velocityY;

    public FlingHandler(final ScrollbarTheme scroll) {
        this.callback = scroll;
    }

    public void startFling(final float vx, final float vy) {
        velocityX += vx;
        velocityY += vy;
        Message msg = new Message();
        this.sendMessageDelayed(msg, 30);
    }

    public void stopFling() {
        velocityY = velocityX = 0;
    }

    @Override
    public final void handleMessage(final Message msg) {
        if (Math.abs(velocityX) < 50) {
            velocityX = 0;
        } else {
            final float dx = 0.030000001f * -velocityX;
            callback.isTouchOnScrollbar(dx, 0);
            velocityX *= 0.925f;
        }
        if (Math.abs(velocityY) < 50) {
            velocityY = 0;
        } else {
            final float dy = 0.030000001f * -velocityY;
            callback.isTouchOnScrollbar(0, dy);
            velocityY *= 0.925f;
        }
        if ((velocityX != 0) || (velocityY != 0)) {
            Message reMsg = new Message();
            this.sendMessageDelayed(reMsg, 30);
        }
    }

}
