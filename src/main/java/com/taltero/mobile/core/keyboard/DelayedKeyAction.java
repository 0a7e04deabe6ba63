package com.taltero.mobile.core.keyboard;

import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.CyclicCharSet;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public class DelayedKeyAction {

	private final KeyboardActionHandler listener;

	private final long delayMillis;

	/**
	 * 遅延実行用のハンドラー
	 */
	private Handler delayHandler;

	/**
	 * Constructor
	 */
	public DelayedKeyAction(KeyboardActionHandler listener, long delayMillis) {
		this.listener = listener;
		this.delayMillis = delayMillis;
	}

	/**
	 * Returns true if set to pass through.
	 */
	private boolean isImmediate() {
		// A negative delay is neither immediate nor scheduled, so start then does nothing.
		return delayMillis == 0;
	}

	/**
	 * called after the delay time from a key press.
	 */
	protected void onFire() {
		listener.sendKeyCode(-51);
	}

	/**
	 * Starts the process. If the delay time is 0, {@link #onFire()} will be
	 * executed immediately.
	 */
	final void start() {
		// Drops any earlier pending fire, so at most one is queued.
		if (delayHandler != null) {
			delayHandler.removeMessages(0);
		}
		if (delayMillis == 0) {
			onFire();
		} else if (delayMillis > 0) {
			delayHandler = new Handler(){
				@Override
				public final void handleMessage(Message msg) {
					// Fires only while the action is still pending, then clears it so
					// cancelPending reports nothing pending.
					if (delayHandler != null) {
						onFire();
						delayHandler = null;
					}
				}
			};
			Message message = new Message();
			message.what = 0;
			delayHandler.sendMessageDelayed(message, delayMillis);
		}
	}

	/**
	 * Cancels a pending action. Returns true if one was pending.
	 */
	final boolean cancelPending() {
		boolean isPendingVisible = false;
		if (delayHandler != null) {
			delayHandler.removeMessages(0);
			delayHandler = null;
			isPendingVisible = true;
		}
		return isPendingVisible;
	}

	/**
	 * Handles a key input.
	 */
	void handlePress(CyclicCharSet set, boolean terminal) {
		final BaseAtokInputMethodService ims = BaseAtokInputMethodService.getInstance();
		// With this setting the commit always uses false, and a terminal key sends -51 at once
		// instead of waiting.
		if (ims.getSettings().getOldDigitsWorkaround()) {
			listener.sendCommit(set, false);
			if (terminal) {
				listener.sendKeyCode(-51);
			} else {
				start();
			}
		} else {
			// Terminal keys and a zero delay commit with true and schedule nothing.
			if (terminal || isImmediate()) {
				listener.sendCommit(set, true);
			} else {
				listener.sendCommit(set, false);
				start();
			}
		}
	}

}
