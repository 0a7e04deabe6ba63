/*
 * Wraps MotionEvent pointer access behind one implementation chosen once in a static initializer:
 * multi-pointer calls on API level ECLAIR and later, otherwise a fallback that reports a single
 * pointer with id 0. findActivePointer picks the pointer index a gesture event concerns, looking
 * up the KeyTouchHandler list by pointer id.
 */
package com.taltero.mobile.core.keyboard;

import android.os.Build;
import android.view.MotionEvent;

import java.util.List;

public class PointerCompat {
	/**
	 * Set once when the class loads and used by every static helper.
	 */
	static CompatImpl IMPL;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			IMPL = new MultiTouchImpl();
		} else {
			IMPL = new SingleTouchImpl();
		}
	}

	public static int getPointerCount(MotionEvent e) {
		return IMPL.getPointerCount(e);
	}

	public static float getX(MotionEvent e, int pointerIndex) {
		return IMPL.getX(e, pointerIndex);
	}

	public static float getY(MotionEvent e, int pointerIndex) {
		return IMPL.getY(e, pointerIndex);
	}

	public static int getPointerId(MotionEvent e, int pointerIndex) {
		return IMPL.getPointerId(e, pointerIndex);
	}

	public static int findActivePointer(MotionEvent e, List<KeyTouchHandler> handlers) {
		return IMPL.findActivePointer(e, handlers);
	}

	public static boolean isMultiTouch(MotionEvent e) {
		return IMPL.isMultiTouch(e);
	}

	/**
	 * Delegates straight to the multi-pointer MotionEvent methods.
	 */
	static class MultiTouchImpl implements CompatImpl {
		@Override
		public int getPointerCount(MotionEvent e) {
			return e.getPointerCount();
		}

		@Override
		public float getX(MotionEvent e, int pointerIndex) {
			return e.getX(pointerIndex);
		}

		@Override
		public float getY(MotionEvent e, int pointerIndex) {
			return e.getY(pointerIndex);
		}

		@Override
		public int getPointerId(MotionEvent e, int pointerIndex) {
			return e.getPointerId(pointerIndex);
		}

		@Override
		public int findActivePointer(MotionEvent e, List<KeyTouchHandler> handlers) {
			// Index 0 is returned for a single pointer and for actions other than move, pointer
			// down and pointer up.
			int activeState = 0;
			int activeLevel = 0;
			final int count = e.getPointerCount();
			if (count > 1) {
				final int action = e.getAction();

				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_MOVE:
					final int handlerSize = handlers.size();
					// On move, the pointer whose handler's key state gives the largest
					// distanceSquared wins; ids with no handler are skipped, and if no distance
					// exceeds 0 the result stays 0.
					for (int pointerIndex = 0; pointerIndex < count; pointerIndex++) {
						final int x = (int) e.getX(pointerIndex);
						final int y = (int) e.getY(pointerIndex);
						final int pointerId = e.getPointerId(pointerIndex);
						if (pointerId >= handlerSize) {
							continue;
						}
						KeyTouchHandler handler = handlers.get(pointerId);
						final int level = handler.getKeyState().distanceSquared(x, y);
						if (level > activeLevel) {
							activeLevel = level;
							activeState = pointerIndex;
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
					// up, downした側のキーが対象
					activeState = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					break;
				}
			}
			return activeState;
		}

		@Override
		public boolean isMultiTouch(MotionEvent e) {
			boolean multiTouch = false;

			if (e.getPointerCount() > 1) {
				multiTouch = true;
			}

			return multiTouch;
		}
	}

	/**
	 * Fallback that treats each event as one pointer with id 0, ignoring pointerIndex and using
	 * the primary coordinates.
	 */
	static class SingleTouchImpl implements CompatImpl {
		@Override
		public int getPointerCount(MotionEvent e) {
			return 1;
		}

		@Override
		public float getX(MotionEvent e, int pointerIndex) {
			return e.getX();
		}

		@Override
		public float getY(MotionEvent e, int pointerIndex) {
			return e.getY();
		}

		@Override
		public int getPointerId(MotionEvent e, int pointerIndex) {
			return 0;
		}

		@Override
		public int findActivePointer(MotionEvent e, List<KeyTouchHandler> handlers) {
			return 0;
		}

		@Override
		public boolean isMultiTouch(MotionEvent e) {
			return false;
		}
	}

	interface CompatImpl {
		float getX(MotionEvent e, int pointerIndex);
		int getPointerCount(MotionEvent e);
		int findActivePointer(MotionEvent e, List<KeyTouchHandler> handlers);
		float getY(MotionEvent e, int pointerIndex);
		boolean isMultiTouch(MotionEvent e);
		int getPointerId(MotionEvent e, int pointerIndex);
	}
}
