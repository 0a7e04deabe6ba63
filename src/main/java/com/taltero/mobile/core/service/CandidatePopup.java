/*
 * Shows conversion candidates as a grid inside a focusable popup window. setCandidates fills the
 * word list and a parallel array of values, then reopens the popup if it is showing. showPopup
 * measures this view against the input area, wraps it in an inflated container and places it at
 * the screen bottom for hardware 12-key input or at the input position otherwise. The row count is
 * computed once from the available height and reused for layout, column widths and horizontal
 * D-pad moves. Keys routed through the inner popup class move the selection; a tap or the center
 * key sends the chosen value to the service and closes the popup.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.welralin.atokmobile.service.R;

/**
 *   候補をポップアップで表示する
 */
public class CandidatePopup extends AbsCandidateView
        implements View.OnClickListener {
    /**
     * View the popup was last shown against; refreshPopup reuses it.
     */
    private AtokInputView inputView;

    /**
     * Parallel to the candidate words, index for index; selectCandidate sends the value at the
     * chosen index.
     */
    protected int[] candidateValues;

    /**
     * -1 until computeRowCount sets a positive value, which is then kept.
     */
    private int rowCount = -1;

    protected final BasePopupWindow popupWindow;

    /**
     * FadePopup casts its context to BaseAtokInputMethodService, so the listener serves as both
     * service and context.
     */
    public CandidatePopup(BaseAtokInputMethodService listener,
            KeyboardSettings keySet) {
        super(listener);
        candidates.setMode(CandidateList.Mode.CANDIDATE);

        // 候補表示用のポップアップを作成
        popupWindow = new FadePopup(listener);

        applyStyle();
    }

    /**
     * Called by the popup's dismiss before the window closes; empty in this class.
     */
    protected void detachStaleViews() {
    }

    @Override
    protected void measureContent(int widthMeasureSpec,
            int heightMeasureSpec) {
        // Height is row height times rows, width the sum of the column widths, each resolved
        // against its spec.
        int hcell = getPreferredRowHeight();
        int canRow = computeRowCount(widthMeasureSpec, heightMeasureSpec);
        int height = hcell * canRow;

        int[] cellWidths = computeColumnWidths();
        int width = 0;
        for (int w : cellWidths) {
            width += w;
        }

        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected int getRowCount() {
        // computeRowCount must have run first, through measureContent or computeDefaultCellWidth.
        assert rowCount > 0;
        return rowCount;
    }

    private int computeRowCount(int widthMeasureSpec,
            int heightMeasureSpec) {
        if (rowCount <= 0) {
            int hcell = getPreferredRowHeight();
            int cellCount = candidates.size();
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // 高さに収まるまで行数を半分（切り上げ）にする
            int newCellNum = cellCount;
            // Halves the row count, rounding up, until all rows fit the height, never below one.
            // Example: row height 40, 10 candidates, height 150: 400 > 150 gives 5, 200 > 150
            // gives 3, 120 fits, so 3 rows. Later calls return the cached count whatever the
            // specs.
            while (hcell * newCellNum > height && newCellNum > 1) {
                newCellNum = (newCellNum + 1) / 2;
            }
            rowCount = newCellNum;
        }
        return rowCount;
    }

    final void setCandidates(ImUtilities.Candidate[] newCandidates) {
        // Words and values are replaced together so both stay the same length.
        int count = newCandidates.length;
        candidates.clear();
        candidateValues = new int[count];
        for (int i = 0; i < count; i++) {
            candidates.addWord(newCandidates[i].text);
            candidateValues[i] = newCandidates[i].priority;
        }
        refreshPopup();
    }

    protected final void refreshPopup() {
        // ポップアップを開き直す
        if (popupWindow != null && popupWindow.isShowing()) {
            showPopup(inputView);
        }
    }

    BasePopupWindow getPopupWindow() {
        return popupWindow;
    }

    private void showPopup(AtokInputView inputView) {
        LogGuard.checkObjectDebug(this, "show");
        if (inputView == null) {
            return;
        }

        this.inputView = inputView;

        BaseAtokInputMethodService service
                = BaseAtokInputMethodService.getInstance();
        // Available space is the input rectangle minus the background padding; e.g. 720 wide with
        // 10 padding on each side gives a 700-pixel AT_MOST width.
        Rect dRect = service.getViewManager().getInputRect(true);

        Rect bgPadding = new Rect();
        BasePopupWindow popupWindow = this.popupWindow;
        Drawable popupBackground = popupWindow.getBackground();
        // バックグラウンドのpadding情報を取得して、それを考慮に入れた幅／高さを決める
        popupBackground.getPadding(bgPadding);

        int width = dRect.width()
                - bgPadding.left - bgPadding.right;
        int height = dRect.height()
                - bgPadding.top - bgPadding.bottom;

        int maxWidthSpec = MeasureSpec.makeMeasureSpec(width,
                MeasureSpec.AT_MOST);
        int maxHeightSpec = MeasureSpec.makeMeasureSpec(height,
                MeasureSpec.AT_MOST);

        // レイアウト開始
        applyMeasureSpecs(maxWidthSpec, maxHeightSpec);
        // Called after the specs are applied; it moves this view into a new container each time.
        View popupContentView = createPopupView();

        popupContentView.measure(maxWidthSpec, maxHeightSpec);

        popupWindow.setContentView(popupContentView);

        // The padding is added back to the measured content so the window frames it exactly.
        int popupWidth =
                popupContentView.getMeasuredWidth()
                        + bgPadding.left + bgPadding.right;
        int popupHeight =
                popupContentView.getMeasuredHeight()
                        + bgPadding.top + bgPadding.bottom;
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);

        int[] location = new int[2];
        inputView.getLocationOnScreen(location);

        // ハードキー入力時は画面下端に表示する
        if (inputService.isHardware12KeyActive()) {
            // Clipping is off so the popup can sit at the bottom edge; from KitKat on it is raised
            // by the navigation bar height.
            popupWindow.setClippingEnabled(false);
            if (DeviceUtils.isKitKatOrLater()) {
                // ナビゲーションバーの高さ分だけ上にずらす
                int navigationBarHeight =
                        DeviceUtils.getNavigationBarHeight(inputService);
                popupWindow.showAtLocation(
                        inputView, Gravity.BOTTOM, 0, navigationBarHeight);
            } else {
                popupWindow.showAtLocation(
                        inputView, Gravity.BOTTOM, 0, 0);
            }
        } else {
            popupWindow.showAtInputPosition(inputView);
        }

        resetLayout();
    }

    /**
     * ポップアップに表示するViewを作成する。
     *
     * @return 表示用View
     */
    protected View createPopupView() {
        int res;
        // EISUKANA mode has its own layout; every other mode uses the post-conversion one.
        if (candidates.getMode() == CandidateList.Mode.EISUKANA) {
            res = R.layout.popup_menu_eisukana;
        } else {
            res = R.layout.popup_menu_postconv;
        }
        LinearLayout popupContainer = (LinearLayout) LayoutInflater
                .from(getContext()).inflate(res, null);
        popupContainer.findViewById(R.id.MenuHeader)
                .setOnClickListener(this);
        // A view can have only one parent, so it is detached from any earlier container first.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        popupContainer.addView(this);
        return popupContainer;
    }

    @Override
    protected void onTapUp() {
        // A tap selects the pressed cell and clears the press.
        selectCandidate(pressedIndex);
        pressedIndex = -1;
        invalidate();
    }

    /**
     * 選択する候補を移動させる。 先頭／末尾を超えて移動すると一番逆側（一番後ろ／先頭）へ飛ぶ。
     */
    protected final void moveSelection(int arrow) {
        // Out-of-range moves wrap. With 5 valid candidates, 0 with -1 goes to 4 and 4 with +1 goes
        // to 0. With nothing selected (-1), -1 changes nothing and +1 selects 0.
        int newSelected = selectedIndex + arrow;

        int count = candidates.countValid();
        if (newSelected >= 0 && newSelected < count) {
            selectedIndex = newSelected;
            resetLayout();
        } else if (newSelected < 0 && selectedIndex >= 0) {
            selectedIndex = count - 1;
            resetLayout();
        } else if (newSelected >= count && selectedIndex < count) {
            selectedIndex = 0;
            resetLayout();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        LogGuard.checkObjectTag(this, "onKeyDown : code=" + keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                moveSelection(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveSelection(+1);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right move by the row count; with 3 rows, right from 1 goes to 4.
                moveSelection(-getRowCount());
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveSelection(+getRowCount());
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // 選択はonKeyUpで行う
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * 候補を選択する。インデックスが範囲内ならpostConvertを呼び出してポップアップを閉じる。
     *
     * @param indexOfCandidate 候補のインデックス
     * @return 成功したらtrue
     */
    protected boolean selectCandidate(int indexOfCandidate) {
        // Out of range, including -1 for no selection, returns false and leaves the popup open.
        if (indexOfCandidate >= 0
                && indexOfCandidate < candidateValues.length) {
            inputService.postConvert(candidateValues[indexOfCandidate]);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                handled = selectCandidate(selectedIndex);
                break;
        }
        return handled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // Horizontal when |velocityX| × 1.5 exceeds |velocityY|; e.g. 100 and 140 give 150 > 140.
        // It scrolls only when content is wider than the layout rectangle.
        if (Math.abs(velocityX) * 1.50f > Math.abs(velocityY)) {
            int hrange = computeHorizontalScrollRange();
            // 横スクロールが可能な場合のみフリックする
            if (hrange > getLayoutRect().width()) {
                scrollController.startFling(velocityX, 0.0f);
                return true;
            }
        }
        return false;
    }

    @Override
    protected int computeDefaultCellWidth(int maxWidthSpec,
            int maxHeightSpec) {
        int cellCount = candidates.size();
        int row = computeRowCount(maxWidthSpec, maxHeightSpec);
        int councelPos = (cellCount - 1) / row;
        // The divisor is the column count plus one. Example: 10 cells and 3 rows give (10-1)/3 =
        // 3, divisor 5, so a default cell is a fifth of the width.
        int divisor = 2 + councelPos;
        int width = MeasureSpec.getSize(maxWidthSpec) / divisor;
        return width;
    }

    @Override
    protected float getFontHeight() {
        return style.textHeight;
    }

    private final class FadePopup extends BasePopupWindow {

        public FadePopup(Context context) {
            super(context, R.style.AnimationFadePopup);
            setBackgroundDrawable(getResources().getDrawable(
                    android.R.drawable.alert_light_frame));
            // Focusable so keys reach the popup; focus in touch mode only for hardware 12-key
            // input.
            setFocusable(true);
            BaseAtokInputMethodService service =
                    (BaseAtokInputMethodService) context;
            if (service.isHardware12KeyActive()) {
                setFocusableInTouchMode(true);
            }
        }

        @Override
        public boolean handleKeyDown(int keyCode, KeyEvent event) {
            // キー押下はまずonKeyDownで処理する
            if (!onKeyDown(keyCode, event)) {
                return super.handleKeyDown(keyCode, event);
            }
            return true;
        }

        @Override
        public boolean consumesKey(int keyCode, KeyEvent event) {
            // Key-up events go to onKeyUp, so the center key picks the selected candidate.
            if (!onKeyUp(keyCode, event)) {
                return super.consumesKey(keyCode, event);
            }
            return true;
        }

        @Override
        public void dismiss() {
            detachStaleViews();
            super.dismiss();
        }

        @Override
        protected void showDefault(AtokInputView inputView) {
            // Goes through showPopup, which records inputView and sizes the window.
            showPopup(inputView);
        }
    }

    @Override
    public void onClick(View view) {
    }
}
