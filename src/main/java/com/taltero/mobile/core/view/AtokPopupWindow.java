/*
 * A popup window that stays unfocused and needs no input method, so the host must forward key
 * events to handleKeyDown and handleKeyUp, which consume navigation and editing keys while it
 * shows. Back or Home on key down, or an outside touch beyond the stored bounds, dismisses it and
 * sets dismissReason to 1. setBounds must be called before an outside touch arrives, since onTouch
 * reads bounds.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class AtokPopupWindow extends PopupWindow implements View.OnTouchListener {
  /**
   * Black at alpha 120 of 255, the dim color the one-argument constructor passes on.
   */
  public static final int DIM_COLOR = Color.argb(120, 0, 0, 0);
  public static final int SHADOW_COLOR = Color.argb(24, 0, 0, 0);

  private final int dimColor;
  private final int flags;
  // Set to 1 when the popup is closed by a key press or an outside touch.
  protected int dismissReason = 0;

  public AtokPopupWindow(Context context) {
    this(context, DIM_COLOR, 0);
  }

  public AtokPopupWindow(Context context, int dimColor, int flags) {
    super(context);
    this.dimColor = dimColor;
    this.flags = flags;

    // Outside-touchable plus the interceptor makes touches outside the window arrive in onTouch as
    // ACTION_OUTSIDE.
    setFocusable(false);
    setTouchable(true);
    setOutsideTouchable(true);
    setTouchInterceptor(this);

    setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
  }

  public final int getDimColor() {
    return dimColor;
  }

  final int getFlags() {
    return flags;
  }

  private Rect bounds;
  final void setBounds(Rect bounds) {
    this.bounds = bounds;
  }

  protected void showAt(View parent) {
    showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
  }

  public boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
    // Returning false while hidden leaves the key to the caller.
    if (!isShowing()) {
      return false;
    }

    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_HOME:
        dismissReason = 1;
        dismiss();
        return true;

      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_SPACE:
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_DEL:
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        return true;
      default:
        return false;
    }
  }

  public boolean handleKeyUp(int keyCode, KeyEvent keyEvent) {
    if (!isShowing()) {
      return false;
    }

    switch (keyCode) {
      // On release only Back is consumed, and Home is not; dismissal happens only on key down.
      case KeyEvent.KEYCODE_BACK:
        return true;

      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_SPACE:
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_DEL:
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        return true;
      default:
        return false;
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_OUTSIDE:
        // Touches outside the window but inside the bounds do not close it.
        if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
          dismissReason = 1;
          dismiss();
        }
        // The outside touch is consumed whether or not the popup closed.
        return true;
      default:
        return false;
    }
  }
}
