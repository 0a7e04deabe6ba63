/*
 * Adapts a list of icon-and-label items to rows inflated from the given layout, reusing a recycled
 * row when one is passed in. Each row's Icon image and Name text are filled from the item at that
 * position. A row layout that lacks either view just skips that view.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welralin.atokmobile.service.R;

import java.util.List;

public class IconTextAdapter extends ArrayAdapter<IconTextItem> {

    private LayoutInflater inflater;
    private List<IconTextItem> items;
    private int layoutResId;

    public IconTextAdapter(final Context context, final int textViewResourceId,
                    final List<IconTextItem> objects) {
        super(context, textViewResourceId, objects);
        layoutResId = textViewResourceId;
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reads items by position from the list handed to the constructor. The row is inflated with a
     * null parent, so the layout root gets no list-generated layout params.
     */
    @Override
    public View getView(final int pos, final View view, final ViewGroup parent) {
        View v = view;
        if (v == null) {
            v = inflater.inflate(layoutResId, null);
        }
        final IconTextItem item = items.get(pos);
        final ImageView imageView = (ImageView) v.findViewById(R.id.Icon);
        if (imageView != null) {
            imageView.setImageDrawable(item.getIcon());
        }
        final TextView textView = (TextView) v.findViewById(R.id.Name);
        if (textView != null) {
            textView.setText(item.getLabel());
        }
        return v;
    }

}
