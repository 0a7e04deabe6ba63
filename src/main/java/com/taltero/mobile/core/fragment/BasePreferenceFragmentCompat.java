/*
 * Adds a preference-list divider on devices that DeviceUtils reports as older than Ice Cream
 * Sandwich. On that path the fragment's own divider is made transparent with zero height. A
 * RecyclerView item decoration then draws a one-pixel line from the theme's listDivider drawable
 * instead. The decoration's getItemOffsets and drawDividers both ask shouldDrawDivider, so the gap
 * reserved below a row and the line painted into it stay in step. On newer devices nothing here
 * changes the divider handling inherited from PreferenceFragmentCompat.
 */
package com.taltero.mobile.core.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taltero.mobile.core.common.DeviceUtils;

public abstract class BasePreferenceFragmentCompat extends PreferenceFragmentCompat {
    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The replacement divider is installed only on this older-device path; otherwise the
        // built-in divider from PreferenceFragmentCompat remains.
        if (DeviceUtils.isBeforeIceCreamSandwich()) {
            setDivider(new ColorDrawable(Color.TRANSPARENT));
            setDividerHeight(0); // hide

            // getListView is the RecyclerView that holds the preference rows, and the decoration
            // reads its drawable from the hosting activity's theme.
            getListView().addItemDecoration(new ListDividerDecoration(getActivity()));
        }
    }

    private static class ListDividerDecoration extends RecyclerView.ItemDecoration {

        /**
         * A single-entry attribute set, so index 0 of the resulting TypedArray is the theme's
         * listDivider.
         */
        private static final int[] ATTRS = new int[] {
                android.R.attr.listDivider
        };

        /**
         * Null when the theme defines no listDivider; drawDividers then paints nothing, but
         * getItemOffsets still reserves the one-pixel gap.
         */
        private Drawable divider;

        ListDividerDecoration(final Context context) {
            final TypedArray a = context.obtainStyledAttributes(ATTRS);
            divider = a.getDrawable(0);
            // The TypedArray must be recycled once it has been read; the Drawable already taken
            // from it stays usable.
            a.recycle();
        }

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                                   final RecyclerView.State state) {
            if (shouldDrawDivider(view, parent)) {
                // Reserves exactly one pixel below each qualifying row, matching the top to top+1
                // bounds used in drawDividers.
                outRect.bottom = 1;
            }
        }

        /**
         * Drawing in onDraw puts the line beneath the child views, inside the gap that
         * getItemOffsets left.
         */
        @Override public void onDraw(final Canvas c, final RecyclerView parent) {
            drawDividers(c, parent);
        }

        void drawDividers(final Canvas c, final RecyclerView parent) {
            if (divider == null) {
                return;
            }

            // Lines span the full parent width and ignore the parent's padding.
            final int width = parent.getWidth();
            final int count = parent.getChildCount();
            for (int i = 0; i < count; ++i) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params
                            = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The line starts just past the child's bottom margin. For example, a child
                    // ending at y=120 with bottomMargin 4 gets bounds from 124 to 125.
                    final int top = child.getBottom() + params.bottomMargin;
                    divider.setBounds(0, top, width, top + 1);
                    divider.draw(c);
                }
            }
        }

        /**
         * A row qualifies when its holder is a PreferenceViewHolder whose isDividerAllowedBelow() is true, and the
         * next attached child's holder is a PreferenceViewHolder whose isDividerAllowedAbove() is true.
         */
        private boolean shouldDrawDivider(final View view, final RecyclerView parent) {
            final RecyclerView.ViewHolder current = parent.getChildViewHolder(view);
            boolean shouldDraw = (current instanceof PreferenceViewHolder && ((PreferenceViewHolder) current)
                    .isDividerAllowedBelow());
            if (shouldDraw) {
                final int index = parent.indexOfChild(view);
                if (index < parent.getChildCount() - 1) {
                    final View next = parent.getChildAt(index + 1);
                    final RecyclerView.ViewHolder nextHolder = parent.getChildViewHolder(next);
                    shouldDraw = nextHolder instanceof PreferenceViewHolder
                            && ((PreferenceViewHolder) nextHolder).isDividerAllowedAbove();
                } else {
                    // The last attached child has no visible neighbour to check, so only its own
                    // isDividerAllowedBelow decides.
                    shouldDraw = true;
                }
            }
            return shouldDraw;
        }
    }
}
