/*
 * Turns raw keyboard touch events into key actions sent to a KeyboardActionHandler. handleTouch
 * resolves the key under the pointer into keyTracker and feeds the event to a GestureDetector,
 * whose callbacks on this object handle press, scroll, fling and long press. It then handles
 * preview, key moves and release by action type. Key repeat is a self-rescheduling loop through
 * RepeatTimer and repeatKey, throttled by pressTime. previousKey, downKey, scrolled and enabled
 * carry across events until reset clears them.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

/**
 * Touch Event Handler for a Keyboard
 */
final class KeyTouchHandler implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

	/** GestureDetector */
	private final GestureDetector gestureDetector;

	/** true if gesture scrolling is detected. */
	private boolean scrolled;

	/**
	 * Key under the pointer at the previously handled event; a difference from the current key
	 * means the finger moved onto another key.
	 */
	private FlickKey previousKey;
	/**
	 * Key that received onDown. It is cleared on release or when the finger leaves it, which stops
	 * repeat and release-time repeat input.
	 */
	private FlickKey downKey;

	private final TouchEventInfo keyTracker = new TouchEventInfo();


	/**
	 * Set only while the gesture detector processes an event, so that onDown can pass it to
	 * onPress; null at all other times.
	 */
	private TouchEventInfo.TouchEventInfoList touchInfo;

	/** KeyboardView */
	private AtokKeyboardView keyboardView;

	private KeyboardActionHandler listener;

	/**
	 * Captured after the gesture detector runs, so gesture callbacks fired during an event see the
	 * value from the previous event.
	 */
	private boolean enabled;

	/**
	 * Baseline for repeat throttling. onDown pushes it 350 ms into the future so that the first
	 * repeat waits longer.
	 */
	private long pressTime = 0;

	private final RepeatTimer repeatTimer = new RepeatTimer();

	/** Handler for preview display timer */
	private final Handler previewHandler;

	/**
	 * Constructor
	 */
	KeyTouchHandler(Context context) {
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setIsLongpressEnabled(true);
		gestureDetector.setOnDoubleTapListener(this);

		// Message 1 shows the preview for whatever key is tracked when it fires; it is used to
		// delay the preview on symbol keyboards.
		previewHandler = new Handler(){
			@Override
			public final void handleMessage(Message msg) {
				keyboardView.setKeyPreview(enabled ? keyTracker.getHitKey(): null);
			}
		};
	}


	public void setListener(KeyboardActionHandler listener) {
		this.listener = listener;
	}


	/**
	 * One-shot timer whose message calls repeatKey. Because repeatKey schedules the timer again,
	 * this forms a loop that ends when handleTouch cancels it or repeatKey declines to continue.
	 */
	public class RepeatTimer {
		private final Handler handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				repeatKey();
			}
		};

		final void schedule(long delay) {
			handler.sendMessageDelayed(new Message(), delay);
		}

		final void cancelScheduled() {
			handler.removeMessages(0);
		}
	}


	/**
	 * check gesture or touch event.
	 */
	public void handleTouch(AtokKeyboardView keyboardView, MotionEvent me, int touchX, int touchY, int eventX, int eventY, TouchEventInfo.TouchEventInfoList touchInfo) {

		// Each incoming event cancels the pending repeat. The repeat goes on only because a move
		// that stays on the down key calls repeatKey, which reschedules.
		repeatTimer.cancelScheduled();

		final BaseAtokInputMethodService ims = BaseAtokInputMethodService.getInstance();
		if (!ims.isInputViewShown()) {
			return;
		}

		final int action = me.getAction() & MotionEvent.ACTION_MASK;
		final boolean isDown = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
		// Only down events, or events that belong to a gesture the tracker is still following, are
		// processed.
		if (isDown || keyTracker.isActive()) {

			FlickKey atokKey = keyboardView.getAtokKeyboard().getKeyAt(eventX, eventY);
			// A press just above the top row (negative y) is mapped to the key at y=0 in the same
			// column.
			if (atokKey == null && eventY < 0 && isDown) {
				atokKey = keyboardView.getAtokKeyboard().getKeyAt(eventX, 0);
			}

			// Returns before the tracker is updated, so the ignored pointer does not disturb the
			// key being tracked.
			if (isDown && PointerCompat.isMultiTouch(me) && !listener.isSticky(atokKey)) {
				// Ignore non-sticky keys when multi-touched
				return ;
			}

			keyTracker.set(atokKey, eventX, eventY);
			if (isDown) {
				keyTracker.setPointerId(touchY);
			}

			this.touchInfo = touchInfo;

			// A pointer-down is temporarily rewritten as ACTION_DOWN, keeping its pointer bits, so
			// that the detector starts a new gesture and calls onDown. The original action is
			// restored afterwards for the caller.
			if (action != MotionEvent.ACTION_POINTER_DOWN) {
				gestureDetector.onTouchEvent(me);
			} else {
				int oldAction = me.getAction();
				me.setAction((oldAction & ~MotionEvent.ACTION_MASK) | MotionEvent.ACTION_DOWN);
				gestureDetector.onTouchEvent(me);
				me.setAction(oldAction);
			}
			this.touchInfo = null;

			enabled = keyboardView.isEnabled();
			this.keyboardView = keyboardView;
			final boolean isSymbol = keyboardView.isSymbolKeyboard();

			switch (action) {
				case MotionEvent.ACTION_DOWN :
				case MotionEvent.ACTION_POINTER_DOWN : {
					// A new press clears any earlier scroll so that it does not suppress input for
					// this key.
					scrolled = false;
					if (isSymbol) {
						// プレビュー表示を 100 msec 遅延
						previewHandler.removeMessages(1);
						// If a scroll starts within 100 ms, onScroll removes this message and no
						// preview appears.
						previewHandler.sendEmptyMessageDelayed(1, 100);
					} else {
						keyboardView.setKeyPreview(enabled ? atokKey : null);
					}
					break;
				}
				case MotionEvent.ACTION_UP :
				case MotionEvent.ACTION_POINTER_UP : {
					previewHandler.removeMessages(1);
					// A release on a key different from the last event's key is first handled as a
					// move, so the listener sees the key change before the release.
					if (atokKey != previousKey) {
						// Handle the key change before the release
						handleKeyMove(me, touchX, eventX, eventY);
					}
					handleKeyUp(me, touchX, eventX, eventY);
					keyboardView.setKeyPreview(null);
					keyTracker.reset();
					break;
				}
				case MotionEvent.ACTION_MOVE : {
					// Once a symbol keyboard has scrolled, further moves in that gesture are
					// ignored.
					if (isSymbol && scrolled) {
						break;
					}
					handleKeyMove(me, touchX, eventX, eventY);
					// The preview changes only when the key changes and no delayed preview is
					// still pending.
					if (previousKey != atokKey && !previewHandler.hasMessages(1)) {
						keyboardView.setKeyPreview(enabled && !scrolled && (!PointerCompat.isMultiTouch(me) || listener.isSticky(atokKey)) ? atokKey : null);
					}
					break;
				}
				// Any other action, such as ACTION_CANCEL, drops the press without input.
				default : {
					listener.resetState();
					downKey = null;
					keyboardView.setKeyPreview(null);
					break;
				}
			}
			previousKey = atokKey;
		}
	}

	private void handleKeyUp(MotionEvent me, int touchX, int eventX, int eventY) {

		final FlickKey hitKey = keyTracker.getHitKey();

		// ポインターがキーアップを受け取ったタイミングでキー入力する
		// (キーの上外でフリックし始めた場合でキーアップを受け取ればキー入力される)
		if (hitKey != null && enabled && !scrolled) {

			FlickKey upKey;

			// The tracked hit key, the key under the finger at release, takes precedence over the key from the last event.
			if (hitKey != null) {
				upKey = hitKey;
			} else {
				upKey = previousKey;
			}

			// Repeatable keys already sent one event in onDown. On release they send another only
			// if still on downKey, the throttle interval has passed, and the key is not space
			// (code 32). For example, a control key released 200 ms after press gives elapsed time
			// -150 against pressTime, which is not over 50, so nothing extra is sent.
			if (upKey.repeatable) {
				long delay;
				if (upKey.getPrimaryCode() < 0) {
					// Control codes
					delay = 50L;
				} else {
					delay = 150L;
				}

				if (upKey == downKey &&
					(System.currentTimeMillis() - pressTime > delay)
					&& upKey.getPrimaryCode() != 32) {
					listener.onKeyEvent(upKey, true);
				}
			} else {
				listener.onKeyEvent(upKey, false);
			}
		}

		// Called on every release, even when nothing was input and hitKey is null.
		listener.onRelease(hitKey, eventX, eventY);

		downKey = null;
	}

	private void handleKeyMove(MotionEvent me, int touchX, int eventX, int eventY) {
		listener.onDrag(eventX, eventY);
		final FlickKey hitKey = keyTracker.getHitKey();
		// Staying on the down key keeps the repeat loop alive. Moving to another key reports
		// onMove and clears downKey, which ends repeating for this press.
		if (hitKey == downKey && hitKey != null) {
			repeatKey();
		} else if (hitKey != previousKey) {
			listener.onMove(hitKey, previousKey);
			downKey = null;
		}
	}

	private boolean canRepeat(FlickKey key) {
		final BaseAtokInputMethodService ims = BaseAtokInputMethodService.getInstance();

		if (!key.repeatable) {
			return false;
		} else if (key.getPrimaryCode() == 32  &&
				ims.canConvert()  &&
				BaseAtokInputMethodService.getInstance().getSettings().getConvertKeyRepeatDisable()) {
			return false;
		}
		return true;
	}

	private void repeatKey() {
		final FlickKey hitKey = keyTracker.getHitKey();
		if (hitKey != null && !scrolled && canRepeat(hitKey)) {
			long delay;
			if (hitKey.getPrimaryCode() < 0) {
				// Control keyのリピートは速い
				delay = 50L;
			} else {
				delay = 150L;
			}

			// The event is sent only once the interval has passed, and the timer is rescheduled
			// either way. For example, a letter key checked at 500 ms after press gives
			// 500-350=150, which is not over 150. The next check at about 650 ms gives 300 and
			// fires.
			if (System.currentTimeMillis() - pressTime > delay) {
				listener.onKeyEvent(hitKey, true);
				pressTime = System.currentTimeMillis();
			}

			repeatTimer.schedule(delay);
		}
	}

	/** (non-Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTap(android.view.MotionEvent)
	 */
	@Override
	public boolean onDoubleTap(MotionEvent detector) {
		final FlickKey key = keyTracker.getHitKey();
		if (enabled && key != null && key.enabled) {
			// Consumes the double tap only for keys the listener treats as long-pressable.
			return listener.isLongPressable(key);
		}
		return false;
	}


	/** (non-Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTapEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent me) {
		return false;
	}


	/** (non-Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onSingleTapConfirmed(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent me) {
		return false;
	}


	/** (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent me) {

		// Index of the pointer that went down, taken from the action bits, so that its own
		// coordinates are read.
		final int ptiid = (me.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
		final int px = (int) PointerCompat.getX(me, ptiid);
		final int py = (int) PointerCompat.getY(me, ptiid);

		final FlickKey firstDown = keyTracker.getHitKey();

		listener.onPress(firstDown, px, py, touchInfo);

		if (firstDown != null) {
			pressTime = System.currentTimeMillis();
			if (firstDown.repeatable) {
				listener.onKeyEvent(firstDown, false);
				// The first repeat check comes at 500 ms. A control key fires then, since 150
				// exceeds 50; a letter key fires on the following check.
				pressTime += 350L;
				repeatTimer.schedule(500L);
			}
		}
		// Stored even when null, so a press on empty space never matches a key later.
		downKey = firstDown;
		return true;
	}

	/** (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
		if (!enabled) {
			return false;
		}

		// scrolled is set only when the listener handles the fling, but the fling is reported as
		// consumed whenever the view is enabled.
		if (listener.onFlingGesture(me1, me2, velocityX, velocityY)) {
			scrolled = true;
		}
		return true;
	}

	/** (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent me) {

		FlickKey key = keyTracker.getHitKey();
		// During multi-touch, a long press is passed on only for sticky keys.
		if (enabled && key != null && key.enabled && (!PointerCompat.isMultiTouch(me) || listener.isSticky(key))) {
			listener.handleSpecialKey(key);
		}

		final boolean isSymbolKeyboard;

		final KeyboardType type = keyboardView.getAtokKeyboard().keyboardType;
		if (type == KeyboardType.SYMBOL_PICTOGRAPH  ||  type == KeyboardType.SYMBOL_EMOTICON	||
				type == KeyboardType.SYMBOL_GENERAL  ||	type == KeyboardType.SYMBOL_UNICODE) {
			isSymbolKeyboard = true;
		} else {
			isSymbolKeyboard = false;
		}

		// On symbol keyboards, a long press on empty space is also passed on, with a null key.
		if (isSymbolKeyboard && enabled && key == null && (!PointerCompat.isMultiTouch(me) || listener.isSticky(key))) {
			listener.handleSpecialKey(key);
		}
	}

	/** (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent me1, MotionEvent me2, float distanceX, float distanceY) {

		if (!enabled) {
			return false;
		}

		boolean preScrolled = scrolled;
		// Within a gesture scrolled never goes back to false; only a new press or reset clears it.
		scrolled = listener.onScrollGesture(me1, me2, distanceX, distanceY) || scrolled;

		// On the first scroll of a symbol keyboard, both the current key and the previous key lose
		// their pressed look, and any preview, pending or shown, is removed.
		if (!preScrolled && scrolled && keyboardView.isSymbolKeyboard()) {
			final FlickKey hitKey = keyTracker.getHitKey();
			if (hitKey != null) {
				hitKey.pressed = false;
				listener.keyboardView.invalidateKey(hitKey);
			}
			if (previousKey != null) {
				previousKey.pressed = false;
				listener.keyboardView.invalidateKey(previousKey);
			}
			previewHandler.removeMessages(1);
			keyboardView.setKeyPreview(null);
		}

		return false;
	}

	/** (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent me) {
		return false;
	}

	/** (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent me) {
		// not implemented
	}

	/**
	 * Clears all per-gesture state and, if a listener is set, its state too.
	 */
	public void reset() {
		previousKey = null;
		downKey = null;
		keyTracker.reset();
		scrolled = false;
		enabled = false;
		pressTime = 0;
		if (listener != null) {
			listener.resetState();
		}
	}

	/**
	 * Cancels the current touch event.
	 */
	void cancel() {
		// Only the tracker is reset; previousKey, downKey and scrolled keep their values.
		keyTracker.reset();
	}

	boolean isTouchAllowed() {
		if (keyTracker.isActive()) {
			// While a gesture is tracked, the listener's current key takes precedence over the
			// tracked hit key. Touch is allowed only when there is no key or the key is locked.
			FlickKey key = listener.currentKey;
			if (key == null) {
				key = keyTracker.getHitKey();
			}
			return key == null || key.locked;
		} else {
			return true;
		}
	}

	TouchEventInfo getKeyState() {
		return keyTracker;
	}

}
