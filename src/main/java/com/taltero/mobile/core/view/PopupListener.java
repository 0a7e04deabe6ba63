/*
 * Lets the manager collect anchor views and report popup dismissals.
 */
package com.taltero.mobile.core.view;

import android.view.View;

public interface PopupListener {

    public View getAnchorView(BasePopupWindow popup);

    public void onPopupDismissed(BasePopupWindow popup);

}
