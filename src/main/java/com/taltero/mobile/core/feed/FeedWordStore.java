/*
 * Keeps the feed's words in a DictionaryHandle of kind 1. It loads them from a main file or, when
 * that file is missing, from a backup file. It writes them back by syncing into a temp file that
 * is then renamed over the main file. Every method call on the handle, and each use of the static
 * file cache, runs under the FeedWordStore class lock, so separate instances are serialized.
 */
package com.taltero.mobile.core.feed;

import android.content.Context;

import com.taltero.mobile.core.DictionaryHandle;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.feed.contents.FeedFiles;

import java.io.File;

public final class FeedWordStore {
    
    /**
     * Both files are cached from the first Context passed in and shared by all instances; later
     * contexts do not change them.
     */
    private static File mainFile;
    private static File backupFile;
    private final DictionaryHandle base;
    
    private FeedWordStore(DictionaryHandle dict) {
        base = dict;
    }
    
    /**
     * Picks the load source by existence: the main file if present, else the backup, else null.
     * Example: with the main file missing and the backup present, the backup path is loaded.
     */
    public static synchronized FeedWordStore open(Context context) {
        File mainFile = getMainFile(context);
        File backupFile = getBackupFile(context);
        String mainPath = mainFile.getAbsolutePath();
        String backupPath = backupFile.getAbsolutePath();
        DictionaryHandle base = new DictionaryHandle(1, mainPath);
        if (!mainFile.exists()) {
            mainPath = backupFile.exists() ? backupPath : null;
        }
        base.addUserWord(mainPath);
        return base != null ? new FeedWordStore(base) : null;
    }
    
    /**
     * Overwrites the main file with an empty store and returns the result of save.
     */
    public static boolean resetStorage(Context context) {
        FeedWordStore store = createEmpty(context);
        return store.save(context);
    }
    
    /**
     * Builds a store whose handle gets an empty path and a null load source, so no feed file path
     * is handed to it.
     */
    public static FeedWordStore createEmpty(Context context) {
        DictionaryHandle base = new DictionaryHandle(1, "");
        synchronized (FeedWordStore.class) {
            base.addUserWord(null);
        }
        FeedWordStore store = new FeedWordStore(base);
        return store;
    }
    
    public int addWord(Word word) {
        synchronized (FeedWordStore.class) {
            return base.registerWord(word);
        }
    }
    
    public boolean removeWord(Word word) {
        synchronized (FeedWordStore.class) {
            return base.removeWord(word);
        }
    }
    
    /**
     * Syncs the handle into the temp file, then renames that file over the main file; the rename
     * runs only if the sync succeeds. The finally block removes a leftover temp file when either
     * step fails.
     */
    public boolean save(Context context) {
        File tempFile = FeedFiles.getTempDbFile(context);
        synchronized (FeedWordStore.class) {
            try {
                return base.runSync(tempFile.getAbsolutePath()) &&
                        tempFile.renameTo(getMainFile(context));
                
            } finally {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }
    }
    
    private static File getBackupFile(Context context) {
        if (backupFile == null) {
            backupFile = FeedFiles.getDbFile(context);
        }
        return backupFile;
    }
    
    private static File getMainFile(Context context) {
        if (mainFile == null) {
            mainFile = FeedFiles.getDbTempFile(context);
        }
        return mainFile;
    }
}
