/*
 * Wraps a file in the app's private files directory whose name comes from a string resource. The
 * path is resolved once in the constructor. delete removes the file only if it exists.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.Context;

import java.io.File;

/**
 * 同期マーカーファイル操作クラス。
 */
public class SyncMarkerFile {
    private static final String TAG = SyncMarkerFile.class.getSimpleName();

    private final File file;

    public SyncMarkerFile(Context context, int nameId) {
        file = resolveFile(context, nameId);
    }

    /**
     * Static so the path can be resolved without an instance. The resource string is used as a
     * file name relative to getFilesDir().
     */
    public static File resolveFile(Context context, int nameId) {
        String name = context.getResources().getString(nameId);
        return new File(context.getFilesDir(), name);
    }

    public void delete() {
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
