/*
 * Keeps at most one current popup for the input view and orders replacements by priority.
 * showPopup refuses a lower-priority popup while a higher one is current, dismisses the old one,
 * builds the new popup's touch bounds from the listeners' anchor views, shows it and registers
 * itself for its dismissal. onDismiss removes the backdrop, notifies the listeners and clears the
 * current popup. If a subclass marks the popup retained, it instead shows again the popup stored
 * on the candidate view.
 */
package com.taltero.mobile.core.view;

import android.graphics.Rect;
import android.view.View;
import android.widget.PopupWindow;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.SuggestionPopup;

import java.util.ArrayList;

public class PopupWindowManager implements PopupWindow.OnDismissListener {

    private BasePopupWindow popupWindow;
    private AtokInputView inputView;
    private ArrayList<PopupListener> listeners = new ArrayList<PopupListener>();

    public void setInputView(AtokInputView view) {
        inputView = view;
    }

    /**
     * Returns the current popup only when its canShow allows it, and null otherwise.
     */
    public BasePopupWindow getVisiblePopup() {
        return popupWindow == null || !popupWindow.canShow() ? null : popupWindow;
    }

    public void addListener(PopupListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PopupListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    public boolean showPopup(BasePopupWindow window) {
        LogGuard.checkObjectWarn(this, "setPopupWindow");
        if (inputView == null) {
            return false;
        }
        // The same popup already showing, or null requested while none is current, needs no work.
        if (popupWindow == window && (window == null || window.isShowing())) {
            return true;
        }
        if (isRetained(window)) {
            inputView.getCandidateView().setPopup((SuggestionPopup) popupWindow);
        }
        // Example: with current priority 2 and new priority 1, the new popup is dismissed if it is
        // showing, and false is returned.
        if (popupWindow != null && window != null
                        && popupWindow.getPriority() > window.getPriority()) {
            if (window.isShowing()) {
                window.dismiss();
            }
            return false;
        }
        // This non-forced dismissal leaves up a current popup whose canShow is false. A popup that
        // does close fires onDismiss, which normally clears popupWindow.
        dismissPopup(false);
        if (popupWindow != null) {
            popupWindow.setOnDismissListener(null);
        }
        popupWindow = window;
        if (popupWindow != null) {
            // The touch bounds are the union of all anchor views' screen rects; with no anchors
            // the rect stays empty.
            final Rect touchBounds = new Rect();
            final int[] location = new int[2];
            for (PopupListener listener : listeners) {
                View anchorView = listener.getAnchorView(window);
                if (anchorView == null) {
                    continue;
                }
                anchorView.getLocationOnScreen(location);
                touchBounds.union(location[0], location[1], location[0] + anchorView.getWidth(),
                    location[1] + anchorView.getHeight());
            }
            window.setTouchBounds(touchBounds);
            if (!popupWindow.isShowing()) {
                popupWindow.showDefault(inputView);
            }
            // Registered after showing, so only later dismissals reach onDismiss.
            popupWindow.setOnDismissListener(this);
        }
        return true;
    }

    public void hidePopup() {
        dismissPopup(true);
    }

    /**
     * force ignores canShow; either way the reason is set to 1 before dismissing.
     */
    private void dismissPopup(boolean force) {
        if (popupWindow != null && popupWindow.isShowing()) {
            if (force || popupWindow.canShow()) {
                popupWindow.dismissReason = 1;
                LogGuard.checkObjectDebug(this, "hidePopup");
                popupWindow.dismiss();
            }
        }
    }

    @Override
    public void onDismiss() {
        if (popupWindow == null) {
            return;
        }
        popupWindow.setOnDismissListener(null);
        popupWindow.hideBackdrop();
        for (PopupListener listener : listeners) {
            listener.onPopupDismissed(popupWindow);
        }
        // A retained popup stays current while the popup stored on the candidate view is shown
        // again through the service; that stored reference is then cleared.
        if (isRetained(popupWindow) && inputView.isShown()) {
            final BasePopupWindow popup = inputView.getCandidateView().getPopup();
            BaseAtokInputMethodService.getInstance().showPopup(popup, false);
            inputView.getCandidateView().setPopup(null);
        } else {
            popupWindow = null;
        }
    }
    
    /**
     * Always false here, so the retained paths run only when a subclass overrides this.
     */
    protected boolean isRetained(Object window) {
        return false;
    }

}
