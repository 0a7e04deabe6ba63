/*
 * Feeds a spinner with the chain of directories from the root down to the current one.
 * setDirectory walks getParentFile upward from the given directory and stores the chain leaf
 * first, and getItem and getView both index that array from the end. Each row's icon is loaded at
 * once in getView rather than queued as in the file list.
 */
package com.taltero.mobile.core.io;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.welralin.atokmobile.service.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class PathSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private final Context context;

    private final Map<String, Drawable> iconCache;

    private File[] directories;

    PathSpinnerAdapter(Context context, Map<String, Drawable> iconCache) {
        this.context = context;
        this.iconCache = iconCache;
    }

    public void setDirectory(File dir) {
        if (dir == null) {
            // A null directory gives an empty array, so the spinner shows no rows.
            directories = new File[0];
        } else {
            ArrayList<File> list = new ArrayList<File>();
            File iter = dir;
            while (iter != null) {
                list.add(iter);
                iter = iter.getParentFile();
            }
            // For /a/b the array is [/a/b, /a, /], so position 0 shows / and position 2 shows
            // /a/b.
            directories = list.toArray(new File[list.size()]);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return directories == null ? 0 : directories.length;
    }

    @Override
    public Object getItem(int position) {
        // Reversed to match getView, so position 0 is the root.
        return directories[directories.length - position - 1];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < directories.length) {
            int index = directories.length - position - 1;
            File item = directories[index];
            FileItem view;
            if (convertView == null) {
                view = (FileItem) LayoutInflater.from(context).inflate(R.layout.file_item_dropdown, null);
            } else {
                view = (FileItem) convertView;
            }
            view.bind(item, iconCache);
            // Called on every bind, so the icon is loaded synchronously each time a row is drawn.
            view.loadIcon(iconCache);
            return view;
        } else {
            // Positions past the end return null instead of a row.
            return null;
        }
    }
}
