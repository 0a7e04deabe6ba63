/*
 * Lists the entries of one directory for a list view, optionally narrowed by an extension filter,
 * and loads icons for file rows in the background of the message loop. loadDirectory reads the
 * listing and notifies observers; getView binds a row per entry and queues each non-directory row
 * in pendingItems. The handler then drains that queue one row per message, posting a new message
 * after each, so icon loading is spread over several turns of the thread's message loop.
 * setExtensionFilter only changes what the next loadDirectory lists.
 */
package com.taltero.mobile.core.io;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welralin.atokmobile.service.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class FileListAdapter extends BaseAdapter {

    /**
     * Rows still waiting for their icon; a recycled row is removed before it is rebound, so it is
     * never queued twice.
     */
    private final ConcurrentLinkedQueue<FileItem> pendingItems = new ConcurrentLinkedQueue<FileItem>();

    /**
     * Built without a Looper argument, so it runs on the thread that creates the adapter; the
     * message chain stops as soon as poll finds the queue empty.
     */
    private final Handler thumbnailHandler = new Handler() {
        public void handleMessage(Message msg) {
            FileItem item = pendingItems.poll();
            if (item != null) {
                item.loadIcon(iconCache);
                sendEmptyMessage(0);
            }
        }
    };

    private FileFilter filter;

    private File[] files;

    private final Context context;

    private final Map<String, Drawable> iconCache;

    public FileListAdapter(Context context, Map<String, Drawable> iconCache) {
        this.context = context;
        this.iconCache = iconCache;
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.length;
    }

    @Override
    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < files.length) {
            File item = files[position];
            FileItem view;
            if (convertView == null) {
                view = (FileItem) LayoutInflater.from(context).inflate(R.layout.file_item_list, null);
            } else {
                view = (FileItem) convertView;
                // A recycled row may still be queued for its previous file; removing it keeps a
                // row that now shows a directory out of the queue.
                pendingItems.remove(view);
            }
            view.bind(item, iconCache);
            if (!item.isDirectory()) {
                // A non-empty queue means a message chain is already draining it, so only the row
                // that fills an empty queue starts one.
                if (pendingItems.isEmpty()) {
                    thumbnailHandler.sendEmptyMessage(0);
                }
                pendingItems.add(view);
            }
            return view;
        } else {
            return null;
        }
    }

    final void loadDirectory(File dir) {
        clearPendingItems();
        // listFiles returns null when dir cannot be listed, which getCount reports as zero rows.
        files = filter == null ? dir.listFiles() : dir.listFiles(filter);
        notifyDataSetChanged();
    }

    final void clearPendingItems() {
        pendingItems.clear();
    }

    final void setExtensionFilter(final String[] extensions) {
        if (extensions == null) {
            filter = null;
        } else {
            filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Directories always pass so navigation stays possible; files must match one
                    // extension exactly, case included, so with {"txt"} a.txt passes but a.TXT and
                    // README do not, and an empty array rejects every file.
                    if (pathname.isDirectory()) {
                        return true;
                    } else {
                        String ext = FileUtils.extensionOf(pathname);
                        for (String e : extensions) {
                            if (e.equals(ext)) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
            };
        }
    }
}
