/*
 * Shows an inflated menu layout as a popup with a header and three image buttons. Each button
 * reports its own fixed code to an ItemSelectedListener, and then the popup closes. A release on
 * the header also closes it. The constructor measures the layout inside the input view's area,
 * less the background frame's padding. It then sizes the window from that measurement, capped by
 * the screen height. Subclasses reuse this sizing and extend the click handling and dismissal.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

/**
 * 設定メニューを提供するポップアップウィンドウ
 */
public class SettingMenuPopup extends BasePopupWindow implements OnClickListener {

    private final Context       context;
    /**
     * Receives the code of the pressed button before the popup is dismissed.
     */
    private final MenuPopupWindow.ItemSelectedListener listener;
    private final View          menuHeader;
    private final ImageView     settingButton;
    private final ImageView     registerButton;
    private final ImageView     inputModeButton;

    public SettingMenuPopup(final View menuView, final MenuPopupWindow.ItemSelectedListener listener, final int style) {
        super( menuView.getContext(),style );
        this.context = menuView.getContext();

        final Resources res = this.context.getResources();
        setBackgroundDrawable(res.getDrawable(android.R.drawable.alert_light_frame));
        this.listener = listener;
        this.menuHeader = menuView.findViewById( R.id.MenuHeader );
        // Header touches are routed to onTouch, which swallows them and closes the popup on
        // release.
        this.menuHeader.setOnTouchListener(this);

        final Rect contentRect = BaseAtokInputMethodService.getInstance().getViewManager().getInputRect(true);
        final Rect padding = new Rect();
        getBackground().getPadding(padding);
        // The frame padding is subtracted so the content plus frame fits inside the input
        // rectangle. AT_MOST still lets the layout come out smaller than that bound.
        final int maxWidth = contentRect.width() - padding.left - padding.right;
        final int maxHeight = contentRect.height() - padding.top - padding.bottom;
        final int widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        final int heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

        this.settingButton      = (ImageView) menuView.findViewById( R.id.atokSetting );
        this.settingButton.setOnClickListener(this);
        this.registerButton     = (ImageView) menuView.findViewById( R.id.wordResister );
        this.registerButton.setOnClickListener(this);
        this.inputModeButton    = (ImageView) menuView.findViewById( R.id.inputMode );
        this.inputModeButton.setOnClickListener( this );

        // ポップアップサイズ算出
        menuView.measure( widthSpec, heightSpec );
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final int w = menuView.getMeasuredWidth() + padding.left + padding.right;
        final int h = menuView.getMeasuredHeight() + padding.top + padding.bottom;
        final int dy = res.getDimensionPixelSize( R.dimen.poplist_margin_y );
        // Worked example: a measured height of 500 with 10 px top and bottom padding gives h =
        // 520. On a 480 px screen with a 20 px margin, the window height becomes min(520, 460) =
        // 460.
        final int adjusted_height = Math.min( h, metrics.heightPixels - dy );

        // UNSPECIFIED has zero mode bits, so these calls pass the plain pixel sizes w and
        // adjusted_height.
        setWidth( MeasureSpec.makeMeasureSpec( w, MeasureSpec.UNSPECIFIED ) );
        setHeight( MeasureSpec.makeMeasureSpec( adjusted_height, MeasureSpec.UNSPECIFIED ) );
        setContentView(menuView);
        setFocusable(true);
    }

    /* (非 Javadoc)
     * @see com.taltero.mobile.core.view.BasePopupWindow#showDefault(com.taltero.mobile.core.view.AtokInputView)
     */
    @Override
    protected void showDefault(final AtokInputView anchor) {
        LogGuard.checkObjectWarn(this, "showDefault");

        showAtInputPosition(anchor);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Only the header consumes events here: down and move are swallowed and up dismisses. Any
        // other view gets false, so its own handling continues.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if ( this.menuHeader == v ) {
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if ( this.menuHeader == v ) {
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if ( this.menuHeader == v ) {
                dismiss();
                return true;
            }
            break;
        }
        return false;
    }

    @Override
    public void onClick(final View v) {
        // The codes are opaque to this class and are interpreted by the listener.
        if ( v == this.settingButton ) {
            this.listener.onItemSelected( -96 );
        } else if ( v == this.registerButton ) {
            this.listener.onItemSelected( -72 );
        } else if ( v == this.inputModeButton ) {
            this.listener.onItemSelected( -89 );
        }
        // Dismissal follows any click, even one matching no button. A subclass that overrides
        // dismiss therefore also runs its closing work from here.
        dismiss();
    }
}
