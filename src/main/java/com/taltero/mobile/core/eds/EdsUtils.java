package com.taltero.mobile.core.eds;

import android.view.MotionEvent;

/**
 * Helpers for the paged web views: page tags and cancel events.
 */
final class EdsUtils {

  private EdsUtils() {
  }

  /**
   * A page view's tag holds its page index as an Integer. Any other tag, or none, gives -1.
   */
  static int getPageIndex(Object tag) {
    return (tag instanceof Integer) ? (Integer) tag : -1;
  }

  /**
   * Returns a copy of the event with the action set to ACTION_CANCEL; the given event is unchanged.
   */
  static MotionEvent toCancelEvent(MotionEvent ev) {
    MotionEvent cancel = MotionEvent.obtain(ev);
    cancel.setAction(MotionEvent.ACTION_CANCEL);
    return cancel;
  }
}
