/*
 * Provides a base popup for the keyboard that stays non-focusable, dismisses itself on Back, Home
 * or an outside touch beyond a set of anchor bounds, and swallows navigation keys while showing.
 * The constructor reads the service settings to decide whether to animate and whether real focus
 * is allowed. When focus is not allowed, a focus request becomes a full-screen backdrop window
 * shown beneath the popup, and tapping the backdrop closes both. Callers set the touch bounds,
 * then show through showDefault or showAtInputPosition; after dismissal, hideBackdrop removes the
 * backdrop. dismissReason records why the popup closed.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

public class BasePopupWindow extends PopupWindow implements View.OnTouchListener {

    /**
     * Translucent black scrims: alpha 0x78 is about 47% opacity and 0x18 about 9%.
     */
    public static final int SCRIM_COLOR = Color.argb( 0x78, 0, 0, 0 );
    public static final int LIGHT_SCRIM_COLOR = Color.argb( 0x18, 0, 0, 0 );

    /**
     * Starts at 0 and is set to 1 by Back, Home, an outside touch or the manager's dismissPopup;
     * nothing in this class resets it.
     */
    protected int dismissReason = 0;

    /**
     * Read from the settings at construction; setFocusable uses it to decide whether focus
     * requests are honoured or replaced by a backdrop.
     */
    protected boolean focusAllowed;
    /**
     * True when focus was requested but not allowed, so that showAtLocation puts up the backdrop
     * first.
     */
    private boolean needsBackdrop = false;
    /**
     * Screen-coordinate rectangle in which an outside touch does not dismiss; it must be set
     * before touches arrive, because onTouch calls contains on it.
     */
    private Rect touchBounds;

    private RelativeLayout backdropLayout;
    private PopupWindow backdropWindow;
    /**
     * Compared by the manager: a current popup with higher priority blocks a lower one.
     */
    private final int priority;
    private final int layoutType;

    public BasePopupWindow(final Context context) {
        this(context, R.style.AnimationDefaultPopup);
    }

    public BasePopupWindow(final Context context, final int animId) {
        this(context, SCRIM_COLOR, 0, animId);
    }

    /**
     * Sets up a touchable, non-focusable popup that also receives outside touches through onTouch.
     * An animId of 0 or -1 means no animation; any other style is applied only when the settings
     * enable popup animation. focusAllowed is assigned after setFocusable(false) runs, so during
     * that call it is still false, and needsBackdrop ends up false.
     */
    public BasePopupWindow(final Context context, final int layoutType,
                           final int prio, final int animId) {
        super(context);
        this.layoutType = layoutType;
        priority = prio;
        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(true);
        setTouchInterceptor(this);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);

        if ((animId != -1) && (animId != 0) &&
                BaseAtokInputMethodService.getInstance().getSettings().getSipAnimation()) {
            setAnimationStyle(animId);
        }
        focusAllowed = BaseAtokInputMethodService.getInstance().getSettings().getPopupFocusable();
    }

    public int getLayoutType() {
        return layoutType;
    }

    void setTouchBounds(final Rect bounds) {
        touchBounds = bounds;
    }

    /**
     * While showing, Home and Back dismiss with reason 1, and the directional, space, enter,
     * delete, menu and numpad-enter keys are swallowed with no action. Any other key, or any key
     * while hidden, returns false so the key goes on.
     */
    public boolean handleKeyDown(final int keyCode, final KeyEvent event) {
        if (isShowing()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_BACK:
                    dismissReason = 1;
                    dismiss();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Uses the same key set as handleKeyDown while showing, except that Home is not listed here.
     */
    public boolean consumesKey(final int keyCode, final KeyEvent event) {
        if (isShowing()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_OUTSIDE:
                if (!touchBounds.contains((int) event.getRawX(),
                                (int) event.getRawY())) {
                    dismissReason = 1;
                    dismiss();
                }
                return true;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                return false;
        }
        return false;
    }

    /**
     * Places the popup with TOP gravity at a y centred between the visible rect height (topMargin)
     * and the input view's visible height (keyboardTop). When the popup is taller than
     * keyboardTop, centeredY falls below remainingSpace and is pulled down, then capped. Example
     * at density 2: topMargin 1000, keyboardTop 200, height 600 give centeredY 1000-400=600 and
     * remainingSpace 800, so centeredY is moved to 700 and then capped at min(700, 1000-600-12) =
     * 388.
     */
    public final void showAtInputPosition(final AtokInputView parent) {
        final int[] location = new int[2];
        parent.getLocationInWindow(location);
        final int keyboardTop = parent.getVisibleHeight();
        final Rect visibleRect = parent.getVisibleRect(true);
        final int topMargin = visibleRect.height();
        int centeredY = topMargin - (keyboardTop + getHeight()) / 2;
        final int remainingSpace = topMargin - keyboardTop;
        if (centeredY < remainingSpace) {
            centeredY += (remainingSpace - centeredY) / 2;
            // keep a 6dp gap below the popup
            final int deviceMargin = (int) (parent.getResources()
                    .getDisplayMetrics().density * 6.0F);
            centeredY = Math.min(centeredY, topMargin - getHeight()
                    - deviceMargin);
        }
        showAtLocation(parent, android.view.Gravity.TOP, 0, centeredY);
    }

    /**
     * Default placement is at the parent's origin with no gravity; subclasses override this to
     * place themselves.
     */
    protected void showDefault(final AtokInputView parent) {
        showAtLocation(parent, 0, 0, 0);
    }

    /**
     * Every show passes through here, so a needed backdrop is shown before the popup itself is
     * added.
     */
    @Override
    public void showAtLocation(final View parent, final int gravity,
                    final int x, final int y) {
        if (needsBackdrop) {
            showBackdrop(parent);
        }
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void setFocusable(final boolean focusable) {
        if (focusAllowed) {
            super.setFocusable(focusable);
            needsBackdrop = false;
        } else {
            super.setFocusable(false);
            needsBackdrop = focusable;
        }
    }

    /**
     * The manager treats a popup returning false as not visible, and a non-forced dismiss leaves
     * such a popup up.
     */
    protected boolean canShow() {
        return true;
    }

    final int getPriority() {
        return priority;
    }

    /**
     * Lazily builds one full-size layout that is reused across shows. Tapping it dismisses the
     * backdrop window and clears the reference, so the next show creates a new window.
     */
    private RelativeLayout getBackdrop(final Context context) {
        if (backdropLayout == null) {
            backdropLayout = new RelativeLayout(context);
            final int matchParent = RelativeLayout.LayoutParams.MATCH_PARENT;
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            matchParent, matchParent);
            backdropLayout.setLayoutParams(params);
            backdropLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                if (backdropWindow != null) {
                                    backdropWindow.dismiss();
                                    backdropWindow = null;
                                }
                            }
            });
        }
        return backdropLayout;
    }

    /**
     * Creates the backdrop window once per show cycle and sizes it to the full display metrics.
     * Dismissing the backdrop also dismisses this popup if the popup is still showing.
     */
    private void showBackdrop(final View parent) {
        if (backdropWindow == null) {
            backdropWindow = new PopupWindow(parent);
            backdropWindow.setContentView(getBackdrop(parent.getContext()));
            final DisplayMetrics metrics = parent.getContext().getResources()
                            .getDisplayMetrics();
            backdropWindow.setWidth(metrics.widthPixels);
            backdropWindow.setHeight(metrics.heightPixels);
            backdropWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                if (BasePopupWindow.this.isShowing()) {
                                    BasePopupWindow.this.dismiss();
                                }
                            }
            });
        }
        backdropWindow.showAtLocation(parent, 0, 0, 0);
    }

    /**
     * Called after the popup closes; a second call does nothing because the reference is already
     * cleared.
     */
    void hideBackdrop() {
        if (backdropWindow != null) {
            backdropWindow.dismiss();
            backdropWindow = null;
        }
    }

}
