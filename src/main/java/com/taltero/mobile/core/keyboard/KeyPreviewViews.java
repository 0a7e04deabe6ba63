/*
 * Keeps the TextViews that the keyboard view hands to its key preview. The views are added,
 * hidden, to the keyboard view's parent as its siblings. obtainViews grows a pool that never
 * shrinks until release. getSpareView lazily creates one extra view. release removes every view
 * from the parent and empties the pool. The keyboard view must already be attached to a parent
 * when any of these are called.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltero.mobile.core.emoji.AtokTextView;

import java.util.ArrayList;
import java.util.List;

/** KeyboardViewのキープレビューに渡すViewを生成・保持する。 */
class KeyPreviewViews {
    AtokKeyboardView keyboardView;
    private List<TextView> views = new ArrayList<TextView>();
    private TextView spareView;

    KeyPreviewViews(AtokKeyboardView view) {
        keyboardView = view;
    }

    /**
     * Returns the whole pool, which may hold more views than requested, since earlier calls may
     * have asked for more.
     */
    List<TextView> obtainViews(int numViews) {
        ensureCapacity(numViews);
        return views;
    }

    TextView getSpareView() {
        ensureSpareView();
        return spareView;
    }

    private void ensureCapacity(int numViews) {
        ViewGroup parent = (ViewGroup) keyboardView.getParent();
        Context context = keyboardView.getContext();
        assert parent != null && context != null;

        int numAllocated = views.size();
        if (numViews <= numAllocated)
            return;

        // Creates only the missing views: with 3 allocated and 5 requested, two new GONE views are
        // added to the parent.
        numViews -= numAllocated;
        for (int i = 0; i < numViews; i++) {
            TextView view = new AtokTextView(context);
            view.setVisibility(View.GONE);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                            ViewGroup.LayoutParams.WRAP_CONTENT));
            parent.addView(view);
            views.add(view);
        }
    }

    private void ensureSpareView() {
        if (spareView != null)
            return;

        ViewGroup parent = (ViewGroup) keyboardView.getParent();
        Context context = keyboardView.getContext();
        assert parent != null && context != null;

        TextView view = new AtokTextView(context);
        view.setVisibility(View.GONE);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(view);
        spareView = view;
    }

    public void release() {
        ViewGroup parent = (ViewGroup) keyboardView.getParent();
        assert parent != null;

        for (int i = 0; i < views.size(); i++)
            parent.removeView(views.get(i));

        // Swaps in a new list rather than clearing the old one, so lists returned earlier by
        // obtainViews still hold the views that were just removed.
        views = new ArrayList<TextView>();

        if (spareView != null) {
            parent.removeView(spareView);
            spareView = null;
        }
    }
}
