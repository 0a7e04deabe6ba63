/*
 * List adapter over a snapshot of all entries in the default SharedPreferences. The constructor
 * reads them once, orders the keys with a Japanese collator and wraps each key and value in a
 * DebugPreference. After that, the list changes only through add and remove. getView fills a row
 * with the key, the type and the value.
 */
package com.taltero.mobile.core.debug;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welralin.atokmobile.service.R;

import java.text.Collator;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class DebugEntryAdapter extends ArrayAdapter<DebugPreference> {

    public DebugEntryAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        final Map<String, ?> source = PreferenceManager.getDefaultSharedPreferences(context).getAll();

        Set<String> keys = source.keySet();
        Iterator<String> it = keys.iterator();
        // Copies the key set into an array, taking exactly size() elements from the iterator, so
        // that it can be sorted.
        String[] sorted = new String[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            sorted[i] = it.next();
        }
        // A locale collator, rather than plain String order, puts keys in Japanese dictionary
        // order.
        Arrays.sort(sorted, Collator.getInstance(Locale.JAPANESE));


        for (String key : sorted) {
            Object value = source.get(key);
            super.add(new DebugPreference(key, value));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and puts toString() into the key view; the
        // three setText calls below replace that text.
        View view = super.getView(position, convertView, parent);

        // The holder stored in the view's tag spares repeated findViewById calls when a recycled
        // row comes back as convertView.
        ViewHolder hold = (ViewHolder) view.getTag();
        if (hold == null) {
            hold = new ViewHolder();
            hold.keyView = (TextView) view.findViewById(R.id.key);
            hold.typeView = (TextView) view.findViewById(R.id.class_name);
            hold.valueView = (TextView) view.findViewById(R.id.value);
            view.setTag(hold);
        }

        DebugPreference entry = getItem(position);
        hold.keyView.setText(entry.key);
        hold.typeView.setText(entry.type.toString());
        hold.valueView.setText(entry.value.toString());
        return view;
    }

    private static final class ViewHolder {
        TextView keyView;
        TextView typeView;
        TextView valueView;
    }
}
