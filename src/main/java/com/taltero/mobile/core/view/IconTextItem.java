/*
 * Immutable pair of an icon drawable and a text label, read by the icon-text adapter for each row.
 */
package com.taltero.mobile.core.view;

import android.graphics.drawable.Drawable;

public class IconTextItem {
    private Drawable icon;
    private String label;

    public IconTextItem(final Drawable icon, final String label) {
        this.icon = icon;
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
}
