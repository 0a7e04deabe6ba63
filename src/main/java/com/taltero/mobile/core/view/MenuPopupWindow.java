/*
 * Builds a single-column menu popup from a caller-supplied layout and an array of labels, sizes it
 * to fit the input area, and reports the chosen item's id to a listener. A touch down presses an
 * item, dragging farther than the item's height cancels it, and up confirms it and dismisses; a
 * tap on the header with no selection dismisses. Directional keys move the selection and scroll it
 * into view, and the centre key confirms through consumesKey. The scroll view is detached during
 * construction and reattached by scrollToInitial once shown.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;

public class MenuPopupWindow extends BasePopupWindow implements View.OnTouchListener {

    /**
     * Receives the matching idList entry, or the position when no idList was given.
     */
    public interface ItemSelectedListener {
        void onItemSelected(int position);
    }

    private final Context context;
    private final ItemSelectedListener listener;
    /**
     * Item to scroll to on show; 0 or an out-of-range value leaves the list at the top.
     */
    private final int initialIndex;
    /**
     * Template whose paint and padding every item copies.
     */
    private final TextView sampleText;
    /**
     * Holds the item text views in order, without the divider views, so indexes here are item
     * positions.
     */
    private final ArrayList<View> itemViews = new ArrayList<View>();
    private final View header;
    private final ScrollView scrollView;

    /**
     * Index into itemViews of the pressed item, or -1 when none is pressed.
     */
    private int selectedIndex = -1;
    /**
     * Raw Y of the down that pressed the current item, used to cancel on drag.
     */
    private float lastTouchY;

    /**
     * temp must contain the header, scroll view, sample text and PopupMenu views; if idList is
     * given, it needs at least as many entries as listData.
     */
    public MenuPopupWindow(final View temp, final String[] listData,
                    final int[] idList, final ItemSelectedListener listener,
                    final int initialIndex, final int animId) {
        super(temp.getContext(), animId);
        context = temp.getContext();

        final Resources res = context.getResources();
        // The frame's padding, read below as insets, is added around the measured content.
        setBackgroundDrawable(res
                .getDrawable(android.R.drawable.alert_light_frame));

        this.initialIndex = initialIndex;
        this.listener = listener;

        header = temp.findViewById(R.id.MenuHeader);
        header.setOnTouchListener(this);
        scrollView = (ScrollView) temp.findViewById(R.id.MenuScroll);

        sampleText = (TextView) temp.findViewById(R.id.SampleText);
        populateItems(sampleText, listData, idList);

        final Rect parent = BaseAtokInputMethodService
                        .getInstance().getViewManager().getInputRect(true);

        final Rect insets = new Rect();
        getBackground().getPadding(insets);

        // Example: a 1080-wide input rect with 10-pixel side insets lets the content measure at
        // most 1060 wide.
        final int availableWidth = parent.width() - insets.left - insets.right;
        final int availableHeight = parent.height() - insets.top - insets.bottom;
        temp.measure(View.MeasureSpec.makeMeasureSpec(availableWidth,
            View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST));

        final DisplayMetrics metrics = res.getDisplayMetrics();
        // The height is also capped by the display height minus the poplist margin. For example,
        // content of 900 plus insets of 20 gives 920; against a 1920 display with a margin of 100,
        // the popup height stays 920.
        final int menuWidth = temp.getMeasuredWidth() + insets.left + insets.right;
        final int menuHeight = temp.getMeasuredHeight() + insets.top + insets.bottom;
        final int margin = res.getDimensionPixelSize(R.dimen.poplist_margin_y);
        final int availableViewHeight = metrics.heightPixels - margin;
        final int popupHeight = Math.min(menuHeight, availableViewHeight);

        final LinearLayout popupMenu = (LinearLayout) temp.findViewById(R.id.PopupMenu);
        // Taken out before the content is set; scrollToInitial adds it back to PopupMenu after the
        // popup is shown.
        popupMenu.removeView(scrollView);
        setWidth(View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.UNSPECIFIED));
        setHeight(View.MeasureSpec.makeMeasureSpec(popupHeight, View.MeasureSpec.UNSPECIFIED));
        setContentView(temp);
        // Per the base class, this either makes the popup focusable or arranges a backdrop,
        // depending on the settings.
        setFocusable(true);

    }

    /**
     * Adds one text view per label to MenuList, with a divider image after every item but the
     * last; three labels give item, divider, item, divider, item. In legacy compat mode the list
     * background comes from the candidate font colours: the first colour alone for the simple
     * design, otherwise the whole array as a top-to-bottom gradient.
     */
    private void populateItems(final TextView sampleText, final String[] listData,
                    final int[] idList) {
        final Resources res = context.getResources();

        final ScrollView scroll = scrollView;
        final LinearLayout menuItems = (LinearLayout) scroll.findViewById(R.id.MenuList);
        if (BaseAtokInputMethodService.isLegacyCompatMode()) {
            final KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
            if (settings.isSimpleDesign()) {
                final ColorDrawable colorDrawable = new ColorDrawable(settings.getCandidateFont().colors[0]);
                menuItems.setBackgroundDrawable(colorDrawable);
            } else {
                final GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    settings.getCandidateFont().colors);
                menuItems.setBackgroundDrawable(gradientDrawable);
            }
        }
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        final Drawable divider = res.getDrawable(android.R.drawable.divider_horizontal_bright);

        final TextPaint textPaint = sampleText.getPaint();
        final int left = sampleText.getPaddingLeft();
        final int top = sampleText.getPaddingTop();
        final int right = sampleText.getPaddingRight();
        final int bottom = sampleText.getPaddingBottom();
        final int dividerPadding = res.getDimensionPixelSize(R.dimen.poplist_separator);
        final int textColor = res.getColor(android.R.color.secondary_text_light);
        for (int i = 0; i < listData.length; i++) {
            final TextView textView = new AtokTextView(context);
            // Without idList, the view id is the position, which the listener then receives.
            textView.setId((idList == null) ? i : idList[i]);
            textView.setLayoutParams(layoutParams);
            // Copies the sample's paint so the text styling matches the template.
            textView.getPaint().set(textPaint);
            textView.setTextColor(textColor);
            // Items, like the header and the scroll view, route their touches to onTouch.
            textView.setOnTouchListener(this);
            textView.setBackgroundDrawable(res
                            .getDrawable(android.R.drawable.menuitem_background));
            textView.setPadding(left, top, right, bottom);
            textView.setSingleLine();
            textView.setText(listData[i]);
            menuItems.addView(textView);
            itemViews.add(textView);
            if (i < listData.length - 1) {
                final ImageView line = new ImageView(context);
                line.setLayoutParams(layoutParams);
                line.setPadding(0, dividerPadding, 0, 0);
                line.setBackgroundDrawable(divider);
                menuItems.addView(line);
            }
        }
        scrollView.setOnTouchListener(this);
    }

    /**
     * Reattaches the scroll view to PopupMenu, then posts the scroll so it runs after layout has
     * given the target item its top.
     */
    private void scrollToInitial() {
        final ScrollView scroll = scrollView;
        ((ViewGroup) getContentView().findViewById(R.id.PopupMenu)).addView(scroll);
        if (initialIndex > 0 && initialIndex < itemViews.size()) {
            final View initialView = itemViews.get(initialIndex);
            getContentView().post(new Runnable() {
                @Override
                public void run() {
                    scroll.scrollTo(0, initialView.getTop());
                }
            });
        }
    }

    /**
     * Positions the popup through showAtInputPosition, then defers scrollToInitial to a runnable
     * posted on the content view.
     */
    @Override
    protected void showDefault(final AtokInputView parent) {
        LogGuard.checkObjectWarn(this, "showDefault");
        showAtInputPosition(parent);
        getContentView().post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToInitial();
                        }
        });
    }

    /**
     * A down on an item presses it and records the raw Y; a down on the header is consumed. A move
     * farther than one item height from that Y unpresses the item but returns false so the scroll
     * view can still scroll. An up confirms a pressed item; with none pressed, the header
     * dismisses and other views clear. Other actions from a text view unpress. The base
     * constructor registers this object as touch interceptor, so popup-level events also arrive
     * here, and the base onTouch is not called.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v instanceof TextView) {
                    final int index = indexOfItem(v);
                    setSelection(index);
                    lastTouchY = event.getRawY();
                    return true;
                } else if (v == header) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedIndex >= 0) {
                    if (Math.abs(lastTouchY - event.getRawY()) > getSelectedView().getHeight()) {
                        clearSelection();
                    }
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!confirmSelection()) {
                    if (v == header) {
                        dismiss();
                        return true;
                    } else {
                        clearSelection();
                    }
                } else {
                    return true;
                }
                break;
            default:
                if (v instanceof TextView) {
                    clearSelection();
                }
                break;
        }
        return false;
    }

    /**
     * Linear search by identity; returns -1 for views that are not items.
     */
    private int indexOfItem(final View v) {
        for (int i = 0, n = itemViews.size(); i < n; i++) {
            if (v == itemViews.get(i)) {
                return i;
            }
        }
        return -1;
    }

    private View getSelectedView() {
        if (selectedIndex < 0) {
            return null;
        }
        return itemViews.get(selectedIndex);
    }

    private void clearSelection() {
        final View selectedView = getSelectedView();
        if (selectedView != null) {
            selectedView.setPressed(false);
            selectedIndex = -1;
        }
    }

    /**
     * Unpresses any previous item before pressing the new one; an index of -1 leaves nothing
     * pressed.
     */
    private void setSelection(final int index) {
        if (selectedIndex >= 0) {
            clearSelection();
        }
        selectedIndex = index;
        final View selectedView = getSelectedView();
        assert selectedView != null;
        if (selectedView != null) {
            selectedView.setPressed(true);
        }
    }

    /**
     * Up and down move the selection by one and clamp at the ends. With nothing selected, up
     * starts at the last fully visible item and down at the first visible one. The item is then
     * scrolled into view. Example: scrollY 0, height 300 and an item from 280 to 340 give
     * scrollTo(0, 40). The centre key is swallowed here and acted on in consumesKey.
     */
    @Override
    public boolean handleKeyDown(final int keyCode, final KeyEvent event) {
        int index = selectedIndex;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (index < 0) {
                    index = findLastVisibleItem();
                    break;
                }
                if (--index < 0) {
                    index = 0;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (index < 0) {
                    index = findFirstVisibleItem();
                    break;
                }
                if (++index >= itemViews.size()) {
                    index = itemViews.size() - 1;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            default:
                return super.handleKeyDown(keyCode, event);
        }
        setSelection(index);
        final View selectedView = getSelectedView();
        if (selectedView != null) {
            final int scrollY = scrollView.getScrollY();
            final int scrollBottom = scrollView.getHeight() + scrollY;
            if (scrollY >= selectedView.getTop()) {
                scrollView.scrollTo(0, selectedView.getTop());
            } else if (scrollBottom <= selectedView.getBottom()) {
                scrollView.scrollTo(0, selectedView.getBottom()
                                - scrollView.getHeight());
            }
        }
        scrollView.fling(0);
        return true;
    }

    /**
     * The centre key is claimed only when an item is pressed, and that item is confirmed.
     */
    @Override
    public boolean consumesKey(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return confirmSelection();
            default:
                return super.consumesKey(keyCode, event);
        }
    }

    /**
     * First item whose top is at or below the scroll position; if none, the last index, which is
     * -1 for an empty menu.
     */
    private int findFirstVisibleItem() {
        final int scrollY = scrollView.getScrollY();
        for (int i = 0, n = itemViews.size(); i < n; i++) {
            final View view = itemViews.get(i);
            if (view.getTop() >= scrollY) {
                return i;
            }
        }
        return itemViews.size() - 1;
    }

    /**
     * Last item whose bottom fits in the visible window; 0 when none fits, and -1 for an empty
     * menu.
     */
    private int findLastVisibleItem() {
        final int scrollY = scrollView.getScrollY();
        final int scrollBottom = scrollY + scrollView.getHeight();
        for (int i = itemViews.size() - 1; i >= 0; i--) {
            final View view = itemViews.get(i);
            if (view.getBottom() <= scrollBottom) {
                return i;
            }
        }
        return itemViews.size() == 0 ? -1 : 0;
    }

    /**
     * Sends the pressed item's id unless it is View.NO_ID (-1), then dismisses; returns false when
     * nothing is pressed.
     */
    private boolean confirmSelection() {
        if (selectedIndex < 0) {
            return false;
        }
        final View selectedView = getSelectedView();
        final int id = selectedView.getId();
        if (id != -1) {
            listener.onItemSelected(id);
        }
        dismiss();
        return true;
    }

}
