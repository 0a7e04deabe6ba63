/*
 * Builds a fresh DictionaryReflectTask on each call, preset to mode 3 for a sync and mode 5 for a
 * reset, with the given listener attached; the priority is always 0.
 */
package com.taltero.mobile.core.sync.porting.reflect;

import com.taltero.mobile.core.net.BackgroundTask;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncListener;

public final class DictionaryReflectTaskFactory implements ReflectTaskFactory {

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public BackgroundTask createSyncTask(SyncListener listener) {
        DictionaryReflectTask task = new DictionaryReflectTask();
        // Mode 3 makes doWork run reflectDictionary.
        task.setMode(3);
        task.setListener(listener);
        return task;
    }

    @Override
    public BackgroundTask createResetTask(SyncListener listener) {
        DictionaryReflectTask task = new DictionaryReflectTask();
        task.setMode(5);
        task.setListener(listener);
        return task;
    }

}
