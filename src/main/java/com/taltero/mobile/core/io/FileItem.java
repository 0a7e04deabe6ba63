/*
 * A list row view that shows one file or folder with its icon and name. bind must be called first:
 * it looks up the child views once, then shows the icon and name when an icon is available. For a
 * file whose icon is not yet in the shared cache, bind shows a progress bar instead until loadIcon
 * resolves one. Folders always use the folder drawable, so loadIcon skips them.
 */
package com.taltero.mobile.core.io;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

import java.io.File;
import java.util.Map;

public final class FileItem extends LinearLayout {
    private File file;

    private String fileName;

    private Drawable icon;

    private ProgressBar progressBar;

    private TextView nameView;

    private ImageView iconView;

    public FileItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    void bind(final File file, final Map<String, Drawable> iconCache) {
        // Child views are looked up only on the first bind, so a reused row keeps them for later
        // binds.
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.Progress);
            nameView = (TextView) findViewById(R.id.FileName);
            iconView = (ImageView) findViewById(R.id.FileIcon);
        }

        this.file = file;
        fileName = file.getName();

        if (this.file.isDirectory()) {
            icon = getResources().getDrawable(R.drawable
                    .icon_folder);
            showIcon();
        } else {
            // The cache is keyed by the extension as FileUtils.extensionOf returns it.
            icon = iconCache.get(FileUtils.extensionOf(file));
            if (icon != null) {
                showIcon();
            } else {
                // The progress bar replaces both the name and the icon until loadIcon calls
                // showIcon.
                progressBar.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
            }
        }
        nameView.setText(getName());
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getName() {
        String name = fileName;
        // A root path has an empty name, so it is shown as the path separator instead, for example
        // / on Android.
        if (name.length() == 0 && file.getParentFile() == null) {
            name = File.separator;
            LogGuard.checkObjectWarn(this, name);
        }
        return name;
    }

    public File getFile() {
        return file;
    }

    private void showIcon() {
        iconView.setImageDrawable(icon);
        progressBar.setVisibility(View.GONE);
        nameView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);
    }

    void loadIcon(final Map<String, Drawable> iconCache) {
        if (file.isDirectory() || icon != null) {
            return;
        }
        // FileUtils.resolveIcon receives the shared cache; when it finds nothing, the generic file
        // drawable is used.
        Drawable newIcon = FileUtils.resolveIcon(getContext(), file, null,
                iconCache);
        if (newIcon == null) {
            newIcon = getResources().getDrawable(R.drawable
                    .icon_file);
        }
        icon = newIcon;
        showIcon();
        // The visible children change when the progress bar is hidden, so the row is laid out and
        // redrawn.
        requestLayout();
        invalidate();
    }
}
